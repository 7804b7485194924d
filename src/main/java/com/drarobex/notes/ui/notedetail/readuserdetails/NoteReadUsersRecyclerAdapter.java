package com.drarobex.notes.ui.notedetail.readuserdetails;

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

import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the "Read By" bottom sheet of the note details screen (read statistics for admins):
 * one row per reader with picture or letter tile, name and read time. The adapter keeps its own
 * copy of the readers, replaced on the main thread through setReadUsers, so worker threads that
 * merge new readers into the presenter's list never change what the list shows mid-layout.
 */
public class NoteReadUsersRecyclerAdapter extends RecyclerView.Adapter<NoteReadUsersRecyclerAdapter.ReadUserHolder> {

    private final Context context;
    private final List<ReadUser> readUsers = new ArrayList<>();
    private final LetterTileProvider letterTileProvider;
    private final int tileSize;

    public NoteReadUsersRecyclerAdapter(Context context, List<ReadUser> readUsers) {
        this.context = context;
        if (readUsers != null) {
            this.readUsers.addAll(readUsers);
        }
        tileSize = context.getResources().getDimensionPixelOffset(com.veldeto.smartparent.R.dimen.channel_object_tile_size);
        int tileFontSize = context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
    }

    /**
     * Replaces the shown readers with a copy of the given list; the caller notifies the change.
     */
    public void setReadUsers(List<ReadUser> readUsers) {
        this.readUsers.clear();
        if (readUsers != null) {
            this.readUsers.addAll(readUsers);
        }
    }

    /**
     * Redraws every row from the current copy.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ReadUserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_read_user_item_layout, parent, false);
        return new ReadUserHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReadUserHolder holder, int position) {
        ReadUser readUser = readUsers.get(position);
        String name = readUser.getDisplayName();
        holder.nameText.setText(name);

        if (readUser.getReadTime() != null) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText("Read " + DateUtils.formatDate(readUser.getReadTime(), "d MMM, hh:mm a"));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        Bitmap tile = letterTileProvider.createTileBitmap(name, readUser.getUserId(), tileSize, tileSize, true);
        BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), tile);
        if (!TextUtils.isEmpty(readUser.getProfilePicUrl())) {
            Picasso.get().load(readUser.getProfilePicUrl())
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(holder.pictureView);
        } else {
            Picasso.get().cancelRequest(holder.pictureView);
            holder.pictureView.setImageDrawable(placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return readUsers.size();
    }

    static class ReadUserHolder extends RecyclerView.ViewHolder {

        ImageView pictureView;
        TextView nameText;
        TextView timeText;

        ReadUserHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.read_user_imageview);
            nameText = (TextView) itemView.findViewById(R.id.read_user_name_textview);
            timeText = (TextView) itemView.findViewById(R.id.read_user_time_textview);
        }
    }
}
