/*
 * Drives the scheduled-notes screen for one channel: it loads the channel, the user and that
 * channel's scheduled notes from repositories, wraps each note as a note object in a list shared
 * with the recycler adapter, and answers the adapter's callbacks. Selection state lives in three
 * fields that change together: the selected objects, their folder names in selectedIds, and the
 * inSelectionMode flag. At most one note can be selected at a time. Deletion sends the selected
 * ids over the web socket client and shows progress. Schedule status changes arrive as
 * ScheduledNoteUpdate events on the main thread and patch the matching row in place, and release
 * must be called to drop the EventBus registration made by the constructor.
 */
package com.drarobex.notes.ui.schedulednotes;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.ScheduledNoteUpdate;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleNotesPresenterImpl implements ScheduleNotesPresenter, NotesRecyclerViewCallback {


    ScheduleNotesView view;
    String channelId;
    String userId;
    NoteObjectRecycleAdapter adapter;
    List<Note> notes;
    /**
     * Notes picked for deletion; toggleNoteSelection keeps this to one entry at most.
     */
    List<NoteObjectInterface> selectedNotes = new ArrayList<>();
    /**
     * Folder names of selected notes mapped to true, kept in step with selectedNotes and each
     * object's locked flag.
     */
    HashMap<String, Boolean> selectedIds = new HashMap<>();
    /**
     * Rows shown by the list; the adapter is built on this same list object, so loadNotes refills
     * it in place instead of assigning a new list.
     */
    ArrayList<NoteObjectInterface> noteObjects = new ArrayList<NoteObjectInterface>();
    Channel channel;
    User user;
    private boolean inSelectionMode = false;
    Context context;

    /**
     * args must carry channel_id and user_id; both lookups run before bindChannelHeader, which
     * reads channel fields directly.
     */
    public ScheduleNotesPresenterImpl(ScheduleNotesView view, Bundle args, Context context) {

        this.view = view;
        this.context = context;
        channelId = args.getString("channel_id");
        userId = args.getString("user_id");

        channel = new ChannelRepository(App.getInstance()).getChannelById(channelId);
        user = new UserRepository(App.getInstance()).getUserById(userId);

        bindChannelHeader();

        // notify is false because the adapter field is still null here; notifying would
        // dereference it.
        loadNotes(false);

        adapter = new NoteObjectRecycleAdapter(noteObjects, R.layout.recycler_header_view_layout_empty, context, null, view.getActivity(), false);
        adapter.setCallback(this);
        view.setupList(adapter);
        // Registration comes last and is undone only by release.
        EventBus.getDefault().register(this);
    }

    /**
     * Unlocks and deselects each selected object, then every object in the adapter, so no row
     * stays locked; an exception in the first loop is logged and sent to Crashlytics, and the
     * second loop still runs. The redraw is skipped when nothing was selected, but the list is
     * emptied and selection mode is turned off in every case.
     */
    @Override
    public void clearSelection() {
        UoloLogger.info("ScheduleNotesPresenterImpl", "SELECTED NOTES SIZE " + selectedNotes.size());
        if (!selectedNotes.isEmpty()) {
            try {
                for (NoteObjectInterface noteObject : selectedNotes) {
                    noteObject.setLocked(false);
                    selectedIds.remove(noteObject.getFolderName());
                }
            } catch (Exception e) {
                UoloLogger.info("ScheduleNotesPresenterImpl", e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            for (NoteObjectInterface noteObject : adapter.notes) {
                noteObject.setLocked(false);
                selectedIds.remove(noteObject.getFolderName());
            }

            adapter.notifyDataSetChanged();
        }

        selectedNotes.clear();

        view.setSelectionMode(false);
        inSelectionMode = false;
    }

    /**
     * Rebuilds every row from the repository's scheduled notes for the channel, one note object
     * per note in repository order; pass true once the adapter exists so the list redraws.
     */
    @Override
    public void loadNotes(boolean notify ) {
        noteObjects.clear();
        notes = new NoteRepository(App.getInstance()).getScheduledNotes(channelId);
        for (int i = 0; i < notes.size(); i++) {
            NoteObjectInterface noteObject = AppNoteUtils.createNoteObject(App.getInstance(), notes.get(i));
            noteObjects.add(noteObject);
        }

        if(notify) adapter.notifyDataSetChanged();
    }

    /**
     * Bind channel object to header
     */
    private void bindChannelHeader() {
        // size is the tile edge in pixels, used as both the width and the height of the letter
        // tile.
        int size = context.getResources()
                .getDimensionPixelOffset(com.veldeto.smartparent.R.dimen.channel_object_tile_size);
        LetterTileProvider tileProvider = new LetterTileProvider(App.getInstance(), 48);
        Bitmap tile;

        // Type 3 channels show a fixed loudspeaker icon; the rest get a letter tile drawn from the
        // channel name, used as Picasso's placeholder and error image when a profile picture URL
        // is set, or shown directly when the URL is empty.
        if (channel.type == 3) {
            view.getAvatarView().setImageResource(R.drawable.ic_loudspeaker);
        } else {
            tile = tileProvider.createTileBitmap(
                    channel.name,
                    channel.name,
                    size, size, true);

            BitmapDrawable d = new BitmapDrawable(App.getInstance().getResources(), tile);
            if (!TextUtils.isEmpty(channel.profile_pic_url)) {

                App.getPicasso()
                        .load(channel.profile_pic_url)
                        .placeholder(d)
                        .error(d)
                        .into(view.getAvatarView());
            } else {
                view.getAvatarView().setImageDrawable(d);
            }

        }

        view.setChannelName(channel.name);
    }

    /**
     * Any tap here first leaves selection mode; a non-empty link goes to the preview as note_id,
     * while a null or empty one is logged and reported as false.
     */
    @Override
    public boolean toggleFileSelection(String link) {
        clearSelection();
        if (link != null && !link.isEmpty()) {

            Bundle bundle = new Bundle();
            bundle.putString("note_id", link);
            view.openPreview(bundle);
            return true;

        } else {
            UoloLogger.error("ScheduleNotesPresenterImpl", "note id is not present");
            return false;
        }
    }

    /**
     * Returns true for any non-empty link, even when addToCalendar finds no matching note or the
     * note's reminder id is not 4.
     */
    @Override
    public boolean canOpenFile(String link) {
        if (link != null && !link.isEmpty()) {
            addToCalendar(link);
            return true;
        } else {
            return false;
        }
    }

    private void addToCalendar(String folderName) {
        NoteObjectInterface noteObject = adapter.findNote(folderName);
        if (noteObject == null)
            return;

        // Only a reminder id of 4 leads to the cast to RSVPNoteObject and a calendar bundle with
        // begin and end times in epoch milliseconds, the subtitle as title, the description and
        // the location; any other note does nothing.
        if (noteObject.getReminderId() == 4) {

            RSVPNoteObject rsvpNoteObject = (RSVPNoteObject) noteObject;

            Bundle eventBundle = new Bundle();
            eventBundle.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    rsvpNoteObject.getBeginTime().getTime());
            eventBundle.putLong(CalendarContract.EXTRA_EVENT_END_TIME,
                    rsvpNoteObject.getEndTime().getTime());
            eventBundle.putString(CalendarContract.Events.TITLE,
                    rsvpNoteObject.getSubtitle());
            eventBundle.putString(CalendarContract.Events.DESCRIPTION,
                    rsvpNoteObject.getDescription());
            eventBundle.putString(CalendarContract.Events.EVENT_LOCATION,
                    rsvpNoteObject.getEventLocation());
            view.openCalendar(eventBundle);

        } else {
            return;

        }
    }

    /**
     * Outside selection mode this returns true and changes nothing; inside it, the tap toggles the
     * note and returns toggleNoteSelection's result.
     */
    @Override
    public boolean isNoteSelected(NoteObjectInterface noteObject) {
        if (inSelectionMode) {
            UoloLogger.info("PDF TEST", "Show note details:  isInSelectionMode is true");
            return toggleNoteSelection(noteObject);
        } else
            return true;
    }

    @Override
    public boolean isFileSelected(String filename) {
        return false;
    }
    @Override
    public boolean isRsvpNoteSelected(RSVPNoteObject rsvpNoteObject) {
        return false;
    }
    @Override
    public void onNoteItemChanged(String noteId, int position) {
    }
    /**
     * Selecting is refused with a message for a note below version 2, for a note whose owner is
     * neither this user nor one of the user's children, and for any note while another is already
     * selected. The version check runs before deselecting too, but the owner and count checks do
     * not. Example: with one note selected, tapping a second shows the one-at-a-time message and
     * returns false, while tapping the first again removes it and leaves selection mode through
     * updateSelectionTitle.
     */
    @Override
    public boolean toggleNoteSelection(NoteObjectInterface noteObject) {

        if(noteObject.getVersion() < 2){
            view.showMessage("Can't delete unsent note");
            return false;
        }

        if (!selectedNotes.contains(noteObject)) {

            // Check if user owns notes
            if (!isOwnedByUserOrChild(noteObject.getOwnerName())) {

                view.showMessage("You can't delete notes scheduled by others");

                return false;
            }

            if(selectedNotes.size() >=1 ){

                view.showMessage("You can delete one note at a time.");

                return false;
            }

            selectedNotes.add(noteObject);
            noteObject.setLocked(true);
            selectedIds.put(noteObject.getFolderName(), true);
        } else {
            selectedNotes.remove(noteObject);
            noteObject.setLocked(false);
            selectedIds.remove(noteObject.getFolderName());
        }

        adapter.notifyDataSetChanged();

        updateSelectionTitle();

        return true;
    }

    @Override
    public void openFile(String msg) {
        view.showMessage(msg);

    }

    /**
     * A null or empty owner never matches. The string form of child_list is split on every run of
     * characters other than letters, digits, underscore and hyphen, so a value printed as [c1, c2]
     * yields the tokens "", c1 and c2; the empty token can never equal the non-empty owner.
     */
    private boolean isOwnedByUserOrChild(String owner) {
        if (TextUtils.isEmpty(owner)) return false;
        if (owner.equals(userId)) return true;
        if (user == null || user.child_list == null) return false;
        for (String id : String.valueOf(user.child_list).split("[^A-Za-z0-9_-]+")) {
            if (owner.equals(id)) return true;
        }
        return false;
    }

    /**
     * Enters selection mode on the first selection, or leaves it through clearSelection once the
     * count drops to zero. The title is set in both cases, so after a deselection the hidden bar
     * still reads "0 Note selected"; with one note it reads "1 Note selected".
     */
    private void updateSelectionTitle() {
        if (!inSelectionMode) {
            inSelectionMode = true;
            view.setSelectionMode(true);
        }

        // Leave selection mode when nothing is selected
        if (selectedNotes.size() == 0) {
            clearSelection();
        }

        String selectionTitle = String.valueOf(selectedNotes.size() ) + " Note";
        selectionTitle = selectionTitle + " selected";

        view.setSelectionTitle(selectionTitle);
    }

    /**
     * Without a network connection only a message is shown. Otherwise each selected note becomes
     * an object holding its folder name as id and the channel as group_id. The array is added to
     * the base request together with the request name and src, and it is sent as a
     * WebSocketRequestEvent with code 2 before the progress dialog opens. A failure while building
     * or sending the request is only logged, so no dialog appears.
     */
    @Override
    public void deleteSelectedNotes() {

        if( !NetworkUtils.isNetworkAvailable(context,true)){
            openFile("Unable to connect to internet. Make sure that you are connected to internet and try again.");
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (NoteObjectInterface noteObjectInterface : selectedNotes) {
                JSONObject object_notes = new JSONObject();
                object_notes.put("id", noteObjectInterface.getFolderName());
                object_notes.put("group_id", channelId);
                array.put(object_notes);
            }
             //sending delete requests ids to server

            JSONObject request = NoteUtils.getBaseRequest(user, App.getInstance());
            request.put("request", "delete_scheduled_notes/v3.0");
            request.put("src", 1);
            request.put("notes", array);

            UoloWebSocketClient
                    .getInstance((Application) context.getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(2, request.toString()));

            UoloLogger.info("ScheduleNotesPresenterImpl", "Array "+array);
            view.showProgress(true);


        } catch (Exception e) {
            UoloLogger.info("ScheduleNotesPresenterImpl",e.toString());
        }

    }

    /**
     * Stops the adapter's audio service; the activity calls this on every pause and on back, and
     * the null check covers a call made before the adapter exists.
     */
    @Override
    public void destroy() {
        if (adapter != null)
            adapter.stopAudioService();
    }

    /**
     * Undoes the constructor's EventBus registration and releases the adapter; the activity calls
     * it from onDestroy.
     */
    @Override
    public void release() {
        EventBus.getDefault().unregister(this);
        adapter.release();
    }

    // Update note schedule status
    public void onEventMainThread(ScheduledNoteUpdate scheduledNoteUpdate) {
        // Looks for the first row whose link equals the update's note local_id. If one matches,
        // its color tag takes the note's schedulestate, its reminder id takes the note's
        // retry_count, its note is replaced, and the list redraws. With no match the list is left
        // as it was, and any exception during the scan or the update is only logged.
        UoloLogger.info("ScheduleNotesPresenterImpl","Item updated "+scheduledNoteUpdate.getNote().title);

        // position is declared outside the loop so the matching index survives the break.
        int position = 0;
        boolean itemUpdated = false;

        try {

            // Find position of noteObject in array
            for (position = 0; position < noteObjects.size(); position++) {

                if (noteObjects.get(position).getLink().compareTo(scheduledNoteUpdate.getNote().local_id) == 0) {
                    itemUpdated = true;
                    break;
                }

            }

            if (itemUpdated) {
                NoteObjectInterface noteObject = noteObjects.get(position);


                noteObject.setColorTag(scheduledNoteUpdate.getNote().schedulestate);
                noteObject.setReminderId(scheduledNoteUpdate.getNote().retry_count);
                noteObject.setNote(scheduledNoteUpdate.getNote());

                UoloLogger.info("ScheduleNotesPresenterImpl","Position "+position +" changed with title"+noteObject.getTitle());

                adapter.notifyDataSetChanged();
            }

        }catch(Exception e){
            UoloLogger.error("ScheduleNotesPresenterImpl", e.toString());
        }

    }


}
