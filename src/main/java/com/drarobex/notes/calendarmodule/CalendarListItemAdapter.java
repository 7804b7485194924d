/*
 * RecyclerView adapter that lists a day's calendar events as rows. Each row shows the event title,
 * a weekday/day-month/time label and a marker card colored by event type. CalendarMainActivity
 * feeds it through setEvents, which swaps in a new list and refreshes every row; with no list or a
 * null one it reports zero rows. onCreateViewHolder inflates calendar_event_item into the inner
 * ViewHolder, and onBindViewHolder fills it through bindEventViewHolder.
 */
package com.drarobex.notes.calendarmodule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

class CalendarListItemAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Null until setEvents is first called, and null again after setEvents(null); getItemCount
     * then reports 0, so no row is bound while it is null.
     */
    private List<CalendarMainActivity.EventModelClass> events;

    CalendarListItemAdapter(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder always builds the inner ViewHolder through
        // createItemViewHolder.
        bindEventViewHolder((ViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @NonNull
    public ViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calendar_event_item, parent, false);
        return new ViewHolder(itemView);
    }

    public void bindEventViewHolder(@NonNull ViewHolder holder, int position) {
        CalendarMainActivity.EventModelClass feedItem = events.get(position);
        // Cases 1 to 4 set the title and label the same way and differ only in the marker color.
        // Any other type falls to default and sets nothing, so a recycled holder keeps the title,
        // date and color of the item it last showed.
        switch (feedItem.type) {
            case 1:
                holder.titleText.setText(feedItem.title);
                // Calendar.HOUR_OF_DAY is 0-23 and %02d pads, so 14:05 prints as "14:05". EEE and
                // MMM use the default locale.
                holder.dateTimeText.setText(String.format("%s \n%d %s\n %02d:%02d",
                        new SimpleDateFormat("EEE").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.DATE),
                        new SimpleDateFormat("MMM").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.HOUR_OF_DAY),
                        feedItem.getDate().get(Calendar.MINUTE)));
                // Type 1 takes soft_blue; types 2, 3 and 4 below take fb_blue, md_yellow_200 and
                // md_green_200 from other modules' resource classes.
                holder.markerCard.setCardBackgroundColor(activity.getResources().getColor(R.color.soft_blue));
                break;
            case 2:
                holder.titleText.setText(feedItem.title);
                holder.dateTimeText.setText(String.format("%s \n%d %s\n %02d:%02d",
                        new SimpleDateFormat("EEE").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.DATE),
                        new SimpleDateFormat("MMM").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.HOUR_OF_DAY),
                        feedItem.getDate().get(Calendar.MINUTE)));
                holder.markerCard.setCardBackgroundColor(activity.getResources().getColor(com.drarobex.notes.commons.R.color.fb_blue));
                break;
            case 3:
                holder.titleText.setText(feedItem.title);
                holder.dateTimeText.setText(String.format("%s \n%d %s\n %02d:%02d",
                        new SimpleDateFormat("EEE").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.DATE),
                        new SimpleDateFormat("MMM").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.HOUR_OF_DAY),
                        feedItem.getDate().get(Calendar.MINUTE)));
                holder.markerCard.setCardBackgroundColor(activity.getResources().getColor(com.veldeto.smartparent.R.color.md_yellow_200));
                break;
            case 4:
                holder.titleText.setText(feedItem.title);
                holder.dateTimeText.setText(String.format("%s \n%d %s\n %02d:%02d",
                        new SimpleDateFormat("EEE").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.DATE),
                        new SimpleDateFormat("MMM").format(feedItem.getDate().getTime()),
                        feedItem.getDate().get(Calendar.HOUR_OF_DAY),
                        feedItem.getDate().get(Calendar.MINUTE)));
                holder.markerCard.setCardBackgroundColor(activity.getResources().getColor(com.veldeto.smartparent.R.color.md_green_200));
                break;
            default:
                break;

        }
    }


    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    void setEvents(List<CalendarMainActivity.EventModelClass> eventModelClassList) {
        events = eventModelClassList;
        // The whole list is replaced and every row redrawn. The list is kept by reference, so
        // later changes the caller makes to it show only after another notify.
        notifyDataSetChanged();
    }

    /**
     * Caches the three views of one row so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView dateTimeText;
        private TextView titleText;
        private CardView markerCard;

        ViewHolder(View itemView) {
            super(itemView);
            dateTimeText = itemView.findViewById(R.id.text_event_date_time);
            titleText = itemView.findViewById(R.id.text_event_title);
            markerCard = itemView.findViewById(R.id.card_event_marker);
        }
    }

}
