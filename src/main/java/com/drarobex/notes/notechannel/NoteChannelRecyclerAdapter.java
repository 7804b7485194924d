/*
 * Keeps its own copy of the channel rows and binds each one into the caller's row layout, drawing
 * a letter tile while the picture loads. Rows are filled by setChannels or re-read by
 * syncChannels; sortByLatestNote reorders them. A swiped row is taken out by confirmDeleteChannel
 * and pushed on a stack that undoRemoveChannel pops, and setChannels keeps stacked rows hidden
 * until syncChannels or clearChannels empties the stack. validateQuery tints one row for three
 * seconds through a main-thread Handler. The RecyclerView is held only between attach and detach,
 * and scrolling is skipped while it is absent.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.App;
import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.notelist.grouplist.GroupListView;
import com.drarobex.notes.ui.notessearch.helpers.NotesSearchHelper;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of groups and chats: picture, name and, unless turned off, the latest note with its time
 * and the unread count. Used by the main screen's lists (which also swipe a row away to exit the
 * group, with undo), the share picker and the profile screens' common groups. The row layout is
 * given by the caller.
 */
public class NoteChannelRecyclerAdapter extends RecyclerView.Adapter<NoteChannelRecyclerAdapter.ViewHolder> {

    private static final String TAG = "NoteChannelRecyclerAdapter";
    /**
     * Three seconds of highlight after validateQuery.
     */
    private static final long HIGHLIGHT_MILLIS = 3000;
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#3300A0E9");

    private final Context context;
    private final int layoutRes;
    /**
     * Filled by copying, so later changes to a caller's list do not reach the adapter.
     */
    private final List<Channel> channels = new ArrayList<>();
    private final GroupListView groupListView;
    private final LayoutInflater inflater;
    private final LetterTileProvider letterTileProvider;
    private final Typeface nameTypeface;
    private final Typeface hintTypeface;
    private final int tileSize;
    /**
     * Bound to the main looper, so clearHighlight and its notifyDataSetChanged run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * May stay null; taps are then ignored.
     */
    private ItemCallback itemCallback;
    private boolean showLatestNote = true;
    private String highlightedChannelId;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; every scroll call checks it first.
     */
    private RecyclerView recyclerView;
    /**
     * Rows swiped away whose exit can still be undone, the last one on top.
     */
    private final Deque<RemovedChannel> removedChannels = new ArrayDeque<>();

    /**
     * Held in a field so removeCallbacks can cancel a pending clear when a new highlight starts or
     * the list is emptied.
     */
    private final Runnable clearHighlight = new Runnable() {
        @Override
        public void run() {
            highlightedChannelId = null;
            notifyDataSetChanged();
        }
    };

