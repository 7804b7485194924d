/*
 * Calendar screen that marks four fixed days of the current year on a CalendarView. When a day is
 * tapped, it fills a RecyclerView below the calendar with a hard-coded list of events for that
 * day. onCreate first builds the EventDay markers and then wires the views, because setupViews
 * hands the filled eventDays list to the calendar. Taps go through onDayClicked, which chooses a
 * list by day of month and passes it to CalendarListItemAdapter.setEvents; the type constants here
 * select each row's marker color in that adapter.
 */
package com.drarobex.notes.calendarmodule;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class CalendarMainActivity extends BaseActivity {
    /**
     * Event type codes read by CalendarListItemAdapter's switch: 1 school, 2 public, 3 vacation, 4
     * private. Any other value leaves a row's views unset.
     */
    private final int typeSchool = 1;
    CalendarListItemAdapter adapter;
    private CalendarView calendarView;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private final int typePublic = 2;
    private final int typeVacation = 3;
    private final int typePrivate = 4;
    /**
     * Markers shown on the calendar; filled by addSampleEvents and read once by setupViews.
     */
    private List<EventDay> eventDays = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_main);
        addSampleEvents();
        setupViews();
    }

    private void addSampleEvents() {

        TypefaceUtils.getTypeface(CalendarMainActivity.this, 9);

        // Each sample date uses month 2 of the current year, so date1 is the 7th of February. The
        // day numbers 7, 9, 15 and 17 are the ones onDayClicked answers.
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        final Calendar date1 = createDate(7, 2, year);
        final Calendar date2 = createDate(9, 2, year);
        final Calendar date3 = createDate(15, 2, year);
        final Calendar date4 = createDate(17, 2, year);

        eventDays.add(new EventDay(date1, R.drawable.ic_send_note_schedule));
        eventDays.add(new EventDay(date2, R.drawable.ic_send_note_schedule));
        eventDays.add(new EventDay(date3, R.drawable.ic_send_note_schedule));
        eventDays.add(new EventDay(date4, R.drawable.ic_send_note_schedule));
    }


    /**
     * Month is 1-based here and converted to Calendar's 0-based field, so createDate(15, 2, y)
     * gives 15 February of year y. Hour, minute and second stay at the moment of the call.
     */
    Calendar createDate(int day, int month, int year) {
        Calendar myDate1 = Calendar.getInstance();
        myDate1.set(Calendar.DAY_OF_MONTH, day);
        myDate1.set(Calendar.MONTH, month - 1);
        myDate1.set(Calendar.YEAR, year);
        return myDate1;
    }

    private Calendar startOfYear(Calendar time) {
        time.set(Calendar.YEAR, time.get(Calendar.YEAR));
        time.set(Calendar.MONTH, Calendar.JANUARY);
        // Calendar is lenient by default, so DATE 0 of January resolves to 31 December of the
        // previous year. The passed Calendar is changed in place and keeps its current time of
        // day.
        time.set(Calendar.DATE, 0);
        return time;
    }

    private Calendar endOfYear(Calendar time) {
        // Only the year is taken from time. The result is a new Calendar set to 31 December of
        // that year at the current time of day.
        Calendar calendar = Calendar.getInstance();
        int year = time.get(Calendar.YEAR);

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DATE, 31);
        return calendar;
    }

    void setupViews() {
        setTitle("");
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_event_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new CalendarListItemAdapter(this);
        recyclerView.setAdapter(adapter);

        calendarView = (CalendarView) findViewById(R.id.calendarView_event);
        calendarView.setEvents(eventDays);
        calendarView.setMinimumDate(startOfYear(Calendar.getInstance()));
        calendarView.setMaximumDate(endOfYear(Calendar.getInstance()));

        setSupportActionBar(toolbar);
        // getSupportActionBar returns the bar installed by setSupportActionBar above;
        // requireNonNull throws at once if no action bar is present.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        calendarView.setOnDayClickListener(eventDay -> onDayClicked(eventDay));
    }

    private void onDayClicked(EventDay eventDay) {
        Log.d("TAG", "initView: " + eventDay.getCalendar().get(Calendar.DAY_OF_MONTH));
        // Only the day of month is compared, so tapping the 7th of any month within the allowed
        // range shows the same list. Each event takes the tapped day's Calendar as its date, and
        // that Calendar's hour and minute are what the row prints.
        if (eventDay.getCalendar().get(Calendar.DAY_OF_MONTH) == 7) {
            List<EventModelClass> eventModelClassList = new ArrayList<>();
            eventModelClassList.add(new EventModelClass("School Event", eventDay.getCalendar(), "This is some description of the Event", typeSchool));
            eventModelClassList.add(new EventModelClass("Vacation Winter", eventDay.getCalendar(), "This is some description of the Event", typeVacation));
            adapter.setEvents(eventModelClassList);
        } else if (eventDay.getCalendar().get(Calendar.DAY_OF_MONTH) == 9) {
            List<EventModelClass> eventModelClassList = new ArrayList<>();
            eventModelClassList.add(new EventModelClass("Holiday", eventDay.getCalendar(), "This is some description of the Event", typeSchool));
            eventModelClassList.add(new EventModelClass(" Public Events", eventDay.getCalendar(), "This is some description of the Event", typePublic));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            eventModelClassList.add(new EventModelClass("School Event", eventDay.getCalendar(), "This is some description of the Event", typeSchool));
            eventModelClassList.add(new EventModelClass("Vacation Winter", eventDay.getCalendar(), "This is some description of the Event", typeVacation));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            adapter.setEvents(eventModelClassList);
        } else if (eventDay.getCalendar().get(Calendar.DAY_OF_MONTH) == 15) {
            List<EventModelClass> eventModelClassList = new ArrayList<>();
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            eventModelClassList.add(new EventModelClass("School Event", eventDay.getCalendar(), "This is some description of the Event", typeSchool));
            eventModelClassList.add(new EventModelClass("Vacation Winter", eventDay.getCalendar(), "This is some description of the Event", typeVacation));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            adapter.setEvents(eventModelClassList);
        } else if (eventDay.getCalendar().get(Calendar.DAY_OF_MONTH) == 17) {
            List<EventModelClass> eventModelClassList = new ArrayList<>();
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            eventModelClassList.add(new EventModelClass(" Private Events", eventDay.getCalendar(), "This is some description of the Event", typePrivate));
            adapter.setEvents(eventModelClassList);
        } else {
            // A null list makes getItemCount return 0, clearing the rows shown for a previous tap.
            adapter.setEvents(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so all menu selections count as handled, not only the home
        // arrow that finishes the screen.
        return true;
    }

    /**
     * Inner class holding one event. The adapter reads title, type and date, and type must be one
     * of the codes above for the row to be filled.
     */
    public class EventModelClass {
        String title;
        int type;
        Calendar date;
        String description;

        public EventModelClass(String title, Calendar date, String description, int type) {
            this.title = title;
            this.date = date;
            this.description = description;
            this.type = type;
        }

        public Calendar getDate() {
            return date;
        }

    }
}
