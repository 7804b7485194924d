/*
 * Takes the user through two dialogs in turn, a date picker and then a time picker, and hands the
 * combined result to a listener. The Next button on the date dialog stores the day in the shared
 * calendar field and opens the time dialog. The time dialog's positive button sets the hour and
 * minute on that same calendar and then calls onDateTimePicked. The time dialog offers 12 hours,
 * AM/PM and minutes in steps of minuteInterval. It starts at the current time rounded up to the
 * next quarter hour.
 */
package com.drarobex.notes.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePickerUtils {
    List<String> minuteLabels, hourLabels, amPmLabels;
    /**
     * Collects the picked date and then the picked time. Seconds and milliseconds stay as they
     * were when this object was created, because only the date, hour and minute are ever set. The
     * same object is reused across calls to show.
     */
    Calendar calendar = Calendar.getInstance();
    AfterDatePicked listener;
    String positiveButtonText = "Set";
    Context context;
    /**
     * The minute step must divide 60 so that the picker range and the labels line up. With 15
     * there are four values, 00, 15, 30 and 45.
     */
    private int minuteInterval = 15;

    public DatePickerUtils(Context context, AfterDatePicked listener, String buttonText) {
        this.context = context;
        this.listener = listener;
        this.positiveButtonText = buttonText;
    }

    public void show() {
        showDatePicker();
    }

    public void showDatePicker() {

        LayoutInflater li = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.date_picker, null, false);

        final DatePicker datePicker = promptsView.findViewById(R.id.myTimePicker);
        // The earliest selectable moment is one second before now, and the maximum date set below
        // is 90 days ahead.
        datePicker.setMinDate(Calendar.getInstance().getTimeInMillis()-1000);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 90);
        datePicker.setMaxDate(calendar.getTimeInMillis());
        new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("Choose date")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UoloLogger.info("DatePickerUtils", datePicker.getYear() + " " + datePicker.getMonth() +
                                " " + datePicker.getDayOfMonth());
                        // Only year, month and day are set here; the time dialog fills in the hour
                        // and minute.
                        DatePickerUtils.this.calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        showTimePicker();
                        dialog.cancel();

                    }
                })
                .show();
    }

    public void showTimePicker() {
        LayoutInflater li = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.time_pick, null, false);

        final NumberPicker hourPicker = promptsView.findViewById(R.id.hour);
        final NumberPicker minutePicker = promptsView.findViewById(R.id.minute);
        final NumberPicker amPmPicker = promptsView.findViewById(R.id.ampm);

        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        this.amPmLabels = new ArrayList<>();
        for(int i = 0; i < 2; i++) {
            if(i == 0) {
                this.amPmLabels.add("AM");
            } else {
                this.amPmLabels.add("PM");
            }
        }
        amPmPicker.setDisplayedValues(this.amPmLabels.toArray(new String[this.amPmLabels.size()]));

        minutePicker.setMinValue(0);
        // Picker values are indices, not minutes. With a 15-minute step the range is 0..3, and
        // index i shows the label i*15.
        minutePicker.setMaxValue((60/minuteInterval) - 1);
        this.minuteLabels = new ArrayList<>();
        for(int i = 0; i < 60; i+=minuteInterval) {
            this.minuteLabels.add(String.format("%02d", i));
        }
        minutePicker.setDisplayedValues(this.minuteLabels.toArray(new String[this.minuteLabels.size()]));

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(11);
        this.hourLabels = new ArrayList<>();
        for(int i = 0; i < 12; i++) {
            this.hourLabels.add(String.format("%02d", i));
        }
        hourPicker.setDisplayedValues(this.hourLabels.toArray(new String[this.hourLabels.size()]));
        int val = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Splits the 24-hour clock into a half-day flag and a 12-hour index. For example, 17 gives
        // pmValue 1 and hrValue 5.
        int pmValue = val/12; int hrValue = val - pmValue*12;
        int minVal = Calendar.getInstance().get(Calendar.MINUTE);
        // Round the current minute up to the next quarter hour
        int minRoundOff = (minVal + (15 - minVal%15))%60;
        // A minute of 46 to 59 rounds to 0, so the hour moves forward. Moving forward from 11 also
        // flips AM/PM, so 23:50 becomes hour 00 AM. An exact quarter still advances, so 10:30
        // starts at 10:45.
        if(minRoundOff == 0) {
            if(hrValue == 11) {
                pmValue = 1 - pmValue;
            }
            hrValue++;
            hrValue = hrValue%12;
        }
        UoloLogger.info("DatePickerUtils", "mins " + minRoundOff + " " + minuteLabels.indexOf("" + minRoundOff));
        // Divides by 15, which matches the rounding above and gives the label index as long as
        // minuteInterval is 15.
        minutePicker.setValue(minRoundOff/15);
        amPmPicker.setValue(pmValue);
        hourPicker.setValue(hrValue);

        new AlertDialog.Builder(context)
                .setView(promptsView)
                .setTitle("Choose Time")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(DialogInterface dialog, int whichButton) {

                        UoloLogger.info("DatePickerUtils", "Hour " + (hourPicker.getValue() + amPmPicker.getValue()*12));
                        // Rebuilds the 24-hour value. For example, hour index 5 with PM (1) gives
                        // 17, and hour index 0 with AM gives midnight.
                        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue() + amPmPicker.getValue()*12);
                        // Turns the index back into minutes; index 3 with a 15-minute step gives
                        // 45.
                        calendar.set(Calendar.MINUTE, minutePicker.getValue()*minuteInterval);
                        listener.onDateTimePicked(calendar);
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Receives the calendar holding the picked date and time. Each pick from the same helper
     * passes the same Calendar object.
     */
    public interface AfterDatePicked {
        public void onDateTimePicked(Calendar c);
    }

}
