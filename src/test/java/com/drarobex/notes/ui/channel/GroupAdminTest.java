/*
 * Robolectric tests of two admin actions on a group's info screen, driven through the shared
 * GroupsArea helpers and checked against the screen and the local channel store. The first test
 * confirms a member action and checks the pending message. It then lets five seconds pass and
 * waits until the member's row shows the admin label. The second test first joins the group from
 * another device, so the parent signed in here is in the group more than once. A long press on the
 * exit button then asks which identity leaves, and the test checks that only the chosen one goes.
 */
package com.drarobex.notes.ui.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.commons.database.Data.ChannelRepository;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** C4: an admin makes a member admin; a parent in a group with her child picks who leaves. */
public class GroupAdminTest extends AppTest {

    /**
     * Application context from Robolectric; the second test opens its channel repository with it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so a screen left open by one test does not carry into the next.
     */
    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    @Test
    public void anAdminMakesAMemberAdminWhenTheUndoTimeRunsOut() throws Exception {
        GroupChannelDetailActivity info = GroupsArea.groupInfo("9800000001", "asha123", "20001");
        waitFor("the members", 10, () -> GroupsArea.rowWithText(info, "Aarav Shah") != null);

        // Picks the action from the member's menu and confirms it; at this point the change is
        // only announced, not applied.
        GroupsArea.confirm(GroupsArea.memberAction(info, "Aarav Shah", R.id.action_make_admin));
        assertTrue(Screens.visibleTexts(info).contains("Making Aarav Shah admin"));
        // The change goes out only after the undo window, so time must pass before the admin label
        // can change.
        GroupsArea.passSeconds(5);
        waitFor("the new admin", 30, () -> "ADMIN".contentEquals(
                ((TextView) GroupsArea.rowWithText(info, "Aarav Shah").findViewById(R.id.tv_admin)).getText()));
    }

    @Test
    public void aParentInTheGroupWithHerChildPicksWhoLeaves() throws Exception {
        // Priya has joined her child's group herself, from another device
        AnotherDevice.login("priya.shah", "priya123").send(new JSONObject().put("request", "join_group/v3.0")
                .put("groupcode", "KQ5AM").put("userid_join", "10003"));
        // The id returned by login is the value the stored subscriber list is checked against.
        String priya = GroupsArea.login("9800000003", "priya123");
        ChannelRepository channels = new ChannelRepository(context);
        // The join made on the other device reaches the local store asynchronously, so the test
        // waits for the id before opening the group.
        waitFor("Priya in the group", 30, () -> channels.getChannelById("20001").subscribers.contains(priya));

        ChannelActivity group = GroupsArea.groupScreen(priya, "20001");
        waitFor("the group's header", 30, () -> Screens.visibleTexts(group).contains("Tap here for group info"));
        group.findViewById(R.id.title_layout).performClick();
        GroupChannelDetailActivity info = GroupsArea.start(GroupChannelDetailActivity.class, GroupsArea.next(group)).get();

        info.findViewById(R.id.group_delete_button).performLongClick();
        idle();
        MaterialDialog who = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Group As", who.getTitleView().getText().toString());
        // setSelectedIndex needs a position, so the loop finds the index of the item whose text
        // matches the name.
        for (int i = 0; i < who.getListView().getAdapter().getCount(); i++) {
            if ("Priya Shah".equals(String.valueOf(who.getListView().getAdapter().getItem(i)))) {
                who.setSelectedIndex(i);
            }
        }
        who.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The confirmation dialog names the group, so its description must contain the group's
        // title.
        assertTrue(((TextView) exit.findViewById(R.id.tv_description)).getText().toString().contains("Class 5A"));
        exit.findViewById(R.id.tv_positive_btn).performClick();
        idle();
        GroupsArea.passSeconds(5);

        waitFor("Priya out of the group", 30, () -> !channels.getChannelById("20001").subscribers.contains(priya));
        // Subscriber 10005 must still be listed, which shows the exit removed only the chosen
        // identity; the info screen stays open because the user is still a member.
        assertTrue(channels.getChannelById("20001").subscribers.contains("10005"));
        assertFalse(info.isFinishing());
    }
}