    /**
     * @param channels      first rows, may be null
     * @param groupListView the list that confirms a swiped-away row, null where rows cannot be
     *                      removed
     */
    public NoteChannelRecyclerAdapter(Context context, int layoutRes, List<Channel> channels,
                                      GroupListView groupListView) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.groupListView = groupListView;
        if (channels != null) {
            this.channels.addAll(channels);
        }
        inflater = LayoutInflater.from(context);
        nameTypeface = TypefaceUtils.getTypeface(context, 9);
        hintTypeface = TypefaceUtils.getTypeface(context, 5);
        Resources res = context.getResources();
        // The same size is used for the letter tile bitmap and for Picasso's resize, so both
        // pictures fill the view alike.
        tileSize = res.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        int tileFontSize = res.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize, nameTypeface);
    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public void setShowLatestNote(boolean showLatestNote) {
        this.showLatestNote = showLatestNote;
    }

    /**
     * Replaces the rows; null leaves the list empty. A row removed a moment ago stays out while
     * its removal can be undone.
     */
    public void setChannels(List<Channel> channels) {
        // Clearing comes first so that null leaves an empty list; no change is notified here, so
        // the caller must refresh the view.
        this.channels.clear();
        if (channels == null) {
            return;
        }
        for (Channel channel : channels) {
            // For example, if channel A was swiped away and still waits on the undo stack, a new
            // list that contains A still shows no row for it.
            if (!isPendingRemoval(channel)) {
                this.channels.add(channel);
            }
        }
    }

    private boolean isPendingRemoval(Channel channel) {
        for (RemovedChannel removed : removedChannels) {
            // Matching is by id, so a channel with a null id is never held back.
            if (removed.channel.id != null && removed.channel.id.equals(channel.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the position is out of range (e.g. a stale click).
     */
    public Channel getChannel(int position) {
        if (position < 0 || position >= channels.size()) {
            return null;
        }
        return channels.get(position);
    }

    /**
     * Newest latest note first; channels without notes follow by name.
     */
    public void sortByLatestNote() {
        // Only reorders; the caller must refresh the view.
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel first, Channel second) {
                Date firstDate = latestNoteDate(first);
                Date secondDate = latestNoteDate(second);
                if (firstDate != null && secondDate != null) {
                    // Reversed arguments give newest first: a note at 10:00 comes before one at
                    // 09:00.
                    return secondDate.compareTo(firstDate);
                }
                // A dated channel always goes before one without a latest note.
                if (firstDate != null) {
                    return -1;
                }
                if (secondDate != null) {
                    return 1;
                }
                // A null name sorts as empty, so such channels come before named ones; case is
                // ignored.
                String firstName = first.name == null ? "" : first.name;
                String secondName = second.name == null ? "" : second.name;
                return firstName.compareToIgnoreCase(secondName);
            }
        });
    }

    private static Date latestNoteDate(Channel channel) {
        Note note = channel.getLatestNote();
        // A note with no creation time counts as no note when sorting.
        return note == null ? null : note.systemCreatedAt;
    }

    /**
     * The user confirmed removing the row at this position: it leaves the list and the hosting
     * list is asked to exit the group (with undo). Without a hosting list nothing happens.
     */
    public void confirmDeleteChannel(int position) {
        Channel channel = getChannel(position);
        // A bad position or no hosting list: every row is bound again, so a row moved by the swipe
        // is drawn back in place.
        if (channel == null || groupListView == null) {
            notifyDataSetChanged();
            return;
        }
        channels.remove(position);
        // Its former position is kept so undo can put it back there; push and the poll in
        // undoRemoveChannel both work at the head, so the last removed row comes back first.
        removedChannels.push(new RemovedChannel(channel, position));
        notifyItemRemoved(position);
        // The hosting list decides about the exit; its undo leads back to undoRemoveChannel.
        groupListView.confirmExitGroup(channel);
    }

    /**
     * Puts the last removed row back where it was.
     */
    public void undoRemoveChannel() {
        RemovedChannel removed = removedChannels.poll();
        if (removed == null) {
            return;
        }
        // Clamped to the current size: a row removed at position 5 after the list has shrunk to 3
        // rows goes back at 3, the end, instead of throwing.
        int position = Math.min(removed.position, channels.size());
        channels.add(position, removed.channel);
        notifyItemInserted(position);
        // Scrolls so the restored row is on screen.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Scrolls to the channel with this id and highlights it for a moment.
     */
    public void validateQuery(String channelId) {
        // channelId must not be null, since equals is called on it.
        for (int i = 0; i < channels.size(); i++) {
            if (channelId.equals(channels.get(i).id)) {
                highlightedChannelId = channelId;
                // Drops an earlier pending clear so it cannot end the new highlight early.
                handler.removeCallbacks(clearHighlight);
                handler.postDelayed(clearHighlight, HIGHLIGHT_MILLIS);
                // All rows are redrawn, as a previously tinted row must lose its colour too.
                notifyDataSetChanged();
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(i);
                }
                return;
            }
        }
        // An id not in the list changes nothing on screen; it is only logged.
        UoloLogger.info(TAG, "channel not in list: " + channelId);
    }

    /**
     * Reads the rows again from the database and drops channels that are gone (e.g. a group just
     * exited). Latest notes and unread counts are kept.
     */
    public void syncChannels() {
        // After a sync no removal can be undone, and setChannels no longer holds those channels
        // back.
        removedChannels.clear();
        ChannelRepository channelRepository = new ChannelRepository(context);
        Iterator<Channel> iterator = channels.iterator();
        List<Channel> synced = new ArrayList<>();
        while (iterator.hasNext()) {
            Channel channel = iterator.next();
            // One database lookup per row.
            Channel stored = channelRepository.getChannelById(channel.id);
            // Channels gone from the database or marked deleted are dropped.
            if (stored == null || stored.systemIsDeleted) {
                continue;
            }
            // The stored row lacks what was only held in memory, so the latest note, unread count
            // and cached tile are carried over.
            stored.setLatestNote(channel.getLatestNote());
            stored.setUnreadNotesCount(channel.getUnreadNotesCount());
            stored.setProfilePicture(channel.getProfilePicture());
            synced.add(stored);
        }
        channels.clear();
        channels.addAll(synced);
        notifyDataSetChanged();
    }

    /**
     * Empties the list, e.g. when its screen goes away.
     */
    public void clearChannels() {
        // Cancels a pending clear so it cannot fire on the emptied list.
        handler.removeCallbacks(clearHighlight);
        highlightedChannelId = null;
        removedChannels.clear();
        channels.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(layoutRes, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The position is one RecyclerView asked for, so it is within the list.
        final Channel channel = channels.get(position);

        holder.nameView.setText(channel.name);
        bindPicture(holder.pictureView, channel);

        Note latestNote = channel.getLatestNote();
        int unreadCount = channel.getUnreadNotesCount();
        if (showLatestNote && latestNote != null) {
            holder.latestNoteView.setVisibility(View.VISIBLE);
            holder.latestNoteView.setText(describeNote(latestNote));
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(formatTime(latestNote.systemCreatedAt));
        } else {
            // With latest notes turned off the line is hidden; with them on and no note it shows a
            // placeholder.
            holder.latestNoteView.setVisibility(showLatestNote ? View.VISIBLE : View.GONE);
            holder.latestNoteView.setText(showLatestNote ? "No notes yet" : "");
            holder.timeView.setVisibility(View.GONE);
        }
        if (showLatestNote && unreadCount > 0) {
            holder.unreadCountView.setVisibility(View.VISIBLE);
            // Caps the badge: 42 shows "42", 150 shows "99+".
            holder.unreadCountView.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
            // A bold name marks a channel with unread notes.
            holder.nameView.setTypeface(nameTypeface, Typeface.BOLD);
        } else {
            holder.unreadCountView.setVisibility(View.GONE);
            holder.nameView.setTypeface(nameTypeface, Typeface.NORMAL);
        }
        // Set on every bind because holders are reused between rows.
        holder.latestNoteView.setTypeface(hintTypeface);

        // SwipeHelper lets only rows of groups the user has left (or was removed from) be swiped
        holder.exitedFlag.setChecked(channel.isgroupdelted);

        // Every row sets its background, so a reused holder cannot keep another row's tint.
        holder.itemView.setBackgroundColor(channel.id != null && channel.id.equals(highlightedChannelId)
                ? HIGHLIGHT_COLOR : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, since removal or undo may have moved the row;
                // NO_POSITION during a layout change skips the tap.
                int adapterPosition = holder.getAdapterPosition();
                if (itemCallback != null && adapterPosition != RecyclerView.NO_POSITION) {
                    itemCallback.onItemClick(view, adapterPosition);
                }
            }
        });
    }

    private void bindPicture(ImageView pictureView, Channel channel) {
        // Every branch either starts a load into the view or cancels the previous one, so a reused
        // row never receives a picture requested for another channel.
        if (channel.type == 3) {
            // broadcast channels show the loudspeaker
            App.getPicasso().cancelRequest(pictureView);
            pictureView.setImageResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_loudspeaker);
            return;
        }
        Bitmap tile = channel.getProfilePicture();
        // The tile is built once and cached on the channel; syncChannels carries the cache over.
        if (tile == null) {
            String name = channel.name == null ? "" : channel.name;
            tile = letterTileProvider.createTileBitmap(name, name, tileSize, tileSize, true);
            channel.setProfilePicture(tile);
        }
        // The tile stands in while a picture loads and when loading fails.
        BitmapDrawable tileDrawable = new BitmapDrawable(context.getResources(), tile);

        // A saved local file is preferred over the URL; its existence is checked on every bind.
        if (!TextUtils.isEmpty(channel.profile_pic_local_path) && new File(channel.profile_pic_local_path).exists()) {
            App.getPicasso().load(new File(channel.profile_pic_local_path))
                    .placeholder(tileDrawable).error(tileDrawable)
                    .resize(tileSize, tileSize).centerCrop()
                    .into(pictureView);
        } else if (!TextUtils.isEmpty(channel.profile_pic_url)) {
            App.getPicasso().load(channel.profile_pic_url)
                    .placeholder(tileDrawable).error(tileDrawable)
                    .resize(tileSize, tileSize).centerCrop()
                    .into(pictureView);
        } else {
            App.getPicasso().cancelRequest(pictureView);
            pictureView.setImageDrawable(tileDrawable);
        }
    }

    /**
     * One line for the latest note: text notes show their title or text, others their kind and
     * title, e.g. "Image: Sports day".
     */
    static CharSequence describeNote(Note note) {
        String title = note.title == null ? "" : note.title.trim();
        if (note.note_type == 1) {
            if (!title.isEmpty()) {
                return title;
            }
            String message = note.message == null ? "" : note.message;
            // Html.fromHtml removes the markup so the row shows plain text.
            return Html.fromHtml(message).toString().trim();
        }
        // Non-text notes show the type name from NotesSearchHelper, with the title after a colon
        // when there is one.
        String kind = NotesSearchHelper.getTypeName(note.note_type);
        return title.isEmpty() ? kind : kind + ": " + title;
    }

    /**
     * "hh:mm a" today, "Yesterday", else "dd MMM".
     */
    static String formatTime(Date date) {
        // A missing time shows nothing.
        if (date == null) {
            return "";
        }
        if (DateUtils.isToday(date)) {
            return DateUtils.formatDate(date, "hh:mm a");
        }
        if (DateUtils.isYesterday(date)) {
            return "Yesterday";
        }
        return DateUtils.formatDate(date, "dd MMM");
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Tap on a row.
     */
    public interface ItemCallback {
        /**
         * position is the adapter position at the moment of the tap.
         */
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView pictureView;
        final TextView nameView;
        final TextView latestNoteView;
        final TextView timeView;
        final TextView unreadCountView;
        final CheckBox exitedFlag;

        ViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_display_picture_imageview);
            nameView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_name_textview);
            latestNoteView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_latest_note_textview);
            timeView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_time_textview);
            unreadCountView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.channel_unread_count_textview);
            exitedFlag = (CheckBox) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.is_this_channel_deleted);
        }
    }

    /**
     * Holds a swiped-away channel and the index it had when removed, for undoRemoveChannel.
     */
    private static class RemovedChannel {
        final Channel channel;
        final int position;

        RemovedChannel(Channel channel, int position) {
            this.channel = channel;
            this.position = position;
        }
    }
}
