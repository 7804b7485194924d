/*
 * Opens the parents' module from the main screen's menu and checks its tabs against the school
 * calendar described above. open signs in, selects the "Smart Parent" menu item and keeps the
 * hub's controller. pick drives the toolbar calendar and hands the chosen day back to the hub.
 * page fetches a tab's view from the pager adapter, and texts collects the visible text under a
 * view. Each test picks its day by walking back from RECENT until the day fits what that test
 * needs.
 */
package com.veldeto.smartparent.smartparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.SignIn;
import com.drarobex.notes.ui.notelist.NoteListActivity;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.calendar.CustomCalendarActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * The parents' module (jobs J1-J3) opened from the main screen's menu, against the stand-in,
 * whose school calendar (school.json) has Sundays off and the 2nd and 4th Saturdays as holidays.
 */
public class SmartParentTest extends AppTest {

    /** Two days ago: the same day in India and here, and inside the month the tab fetches. */
    private static final LocalDate RECENT = LocalDate.now(ZoneId.of("Asia/Kolkata")).minusDays(2);

    /**
     * Set by open, and used by pick to pause and resume the hub around the calendar's result.
     */
    private ActivityController<SmartParentActivity> hub;

    @Test
    public void parentSeesTheChildsAttendanceOfADay() throws Exception {
        open("9800000003", "priya123");
        LocalDate day = RECENT;
        // Walks back past Sundays, 2nd and 4th Saturdays and one fixed date the test excludes,
        // reaching the latest day before that expected to have gate times.
        while (day.getDayOfWeek() == DayOfWeek.SUNDAY || holiday(day) || day.toString().equals("2026-12-25")) {
            day = day.minusDays(1);
        }
        pick(day);
        waitFor("the day's gate times", 30, () -> texts(page(0)).contains("08:00") && texts(page(0)).contains("14:00"));
        assertTrue(texts(page(0)).contains("5A"));
        // "0" is only the fallback for a missing entry, so the check fails unless the hub stored
        // the child's student id in "testpref".
        assertEquals("50005", hub.get().getSharedPreferences("testpref", 0).getString("studentId", "0"));
    }

    @Test
    public void theCalendarMarksHolidaysDaysOffAndDaysWithoutData() throws Exception {
        open("9800000003", "priya123");
        LocalDate saturday = RECENT;
        // Ends at the latest 2nd or 4th Saturday on or before RECENT.
        while (!holiday(saturday)) {
            saturday = saturday.minusDays(1);
        }
        pick(saturday);
        waitFor("the holiday", 30, () -> texts(page(0)).contains("Holiday"));
        LocalDate sunday = RECENT;
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
            sunday = sunday.minusDays(1);
        }
        pick(sunday);
        waitFor("the day off", 10, () -> texts(page(0)).contains("No Working Day"));
        // Three months back lies outside the month the tab fetches, so the tab has no data for
        // that day.
        pick(RECENT.minusMonths(3));
        waitFor("no data", 10, () -> texts(page(0)).contains("No Data Exist"));
    }

    @Test
    public void parentReadsTheEdiaryOfTheDay() throws Exception {
        open("9800000003", "priya123");
        LocalDate day = RECENT;
        while (day.getDayOfWeek() != DayOfWeek.MONDAY) {
            day = day.minusDays(1);
        }
        pick(day);
        ((ViewPager) hub.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor("Monday's meals", 30, () -> texts(page(1)).contains("Breakfast") && texts(page(1)).contains("Idli  -  2 pieces"));
    }

    @Test
    public void parentSeesTheBusOnItsRoute() throws Exception {
        open("9800000003", "priya123");
        ((ViewPager) hub.get().findViewById(R.id.pager)).setCurrentItem(2);
        // The route shown on the third tab is read from visibility, with route 1's layout visible
        // and route 3's gone.
        waitFor("the bus on Shuttle A", 40, () -> page(2).findViewById(R.id.route3_layout_id).getVisibility() == View.GONE
                && page(2).findViewById(R.id.route1_layout_id).getVisibility() == View.VISIBLE);
        assertEquals("LEFT HOME", ((TextView) page(2).findViewById(R.id.display_bus_message)).getText().toString());
    }

    @Test
    public void aRouteWithNoBusPositionSaysSo() throws Exception {
        open("9800000004", "vikram123");
        ((ViewPager) hub.get().findViewById(R.id.pager)).setCurrentItem(2);
        // This parent's route has no bus position, so the tab shows the no-tracking text and hides
        // route 1's layout.
        waitFor("no position on Route B", 40, () -> texts(page(2)).contains("No live tracking to display"));
        assertEquals(View.GONE, page(2).findViewById(R.id.route1_layout_id).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private void open(String user, String password) throws Exception {
        Intent main = SignIn.as(user, password);
        NoteListActivity screen = Robolectric.buildActivity(NoteListActivity.class, main).setup().get();
        // RoboMenu lets the test build the options menu itself and then call onOptionsItemSelected
        // as a tap would.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals matches them by exact text, and every
            // item with that title is selected.
            if ("Smart Parent".contentEquals(menu.getItem(i).getTitle())) {
                screen.onOptionsItemSelected(menu.getItem(i));
            }
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Selecting may start other screens as well. The loop skips started intents until the
        // hub's, and ends with null when none starts.
        while (intent != null && !SmartParentActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(screen).getNextStartedActivity();
        }
        assertTrue("the main screen opens Smart Parent", intent != null);
        // setup takes the hub through create, start and resume. The controller is kept, not just
        // the activity, so pick can pause and resume the hub.
        hub = Robolectric.buildActivity(SmartParentActivity.class, intent).setup();
        idle();
    }

    /** A day picked in the toolbar's month calendar, as the calendar returns it to the hub. */
    private void pick(LocalDate day) {
        hub.get().findViewById(R.id.tool_bar_layout_for_nav_drawer).performClick();
        Intent calendarIntent = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
        CustomCalendarActivity calendar = Robolectric.buildActivity(CustomCalendarActivity.class, calendarIntent).setup().get();
        // Before any result is handed back, the calendar must have opened showing a month heading;
        // the texts found are the failure message.
        assertTrue(texts(calendar.findViewById(R.id.month_textview)).toString(), !texts(calendar.findViewById(R.id.month_textview)).isEmpty());
        // The hub is paused before the result and resumed after it, the order an activity goes
        // through when a result brings it back to the front.
        hub.pause();
        shadowOf(hub.get()).receiveResult(calendarIntent, Activity.RESULT_OK,
                new Intent().putExtra("day", day.getDayOfMonth()).putExtra("month", day.getMonthValue() - 1)
                        .putExtra("year", day.getYear()));
        hub.resume();
        idle();
    }

    private View page(int index) {
        ViewPager pager = hub.get().findViewById(R.id.pager);
        // The tab's view is reached through the adapter's getItem. A page with no view yet gives
        // null, which texts treats as no text.
        return ((SmartParentActivity.PagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The 2nd and 4th Saturdays. */
    private static boolean holiday(LocalDate d) {
        // n is the week of the month by day number: days 1–7 give 1, 8–14 give 2, 15–21 give 3 and
        // 22–28 give 4. For the 10th, (10 − 1) / 7 + 1 = 2, so a Saturday on the 10th is a
        // holiday.
        int n = (d.getDayOfMonth() - 1) / 7 + 1;
        return d.getDayOfWeek() == DayOfWeek.SATURDAY && (n == 2 || n == 4);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view adds nothing, and neither does anything under it, so the list
        // only holds text on show.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText() != null) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
