/*
 * Sends three tagged notes to group 20001 from a second device, opens that group's screen for a
 * member, and taps tags on a note row to reach the tag screen and then re-filter it. send builds a
 * compose request and fails the test unless the reply's success is 1. tapTag finds a TagButton by
 * its text with the recursive find and clicks it. The tags are spread so that "sports" matches two
 * notes and "events" matches two others, so each filter step can be told apart by which notes
 * show.
 */
package com.drarobex.notes.ui.tagfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarobex.notes.AnotherDevice;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.commons.views.TagButton;
import com.drarobex.notes.ui.channel.ChannelActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * B10: the notes of a group that carry one tag, opened by tapping a tag on a note of the group
 * screen; another tag tapped there switches the filter.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class TagFilterActivityTest extends AppTest {

    @After
    public void closeScreens() {
        // Runs after every test, whether it passed or failed, so screens opened by one test are
        // closed before the next.
        GroupsArea.closeScreens();
    }

    /** Asha sends Class 5A a note with tags (comma-separated). */
    private static void send(AnotherDevice asha, String message, String tags) throws Exception {
        // The nanoTime suffix gives each note its own lid, so the three notes sent in one test
        // never share a local id.
        JSONObject reply = asha.send(new JSONObject().put("request", "compose_note/v3.0").put("composer_id", "10001")
                .put("note", new JSONObject().put("lid", "lid" + System.nanoTime()).put("composer_id", "10001")
                        .put("msgtype", 1).put("receivergroupids", "20001").put("note_type", 1)
                        .put("title", "").put("msg", message).put("tags", tags).put("timezone", "Asia/Kolkata")));
        // The reply's full text is the assertion message, so a failed send shows what came back.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
    }

    /** Taps the tag button with that text in the row. */
    private static void tapTag(View row, String tag) {
        View button = find(row, tag);
        assertNotNull(tag, button);
        button.performClick();
        idle();
    }

    /**
     * Searches depth first, checking a view before its children, and returns the first TagButton
     * whose text equals the given text. It returns null when the subtree has none, which tapTag
     * reports under the tag's name.
     */
    private static View find(View v, String text) {
        if (v instanceof TagButton && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTagListsTheGroupsNotesWithItAndAnotherTagSwitchesTheFilter() throws Exception {
        AnotherDevice asha = AnotherDevice.login("asha.menon", "asha123");
        send(asha, "Relay practice after school", "sports,events");
        send(asha, "Bring water bottles", "sports");
        send(asha, "Science fair on Monday", "events");
        ChannelActivity group = GroupsArea.groupScreen("9800000003", "priya123", "20001");
        // Notes reach the group screen only after it opens, so the test waits for the row of the
        // first note sent before tapping on it.
        waitFor("the tagged notes", 30, () -> GroupsArea.rowWithText(group, "Relay practice after school") != null);

        tapTag(GroupsArea.rowWithText(group, "Relay practice after school"), "sports");
        // The tap starts a new screen rather than filtering in place. The started intent must
        // carry the group id, and the tag screen is then built from that same intent.
        Intent intent = GroupsArea.next(group);
        assertEquals("20001", intent.getStringExtra("channel_id"));
        TagFilterActivity tagged = GroupsArea.start(TagFilterActivity.class, intent).get();
        // Waiting on the count line makes sure the filtered list has loaded. For "sports" the two
        // notes are the relay note and the water-bottles note.
        waitFor("the notes tagged sports", 10, () -> Screens.visibleTexts(tagged).contains("Found 2 Notes"));
        assertTrue(Screens.visibleTexts(tagged).contains("Filter by \"sports\""));
        assertTrue(Screens.visibleTexts(tagged).contains("Found 2 Notes"));
        assertNotNull(GroupsArea.rowWithText(tagged, "Bring water bottles"));
        assertNull(GroupsArea.rowWithText(tagged, "Science fair on Monday"));

        // The relay note carries both tags, so tapping its other tag on the filtered screen
        // switches to "events". That shows relay plus science fair, drops water bottles, and still
        // gives two notes.
        tapTag(GroupsArea.rowWithText(tagged, "Relay practice after school"), "events");
        waitFor("the notes tagged events", 10, () -> GroupsArea.rowWithText(tagged, "Science fair on Monday") != null
                && GroupsArea.rowWithText(tagged, "Bring water bottles") == null);
        // This header reads "Filter By" with a capital B, unlike the first header, and the
        // assertion keeps that exact text.
        assertTrue(Screens.visibleTexts(tagged).contains("Filter By \"events\""));
        assertTrue(Screens.visibleTexts(tagged).contains("Found 2 Notes"));
    }
}
