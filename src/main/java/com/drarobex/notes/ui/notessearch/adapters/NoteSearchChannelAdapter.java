/*
 * Shows search-result channels as rows with a name, a description and a picture in a RecyclerView.
 * The caller passes results to updateChannels, which copies them into the adapter's own list and
 * redraws every row. onBindViewHolder reads that list by position and wires each row's tap to the
 * Listener with that row's Channel. Pictures come from the shared Picasso instance, with a letter
 * tile built from the name as the fallback.
 */
package com.drarobex.notes.ui.notessearch.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.App;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups and chats found by name in the main screen's search. A tap goes to the listener.
 */
public class NoteSearchChannelAdapter extends RecyclerView.Adapter<NoteSearchChannelAdapter.ViewHolder> {

    private final Listener listener;
    private final Context context;
    private final List<Channel> channels = new ArrayList<>();
    private final LetterTileProvider letterTileProvider;
    /**
     * Width and height in pixels of both the letter tile bitmap and the resized remote picture, so
     * the pictures in all rows are the same size.
     */
    private final int tileSize;

    public NoteSearchChannelAdapter(Listener listener, Context context) {
        this.listener = listener;
        this.context = context;
        tileSize = context.getResources().getDimensionPixelOffset(com.veldeto.smartparent.R.dimen.channel_object_tile_size);
        letterTileProvider = new LetterTileProvider(context,
                context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.channel_object_tile_font_size));
    }

    /**
     * Replaces the results; null clears them.
     */
    public void updateChannels(List<Channel> channels) {
        // The adapter keeps its own list, so later changes to the caller's list do not show until
        // updateChannels is called again.
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
        // A full refresh, since old and new results are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_search_channel_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Channel channel = channels.get(position);
        // A null name becomes an empty string, so both the text line and the tile get a non-null
        // value.
        String name = channel.name == null ? "" : channel.name;
        holder.nameView.setText(name);
        // Without a description, type 2 reads Chat and any other type reads Group.
        holder.descriptionView.setText(TextUtils.isEmpty(channel.description)
                ? (channel.type == 2 ? "Chat" : "Group") : channel.description);

        if (channel.type == 3) {
            // Rows are recycled, so a Picasso load still pending for this view from an earlier row
            // is cancelled first; otherwise it could later overwrite the fixed icon.
            App.getPicasso().cancelRequest(holder.pictureView);
            holder.pictureView.setImageResource(R.drawable.ic_loudspeaker);
        } else {
            // The tile is built for every row that is not type 3, even when a remote picture
            // exists, because it is the placeholder while loading and the image shown if the load
            // fails.
            Bitmap tile = letterTileProvider.createTileBitmap(name, name, tileSize, tileSize, true);
            BitmapDrawable tileDrawable = new BitmapDrawable(context.getResources(), tile);
            if (!TextUtils.isEmpty(channel.profile_pic_url)) {
                App.getPicasso().load(channel.profile_pic_url).placeholder(tileDrawable).error(tileDrawable)
                        .resize(tileSize, tileSize).centerCrop().into(holder.pictureView);
            } else {
                App.getPicasso().cancelRequest(holder.pictureView);
                holder.pictureView.setImageDrawable(tileDrawable);
            }
        }

        // The listener is set again on each bind so a recycled row reports the channel it shows
        // now; with a null listener, taps are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelSelected(channel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public interface Listener {
        void onChannelSelected(Channel channel);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView pictureView;
        final TextView nameView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.search_channel_imageview);
            nameView = (TextView) itemView.findViewById(R.id.search_channel_name_textview);
            descriptionView = (TextView) itemView.findViewById(R.id.search_channel_description_textview);
        }
    }
}
