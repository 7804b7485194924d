/*
 * Loads the notes of one channel filtered by a tag and feeds them to the view. start checks the
 * intent values and shows the layout. A background thread then builds the channel object and its
 * note list, and the adapter is built on the main thread and handed to showNoteList. Tapping a
 * different tag in the list swaps the tag, updates the title and reloads the notes on another
 * background thread. The adapter and channel object are shared between these threads and are set
 * only once the first load has run.
 */
package com.drarobex.notes.ui.tagfilter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.notechannel.GenericChannelObject;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;

import java.util.ArrayList;

public class TagFilterPresenterImpl implements TagFilterPresenter{

    private final Context context;
    private TagFilterView view;
    private String channelId, tag;
    private NoteObjectRecycleAdapter adapter;
    private GenericChannelObject channelObject;

    public TagFilterPresenterImpl(TagFilterView view, Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void start(Bundle savedInstanceState) {

        channelId = view.getChannelId();
        tag = view.getTag();

        // A missing or empty channel id or tag ends the screen before any layout or loading.
        if(channelId == null || channelId.isEmpty() || tag == null || tag.isEmpty()){
            view.showErrorAndFinish();
            return;
        }

        view.showError("Filter by Tag");
        view.showProgress();
        loadNotes();
    }

    public void loadNotes(){

        view.showLayout(R.layout.activity_tag_filter);

        // Notes are read off the main thread. showLayout has already run, so the list views exist
        // when the result arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                channelObject = new GenericChannelObject(context, channelId, tag);
                ArrayList<NoteObjectInterface> noteObjects = channelObject.getNoteObjects();

                showNotes(noteObjects);
            }
        }).start();

    }

    private void showNotes(final ArrayList<NoteObjectInterface> notes){

        // The adapter makes its Handler on the thread that builds it, so it is built on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The tag filter header layout is passed as the adapter's first row.
                adapter = new NoteObjectRecycleAdapter(notes,
                        R.layout.recycler_view_tag_filter_header_layout, context,
                        null, view.getHostActivity(), false);
                adapter.setCallback(new RecyclerViewCallback());
                adapter.setSearchText(tag);

                view.showNoteList(adapter);
            }
        });
    }

    public void refreshNotes(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reached only through the list callback, so the adapter and channel object from
                // the first load already exist.
                channelObject.refreshNotes();
                adapter.setSearchText(tag);
                ArrayList<NoteObjectInterface> newNotes = channelObject.getNoteObjects();
                view.updateNotes(adapter, newNotes);
            }
        }).start();
    }

    @Override
    public int getNoteCount() {
        // Returns zero until the adapter has been built on the main thread.
        if(adapter != null){
            return adapter.getNoteCount();
        }
        return 0;
    }

    @Override
    public String getTag() {
        // Falls back to the intent value when it is asked for before start has stored the tag.
        if(tag == null){
            tag = view.getTag();
        }
        return tag;
    }

    @Override
    public void release() {
        if (adapter != null) {
            adapter.release();
        }
    }

    private class RecyclerViewCallback implements NotesRecyclerViewCallback{

        /**
         * These callbacks report no selection, decline every file and ignore note and file events.
         */
        @Override
        public boolean isNoteSelected(NoteObjectInterface note) {
            return false;
        }

        @Override
        public boolean isRsvpNoteSelected(RSVPNoteObject rsvpNoteObject) {
            return false;
        }

        @Override
        public boolean isFileSelected(final String tag) {
            // With the tag "work", tapping "home" switches to "home" and reloads, while tapping
            // "work" again returns false and changes nothing.
            if(!tag.equals(TagFilterPresenterImpl.this.tag)){
                changeTag(tag);
                return true;
            }
            return false;
        }

        @Override
        public boolean toggleNoteSelection(NoteObjectInterface note) {
            return false;
        }

        @Override
        public boolean toggleFileSelection(String tag) {
            return false;
        }

        @Override
        public boolean canOpenFile(String fileName) {
            return false;
        }

        @Override
        public void onNoteItemChanged(String note, int newHeight) {

        }

        @Override
        public void openFile(String uri) {

        }
    }

    private void changeTag(String newTag){
        this.tag = newTag;
        // The new tag is passed to the channel object through setCurrentUserId before refreshNotes
        // re-reads its notes.
        channelObject.setCurrentUserId(this.tag);
        view.setTagTitle(newTag);
        refreshNotes();
    }
}
