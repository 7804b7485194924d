/*
 * Grid adapter for a fixed row of five star images. selectedRating is a zero-based index: each
 * star whose position is at or below it is yellow and the rest grey, so an index of 2 colors
 * positions 0 to 2 and -1 leaves all grey. A tap on a star calls onStarClicked with its position,
 * and the subclass decides what that means.
 */
package com.drarobex.notes.ui.rate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drarobex.dave.baba.vidyalaya.R;

public abstract class RateAdapter extends BaseAdapter {
    private final int maxStars = 5;
    private LayoutInflater inflater;
    private Context context;
    private int selectedRating = 0;

    public RateAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return maxStars;
    }

    @Override
    public Object getItem(int position) {
        // Items carry no data; callers work from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rate_gridlayout_item_layout, parent, false);
            holder = new ViewHolder();
            holder.starView = (ImageView) convertView.findViewById(R.id.star_imageview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every call because a recycled view may have shown another position, and its old
        // listener would report the wrong star.
        holder.starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStarClicked(position);
            }
        });
        if (position > selectedRating) {
            holder.starView.setImageResource(R.drawable.ic_star_grey);
        } else {
            holder.starView.setImageResource(R.drawable.ic_star_yellow);
        }
        return convertView;
    }

    public abstract void onStarClicked(int position);

    /**
     * Only stores the index; callers call notifyDataSetChanged afterwards to redraw the stars.
     */
    public void setSelectedRating(int rating) {
        this.selectedRating = rating;
    }

    private class ViewHolder {
        public ImageView starView;
    }
}
