/*
 * Signs a user in, opens the support screen through the main screen's "Support" menu item, clicks
 * each contact row in turn and checks the intent it starts, then leaves with the back button. Each
 * click is followed straight away by getNextStartedActivity, so each check reads the intent from
 * the click just before it.
 */
package com.drarobex.notes.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.ProfileAreaViews;
import com.drarobex.notes.ui.notelist.NoteListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** F5: the support screen, from the main screen's menu, opens the store page, a mail to support and the dialer. */
public class SupportUsActivityTest extends AppTest {

    @Test
    public void eachRowOpensItsContact() throws Exception {
        NoteListActivity main = ProfileAreaViews.signedIn("9800000003", "priya123");
        SupportUsActivity activity = Robolectric.buildActivity(SupportUsActivity.class,
                ProfileAreaViews.pickMenu(main, "Support")).setup().get();

        activity.findViewById(R.id.tv_rate_us).performClick();
        assertEquals("http://notes-app.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.tv_email_us).performClick();
        // The mail row starts a chooser, so the mail intent itself sits in the chooser's
        // EXTRA_INTENT. Its data's scheme-specific part is the address without its scheme.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@notes-app.example", mail.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.tv_call_us).performClick();
        assertEquals("tel:0000000000", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.iv_back_btn).performClick();
        // The back arrow only has to finish the screen, and isFinishing turns true once finish()
        // has been called.
        assertTrue(activity.isFinishing());
    }
}
