/*
 * Screen for composing an event note with a begin and end date and time, a description, recipients
 * and tags. The activity wires up the views and the menu. The CreateRSVPNotePresenterImpl it
 * creates owns both calendars, checks each pick and sends the formatted text back through the four
 * setter methods. Tapping a date or time label stores the choice in pickerMode and opens a picker
 * seeded from the matching calendar; the picker's callback then passes the result to the matching
 * presenter setter. Sending goes through a confirmation dialog, and leaving the screen either
 * saves a draft or asks before discarding typed text.
 */
package com.drarobex.notes.ui.createnote;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.DatePickerDialogFragment;
import com.drarobex.notes.utils.TimePickerDialogFragment;
import com.drarobex.notes.utils.ViewUtils;

import java.util.Calendar;

public class CreateRSVPNoteActivity extends CreateNoteActivity implements CreateRSVPNoteView, DatePickerDialogFragment.OnFragmentInteractionListener, TimePickerDialogFragment.OnFragmentInteractionListener {
    protected int layoutId = R.layout.activity_create_rsvp_note;
    protected CreateRSVPNotePresenter rsvpNotePresenter; // presenter
    private final int pickStartDate = 1;
    private final int pickEndDate = 2;
    private final int pickStartTime = 3;
    private final int pickEndTime = 4;
    /**
     * Records which label opened the current picker, as one of the four constants above, or -1
     * before any tap. onDateSet and onTimeSet drop any result whose mode does not match, so a date
     * result that arrives while a time mode is set does nothing.
     */
    private int pickerMode = -1;
    private TextView startDateTextView;
    private TextView endDateTextView;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private SwitchCompat scheduleAllDaySwitch;
    private TextView scheduleTextView;

