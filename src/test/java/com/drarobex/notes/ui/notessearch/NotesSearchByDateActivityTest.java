/*
 * Drives the date-range note search end to end. The group screen is opened, and its first menu
 * item starts the search screen. pickDate then sets each end of the range through its date picker
 * dialog. The test checks which notes fall inside the range, how the search box narrows them, and
 * that an empty result hides the list and shows a warning. closeScreens runs after each test so no
 * screen carries over into the next.
 */
package com.drarobex.notes.ui.notessearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;
import com.drarobex.notes.GroupsArea;
import com.drarobex.notes.Screens;
import com.drarobex.notes.ui.channel.ChannelActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * B9: a group's notes searched by text between two dates, opened from the group screen's menu.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class NotesSearchByDateActivityTest extends AppTest {

    @After
    public void closeScreens() {
        GroupsArea.closeScreens();
    }

    /**
     * Clicking the layout opens a DatePickerDialog, and idle lets it show before it is fetched as
     * the latest dialog. Months are zero-based as DatePicker takes them, so 11 is December. The
     * second idle lets the screen react to the chosen date before the caller checks anything.
     */
    private static void pickDate(NotesSearchByDateActivity activity, int layoutId, int year, int month, int day) {
        activity.findViewById(layoutId).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aGroupsNotesAreFoundByTextBetweenTwoDates() throws Exception {
        ChannelActivity group = GroupsArea.groupScreen("9800000001", "asha123", "20001");
        waitFor("the group's header", 30, () -> Screens.visibleTexts(group).contains("Class 5A"));
        shadowOf(group).clickMenuItem(Menu.FIRST);
        NotesSearchByDateActivity search = GroupsArea.start(NotesSearchByDateActivity.class, GroupsArea.next(group)).get();

        // Class 5A's notes of 1 and 2 December, not Class 6B's of the 3rd
        pickDate(search, R.id.notes_daterange_fromlayout, 2026, 11, 1);
        pickDate(search, R.id.notes_daterange_tolayout, 2026, 11, 3);
        // The from-label shows the weekday and the date on two lines, so the expected text
        // contains a newline.
        assertEquals("Tuesday\nDec 01, 2026", ((TextView) search.findViewById(R.id.notes_daterange_fromtext)).getText().toString());
        waitFor("the notes in the window", 10, () -> GroupsArea.rowWithText(search, "Welcome to the new term") != null
                && GroupsArea.rowWithText(search, "Maths: exercise 4.2") != null);
        // This is checked only after the wait above, so the list has loaded before the sports note
        // is found to be absent.
        assertNull(GroupsArea.rowWithText(search, "Sports day is on Saturday"));

        ((EditText) search.findViewById(R.id.notes_search_box)).setText("exercise");
        // Setting the text alone, with no button press, is what narrows the dated list, so the
        // welcome note must drop out.
        waitFor("only the homework", 10, () -> GroupsArea.rowWithText(search, "Welcome to the new term") == null
                && GroupsArea.rowWithText(search, "Maths: exercise 4.2") != null);

        // the homework came on the 2nd: a window ending on the 1st finds nothing
        pickDate(search, R.id.notes_daterange_tolayout, 2026, 11, 1);
        View warning = search.findViewById(R.id.notes_warning_textview_for_nonotes);
        // isShown is true only when the warning and all its parents are visible, not just when its
        // own visibility is set.
        waitFor("the no-notes warning", 10, warning::isShown);
        // When nothing is found, the list is set to GONE rather than left empty on screen.
        assertEquals(View.GONE, search.findViewById(R.id.notes_searched_recycler).getVisibility());
    }
}
