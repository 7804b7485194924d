/*
 * Fills a list view from a fixed table of library and licence names. getCount, getItem and getView
 * all read the table by position, and getView either builds a two-line row or refills a recycled
 * one.
 */
package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The open-source libraries the app is built with and their licences, as listed in the
 * settings' "Open source licenses" dialog.
 */
public class OpenSourceLicenseAdapter extends BaseAdapter {

    private static final String APACHE_2 = "Apache License, Version 2.0";

    /**
     * Each entry holds the library name at index 0 and the licence at index 1, and getView shows
     * both, so a new entry needs both strings in that order.
     */
    private static final String[][] LICENSES = {
            {"Android Jetpack (AndroidX)", APACHE_2},
            {"Android Material Components", APACHE_2},
            {"AWS SDK for Android", APACHE_2},
            {"Butter Knife", APACHE_2},
            {"Dexter", APACHE_2},
            {"EventBus", APACHE_2},
            {"ExoPlayer", APACHE_2},
            {"FloatingActionButton", APACHE_2},
            {"Glide", "Simplified BSD License"},
            {"Gson", APACHE_2},
            {"Material Dialogs", APACHE_2},
            {"MaterialDrawer", APACHE_2},
            {"NoNonsense Filepicker", "Mozilla Public License, Version 2.0"},
            {"OkHttp", APACHE_2},
            {"ORMLite", "ISC License"},
            {"Picasso", APACHE_2},
            {"Retrofit", APACHE_2},
            {"RxAndroid", APACHE_2},
            {"RxJava", APACHE_2},
    };

    private final Context context;

    public OpenSourceLicenseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LICENSES.length;
    }

    @Override
    public Object getItem(int position) {
        // Only the name is returned, not the name and licence pair.
        return LICENSES[position][0];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id. The table is static and never changes, so an id always points to
        // the same entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView nameView;
        TextView licenseView;
        // A recycled row is reused only when it is a LinearLayout. Its text views are found by
        // child index, 0 for the name and 1 for the licence, which works because the else branch
        // adds them in that order. Changing that addView order would swap the texts on reused
        // rows.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            nameView = (TextView) row.getChildAt(0);
            licenseView = (TextView) row.getChildAt(1);
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            // Vertical padding is half the side padding: 12dp left and right, 6dp top and bottom.
            row.setPadding(padding, padding / 2, padding, padding / 2);
            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            nameView.setTextColor(Color.parseColor("#212121"));
            licenseView = new TextView(context);
            licenseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            licenseView.setTextColor(Color.parseColor("#757575"));
            row.addView(nameView);
            row.addView(licenseView);
        }
        // The texts are set on both paths, so a recycled row shows the entry for the current
        // position and not the one it showed before.
        nameView.setText(LICENSES[position][0]);
        licenseView.setText(LICENSES[position][1]);
        return row;
    }
}
