/*
 * Opens the calendar screen and taps two days of the current month by finding their cells in the
 * month grid, then checks the event list. The ninth must list seven events and the tenth none. The
 * tap helper walks the view tree recursively until it reaches a GridView whose adapter items are
 * Dates.
 */
package com.drarobex.notes.calendarmodule;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** F7: the calendar screen lists the events of a tapped day. */
public class CalendarMainActivityTest extends AppTest {

    @Test
    public void aTappedDayListsItsEvents() {
        CalendarMainActivity activity = Robolectric.buildActivity(CalendarMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CalendarMainActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_event_list);
        CalendarView calendar = activity.findViewById(R.id.calendarView_event);

        Calendar ninth = Calendar.getInstance();
        // Only the day of the month is set; month and year stay those of today, which is what the
        // tap helper matches.
        ninth.set(Calendar.DAY_OF_MONTH, 9);
        tap(calendar, ninth);
        assertEquals(7, list.getAdapter().getItemCount());
        Calendar tenth = Calendar.getInstance();
        tenth.set(Calendar.DAY_OF_MONTH, 10);
        tap(calendar, tenth);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps the day's cell in the month page the calendar shows, as a finger would. */
    private static void tap(View view, Calendar day) {
        idle();
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Calendar cell = Calendar.getInstance();
                cell.setTime((Date) grid.getAdapter().getItem(i));
                // A cell matches on day and month only, not year. The month check skips days of
                // neighbouring months that the grid also shows.
                if (cell.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH)
                        && cell.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
                    // Clicking with a freshly made cell view calls the grid's item click listener,
                    // as a touch on that cell would.
                    grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            // The return only ends the grid's own call, so every matching grid in the tree is
            // tapped, including those of other pages.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), day);
            }
        }
    }
}
