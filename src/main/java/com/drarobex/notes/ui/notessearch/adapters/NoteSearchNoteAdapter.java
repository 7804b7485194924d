/*
 * Shows search-result notes, one row each with a kind icon, a composer line, a text line and the
 * creation date. updateNotes turns each Note into a note object through AppNoteUtils and keeps
 * only those that convert. onBindViewHolder reads the note object by position, takes the Note back
 * from it and builds the row text. A tap hands that note object to the Listener.
 */
package com.drarobex.notes.ui.notessearch.adapters;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.ui.notessearch.helpers.NotesSearchHelper;
import com.drarobex.notes.utils.AppNoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes found by text in the main screen's search: kind, composer, text and date. A tap gives the
 * listener the note object of the row.
 */
public class NoteSearchNoteAdapter extends RecyclerView.Adapter<NoteSearchNoteAdapter.ViewHolder> {

    private final Listener listener;
    /**
     * Holds note objects, not Notes, and positions here match the rows, which may be fewer than
     * the notes given when some could not be converted.
     */
    private final List<NoteObjectInterface> notes = new ArrayList<>();

    public NoteSearchNoteAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the results; null clears them.
     */
    public void updateNotes(List<Note> notes) {
        this.notes.clear();
        if (notes != null) {
            for (Note note : notes) {
                // A note that gives no note object is skipped: with three notes where the second
                // converts to null, the list gets two rows.
                NoteObjectInterface noteObject = AppNoteUtils.createNoteObject(App.getInstance(), note);
                if (noteObject != null) {
                    this.notes.add(noteObject);
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_search_note_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final NoteObjectInterface noteObject = notes.get(position);
        Note note = noteObject.getNote();
        // The value from getReminderId picks both the icon and the kind name used below.
        int type = noteObject.getReminderId();

        Drawable icon = NotesSearchHelper.getTypeIcon(type);
        if (icon != null) {
            holder.typeView.setVisibility(View.VISIBLE);
            holder.typeView.setImageDrawable(icon);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the text lines stay in the
            // same place in rows with and without an icon.
            holder.typeView.setVisibility(View.INVISIBLE);
        }
        holder.composerView.setText(noteObject.getTitle());

        // A missing note or title gives an empty title, so the text built below needs no further
        // null checks on it.
        String title = note == null || note.title == null ? "" : note.title.trim();
        String text;
        // For type 1 the HTML message is shown as plain text, with the title on a line above it;
        // for example, title Trip and message <b>Bus at 8</b> give Trip, a line break, then Bus at
        // 8.
        if (type == 1 && note != null && note.message != null) {
            text = Html.fromHtml(note.message).toString().trim();
            if (!title.isEmpty()) {
                text = title + "\n" + text;
            }
        } else {
            // Other types, and type 1 without a message, show the kind name, followed by a colon
            // and the title when there is one; an empty title leaves only the kind name.
            String kind = NotesSearchHelper.getTypeName(type);
            text = title.isEmpty() ? kind : kind + ": " + title;
        }
        holder.messageView.setText(text);

        // A null or empty formatted date leaves the time line blank instead of keeping text from a
        // recycled row.
        String date = note == null ? null : DateUtils.formatDate(note.systemCreatedAt, "MMM dd, yyyy");
        holder.timeView.setText(TextUtils.isEmpty(date) ? "" : date);

        // Set on every bind so a recycled row reports its current note object; with a null
        // listener, taps are dropped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNoteSelected(noteObject);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    public interface Listener {
        void onNoteSelected(NoteObjectInterface note);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView typeView;
        final TextView composerView;
        final TextView messageView;
        final TextView timeView;

        ViewHolder(View itemView) {
            super(itemView);
            typeView = (ImageView) itemView.findViewById(R.id.search_note_type_imageview);
            composerView = (TextView) itemView.findViewById(R.id.search_note_composer_textview);
            messageView = (TextView) itemView.findViewById(R.id.search_note_message_textview);
            timeView = (TextView) itemView.findViewById(R.id.search_note_time_textview);
        }
    }
}