    public CreateRSVPNoteActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return this.layoutId;
    }

    @Override
    protected void initPresenter(Bundle savedbundle) {
        // The activity is passed as both view and context. initialize runs before setPresenter;
        // with a null bundle it calls finishNote and returns without creating the calendars.
        rsvpNotePresenter = new CreateRSVPNotePresenterImpl(this, this);
        rsvpNotePresenter.initialize(savedbundle);
        this.setPresenter(rsvpNotePresenter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_note_activity, menu);
        MenuItem menuItem = menu.findItem(R.id.action_share_fb);
        // The share item is tinted and then hidden, so it never appears on this screen.
        Drawable menuIcon = this.getResources().getDrawable(R.drawable.fb_icon_white);
        menuIcon = ViewUtils.tintDrawable(menuIcon, this.getResources().getColor(com.drarobex.notes.commons.R.color.black_12_transp));
        menuItem.setIcon(menuIcon);
        menuItem.setVisible(false);
        saveMenuItem = menu.findItem(R.id.action_save);
        scheduleMenuItem = menu.findItem(R.id.action_schedule);
        // The send title is recoloured with a span that covers its whole text.
        String sendText = saveMenuItem.getTitle().toString();
        if (sendText != null) {
            Spannable spannable = new SpannableString(sendText);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(spannable);
        }
        // If the menu is built before initPresenter, rsvpNotePresenter is null and the schedule item
        // stays visible.
        if (rsvpNotePresenter != null && rsvpNotePresenter.isScheduleLocked()) {
            scheduleMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void initViews() {
        initScheduleViews();
        messageLayout = (ConstraintLayout)findViewById(R.id.messageLayout);
        messageLayout.setVisibility(View.VISIBLE);
        messageEditText = (EditText) findViewById(R.id.message_edittext);
        scheduleTextView = (TextView) findViewById(R.id.schedule_textview);

        startDateTextView = (TextView) findViewById(R.id.start_date_textview);
        // Each of the four labels sets its mode before opening a picker, because the picker
        // helpers and the shared callbacks both branch on pickerMode.
        startDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerMode = pickStartDate;
                showDatePickerDialog();
            }
        });
        endDateTextView = (TextView) findViewById(R.id.end_date_textview);
        endDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerMode = pickEndDate;
                showDatePickerDialog();
            }
        });
        startTimeTextView = (TextView) findViewById(R.id.start_time_textview);
        startTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerMode = pickStartTime;
                showTimePicker();
            }
        });
        endTimeTextView = (TextView) findViewById(R.id.end_time_textview);
        endTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerMode = pickEndTime;
                showTimePicker();
            }
        });
        scheduleAllDaySwitch = (SwitchCompat) findViewById(R.id.schedule_allday);

        editGroupNameIcon = (ImageView)findViewById(R.id.iv_edit_group_name);
        editGroupNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rsvpNotePresenter.openGroupPicker();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Send is not immediate: the confirmation dialog calls sendNote only when Send is
            // tapped.
            showShareDialog();
        } else if (id == R.id.action_schedule) {
            // Scheduling uses the inherited showDatePicker, which is separate from the event-date
            // picker that the labels open.
            showDatePicker();
        } else if (id == android.R.id.home) {
            // If a message has been typed, the discard dialog opens and false is returned, so the
            // screen stays open; an empty message closes the screen at once.
            if (messageEditText.getText().length() > 0) {
                rsvpNotePresenter.showDiscardDialog();
                return false;
            } else {
                finish();
            }

        } else if (id == R.id.action_add_tags) {
            tagFrame.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void showShareDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Share Note");
        dialog.setDescription("Please click on 'Send' to share note.");
        dialog.setPositiveButton("Send", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                rsvpNotePresenter.sendNote();
            }
        });
        // Cancel only dismisses the dialog; nothing is sent.
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A draft is saved on every pause.
        saveDraft();
    }

    @Override
    public void saveDraft() {
        super.saveDraft();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open tag panel is closed first, then typed message
        // text brings up the discard dialog, and only otherwise does the default back action run.
        if (tagFrame.getVisibility() == View.VISIBLE){
            tagFrame.setVisibility(View.GONE);
            return;
        }
        if (messageEditText != null && messageEditText.getText().length() > 0) {
            rsvpNotePresenter.showDiscardDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void setStartTimeText(String s) {
        startTimeTextView.setText(s);
    }

    @Override
    public void setEndTimeText(String s) {
        endTimeTextView.setText(s);
    }

    @Override
    public void setStartDateText(String s) {
        startDateTextView.setText(s);
    }

    @Override
    public void setEndDateText(String s) {
        endDateTextView.setText(s);
    }

    /**
     * The month comes zero-based from DatePicker and is passed on unchanged, which matches
     * Calendar.set. The presenter may reject the date and keep its old value.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if(pickerMode == pickStartDate) {
            this.rsvpNotePresenter.setBeginDate(year, month, dayOfMonth);
        } else if (pickerMode == pickEndDate){
            this.rsvpNotePresenter.setEndDate(year, month, dayOfMonth);
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        UoloLogger.info("CreateRSVPNoteActivity", "hour: " + String.valueOf(hour) + " minute: " + String.valueOf(minute));
        // The hour runs from 0 to 23, because setBeginTime and setEndTime apply it to HOUR_OF_DAY.
        if(pickerMode == pickStartTime) {
            this.rsvpNotePresenter.setBeginTime(hour, minute);
        } else if (pickerMode == pickEndTime){
            this.rsvpNotePresenter.setEndTime(hour, minute);
        }
    }

    /**
     * Seeds the date picker from the calendar for the current mode. It does nothing if pickerMode
     * is not a date mode or if the calendar is null, as it is when initialize returned early on a
     * null bundle.
     */
    private void showDatePickerDialog() {
        Calendar c;
        if(pickerMode == pickStartDate){
            c = this.rsvpNotePresenter.getBeginCalendar();
        } else if (pickerMode == pickEndDate){
            c = this.rsvpNotePresenter.getEndCalendar();
        } else {
            return;
        }
        int mYear, mMonth, mDay;

        if(c == null) {
            return;
        }

        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, like DatePicker, so an event on 5 March seeds month 2.
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialogFragment datePickerDialogFragment= DatePickerDialogFragment.newInstance(mYear, mMonth, mDay);
        datePickerDialogFragment.show(getSupportFragmentManager(), "fragment_date_picker_name");
    }

    /**
     * Follows the same steps as showDatePickerDialog for the time modes. HOUR_OF_DAY gives 24-hour
     * values, so a 3 PM begin seeds 15.
     */
    private void showTimePicker(){
        Calendar c;
        if(pickerMode == pickStartTime){
            c = this.rsvpNotePresenter.getBeginCalendar();
        } else if (pickerMode == pickEndTime){
            c = this.rsvpNotePresenter.getEndCalendar();
        } else {
            return;
        }
        if(c == null) {
            return;
        }
        int hourOfTheDay = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(hourOfTheDay, minute);
        timePickerDialogFragment.show(getSupportFragmentManager(), "timePickerDialogFragment");
    }
}
