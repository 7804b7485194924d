/*
 * Runs the screen for a one-to-one note conversation. onCreate checks the launch bundle and loads
 * the user and channel from local repositories, creating the channel for a new conversation. A
 * background thread then builds channelObject and noteAdapter, and UI updates are posted back
 * through a Handler. Sending, deleting and read updates go out as requests through
 * UoloWebSocketClient, and local rows are written through NoteRepository. EventBus events arrive
 * only between onStart and onStop and refresh the list. Most list operations return early until
 * loadChannel has set noteAdapter, and selectedNotes and selectedNoteIds together hold the
 * selection used by copy and delete.
 */
package com.drarobex.notes.ui.individualchannel;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.communication.NotificationCommunicationEvent;
import com.drarobex.notes.communication.RetrievedNotesEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.notechannel.IndividualChannelObject;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.noteobject.IndividualNoteObjectRecyclerAdapter;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.noteobject.RSVPOptionsAdapter;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;
import com.drarobex.notes.utils.QuickNoteInputUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualChannelPresenterImpl implements IndividualChannelPresenter {

    private static final String TAG = "IndieChannelPresenter";

    /**
     * Selected note ids (the value of getFolderName) mapped to true. reloadNotes uses this map to
     * find the selection again after it rebuilds the note objects.
     */
    HashMap<String, Boolean> selectedNoteIds = new HashMap<>();
    private IndividualChannelView view;
    private final Context context;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    private NoteRepository noteRepository;

    UserObject userObject;
    private IndividualChannelObject channelObject;
    private IndividualNoteObjectRecyclerAdapter noteAdapter;

    private String userId;
    private String channelId;

    private User currentUser;
    private Channel channel;

    private Handler handler;
    private EventBus eventBus;

    private int tileSize;
    private int tileFontSize;
    private LetterTileProvider tileProvider;

    /**
     * Cutoff for delete-all and for removing image files in finishDeletion. It holds the
     * construction time until confirmDeleteAll replaces it with the first note's due date.
     */
    private Date cutoffDate = new Date();
    /**
     * Tracks whether the screen is in the foreground. onEventMainThread reads it to decide whether
     * to resend the notification request.
     */
    private boolean resumed = true;
    private boolean parentRole = false;
    /**
     * Becomes true once loadChannel has put the saved quick-note draft into the input. Until then
     * onResume does not save the input as a draft.
     */
    private boolean draftRestored = false;
    /**
     * Gate read by reloadNotes. While it is false, a reload call only sets it to true and does
     * nothing else; resetReloadFlag sets it back to false.
     */
    private boolean skipReload = false;

    View rootView;
    private boolean selectionMode = false;
    private List<NoteObjectInterface> selectedNotes = new ArrayList<>();
    /**
     * Every note object shown. clearSelection unlocks all of them, and finishDeletion scans them
     * when deleting everything.
     */
    private ArrayList<NoteObjectInterface> allNotes = new ArrayList<>();

    public IndividualChannelPresenterImpl(IndividualChannelView view, Context context, View rootView) {
        this.view = view;
        this.context = context;
        this.rootView = rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Handler() binds to the looper of the calling thread. Every later handler.post from a
        // worker thread or an EventBus callback runs on that thread.
        handler = new Handler();
        eventBus = EventBus.getDefault();

        if (bundle == null) {
            view.finishWithError();
            return;
        }

        userId = bundle.getString("user_id", null);
        channelId = bundle.getString("channel_id", null);

        // Both ids are required. A null or empty value closes the screen before any repository is
        // opened.
        if (userId == null || channelId == null || userId.isEmpty() || channelId.isEmpty()) {
            view.finishWithError();
            return;
        }

        userRepository = new UserRepository(view.getAppContext());
        channelRepository = new ChannelRepository(view.getAppContext());
        noteRepository = new NoteRepository(view.getAppContext());

        // Marks every note in the channel as read in the local database. Only on success is an
        // UpdateRequestEvent(1, channelId) sent to the server.
        if (noteRepository.markAllNotesRead(channelId)) {
            UoloLogger.debug(TAG, "Marking all notes as read");
            UoloWebSocketClient.getInstance((App)context.getApplicationContext()).onUpdateRequest(new UpdateRequestEvent(1, channelId));
        } else {
            UoloLogger.debug(TAG, "Marking all notes as read failed");
        }

        currentUser = userRepository.getUserById(userId);
        // The UserObject is built before the null check on currentUser. Its fetch callback sends
        // server fetch events through the application's socket client.
        userObject = new UserObject(currentUser, userId, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent fetchEvent) {
                if(context!=null) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(fetchEvent);
                }
            }
        });

        if (currentUser == null) {
            view.finishWithError();
            return;
        }

        // A role id equal to "7" turns on parentRole and loading. The send button is then enabled
        // only when the user has child references, and the error line shows the sender's name.
        if (currentUser.roleid != null && currentUser.roleid.equals(String.valueOf(7))) {
            view.setLoading(true);
            parentRole = true;

            if (currentUser.child_references != null && !currentUser.child_references.isEmpty()) {
                view.setButtonEnabled(true);
                view.setErrorText("Sending as "+currentUser.fname+" "+currentUser.lname);
            } else {
                view.setErrorText("");
                view.setButtonEnabled(false);
            }

        } else {
            view.setLoading(false);
            view.setButtonEnabled(false);
        }

        channel = channelRepository.getChannelById(channelId);

        // When no channel is stored under channelId, the id is treated as a user id. An individual
        // channel is then created with that user and saved if it does not yet exist. A missing
        // recipient or a failed creation closes the screen.
        if (channel == null) {
            // new conversation
            User recipient = userRepository.getUserById(channelId);
            if (recipient == null) {
                view.finishWithError();
                return;
            } else {
                channel = NoteUtils.createIndividualChannel(currentUser, recipient);
                if (channel == null) {
                    view.finishWithError();
                    return;
                } else if (!channelRepository.existsChannel(channel.id)) {
                    channelRepository.addChannel(channel);
                }
            }
        }

        Context context = view.getAppContext();
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        tileProvider = new LetterTileProvider(context, tileFontSize);

        // loadChannel reads the database and builds the adapter on a worker thread. Every view
        // change it makes is posted to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadChannel();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Releases each repository that onCreate managed to create. Those left null by an early
        // return in onCreate are skipped.
        if (userRepository != null) {
            userRepository.resetDatabase();
        }

        if (channelRepository != null) {
            channelRepository.releaseDatabase();
        }

        if (noteRepository != null) {
            noteRepository.close();
        }
    }

    @Override
    public void onResume() {
        resumed = true;
        // The notification request is sent on both resume and pause. The resumed flag is set
        // first, so the two calls differ only in the flag's value.
        sendNotificationRequest();
        sendReadUpdate();

        // Saves the current input as the channel's quick-note draft, but only for the parentRole
        // user and only after loadChannel has restored a draft. Without the check, an empty input
        // could overwrite the stored draft before it was shown.
        if(parentRole && draftRestored) {
            QuickNoteInputUtils quickNoteUtils = QuickNoteInputUtils.getInstance();

            if (quickNoteUtils == null) {
                quickNoteUtils = QuickNoteInputUtils.newInstance(view.getAppContext());
            }
            quickNoteUtils.saveQuickNote(channelId, view.getInputText());
        }

        if(noteAdapter!=null){
            noteAdapter.refresh();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        sendNotificationRequest();
    }

    @Override
    public void onStart() {
        if (eventBus == null) eventBus = EventBus.getDefault();
        // Registration is paired with the unregister in onStop, so events reach this presenter
        // only while the screen is started.
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public boolean isVoiceChatEnabled() {
        return NoteUtils.isVoiceChatEnabled(currentUser);
    }

    @Override
    public boolean isVideosEnabled() {
        return NoteUtils.isVideosEnabled(currentUser);
    }

    @Override
    public boolean isPdfAttachmentEnabled() {
        return NoteUtils.isPDFAttachmentEnabled(currentUser);
    }

    @Override
    public void refreshAdapter() {
        if(noteAdapter!=null){
            noteAdapter.refresh();
        }
    }

    @Override
    public void resetReloadFlag() {
     this.skipReload = false;
    }

    @Override
    public void onSendClicked() {
        // An empty message (after trimming) takes one of two paths. With voice chat it needs free
        // space of at least 1 << 10, that is 1024, from getFreeSpaceMb. Without voice chat it
        // shows an error.
        String message = this.view.getInputText().trim();
        if (message.isEmpty()) {
            if (isVoiceChatEnabled()) {
                if (FileUtils.getFreeSpaceMb() < 1 << 10) {
                    this.view.showError("Insufficient space on Internal storage");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                bundle.putString("channel_id", channelId);
                this.view.restoreInstanceState(bundle);
            } else {
                this.view.showError("Can not send note with empty message");
                this.view.setHintText(message);
                this.view.hideKeyboard();
            }

        } else {
            // A note can be sent only after loadChannel has set channelObject and the user has
            // loaded.
            if (currentUser == null || this.channelObject == null) {
                this.view.showMessage("Something went wrong.");
                return;
            }

            Note note = new Note();
            // The current time in milliseconds becomes both the local id and the temporary id. For
            // example, 1700000000000 gives "1700000000000" for both.
            note.local_id = String.valueOf(new Date().getTime());
            note.id = note.local_id;
            note.composer_id = this.currentUser.id;
            note.message = message;
            note.title = "";
            note.tags = "";
            note.mtype = 2;
            note.mmtype = 1;
            note.mmsize = 0;
            note.mmpath = "";
            note.note_type = 1;
            note.src = 1;
            note.capture_ts = new Date();
            // channel_id is empty in the outgoing request. It is filled in only after the request
            // is sent, just before the note is stored locally.
            note.channel_id = "";
            note.recipient_id = this.channelObject.getChannelId();
            note.state = 0;
            note.systemCreatedAt = note.capture_ts;
            note.systemCreatedBy = note.composer_id;

            JSONObject requestObject;
            try {
                // Builds the compose request: the base request plus request name, version,
                // composer id and the note data. A JSONException logs the error, reports it to
                // Crashlytics and stops before anything is sent or stored.
                requestObject = NoteUtils.getBaseRequest(this.currentUser, note, App.getInstance());
                requestObject.put("request", "compose_note/v3.0");
                requestObject.put("version", "3.0");
                requestObject.put("composer_id", this.currentUser.id);
                requestObject.put("note", NoteUtils.getNoteRequestData(note));
            } catch (JSONException e) {
                UoloLogger.errorWithException(TAG, "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                this.view.showMessage("Something went wrong. Please try again");
                return;
            }

            UoloWebSocketClient.getInstance((Application) this.context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, requestObject.toString()));
            note.read_status = 1;
            // The local channel id joins the two user ids with a comma. For example, userId "a"
            // and channelId "b" give "a,b". The note is stored as already read.
            note.channel_id = this.userId + "," + this.channelId;
            noteRepository.insertNote(note);

            // Shows the new note at the top of the list and scrolls to it. The input hint is then
            // cleared and result code 90 is set for the view.
            insertNote(note);
            this.view.setHintText("");
            this.view.setResultCode(90);
        }
    }

    @Override
    public void onRefresh() {
        // Without a network, the dialog is dismissed and a message is shown instead of sending the
        // swipe-to-refresh request.
        if (!NetworkUtils.isNetworkAvailable(view.getAppContext(), true)) {
            this.view.dismissDialog();
            this.view.showMessage("Please check your network connection");
            return;
        }
        AppNoteUtils.sendWebSocketRequest(NoteUtils.swipeToRefresh);
    }

    @Override
    public void loadMoreNotes() {
        UoloLogger.debug(TAG, "get more notes");
        if (noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Older notes are loaded off the main thread. An empty result ends the work
                // without touching the adapter.
                final ArrayList<NoteObjectInterface> olderNotes = channelObject.fetchOlderNotes();

                if (olderNotes.size() == 0) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Older notes are appended after the current last item. With 20 notes
                        // shown and 10 fetched, items 20 to 29 are reported as inserted.
                        int index = channelObject.getNoteObjects().size();
                        if (channelObject.insertNotes(olderNotes, index)) {
                            noteAdapter.notifyItemRangeInserted(index, olderNotes.size());
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    /**
     * Turns a stored Note into a list object and puts it at position 0. If the channel object
     * accepts it, the adapter is notified and the list scrolls to the top. A note that cannot be
     * converted is ignored.
     */
    private void insertNote(@NonNull Note note) {
        NoteObjectInterface newNote = AppNoteUtils.createNoteObject(view.getAppContext(), note);
        if(newNote == null){
            return;
        }

        if (channelObject.insertNote(newNote, 0)) {
            noteAdapter.notifyItemInserted(0);
            view.scrollToPosition(0);
        }
    }

    @Override
    public void insertNoteById(String noteId) {
        if(noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }

        // Reads the note from the local database on the calling thread, then inserts it at the top
        // the same way insertNote does.
        Note note = noteRepository.getNoteById(noteId);
        NoteObjectInterface newNote = AppNoteUtils.createNoteObject(view.getAppContext(), note);

        if(newNote == null) {
            return;
        }

        if(channelObject.insertNote(newNote, 0)) {
            noteAdapter.notifyItemInserted(0);
            view.scrollToPosition(0);
        }
    }

    @Override
    public void insertNotesByIds(final ArrayList<String> noteIds) {
        if(noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each id is loaded and converted on the worker thread. Ids whose note cannot be
                // built are logged and skipped, so the list posted to the main thread may be
                // shorter than noteIds.
                final ArrayList<NoteObjectInterface> noteObjects = new ArrayList<>();
                for (String noteId : noteIds) {
                    UoloLogger.debug(TAG, "new note: " + noteId);
                    Note note = noteRepository.getNoteById(noteId);
                    NoteObjectInterface newNote = AppNoteUtils.createNoteObject(view.getAppContext(), note);
                    if (newNote == null) {
                        UoloLogger.error(TAG, "new note is null.");
                        continue;
                    }
                    noteObjects.add(newNote);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The whole batch goes in at position 0 in one call, so one range
                        // notification covers all the new rows.
                        if (channelObject.insertNotes(noteObjects, 0)) {
                            noteAdapter.notifyItemRangeInserted(0, noteObjects.size());
                            view.scrollToPosition(0);
                        } else {
                            UoloLogger.error(TAG, "unable to add notes");
                        }
                    }
                });
            }
        }).start();
    }

    private void loadChannel() {
        // Builds the channel object from the database on this worker thread. The title is posted
        // to the main thread afterwards.
        channelObject = new IndividualChannelObject(view.getAppContext(), channel, userId);
        Log.e("CHANNEL NAME", channelObject.getChannelName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setTitleText(channelObject.getChannelName());
            }
        });

        // child_references is a comma-separated list of user ids. For "c1,,c2", the empty segment
        // is skipped, ids not found locally are skipped, and the current user is added last. The
        // adapter then gets the recipient list.
        if (currentUser.child_references != null && !currentUser.child_references.isEmpty()) {
            List recipients = new ArrayList();
            String[] segments = TextUtils.split(currentUser.child_references, ",");
            for (String recipientId: segments) {
                if(recipientId.isEmpty()){
                    continue;
                }
                User child = userRepository.getUserById(recipientId);
                if (child == null) {
                    continue;
                }
                recipients.add(child);
            }
            recipients.add(currentUser);
            noteAdapter = new IndividualNoteObjectRecyclerAdapter(view.getAppContext(), userId, true, recipients, rootView, view.getHostActivity());
        } else {
            noteAdapter = new IndividualNoteObjectRecyclerAdapter(view.getAppContext(), userId, rootView, view.getHostActivity());
        }
        // The callback sends taps and selections from the list back to this presenter.
        noteAdapter.setCallback(new RecyclerCallback());
        ArrayList<NoteObjectInterface> notes = channelObject.getNoteObjects();
        if (notes != null) {
            UoloLogger.debug(TAG, "notes: " + notes.size());
        }
        allNotes = channelObject.getNoteObjects();
        // The adapter gets the same allNotes list that clearSelection and finishDeletion later
        // walk through.
        noteAdapter.setNotes(allNotes);
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setMessagesAdapter(noteAdapter);
            }
        });
        loadChannelAvatar();
        // Only the parentRole user gets the stored quick-note draft restored into the input.
        // draftRestored is set on the main thread after the draft is shown.
        if (parentRole) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    QuickNoteInputUtils quickNoteUtils = QuickNoteInputUtils.getInstance();

                    if (quickNoteUtils == null) {
                        quickNoteUtils = QuickNoteInputUtils.newInstance(view.getAppContext());
                    }
                    view.setHintText(quickNoteUtils.getQuickNote(channelId));
                    draftRestored = true;
                }
            });
        }
    }

    private void updateRsvpOption(String noteId, int option) {
        // Looks up the note and its position in the adapter. Only a note with reminder id 4 is
        // cast to RSVPNoteObject and changed.
        Pair<NoteObjectInterface, Integer> pair = this.noteAdapter.findNoteWithPosition(noteId);
        if (pair == null) {
            UoloLogger.error(TAG, "null pair");
            return;
        }
        NoteObjectInterface noteObject = pair.first;
        if (noteObject == null) {
            UoloLogger.error(TAG, "null note");
            return;
        } else if (noteObject.getReminderId() != 4) {
            UoloLogger.debug(TAG, "type: " + String.valueOf(noteObject.getReminderId()));
            UoloLogger.error(TAG, "invalid note");
            return;
        } else {
            RSVPNoteObject rsvpNoteObject = (RSVPNoteObject) noteObject;
            // Choosing the current status again does nothing. Otherwise the new status is stored,
            // the note is pinned and its row is redrawn. An error while redrawing is logged and
            // reported to Crashlytics.
            if (rsvpNoteObject.getRsvpStatus() == option) {
                UoloLogger.debug(TAG, "no change");
                return;
            }
            rsvpNoteObject.setRsvpStatus(option);
            rsvpNoteObject.setPinned(true);

            try {
                this.noteAdapter.notifyItemChanged(pair.second.intValue() - 1);
            } catch (Exception e) {
                UoloLogger.debug(TAG, e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            UoloLogger.debug(TAG, "notifyItemChanged: " + noteId + " " + pair.second);
        }
    }

    private void showRsvpOptions(final String noteId) {
        final MaterialDialog dialog = new MaterialDialog.Builder(this.context).adapter(new RSVPOptionsAdapter(context), new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int i, CharSequence charSequence) {
                UoloLogger.debug(TAG, "i: " + String.valueOf(i));
                // Maps the dialog row to a status code: row 0 gives 1, row 1 gives 3 and row 2
                // gives 2. Any other row only dismisses the dialog.
                switch (i) {
                    case 0:
                        updateRsvpOption(noteId, 1);
                        break;
                    case 1:
                        updateRsvpOption(noteId, 3);
                        break;
                    case 2:
                        updateRsvpOption(noteId, 2);
                        break;
                }
                dialog.dismiss();
            }
        }).build();
        this.view.showDialog(dialog);
    }

    private void loadChannelAvatar() {
        final Bitmap avatar = channelObject.getBitmap();
        // With no stored bitmap, a letter tile of tileSize by tileSize is drawn from the channel
        // name. That image is also the placeholder and error image for the remote profile picture.
        final Bitmap avatarBitmap = avatar == null ? tileProvider.createTileBitmap(channelObject.getChannelName(), channelObject.getChannelName(), tileSize, tileSize, false) : avatar;
        handler.post(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable defaultImage = new BitmapDrawable(context.getResources(), avatarBitmap);
                // An empty profile URL shows the local image directly. Otherwise Picasso loads the
                // URL into the avatar view.
                if (TextUtils.isEmpty(channelObject.getProfilePicUrl())) {
                    view.getAvatarView().setImageDrawable(defaultImage);
                } else {
                    Picasso.get().load(channelObject.getProfilePicUrl()).placeholder(defaultImage).error(defaultImage).into(view.getAvatarView());
                }
            }
        });
    }

    private void sendNotificationRequest() {
        UoloWebSocketClient.getInstance((Application) this.context.getApplicationContext()).onNotificationCommunication(new NotificationCommunicationEvent(1, channelId));
    }

    private void updateNote(final Note note) {
        // Events can arrive before loadChannel has built the adapter. Such updates are dropped
        // with a log line.
        if(noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // mergeNote returns -1 when the note belongs to another chat or can't be built, and
                // then no row is refreshed.
                int index = channelObject.mergeNote(note);
                if (index != -1) {
                    noteAdapter.notifyItemChanged(index);
                }
            }
        });
    }

    private void updateNoteAndReload(final Note note) {
        if (noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Merges the note into its row, then reloads the list. Whether a reload happens
                // still depends on skipReload.
                int index = channelObject.mergeNote(note);
                if (index != -1) {
                    noteAdapter.notifyItemChanged(index);
                }
                reloadNotes();
            }
        });
    }

    private void removeNotes(final List<String> noteIds) {
        if(noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each id returned by the server is passed to channelObject.updateNote. The whole
                // list is then redrawn, because the rows that changed are not tracked.
                for (String noteId : noteIds) {
                    channelObject.updateNote(noteId);
                }
                noteAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reloadNotes() {
        // the first call after a reset only re-arms the reload
        if(!this.skipReload){
            this.skipReload = true;
            return;
        }

        // A reload before loadChannel has finished does nothing.
        if (channelObject == null || noteAdapter == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Notes are read again from the database off the main thread. Swapping and
                // redrawing them happens on the main thread.
                final ArrayList<NoteObjectInterface> notes = channelObject.reloadNoteObjects();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reloaded objects are new instances. The selection is rebuilt by
                        // matching their ids against selectedNoteIds, so notes stay selected
                        // across a reload.
                        selectedNotes.clear();
                        for (NoteObjectInterface note : notes) {
                            if (selectedNoteIds.containsKey(note.getFolderName())) {
                                UoloLogger.debug(TAG, "note is found ");
                                selectedNotes.add(note);
                            }
                        }
                        channelObject.replaceNotes(notes);
                        noteAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onProfileClicked() {
        // Passes the user id and the conversation partner's id to the view for the profile screen.
        Bundle parameters = new Bundle();
        parameters.putString("user_id", userId);
        parameters.putString("profile_user_id", channelId);
        this.view.saveInstanceArguments(parameters);
    }

    private class RecyclerCallback implements NotesRecyclerViewCallback {

        @Override
        public boolean isFileSelected(String tag) {
            // A null or empty tag returns false. Otherwise the channel id and tag go to the view
            // and the tap counts as handled.
            if(tag == null || tag.isEmpty()) {
                return false;
            }

            Bundle parameters = new Bundle();
            parameters.putString("channel_id", channelId);
            parameters.putString("tag", tag);
            view.onDataLoaded(parameters);
            return true;
        }

        @Override
        public boolean isRsvpNoteSelected(RSVPNoteObject rsvpNoteObject) {
            if (rsvpNoteObject == null) {
                return false;
            }
            // A note with no attachment count is treated as unsent. RSVP stays open only while the
            // event begins more than 43200000 ms (12 hours) from now. For example, an event 13
            // hours away gives 46800000 and opens the options, and one 12 hours away is closed.
            if (rsvpNoteObject.getAttachmentCount() == 0) {
                view.showError("Event hasn't been sent yet");
                return false;
            } else if (rsvpNoteObject.getBeginTime().getTime() - new Date().getTime() > 43200000L) {
                showRsvpOptions(rsvpNoteObject.getFolderName());
                return true;
            } else {
                view.showError("RSVP for this event has been closed");
                return false;
            }
        }

        @Override
        public boolean toggleFileSelection(String noteId) {
            // The current selection is cleared before the id is checked, so even an empty id ends
            // selection mode.
            clearSelection();
            if(noteId == null || noteId.isEmpty()){
                UoloLogger.error(TAG, "note id is not present");
                return false;
            }
            Bundle bundle = new Bundle();
            bundle.putString("note_id", noteId);
            view.loadChannelArguments(bundle);
            return true;
        }

        @Override
        public boolean canOpenFile(String noteId) {
            if(noteId == null || noteId.isEmpty()){
                return false;
            }
            // A valid id is passed to addToCalendar, which does nothing unless the note is an RSVP
            // note.
            addToCalendar(noteId);
            return true;
        }

        @Override
        public boolean isNoteSelected(NoteObjectInterface note) {
            // While selection mode is on, a tap toggles the note's selection and returns that
            // result. Otherwise any non-null note counts as handled.
            if (selectionMode) {
                UoloLogger.debug("PDF TEST", "Show note details:  isInSelectionMode is true");
                return toggleNoteSelection(note);
            }

            if (note == null) {
                UoloLogger.debug("PDF TEST", "Show note details:  note is null");
                return false;
            } else {
                UoloLogger.debug("PDF TEST", "Show note details:  Working fine");
            }
            UoloLogger.debug("PDF TEST", "Show note details: error may be in  viewNoteDetails");
            return true;
        }

        @Override
        public boolean toggleNoteSelection(NoteObjectInterface note) {
            // A note with no attachment count cannot be selected. A selected note is locked and
            // recorded both in the list and under its id in selectedNoteIds; selecting it again
            // reverses both steps.
            if (note.getAttachmentCount() == 0) {
                view.showError("Can't delete unsent note");
                return false;
            }
            if (!selectedNotes.contains(note)) {
                selectedNotes.add(note);
                note.setLocked(true);
                selectedNoteIds.put(note.getFolderName(), true);
            } else {
                selectedNotes.remove(note);
                note.setLocked(false);
                selectedNoteIds.remove(note.getFolderName());
            }
            // The whole list is redrawn because locking changes how each row looks. The toolbar
            // then shows the new count.
            noteAdapter.notifyDataSetChanged();
            updateSelectionUi();
            return true;
        }

        @Override
        public void openFile(String recipientId) {
            if(view != null) {
                view.showError(recipientId);
            }
        }

        @Override
        public void onNoteItemChanged(String noteId, int mode) {
            view.showMessageWithDuration(noteId, mode);
        }

    }

    private void updateSelectionUi() {
        // The first selection turns on selection mode and shows the selection toolbar.
        if (!selectionMode) {
            selectionMode = true;
            view.setSelectionToolbarVisible(true);
        }
        // When the count drops to zero, clearSelection hides the toolbar and leaves selection
        // mode.
        if (selectedNotes.size() == 0) {
            clearSelection();
        }
        // Builds the toolbar text from the count. 1 gives "1 Note selected" and 3 gives "3 Notes
        // selected". Swipe stays enabled only when exactly one note with reminder id 1 is
        // selected.
        String title = String.valueOf(selectedNotes.size()) + " Note";
        if (selectedNotes.size() == 1) {
            if (selectedNotes.get(0).getReminderId() == 1) {
                view.setSwipeEnabled(true);
            } else {
                view.setSwipeEnabled(false);
            }
        }
        if (selectedNotes.size() > 1) {
            title = title + "s";
            view.setSwipeEnabled(false);
        }
        String subtitle = title + " selected";
        view.setSelectionToolbarText(subtitle);
    }

    @Override
    public void clearSelection() {
        // Unlocks the selected notes, then every note in allNotes, and drops their ids from
        // selectedNoteIds. An exception in the first loop is logged and reported, and the second
        // loop still runs.
        if (!selectedNotes.isEmpty()) {
            try {
                for (NoteObjectInterface note : selectedNotes) {
                    note.setLocked(false);
                    this.selectedNoteIds.remove(note.getFolderName());
                }
            } catch (Exception e) {
                UoloLogger.debug(TAG, e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            for (NoteObjectInterface objectInterface: allNotes) {
                objectInterface.setLocked(false);
                this.selectedNoteIds.remove(objectInterface.getFolderName());
            }

            this.noteAdapter.notifyDataSetChanged();
        }
        // The list is cleared, the toolbar hidden and selection mode turned off even when nothing
        // was selected.
        this.selectedNotes.clear();
        this.view.setSelectionToolbarVisible(false);
        this.selectionMode = false;
    }

    @Override
    public void confirmDeleteSelected() {
        if (selectedNotes.isEmpty()) {
            return;
        }
        // Builds the confirmation text, for example "Are you sure you want to delete 1 note?" or
        // "... delete 3 notes?". The view shows it.
        String message = "Are you sure you want to delete " + selectedNotes.size() + " note";
        if (selectedNotes.size() > 1) {
            message += "s";
        }
        message += "?";
        view.setTitleAndSubtitle("Delete Notes", message);
    }

    @Override
    public void confirmDeleteAll() {
        // Takes the due date of the first note in the channel object as the cutoff. Deleting all
        // then removes stored notes older than that date.
        cutoffDate = channelObject.getNoteObjects().get(0).getDueDate();
        UoloLogger.debug(TAG, cutoffDate.toString());
        if (selectedNotes.isEmpty()) {
            return;
        }
        selectAllNotes();
        view.showTitledMessage("Delete All Notes", "This action will delete all the notes in this conversation. Do you want to delete?");
    }

    private void selectAllNotes() {
        // Selects every note that has an attachment count, locking each one and recording its id.
        // The list and toolbar are refreshed after each note.
        for (NoteObjectInterface note : allNotes) {
            if (note.getAttachmentCount() == 0) {
                continue;
            }
            if (!selectedNotes.contains(note)) {
                selectedNotes.add(note);
                note.setLocked(true);
                selectedNoteIds.put(note.getFolderName(), true);
            }
            noteAdapter.notifyDataSetChanged();
            updateSelectionUi();
        }
    }

    @Override
    public void deleteSelectedNotes() {
        deleteNotes(false);
    }

    public void deleteNotes(boolean deleteAll) {
        if (selectedNotes.isEmpty()) {
            return;
        }
        try {
            JSONObject deleteRequest;
            JSONArray noteUpdateData;
            int index;

            // Delete-all builds requests from the stored notes that getOldNotesForChannel returns
            // for the cutoff. A selection delete uses the ids of the selected notes. Each request
            // is update_notes/v3.1 and holds a JSONArray of delete entries.
            if (deleteAll) {
                List<Note> notes = noteRepository.getOldNotesForChannel(channelId, cutoffDate);
                for (index = 0; index < notes.size(); index++) {
                    deleteRequest = NoteUtils.getBaseRequest(currentUser, App.getInstance());
                    deleteRequest.put("request", "update_notes/v3.1");
                    deleteRequest.put("version", "3.1");
                    noteUpdateData = new JSONArray();
                    // requests are sent in batches of about 50 notes
                    for (; index < notes.size(); index++) {
                        noteUpdateData.put(buildDeleteJson(notes.get(index).id));
                        if (index != 0 && index % 50 == 0) {
                            break;
                        }
                    }
                    deleteRequest.put("notes", noteUpdateData);
                    UoloWebSocketClient.getInstance((Application) this.context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, deleteRequest.toString()));
                }
            } else {
                for (index = 0; index < selectedNotes.size(); index++) {
                    deleteRequest = NoteUtils.getBaseRequest(currentUser, App.getInstance());
                    deleteRequest.put("request", "update_notes/v3.1");
                    deleteRequest.put("version", "3.1");
                    noteUpdateData = new JSONArray();
                    for (; index < selectedNotes.size(); index++) {
                        noteUpdateData.put(buildDeleteJson(selectedNotes.get(index).getFolderName()));
                        if (index != 0 && index % 50 == 0) {
                            break;
                        }
                    }
                    deleteRequest.put("notes", noteUpdateData);
                    if(context != null) {
                        UoloWebSocketClient.getInstance((Application) this.context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, deleteRequest.toString()));
                    }
                }
            }
            // Local deletion runs before clearSelection, because finishDeletion reads
            // selectedNotes and clearSelection empties it.
            finishDeletion(deleteAll);
            clearSelection();
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            this.view.showMessage("Unable to delete notes. Please try again later");
            this.view.setSelectionToolbarVisible(false);
        }
    }

    public JSONObject buildDeleteJson(String noteId) {
        // One delete entry for a note: its id, resptxt "1" and isdeleted 1. A put failure is
        // logged and reported, and the entry is returned as built so far.
        JSONObject json = new JSONObject();
        try {
            json.put("id", noteId);
            json.put("resptxt", "1");
            json.put("isdeleted", 1);
        } catch (Exception e) {
            UoloLogger.debug(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        return json;
    }

    @Override
    public void deleteAllNotes() {
        deleteNotes(true);
    }

    @Override
    public void copySelectedMessage() {
        String message = "";
        if (selectedNotes.isEmpty()) {
            return;
        }
        // Only one selected note with reminder id 1 gives text to copy. Any other selection leaves
        // the message empty and the clipboard untouched.
        if (selectedNotes.size() == 1 && selectedNotes.get(0).getReminderId() == 1) {
            message = selectedNotes.get(0).getContent();
        }

        if (message != null && !message.isEmpty()) {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("label", message));
            view.showMessage("Message copied..");
        }
    }

    private void finishDeletion(boolean deleteAll) {
        if (deleteAll) {
            // Delete-all removes stored notes older than the cutoff, and a selection delete
            // removes the selected objects. Local image files are then removed for reminder-id-3
            // notes created at or before cutoffDate, and the list is reloaded.
            noteRepository.deleteOldNotes(channelId, cutoffDate);
        } else {
            noteRepository.deleteNoteObjects(selectedNotes);
        }

        for (NoteObjectInterface note : deleteAll ? this.allNotes : selectedNotes) {
            if (note.getReminderId() == 3) {
                String imagePath = ((ImageNoteObject) note).getMmpathLocal();
                if (imagePath != null && !imagePath.isEmpty()) {
                    if (note.getNote().systemCreatedAt.getTime() <= cutoffDate.getTime()) {
                        File file = new File(imagePath);
                        if (file.exists()){
                            file.delete();
                        }
                    }
                }
            }
        }
        reloadNotes();
    }

    private void addToCalendar(String noteId) {
        // Only an RSVP note (reminder id 4) fills the bundle. Begin and end times are stored as
        // epoch milliseconds under the CalendarContract extras, together with the title,
        // description and location.
        NoteObjectInterface note = this.noteAdapter.findNote(noteId);
        if (note == null || note.getReminderId() != 4) {
            return;
        }
        RSVPNoteObject rsvp = (RSVPNoteObject) note;
        Bundle bundle = new Bundle();
        bundle.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, rsvp.getBeginTime().getTime());
        bundle.putLong(CalendarContract.EXTRA_EVENT_END_TIME, rsvp.getEndTime().getTime());
        bundle.putString(CalendarContract.Events.TITLE, rsvp.getSubtitle());
        bundle.putString(CalendarContract.Events.DESCRIPTION, rsvp.getDescription());
        bundle.putString(CalendarContract.Events.EVENT_LOCATION, rsvp.getEventLocation());
        this.view.updateFromBundle(bundle);
    }

    public void reloadUser() {
        // Creates the repository if needed and reads the user again. A missing id or missing user
        // closes the screen; otherwise currentUser is replaced.
        if (userRepository == null) {
            userRepository = new UserRepository(view.getAppContext());
        }
        if (userId == null || userId.isEmpty()) {
            view.finishWithError();
        } else if ((currentUser = userRepository.getUserById(userId)) == null) {
            view.finishWithError();
        }
    }

    /**
     * EventBus calls plain onEvent methods on the posting thread. A null note asks for a full
     * reload, and a note is merged into its row, with a reload as well when getRefresh is true.
     */
    public void onEvent(NewMyNoteEvent newMyNoteEvent) {
        if (newMyNoteEvent.getNote() == null) {
            UoloLogger.debug(TAG, "Reload Notes Data");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadNotes();
                }
            });
        } else if (newMyNoteEvent.getRefresh()) {
            UoloLogger.debug(TAG, "NewMyNoteEvent : " + newMyNoteEvent.getNote().id);
            updateNoteAndReload(newMyNoteEvent.getNote());
        } else {
            UoloLogger.debug(TAG, "NewMyNoteEvent : " + newMyNoteEvent.getNote().id);
            updateNote(newMyNoteEvent.getNote());
        }
    }

    public void onEvent(RetrievedNotesEvent retrievedNotesEvent) {
        UoloLogger.debug(TAG, "RetrievedNoteEvent : ");
        // The retrieved note ids go to removeNotes, which updates them on the main thread.
        removeNotes(retrievedNotesEvent.getNotes());
    }

    public void onEvent(WebSocketResponseEvent event) {
        // Only codes 46, 48 and 42 are handled, and all UI work is posted to the main thread. Code
        // 46 reloads the user and dismisses the dialog, 48 opens the channel list and 42 reloads
        // the notes. Other codes are ignored.
        if (event.getCode() == 46) {
            reloadUser();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.dismissDialog();
                }
            });
        } else if (event.getCode() == 48) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServerUpdate();
                }
            });
        } else if (event.getCode() == 42) {
            UoloLogger.debug(TAG, "GOT EVENT_RELOAD_GROUPS EVENT");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadNotes();
                }
            });
        }
    }

    /**
     * onEventMainThread is delivered on the main thread, so the adapter is changed directly here.
     */
    public void onEventMainThread(IncomingNoteEvent event) {
        view.dismissDialog();
        UoloLogger.debug(TAG, "IncomingNoteEvent: " + event.getNoteId());
        if (noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }
        // Counts the adapter items before and after fetchNewerNotes to find how many rows arrived.
        // Going from 5 to 8 reports a range of 3 at position 0, a gain of 1 reports one insert,
        // and no gain changes nothing.
        int itemCount = noteAdapter.getItemCount();
        channelObject.fetchNewerNotes();
        int delta = noteAdapter.getItemCount() - itemCount;
        if (delta > 1) {
            UoloLogger.debug(TAG, "notify item range inserted: " + delta);
            noteAdapter.notifyItemRangeInserted(0, delta);
            view.scrollToPosition(0);
        } else if (delta > 0) {
            UoloLogger.debug(TAG, "notify item inserted: " + delta);
            noteAdapter.notifyItemInserted(0);
            view.scrollToPosition(0);
        }
        // While the screen is paused, the notification request is sent again after each incoming
        // note.
        if (!resumed) {
            sendNotificationRequest();
        }
    }

    private void onServerUpdate() {
        view.showChannelList();
    }

    private void sendReadUpdate() {
        if(noteAdapter == null) {
            UoloLogger.error(TAG, "recycler adapter is null");
            return;
        }

        // Marks the adapter's notes as read off the main thread, then sends an
        // UpdateRequestEvent(1, channelId) when a context is present.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IndividualChannelPresenterImpl.this.noteAdapter.markNotesAsRead();
                if(context!=null) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onUpdateRequest(new UpdateRequestEvent(1, channelId));
                }
            }
        }).start();
    }

}
