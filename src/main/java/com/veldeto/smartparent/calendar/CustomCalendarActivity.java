/*
 * Shows a one-month date picker and returns the chosen date to the caller. The starting day, month
 * and year come from intent extras, CustomCalendarAdapter draws the month grid and reports taps
 * through SelectionCallback, and DayAdapter fills the weekday header. The arrows move the shared
 * displayedCalendar one month at a time within twelve months of today. A tap ends the activity
 * with RESULT_OK and day, month and year extras; onCancelClicked ends it with RESULT_CANCELED.
 */
package com.veldeto.smartparent.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.lang.reflect.Field;
import java.util.Calendar;

public class CustomCalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_calendar_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.app_bar_calendar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //typeFace
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-SemiBold.ttf");

        //typeFace for Toolbar_Title
        Field f = null;
        try {
            // Reads the toolbar's private title view by reflection; if the field is not found, the
            // title keeps its default font and only a log entry is written.
            f = Toolbar.class.getDeclaredField("mTitleTextView");
        } catch (NoSuchFieldException e) {
            UoloLogger.errorWithException("CustomCalendarActivity", "NoSuchFieldException", e);
        }
        if (f != null) {
            f.setAccessible(true);
            try {
                ((TextView) f.get(toolbar)).setTypeface(semiBoldTypeface);
            } catch (IllegalAccessException e) {
                UoloLogger.errorWithException("CustomCalendarActivity", "IllegalAccessException", e);
            }
        }

        //TypeFace-Button
        calendarButton = (Button) findViewById(R.id.calenderButton);
        calendarButton.setTypeface(boldTypeface);


        this.displayedCalendar = Calendar.getInstance();
        // Extras go straight into Calendar fields, so month is zero-based, and returnResult sends
        // it back in the same form under the same keys.
        displayedCalendar.set(Calendar.DAY_OF_MONTH, getIntent().getIntExtra("day", 1));
        displayedCalendar.set(Calendar.MONTH, getIntent().getIntExtra("month", 1));
        displayedCalendar.set(Calendar.YEAR, getIntent().getIntExtra("year", 2014));


        //gets todays date
        this.todayCalendar = Calendar.getInstance();
        // Signed month distance from today; for example, a displayed January of next year against
        // today's December gives 12 + (0 - 11) = 1.
        monthdiff = (displayedCalendar.get(Calendar.YEAR) - todayCalendar.get(Calendar.YEAR)) * 12 + (displayedCalendar.get(Calendar.MONTH) - todayCalendar.get(Calendar.MONTH));

        UoloLogger.info("CustomCalendarActivity", "monthdiff = " + String.valueOf(monthdiff));

        // The adapter keeps this same Calendar object and sets its day to 1, so adding months in
        // the arrow handlers never clamps a day; the incoming day survives only in the adapter's
        // own clone, which is used for highlighting.
        calendarAdapter = new CustomCalendarAdapter(this, R.layout.date_object_layout, displayedCalendar);
        calendarAdapter.setDateCallback(new SelectionCallback());

        weekDaysGridView = (GridView) findViewById(R.id.days_gridview);
        // Start index 1 makes DayAdapter begin its header at "M", matching the Monday-first layout
        // of the day grid.
        DayAdapter sda = new DayAdapter(this, R.layout.day_layout, 1);
        weekDaysGridView.setAdapter(sda);
        weekDaysGridView.setHorizontalSpacing(1);
        weekDaysGridView.setVerticalSpacing(1);
        sda.notifyDataSetChanged();

        daysGridView = (GridView) findViewById(R.id.gridview);
        daysGridView.setAdapter(calendarAdapter);
        daysGridView.setHorizontalSpacing(1);
        daysGridView.setVerticalSpacing(1);
        calendarAdapter.notifyDataSetChanged();

        monthTextView = (TextView) findViewById(R.id.month_textview);
        monthTextView.setText(monthNames[displayedCalendar.get(Calendar.MONTH)] + "  " + String.valueOf(displayedCalendar.get(Calendar.YEAR)));

        monthTextView.setTypeface(regularTypeface);
        prevArrowImageView = (ImageView) findViewById(R.id.arrow_prev_imageview);
        nextArrowImageView = (ImageView) findViewById(R.id.arrow_next_imageview);

        prevArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at twelve months back; monthdiff changes only together with the calendar,
                // so the two stay in step.
                if (monthdiff > -12) {
                    displayedCalendar.add(Calendar.MONTH, -1);
                    monthTextView.setText(monthNames[displayedCalendar.get(Calendar.MONTH)] + "  " + String.valueOf(displayedCalendar.get(Calendar.YEAR)));
                    // The adapter already holds this object, but setCalendar is what rebuilds the
                    // day labels and refreshes the grid.
                    calendarAdapter.setCalendar(displayedCalendar);
                    monthdiff--;
                }
            }
        });

        nextArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the previous-month handler, stopping at twelve months ahead.
                if (monthdiff < 12) {
                    displayedCalendar.add(Calendar.MONTH, 1);
                    monthTextView.setText(monthNames[displayedCalendar.get(Calendar.MONTH)] + "  " + String.valueOf(displayedCalendar.get(Calendar.YEAR)));
                    calendarAdapter.setCalendar(displayedCalendar);
                    monthdiff++;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ends the picker with RESULT_CANCELED and no result data.
     */
    public void onCancelClicked(View target) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * CustomCalendarAdapter works for callback from selected date
     */
    public class SelectionCallback implements DateCallback {
        @Override
        public void onDateSelected(String time) {
            // Receives the tapped cell's label; blank padding cells have an empty label and so
            // return day 0. Month and year are read at tap time, so they reflect whichever month
            // is shown.
            int day = 0;
            if (time != null && !time.equals("")) {
                day = Integer.valueOf(time);
            }

            int month = displayedCalendar.get(Calendar.MONTH);
            int year = displayedCalendar.get(Calendar.YEAR);
            returnResult(day, month, year);
        }
    }

    /**
     * callback for a selected date
     */
    public interface DateCallback {
        /**
         * call when date selected
         */
        public void onDateSelected(String time);
    }

    /**
     * Packs the result under the same extra keys the activity reads on start, then finishes.
     */
    private void returnResult(int day, int month, int year) {
        Intent data = new Intent();
        data.putExtra("day", day);
        data.putExtra("month", month);
        data.putExtra("year", year);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 to 11.
     */
    private final String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
            "November", "December"};

    private final String[] shortMonthNames = {"Jan", "Feb", "March", "April", "May", "June", "July", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private final String[] weekDayNames = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private Calendar displayedCalendar;

    private TextView monthTextView;

    private CustomCalendarAdapter calendarAdapter;

    private ImageView prevArrowImageView, nextArrowImageView;

    private GridView daysGridView, weekDaysGridView;

    private Toolbar toolbar;

    Typeface boldTypeface, regularTypeface, semiBoldTypeface;

    private Button calendarButton;

    private Calendar todayCalendar;

    /**
     * Months between the displayed month and today; once inside the range, the arrow handlers keep
     * it within -12 to 12.
     */
    private int monthdiff = 0;
}
