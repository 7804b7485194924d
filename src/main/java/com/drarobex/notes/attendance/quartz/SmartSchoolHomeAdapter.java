/*
 * Supplies the home grid with module tiles, each showing a title, a subtitle and an icon. The
 * constructor fills three parallel arrays according to the mode string. getCount, getItem and
 * getView all index those arrays by position, reusing recycled row views through a ViewHolder
 * stored in each view's tag.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;

/**
 * Adapter for displaying main menu modules
 */
public class SmartSchoolHomeAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    String mode;

    /**
     * Parallel arrays: index i of each one describes the same tile, so all three must have equal
     * length.
     */
    int[] icons;
    String[] titles;
    String[] subtitles;

    /**
     * mode must be "MAIN_ACTIVITY" (one attendance tile) or "QUARTZ_GRIDADAPTER" (three tiles).
     * The arrays are filled only for those two values.
     */
    SmartSchoolHomeAdapter(Context context, String mode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mode = mode;

        if (mode.equals("MAIN_ACTIVITY")) {
            titles = new String[]{context.getResources().getString(R.string.textattendance)};
            subtitles = new String[]{"Attendance"};
            icons = new int[]{R.drawable.ic_barcode};

        } else if (mode.equals("QUARTZ_GRIDADAPTER")) {
            titles = new String[]{
                    context.getResources().getString(R.string.text_rfid),
                    context.getResources().getString(R.string.text_manual),
                    context.getResources().getString(R.string.text_assign)
            };
            subtitles = new String[]{"", "", ""};
            icons = new int[]{
                    R.drawable.scan_card,
                    R.drawable.manual_attendace,
                    R.drawable.tag_person
            };
        }
    }

    @Override
    public int getCount() {
        // The tile count follows titles, so subtitles and icons need at least as many entries.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated only when no recycled view is offered. Recycled views already
        // carry their holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_homepagelist_new, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(titles[position]);
        holder.subtitle.setText(subtitles[position]);

        // Only the default branch exists, so every position takes its icon from the icons array at
        // the same index.
        switch (position) {

            default:

                holder.icon.setImageResource(icons[position]);
        }

        return convertView;
    }

    /**
     * Caches the three child views of a row so lookups happen once per inflated view.
     */
    public class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;

        ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.imageViewIcon);
            title = (TextView) v.findViewById(R.id.moduleTirle);
            subtitle = (TextView) v.findViewById(R.id.moduleSubTirle);
        }
    }
}
