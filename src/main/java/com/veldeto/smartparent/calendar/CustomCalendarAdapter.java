/*
 * Feeds a month grid laid out Monday first: buildDays makes leading blank labels followed by day
 * numbers, and getView turns each label into a yyyy-MM-dd key, looks up the student's attendance
 * row for it and colours the cell. Holidays get red text and a dot; future, no-working-day and
 * unrecorded days are grey; the rest get dark text. Today and the selected day get highlighted
 * backgrounds. A tap passes the cell's label to the DateCallback, and setCalendar must be called
 * whenever the displayed month changes so the labels are rebuilt.
 */
package com.veldeto.smartparent.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldeto.smartparent.R;
import com.veldeto.smartparent.utils.CommonMethod;
import com.drarobex.notes.commons.database.Data.AttendancesRepository;
import com.drarobex.notes.commons.database.model.Attendance;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomCalendarAdapter extends BaseAdapter {
    /**
     * Receives taps; cells ignore clicks until it is set.
     */
    private CustomCalendarActivity.DateCallback dateCallback;
    private List<Attendance> attendances;
    private int layoutResId;

    private Context context;

    private Calendar calendar;

    private Typeface typeface;

    private Calendar todayCalendar;

    private final List<String> labels;

    //get selected date
    private Calendar selectedCalendar;

    /**
     * One label per grid cell: empty strings for the padding before the first, then "1" up to the
     * month length.
     */
    public String[] days;

    /**
     * Today as yyyy-MM-dd, the same format that attendance rows are stored and looked up by.
     */
    String todayString;
    SimpleDateFormat simpleDateFormat;

    private LayoutInflater inflater;
    int studentId;
    private AttendancesRepository attendancesRepository;

    public CustomCalendarAdapter(Context context, int layoutId, Calendar calendar) {
        CustomCalendarAdapter.this.calendar = calendar;
        // Cloned before the day is reset below, so the selection keeps the caller's day while
        // calendar moves to the 1st.
        this.selectedCalendar = (Calendar) calendar.clone();
        Date date = new Date();
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.todayString = simpleDateFormat.format(date);
        // Formatting and then parsing drops the time of day, leaving todayCalendar at midnight.
        try {
            date = this.simpleDateFormat.parse(todayString);
        } catch (ParseException e) {
            UoloLogger.errorWithException("CustomCalendar", "ParseException", e);
        }
        todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(date);

        // Changes the caller's own Calendar object; buildDays needs the first of the month to read
        // which weekday the month starts on.
        CustomCalendarAdapter.this.calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Student id saved in preferences, defaulting to 0; a non-numeric value makes parseInt
        // throw, and the adapter is not built.
        studentId = Integer.parseInt(CommonMethod.getPreference(context, "studentId", "0"));
        this.context = context;
        this.attendances = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.layoutResId = layoutId;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        attendancesRepository = new AttendancesRepository(context);
        buildDays();
    }

    @Override
    public int getCount() {
        return days.length;
    }

    @Override
    public Object getItem(int position) {
        return days[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        // Rows are recycled, so every view property below is reset before being set for this
        // position.
        if (row == null) {
            row = this.inflater.inflate(this.layoutResId, null);
        }

        final ImageView dateDot = (ImageView) row.findViewById(R.id.day_imageview);

        final TextView dateTextView = (TextView) row.findViewById(R.id.date_textview);
        final RelativeLayout circularview = (RelativeLayout) row.findViewById(R.id.circular_view_around_date);
        circularview.setBackground(context.getResources().getDrawable(R.drawable.button_default));
        dateTextView.setTypeface(this.typeface);
        dateDot.setVisibility(View.GONE);
        dateTextView.setText(this.days[position]);
        String dateString = null;
        // Builds the yyyy-MM-dd key by zero-padding: month field 2 becomes "03" and label "7"
        // becomes "07"; blank cells keep a null key and skip the lookup.
        if (this.days[position].length() > 0) {

            if (this.days[position].length() < 2) {
                if ((this.calendar.get(Calendar.MONTH) + 1) < 10) {
                    dateString = this.calendar.get(Calendar.YEAR) + "-" + "0" + (this.calendar.get(Calendar.MONTH) + 1) + "-" + "0" + this.days[position];
                } else {
                    dateString = this.calendar.get(Calendar.YEAR) + "-" + (this.calendar.get(Calendar.MONTH) + 1) + "-" + "0" + this.days[position];
                }
            } else {
                if ((this.calendar.get(Calendar.MONTH) + 1) < 10) {
                    dateString = this.calendar.get(Calendar.YEAR) + "-" + "0" + (this.calendar.get(Calendar.MONTH) + 1) + "-" + this.days[position];
                } else {
                    dateString = this.calendar.get(Calendar.YEAR) + "-" + (this.calendar.get(Calendar.MONTH) + 1) + "-" + this.days[position];
                }
            }
        }
        if (dateString != null) {
            attendances.clear();
            // Only the first matching row decides the colours.
            attendances = (ArrayList<Attendance>) attendancesRepository.findByDateAndStudent(dateString, studentId);
            if (!attendances.isEmpty()) {
                if (attendances.get(0).isHoliday()) {
                    dateDot.setVisibility(View.VISIBLE);
                    dateTextView.setTextColor(Color.parseColor("#E57373"));
                } else if (!attendances.get(0).isHoliday() && compareWithToday(attendances.get(0).getDate()) == 3) {
                    dateTextView.setTextColor(Color.parseColor("#C8C8C8"));
                } else {
                    dateDot.setVisibility(View.GONE);
                    dateTextView.setTextColor(Color.parseColor("#000059"));
                }

                // Applied after the holiday branch, so a no-working-day flag greys the text even
                // over the red.
                if (attendances.get(0).isNoWorkingDay())
                    dateTextView.setTextColor(Color.parseColor("#C8C8C8"));
                if (dateString.equals(todayString)) {
                    circularview.setBackground(context.getResources().getDrawable(R.drawable.button_pressed));
                    dateTextView.setTextColor(Color.parseColor("#ffffff"));
                }
            } else
                dateTextView.setTextColor(Color.parseColor("#C8C8C8"));

        }

        // Later blocks override earlier colours: the today check runs after the attendance
        // colouring and the selected-day check runs last, so a selected today shows the pressed
        // style. The length test comes first, so Integer.valueOf never sees an empty label.
        if (this.days[position].length() > 0 && this.calendar.get(Calendar.YEAR) == this.todayCalendar.get(Calendar.YEAR) && this.calendar.get(Calendar.MONTH) == this.todayCalendar.get(Calendar.MONTH) && Integer.valueOf(this.days[position]) == this.todayCalendar.get(Calendar.DAY_OF_MONTH)) {
            circularview.setBackground(context.getResources().getDrawable(R.drawable.button_light_green));
            UoloLogger.info("custom calendar", "background set");
            dateTextView.setTextColor(Color.parseColor("#ffffff"));
        }
        if (this.days[position].length() > 0 && this.calendar.get(Calendar.YEAR) == this.selectedCalendar.get(Calendar.YEAR) && this.calendar.get(Calendar.MONTH) == this.selectedCalendar.get(Calendar.MONTH) && Integer.valueOf(this.days[position]) == this.selectedCalendar.get(Calendar.DAY_OF_MONTH)) {
            circularview.setBackground(context.getResources().getDrawable(R.drawable.button_pressed));
            UoloLogger.info("custom calendar", "background set");
            dateTextView.setTextColor(Color.parseColor("#ffffff"));
        }

        // The listener is rebuilt on each bind so it captures this position; the cell is restyled
        // before the callback, which in CustomCalendarActivity finishes the picker.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UoloLogger.info("CustomCalendar", "onClick");
                if (CustomCalendarAdapter.this.dateCallback != null) {
                    UoloLogger.info("CustomCalendar", "callback");
                    circularview.setBackground(context.getResources().getDrawable(R.drawable.button_pressed));
                    dateTextView.setTextColor(Color.parseColor("#ffffff"));
                    dateCallback.onDateSelected(days[position]);
                }
            }
        });


        return row;
    }

    public void setDateCallback(CustomCalendarActivity.DateCallback datecallback) {
        this.dateCallback = datecallback;
    }

    /**
     * buildDays treats the calendar's current weekday as that of the first, so the calendar passed
     * in must sit on day 1; the activity's calendar was set there by the constructor, and adding
     * months keeps it there.
     */
    public void setCalendar(Calendar calendar) {
        CustomCalendarAdapter.this.calendar = calendar;
        buildDays();
        notifyDataSetChanged();
    }

    /**
     * Returns 1, 2 or 3 when s is before, equal to or after today; both sides are midnight
     * instants from yyyy-MM-dd parsing, and both Calendars come from getInstance with the same
     * settings, so equals holds exactly when the days match.
     */
    public int compareWithToday(String s) {
        Calendar today = Calendar.getInstance();
        Calendar attendanceDate = Calendar.getInstance();
        Date date = null;
        Date date1;

        try {
            date = simpleDateFormat.parse(todayString);
            date1 = simpleDateFormat.parse(s);
        } catch (ParseException e) {
            UoloLogger.errorWithException("CustomCalendar", "ParseException", e);
            date1 = null;
        }
        today.setTime(date);
        attendanceDate.setTime(date1);
        if (attendanceDate.before(today))
            return 1;
        else if (attendanceDate.equals(today))
            return 2;
        else
            return 3;
    }

    public void buildDays() {
        this.labels.clear();


        // Array length is the days in the month plus the blanks before the 1st, with Monday as the
        // first column: a month starting on Wednesday (4) gets 4 - 2 = 2 blanks, Sunday gets 6 and
        // Monday none. With 30 days starting on Wednesday, 32 cells hold two blanks and then 1 to
        // 30.
        int numberOfDaysInMonth = this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int weeDay = this.calendar.get(Calendar.DAY_OF_WEEK);

        if (weeDay == Calendar.SUNDAY)

            days = new String[numberOfDaysInMonth + 6];
        else

            days = new String[numberOfDaysInMonth + weeDay - 2];

        int realday = 1, k = 0;

        // the grid starts on Monday, so the first day is written over the last blank cell
        if (weeDay > Calendar.SUNDAY) {
            for (int i = 0; i < weeDay - 1; i++) {
                days[k] = "";
                k++;
            }
        } else {
            for (int i = 0; i < Calendar.SATURDAY; i++) {
                days[k] = "";
                k++;
            }
        }
        // On a Monday start this loop begins at index 0, so no blank remains.
        for (int i = k - 1; i < days.length; i++) {
            days[i] = String.valueOf(realday++);
        }


    }
}
