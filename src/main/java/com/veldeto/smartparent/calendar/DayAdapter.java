package com.veldeto.smartparent.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldeto.smartparent.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Header row of the seven weekday initials.
 */
public class DayAdapter extends BaseAdapter {

    private int layoutId;
    private List<String> days;
    /**
     * Index 0 is Sunday, and startWeek is an index into this array.
     */
    private final String[] weeksText = {"S", "M", "T", "W", "T", "F", "S"};
    private int startWeek = Calendar.SUNDAY;
    private Typeface typeface;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Constructor
     *
     * @param context    Context object
     * @param layoutId   layout for one week day
     * @param startWeek  day of first of week
     */
    public DayAdapter(Context context, int layoutId, int startWeek) {
        this.context = context;
        this.layoutId = layoutId;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Medium.ttf");
        this.startWeek = startWeek;
        this.days = new ArrayList<>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildDays();
    }

    /**
     * returns the number of elements the adapter will provide
     */
    @Override
    public int getCount() {
        return this.days.size();
    }

    @Override
    public Object getItem(int position) {
        return this.days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * returns the view for every item of the GridView.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Every property is set on each call, so recycled rows show no stale text.
        if (row == null) {
            row = this.inflater.inflate(this.layoutId, null);
        }
        TextView dayTextView = (TextView) row.findViewById(R.id.day_textview);
        dayTextView.setTypeface(this.typeface);
        dayTextView.setTextColor(Color.parseColor("#C8C8C8"));
        dayTextView.setText(this.days.get(position));
        return row;
    }

    /**
     * build a array as toString of every day
     */
    public void buildDays() {
        this.days.clear();

        // create starting on startWeek
        int nextWeekIndex = this.startWeek;

        // This always adds exactly seven labels, wrapping past index 6. Example: startWeek 1 gives
        // M T W T F S S.
        for (int i = 0; i < 7; i++) {
            if (nextWeekIndex >= 7) {
                nextWeekIndex = 0;
            }
            this.days.add(this.weeksText[nextWeekIndex]);
            nextWeekIndex++;
        }
    }
}
