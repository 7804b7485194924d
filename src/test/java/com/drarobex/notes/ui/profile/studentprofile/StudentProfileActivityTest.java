/*
 * Checks the ID card screen reached from the main screen's menu. For a parent it shows the child's
 * school, class, validity, barcode, id and address, and lets the birthday and address be edited.
 * For staff it shows a role instead of a class. Edits show locally at once and go out as queued
 * edit_user/v3.0 requests in ServerRequestRepository, and edited() reports when that queue has
 * drained. A fresh sign-in then confirms both values came back from the server.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.commons.database.Data.ServerRequestRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** F3: the student ID card of a parent's child, opened from the main screen's menu. */
public class StudentProfileActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(StudentProfileActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Returns true when no queued edit_user/v3.0 request remains. That is also true before any
     * edit is queued, so the result only means something right after an edit.
     */
    private boolean edited() {
        return new ServerRequestRepository(app).getAllRequests().stream().noneMatch(r -> r.request.equals("edit_user/v3.0"));
    }

    @Test
    public void theChildsCardShowsHerDetailsAndTakesANewAddressAndBirthday() throws Exception {
        NoteListActivity main = ProfileAreaViews.signedIn("9800000003", "priya123");
        Intent intent = ProfileAreaViews.pickMenu(main, "ID Card");
        // pickMenu returns the intent the menu item starts, so building from it gives the card the
        // same extras the app would.
        StudentProfileActivity card = Robolectric.buildActivity(StudentProfileActivity.class, intent).setup().get();
        idle();

        assertEquals("Green Valley School", text(card, R.id.school_name));
        assertEquals("Aarav Shah", text(card, R.id.child_name));
        assertEquals("5A", text(card, R.id.class_name));
        assertEquals("2027-03-31", text(card, R.id.valid_till));
        // The barcode text puts two spaces between each digit.
        assertEquals("4  0  0  0  0  0  5", text(card, R.id.barcode_text));
        assertEquals("GVS-S-005", text(card, R.id.tv_uid_value));
        assertEquals("4 Hill View, Pune", text(card, R.id.address_value));

        card.findViewById(R.id.dob_user_info).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birthday.updateDate(2016, 2, 7);
        birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // DatePicker months are zero-based, so month index 2 is saved as 3, and the locally saved
        // value has no zero padding.
        assertEquals("2016-3-7", new UserRepository(app).getUserById("10005").dob);
        waitFor("the server's answer", 30, this::edited);
        waitFor("the card's message", 10, () -> ProfileAreaViews.texts(card).contains("Your details has been updated."));

        card.findViewById(R.id.edit_home_address).performClick();
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.input_home_address)).setText("7 New Road, Pune");
        address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The address label updates at once, before the server answers.
        assertEquals("7 New Road, Pune", text(card, R.id.address_value));
        waitFor("the server's answer", 30, this::edited);

        // the next login brings both back from the server
        SignIn.as("9800000003", "priya123");
        User child = new UserRepository(app).getUserById("10005");
        assertEquals("7 New Road, Pune", child.address);
        // After the login the server's copy replaces the local one, and its date comes back
        // zero-padded, unlike the locally saved form.
        assertEquals("2016-03-07", child.dob);
    }

    @Test
    public void aStaffCardShowsTheRole() throws Exception {
        NoteListActivity main = ProfileAreaViews.signedIn("9800000001", "asha123");
        StudentProfileActivity card = Robolectric.buildActivity(StudentProfileActivity.class,
                ProfileAreaViews.pickMenu(main, "ID Card")).setup().get();
        assertEquals("Asha Menon", text(card, R.id.child_name));
        // For a staff user the class label becomes a role label, and the value shows the role.
        assertEquals("Role", text(card, R.id.class_name_label));
        assertEquals("Employee", text(card, R.id.class_name));
    }
}
