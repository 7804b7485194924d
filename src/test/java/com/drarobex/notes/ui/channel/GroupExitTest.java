/*
 * Robolectric tests of leaving a group from its info screen by long-pressing the exit button and
 * confirming the dialog. The first test follows the result back: the info screen finishes with
 * code 21 and the stored channel is flagged. Handing that result to the group screen's
 * onActivityResult then makes the group screen finish with 21 as well. The second test checks that
 * once the exit is done, the request's timeout passing raises no error message.
 */
package com.drarobex.notes.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.commons.database.Data.ChannelRepository;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** C4: a parent exits her child's group; group info and the group screen close with result 21. */
public class GroupExitTest extends AppTest {

    /**
     * Application context, used to open the channel repository.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    @Test
    public void aParentExitsHerChildsGroup() throws Exception {
        String priya = GroupsArea.login("9800000003", "priya123");
        ChannelActivity group = GroupsArea.groupScreen(priya, "20001");
        waitFor("the group's header", 30, () -> Screens.visibleTexts(group).contains("Tap here for group info"));
        group.findViewById(R.id.title_layout).performClick();
        GroupChannelDetailActivity info = GroupsArea.start(GroupChannelDetailActivity.class, GroupsArea.next(group)).get();

        // Exit is bound to a long press, and the dialog shows only after the main looper runs,
        // hence idle().
        info.findViewById(R.id.group_delete_button).performLongClick();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Exit Group", ((TextView) exit.findViewById(R.id.tv_title)).getText().toString());
        exit.findViewById(R.id.tv_positive_btn).performClick();
        idle();
        // The exit is announced first and goes out after the delay, like the member removal on the
        // info screen.
        assertTrue(Screens.visibleTexts(info).contains("Exiting Group"));
        GroupsArea.passSeconds(5);

        waitFor("the exit", 30, info::isFinishing);
        assertEquals(21, shadowOf(info).getResultCode());
        // The stored channel is flagged rather than removed, so it can still be read here.
        assertTrue(new ChannelRepository(context).getChannelById("20001").isgroupdelted);
        // Request code 11 with the info screen's own result intent hands the group screen the
        // result the info screen finished with.
        group.onActivityResult(11, 21, shadowOf(info).getResultIntent());
        assertTrue(group.isFinishing());
        assertEquals(21, shadowOf(group).getResultCode());
    }

    @Test
    public void aConfirmedExitIsNotReportedAsFailedLater() throws Exception {
        // Uses another member and group to run the same exit path, without checking the dialog
        // title.
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000004", "vikram123", "20002");

        info.findViewById(R.id.group_delete_button).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_btn).performClick();
        idle();
        GroupsArea.passSeconds(5);
        waitFor("the exit", 30, info::isFinishing);

        // the request's 15 s timeout has nothing left to report once the server confirmed
        for (int second = 0; second < 16; second++) {
            // Steps one second at a time for 16 seconds, one past the 15-second timeout, and
            // checks at every step that the error never shows.
            GroupsArea.passSeconds(1);
            assertFalse(Screens.visibleTexts(info).contains("Unable to process your request. Please try again later."));
        }
    }
}
