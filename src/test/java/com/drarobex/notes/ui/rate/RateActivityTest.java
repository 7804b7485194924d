/*
 * Drives the rate screen in Robolectric by tapping a star through the grid's adapter, clicking the
 * submit or support actions and reading back the intents the activity started from its shadow. The
 * first test enters from the signed-in main menu, then reopens the screen to check that the rating
 * was kept. The second opens the screen directly and follows the call and mail actions.
 */
package com.drarobex.notes.ui.rate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** F5: the rate screen stores the stars given and leads to the store or to support. */
public class RateActivityTest extends AppTest {

    /**
     * Runs the activity through create, start and resume with a bare explicit intent, so it opens
     * with no extras; used for the second visit and for the low-rating test.
     */
    private RateActivity open() {
        return Robolectric.buildActivity(RateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RateActivity.class)).setup().get();
    }

    /**
     * The index is zero-based, so 4 is the fifth star and 1 the second. The adapter is asked for a
     * freshly built cell (no convertView), and its star image is clicked rather than the cell laid
     * out in the grid.
     */
    private static void tapStar(RateActivity activity, int index) {
        GridView stars = activity.findViewById(R.id.gridview_stars);
        stars.getAdapter().getView(index, null, stars).findViewById(R.id.star_imageview).performClick();
    }

    @Test
    public void fiveStarsFromTheMainMenuLeadToAReviewInTheStoreAndAreKept() throws Exception {
        NoteListActivity main = ProfileAreaViews.signedIn("9800000001", "asha123");
        // The intent comes from the main screen's menu entry, so the screen starts the way a user
        // reaches it rather than from the bare intent open() uses.
        RateActivity activity = Robolectric.buildActivity(RateActivity.class, ProfileAreaViews.pickMenu(main, "Rate Us")).setup().get();
        tapStar(activity, 4);
        activity.findViewById(R.id.tv_submit_btn).performClick();
        // The positive answer (true) to the dialog raised by submit is what leads on to the store
        // intent read next.
        ProfileAreaViews.clickDialog(true);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://store.example/notesplus", store.getDataString());
        // the next visit shows the rating given
        RateActivity again = open();
        // A screen reopened with a bare intent has no extras, so the visible submit button and the
        // changed prompt must come from the rating stored on the first visit.
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_submit_btn).getVisibility());
        assertEquals("Thanks for the response. Would you like to change your rating?",
                ((android.widget.TextView) again.findViewById(R.id.textview_rate_info)).getText().toString());
    }

    @Test
    public void lowRatingsOfferACallOrAMailInsteadOfTheStore() {
        RateActivity activity = open();
        tapStar(activity, 1);
        // With the second star, submit is GONE (it takes no space), and the call and mail actions
        // are used instead.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_submit_btn).getVisibility());

        activity.findViewById(R.id.tv_call_us).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100199", call.getDataString());
        activity.findViewById(R.id.tv_email_us).performClick();
        // The started intent carries the mail intent inside its EXTRA_INTENT extra, as a chooser
        // does; the address is the part of that intent's data after its scheme.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@notesplus.example", mail.getData().getSchemeSpecificPart());
    }
}
