/*
 * Covers the promo screen. A teacher's image note is posted from another device, then a parent
 * signs in and the Offers tab lists it. The test takes the newest image note from NoteRepository
 * and opens PromoItemActivity with the user id and note id. It checks the description, then asks
 * for the offer with a mobile number that is refused for being too short and then accepted. A note
 * id with no stored note makes the screen finish straight away.
 */
package com.drarobex.notes.ui.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** F5: a promo (an image note) opened as the Offers tab opens it, and its offer asked for. */
public class PromoTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A teacher's image note to Class 5A, sent from her own device. */
    private static void postImageNote() throws Exception {
        // AnotherDevice signs in separately, so the note reaches the parent's app only through the
        // server.
        AnotherDevice teacher = AnotherDevice.login("asha.menon", "asha123");
        // A nanoTime suffix gives each post its own lid.
        JSONObject note = new JSONObject()
                .put("lid", "lid" + System.nanoTime())
                .put("composer_id", "10001")
                .put("msgtype", 1)
                .put("receivergroupids", "20001")
                .put("note_type", 3)
                .put("mmtype", 2)
                .put("mmpath", "https://app.notesapp.example/notesv3/profilepic?user=10001")
                .put("title", "Book fair")
                .put("msg", "20% off on all books this week");
        // The server answers with a success field of 1 when it accepts the note.
        assertEquals(1, teacher.send(new JSONObject().put("request", "compose_note/v3.0").put("composer_id", "10001")
                .put("note", note)).getInt("success"));
    }

    @Test
    public void aPromoOpensAndItsOfferIsAskedFor() throws Exception {
        postImageNote();
        NoteListActivity main = ProfileAreaViews.signedIn("9800000003", "priya123");
        // a parent's Offers tab lists the school's promo and the new one
        waitFor("the offers", 20, () -> ProfileAreaViews.texts(main).containsAll(List.of("Offers", "Uniform shop", "Book fair")));
        // the promos the list shows: the recent image notes
        List<Note> promos = new NoteRepository(app).getRecentPhotoNotes(5L);
        // The note just posted must come first, which shows the recent image notes are ordered
        // newest first.
        assertEquals("Book fair", promos.get(0).title);
        Intent intent = new Intent(app, PromoItemActivity.class)
                .putExtra("user_id", "10003").putExtra("note_id", promos.get(0).id);

        PromoItemActivity promo = Robolectric.buildActivity(PromoItemActivity.class, intent).setup().get();
        assertEquals("20% off on all books this week", ((TextView) promo.findViewById(R.id.description_textview)).getText().toString());
        promo.findViewById(R.id.offer_button).performClick();
        idle();
        EditText mobile = promo.findViewById(R.id.redeem_mobile_edittext);
        // The field is pre-filled with the signed-in parent's mobile.
        assertEquals("9800000003", mobile.getText().toString());
        mobile.setText("98000");
        promo.findViewById(R.id.redeem_send_button).performClick();
        // The five-digit number is refused with an error on the field itself rather than a toast.
        assertEquals("Please enter a valid mobile number", mobile.getError().toString());

        mobile.setText("9800000003");
        promo.findViewById(R.id.redeem_send_button).performClick();
        waitFor("the offer sent", 10, () -> ProfileAreaViews.texts(promo).contains("Offer Sent!"));
    }

    @Test
    public void anUnknownPromoClosesTheScreen() throws Exception {
        ProfileAreaViews.signedIn("9800000003", "priya123");
        // No note with this id is stored locally, so the screen has nothing to show.
        Intent intent = new Intent(app, PromoItemActivity.class).putExtra("user_id", "10003").putExtra("note_id", "399999");
        PromoItemActivity promo = Robolectric.buildActivity(PromoItemActivity.class, intent).setup().get();
        assertTrue(promo.isFinishing());
    }
}
