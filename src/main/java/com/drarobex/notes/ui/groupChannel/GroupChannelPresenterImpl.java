/*
 * Runs a screen that sends one typed text note to every user in a space-separated recipient list,
 * and shows a note list for the opening channel. initialize reads ids from the argument Bundle and
 * loads the user and channel from the local repositories. It then starts a worker thread that
 * builds channelObject and the adapter and posts view updates back through a Handler. EventBus
 * handlers merge incoming, own and retrieved notes into that shared channelObject, and the three
 * note events only log while the adapter is still null. Outgoing notes and deletions go to the
 * websocket client singleton as JSON and are also written to or removed from NoteRepository.
 * initialize must run first, since the handler, repositories and context are created there.
 */
package com.drarobex.notes.ui.groupChannel;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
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
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;
import com.drarobex.notes.utils.QuickNoteInputUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChannelPresenterImpl implements GroupChannelPresenter {

    private Context context;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    private NoteRepository noteRepository;
    private GroupChannelView view;
    private EventBus eventBus;
    private Handler handler;
    /**
     * Assigned on the loader thread, so it stays null until loadChannelData has run; most note
     * methods check it before use.
     */
    private IndividualNoteObjectRecyclerAdapter adapter;
    /**
     * Pixel sizes read from dimension resources, used for the square letter tile that stands in
     * for a missing avatar.
     */
    private int tileSize;
    private int tileFontSize;

    private String channelId;
    private Channel channel;
    private User user;
    private IndividualChannelObject channelObject;
    private String userId;
    private LetterTileProvider tileProvider;
    private View rootView;
    /**
     * Flipped by resume and pause; while false, every incoming note also sends a notification
     * request.
     */
    private boolean foreground = true;
    /**
     * True only when the user's role id is the string "7"; it gates saving and restoring the
     * quick-note input.
     */
    private boolean sendingAsChild = false;
    /**
     * Lets reloadNotes skip exactly one call after clearResumeFlag resets it.
     */
    private boolean resumeHandled = false;
    private boolean selectionActive = false;
    /**
     * Notes marked for deletion; clearSelection unlocks and empties them, and deleteSelectedNotes
     * sends and deletes them.
     */
    private List<NoteObjectInterface> selectedNotes = new ArrayList<>();
    /**
     * Space-separated user ids from the "usersList" argument; sendMessage makes one note per
     * entry.
     */
    String usersList;
    /**
     * Only read back into the Bundle built by createArguments.
     */
    String allContacts;


    /**
     * Stores the view and root view only; nothing else is usable until initialize has run.
     */
    public GroupChannelPresenterImpl(GroupChannelView view, View rootView) {
        this.view = view;
        this.rootView = rootView;
    }

    @Override
    public void initialize(Bundle arguments) {
        // A no-argument Handler binds to the calling thread's Looper, so the posts from the loader
        // thread land on the thread that called initialize.
        handler = new Handler();
        eventBus = EventBus.getDefault();


        // A missing Bundle, a missing or empty id, an unknown user or an unresolvable channel each
        // close the view and return, leaving the later fields null.
        if (arguments == null) {
            view.close();
            return;
        }

        userId = arguments.getString("user_id", null);
        channelId = arguments.getString("channel_id", null);
        usersList = arguments.getString("usersList", null);
        allContacts = arguments.getString("allContacts", null);

        if (userId == null || channelId == null || userId.isEmpty() || channelId.isEmpty()) {
            view.close();
            return;
        }

        userRepository = new UserRepository(view.getContext());
        channelRepository = new ChannelRepository(view.getContext());
        noteRepository = new NoteRepository(view.getContext());

        user = userRepository.getUserById(userId);

        if (user == null) {
            view.close();
            return;
        }

        // Users with this role see the input row; the "Sending as" label shows only when they also
        // have child references.
        if (user.roleid != null && user.roleid.equals(String.valueOf(7))) {
            view.setInputVisible(true);
            sendingAsChild = true;
            if (user.child_references != null && !user.child_references.isEmpty()) {
                view.setSendAsVisible(true);
                view.setSendingAs("Sending as " + user.fname + " " + user.lname);
            } else {
                view.setSendingAs("");
                view.setSendAsVisible(false);
            }
        } else {
            view.setInputVisible(false);
            view.setSendAsVisible(false);
        }

        // Same resolution as ensureChannel: a channel id with no stored channel is tried as a user
        // id, and an individual channel is built with that user.
        channel = channelRepository.getChannelById(channelId);
        if (channel == null) {
            // no channel with this id: treat it as a user id and build an individual channel
            User indieUser = userRepository.getUserById(channelId);

            if (indieUser == null) {
                view.close();
                return;
            }

            channel = NoteUtils.createIndividualChannel(user, indieUser);

            if (channel == null) {
                view.close();
                return;
            }

            // The built channel is stored only when no row with its id exists, so opening the same
            // chat again adds nothing.
            if (!channelRepository.existsChannel(channel.id)) {
                channelRepository.addChannel(channel);
            }
        }

        // context is set only after every early return, and sendNotificationRequest, sendMessage
        // and deletion all dereference it.
        context = view.getContext();
        Resources resources = context.getResources();
        // getDimensionPixelOffset truncates the size, while getDimensionPixelSize rounds and gives
        // at least one pixel for a non-zero font size.
        tileSize = resources.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = resources.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        tileProvider = new LetterTileProvider(context, tileFontSize);

        // Repository reads and adapter creation run off the calling thread; loadChannelData posts
        // every view change back through the handler.
        Thread loadChannelThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadChannelData();
            }
        });
        loadChannelThread.start();

    }

    @Override
    public void closeRepositories() {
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
    public boolean isVoiceChatEnabled() {
        return NoteUtils.isVoiceChatEnabled(user);
    }

    @Override
    public boolean isVideosEnabled() {
        return NoteUtils.isVideosEnabled(user);
    }

    @Override
    public boolean isPdfAttachmentEnabled() {
        return NoteUtils.isPDFAttachmentEnabled(user);
    }

    @Override
    public void resume() {
        // The new state is reported before the list refresh, which itself returns early until the
        // adapter exists.
        foreground = true;
        sendNotificationRequest();
        refreshAndSyncNotes();

        // Stores the current input under channelId; getInstance can return null, and then
        // newInstance creates the helper.
        if (sendingAsChild) {
            QuickNoteInputUtils quickNoteInputUtils = QuickNoteInputUtils.getInstance();
            if (quickNoteInputUtils == null) {
                quickNoteInputUtils = QuickNoteInputUtils.newInstance(view.getContext());
            }

            quickNoteInputUtils.saveQuickNote(channelId, view.getInputText());
        }
    }

    @Override
    public void pause() {
        // Reports the background state on each pause.
        foreground = false;
        sendNotificationRequest();
    }

    @Override
    public void registerEventBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }

        // Events reach the methods named onEvent and onEventMainThread; initialize also calls
        // EventBus.getDefault, so this fallback only matters when it has not run.
        eventBus.register(this);
    }

    @Override
    public void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void clearResumeFlag() {

        // The next reloadNotes call will only set the flag again and not reload.
        resumeHandled = false;
    }

    /**
     * Resolves channel for the current channelId and stores a newly built individual channel if it
     * is new; sendMessage calls it once per recipient.
     */
    public void ensureChannel(){
        channel = channelRepository.getChannelById(channelId);
        if (channel == null) {
            // no channel with this id: treat it as a user id and build an individual channel
            User indieUser = userRepository.getUserById(channelId);

            if (indieUser == null) {
                view.close();
                return;
            }

            channel = NoteUtils.createIndividualChannel(user, indieUser);

            if (channel == null) {
                view.close();
                return;
            }

            if (!channelRepository.existsChannel(channel.id)) {
                channelRepository.addChannel(channel);
            }
        }
    }

    @Override
    public void sendMessage() {

        // Trimmed first, so input made only of whitespace takes the empty-message path.
        String text = view.getInputText().trim();

        if (text.isEmpty()) {

            // Empty text either shows an error or starts a voice chat, and voice chat needs voice
            // enabled for the user and a FileUtils.getFreeSpaceMb value of at least 1024.
            if (!isVoiceChatEnabled()) {

                UoloLogger.info("IndieChannelPresenter", "isVoiceChatEnabled " + isVoiceChatEnabled());

                view.showMessage("Can not send note with empty message");
                // Writes the trimmed empty string back, which clears any leftover whitespace in
                // the field.
                view.setInputText(text);
                view.focusInput();
                return;
            }

            if (FileUtils.getFreeSpaceMb() < 1024L) {
                view.showMessage("Insufficient space on Internal storage");
                return;
            }

            view.startVoiceChat(createArguments());

            return;
        }


        // channelObject is null until the loader thread finishes, so sending right after opening
        // shows this message.
        if (user == null || channelObject == null) {
            view.showMessage("Something went wrong.");
            return;
        }

        // Each entry in turn becomes channelId, gets its channel resolved, and gets a fresh
        // channel object whose id becomes the note's recipient.
        String hidden[] = usersList.split(" ");
        for (int j = 0; j < hidden.length; j++) {

            channelId = hidden[j].toString();
            ensureChannel();
            channelObject = new IndividualChannelObject(view.getContext(), channel, userId);

            Note note = new Note();

            // one millisecond apart per recipient, so notes made in one loop keep their own ids
            note.local_id = String.valueOf(new java.util.Date().getTime() + j);
            // The server id starts out equal to the local id.
            note.id = note.local_id;

            note.composer_id = user.id;
            note.message = text;
            note.title = "";
            note.tags = "";
            note.mtype = 2;
            note.mmtype = 1;
            note.mmsize = 0;
            note.mmpath = "";

            note.note_type = 1;
            note.src = 1;
            note.capture_ts = new java.util.Date();
            // The request carries an empty channel_id; the stored copy gets "userId,recipient"
            // just before insertion, for example "u1,u2".
            note.channel_id = "";
            note.recipient_id = channelObject.getChannelId();
            note.state = 0;


            note.systemCreatedAt = note.capture_ts;
            note.systemCreatedBy = note.composer_id;

            JSONObject jsonObject;
            // A JSONException returns from inside the loop, so recipients already handled keep
            // their sent and stored notes, the rest are skipped, and no toast appears.
            try {
                jsonObject = NoteUtils.getBaseRequest(user, note, App.getInstance());
                jsonObject.put("request", "compose_note/v3.0");
                jsonObject.put("version", "3.0");
                jsonObject.put("composer_id", user.id);



                JSONObject noteData = NoteUtils.getNoteRequestData(note);
                jsonObject.put("note", noteData);

            } catch (JSONException e) {
                UoloLogger.errorWithException("IndieChannelPresenter", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                view.showMessage("Something went wrong. Please try again");
                return;
            }
            // The socket request is skipped without a context, but the note is still stored
            // locally.
            if (context != null) {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).
                        onWebSocketRequest(new WebSocketRequestEvent(2, jsonObject.toString()));
            }

            // Own outgoing notes are stored as already read.
            note.read_status = 1;
            note.channel_id = userId + "," + channelId;
            noteRepository.insertNote(note);
        }

        // The view receives commas instead of spaces, for example "a b c" becomes "a,b,c"; the
        // field keeps its spaces.
        String sentUsersList = usersList.replace(' ', ',');

        // Called once after the loop, not once per recipient.
        view.onMessagesSent(200, 1, sentUsersList);

        Toast.makeText(context, "Your messages has been sent to all selected contacts", Toast.LENGTH_LONG).show();

        view.setInputText("");

    }

    @Override
    public void refreshNotes() {

        // With no network the refresh spinner is hidden here; otherwise it stays until a socket
        // response event hides it.
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(view.getContext(), true);
        if (!isNetworkAvailable) {
            view.hideLoading();
            view.showMessage("Please check your network connection");
            return;
        }

        AppNoteUtils.sendWebSocketRequest(NoteUtils.swipeToRefresh);
    }


    @Override
    public Bundle createArguments() {
        // Uses the same keys initialize reads, plus "multiple" set to "true".
        Bundle arguments = new Bundle();
        arguments.putString("channel_id", channelId);
        arguments.putString("user_id", userId);
        arguments.putString("usersList", usersList);
        arguments.putString("allContacts", allContacts);
        arguments.putString("multiple", "true");
        return arguments;
    }

    @Override
    public void addNoteById(String id) {
        // Reads the note from the repository and wraps it; a note that cannot be wrapped is
        // ignored.
        if (adapter == null) {
            UoloLogger.error("IndieChannelPresenter", "recycler adapter is null");
            return;
        }

        Note note = noteRepository.getNoteById(id);
        NoteObjectInterface noi = AppNoteUtils.createNoteObject(view.getContext(), note);

        if (noi == null) {
            return;
        }

        // Only a true result from insertNote triggers the insert notification and the scroll to
        // the top.
        boolean added = channelObject.insertNote(noi, 0);

        if (added) {
            adapter.notifyItemInserted(0);
            view.scrollToPosition(0);
        }
    }

    /**
     * Runs on the worker thread started by initialize; only the posted runnables touch the view.
     */
    private void loadChannelData() {
        channelObject = new IndividualChannelObject(view.getContext(), channel, userId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setName(user.fname);
            }
        });

        // child_references is comma-separated; empty entries and unknown ids are skipped, and the
        // user is added last, so "c1,,c2" with c2 unknown gives [c1, user].
        if (user.child_references != null && !user.child_references.isEmpty()) {
            List<User> children = new ArrayList<>();

            String[] ids = TextUtils.split(user.child_references, ",");
            for (String id : ids) {
                if (id.isEmpty()) {
                    continue;
                }

                User child = userRepository.getUserById(id);
                if (child != null) {
                    children.add(child);
                }
            }
            // include the current user as well
            children.add(user);

            adapter = new IndividualNoteObjectRecyclerAdapter(view.getContext(), userId, true, children,
                    rootView, view.getActivity());
        } else {
            adapter = new IndividualNoteObjectRecyclerAdapter(view.getContext(), userId, rootView, view.getActivity());
        }

        // The cast selects the NotesRecyclerViewCallback overload of setCallback.
        adapter.setCallback((NotesRecyclerViewCallback) null);

        // The fetched notes are only counted for the log; the adapter starts from an empty list.
        ArrayList<NoteObjectInterface> notes = channelObject.getNoteObjects();

        if (notes != null) {
            UoloLogger.info("IndieChannelPresenter", "notes: " + notes.size());
        }

        adapter.setNotes(new ArrayList<NoteObjectInterface>());

        // The adapter field is assigned before this post, so event handlers can use it before the
        // view has attached it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setAdapter(adapter);
            }
        });

        // Still on the worker thread; loadAvatar builds its bitmap here and posts only the
        // ImageView work.
        loadAvatar();

        //input saved as quick note
        if (sendingAsChild) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    QuickNoteInputUtils quickNoteInputUtils = QuickNoteInputUtils.getInstance();
                    if (quickNoteInputUtils == null) {
                        quickNoteInputUtils = QuickNoteInputUtils.newInstance(view.getContext());
                    }

                    // Restores the text that resume saved for this channelId.
                    view.setInputText(quickNoteInputUtils.getQuickNote(channelId));
                }
            });
        }
    }

    /**
     * Uses the channel bitmap if there is one, otherwise a letter tile made from the user's first
     * name at tileSize by tileSize.
     */
    private void loadAvatar() {

        Bitmap bitmap = channelObject.getBitmap();
        if (bitmap == null) {
            bitmap = tileProvider.createTileBitmap(user.fname, user.fname, tileSize, tileSize, true);
        }

        // The same drawable is Picasso's placeholder and error image, so a failed download leaves
        // the tile or channel bitmap in place.
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(user.profile_pic_url)) {
                    // A remote picture is resized to 50 by 50 and center-cropped; with no URL the
                    // drawable is set directly.
                    Picasso.get()
                            .load(user.profile_pic_url)
                            .placeholder(drawable)
                            .error(drawable)
                            .resize(50, 50).centerCrop()
                            .into(view.getAvatarView());
                } else {
                    view.getAvatarView().setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * Delivered on the main thread. Before loadChannelData has built the adapter the event is
     * only logged. New notes are taken to be at the top: a count going from 10 to 13 notifies the
     * range (0, 3).
     */
    public void onEventMainThread(IncomingNoteEvent event) {
        // The loading indicator is hidden even when the adapter is not ready.
        view.hideLoading();

        UoloLogger.info("IndieChannelPresenter", "IncomingNoteEvent: " + event.getPayload());

        if (adapter == null) {
            UoloLogger.error("IndieChannelPresenter", "recycler adapter is null");
            return;
        }
        // The difference in item count around fetchNewerNotes decides the notification: one new
        // item uses notifyItemInserted, zero or fewer notifies nothing.
        int initialCount = adapter.getItemCount();
        channelObject.fetchNewerNotes();
        int newCount = adapter.getItemCount();

        int diff = newCount - initialCount;
        if (diff > 1) {
            UoloLogger.info("IndieChannelPresenter", "notify item range inserted: " + diff);
            adapter.notifyItemRangeInserted(0, diff);
            view.scrollToPosition(0);
        } else if (diff > 0) {
            UoloLogger.info("IndieChannelPresenter", "notify item inserted: " + diff);
            adapter.notifyItemInserted(0);
            view.scrollToPosition(0);
        }

        // In the background each incoming note sends the notification request again.
        if (!foreground) {
            sendNotificationRequest();
        }
    }

    /**
     * Sends request code 1 with the current channelId; it needs context, which initialize sets.
     */
    private void sendNotificationRequest() {
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).
                onNotificationCommunication(new NotificationCommunicationEvent(
                        1,
                        channelId));
    }

    /**
     * Called from a posting-thread event, so the merge and its notification are moved onto the
     * handler.
     */
    private void notifyNoteChanged(final Note note) {
        if (adapter == null) {
            UoloLogger.error("IndieChannelPresenter", "recycler adapter is null");
            return;
        }

        // The merge runs on the main thread; -1 means the note belongs to another chat or can't be
        // built, so nothing is notified.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int position = channelObject.mergeNote(note);
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * Each id goes to channelObject.updateNote on the main thread, and then the whole list is
     * redrawn because no positions are returned.
     */
    private void removeNotes(final List<String> ids) {
        if (adapter == null) {
            UoloLogger.error("IndieChannelPresenter", "recycler adapter is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                for (String id : ids) {
                    channelObject.updateNote(id);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reloadNotes() {
        // After clearResumeFlag the first call only sets the flag; for example clearResumeFlag,
        // then reloadNotes (skipped), then reloadNotes (reloads).
        if (!resumeHandled) {
            resumeHandled = true;
            return;
        }

        if (channelObject == null || adapter == null) {
            return;
        }

        Thread reloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Notes are reloaded on a new thread; replacing them and notifying happen together
                // on the main thread.
                final ArrayList<NoteObjectInterface> notes = channelObject.reloadNoteObjects();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        channelObject.replaceNotes(notes);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        reloadThread.start();
    }

    /**
     * Re-reads the user after a code 46 response; a missing id or user closes the view.
     */
    public void reloadUser() {
        if (userRepository == null) {
            userRepository = new UserRepository(view.getContext());
        }

        if (userId == null || userId.isEmpty()) {
            view.close();
            return;
        }

        user = userRepository.getUserById(userId);
        if (user == null) {
            view.close();
            return;
        }
    }

    /**
     * onEvent handlers run on the thread that posted the event, so they hand view work to the
     * handler.
     */
    public void onEvent(NewMyNoteEvent event) {
        UoloLogger.info("IndieChannelPresenter", "NewMyNoteEvent : " + event.getNote().id);
        notifyNoteChanged(event.getNote());
    }

    public void onEvent(RetrievedNotesEvent event) {
        UoloLogger.info("IndieChannelPresenter", "RetrievedNoteEvent : ");
        removeNotes(event.getNotes());
    }

    /**
     * Code 46 reloads the user and then hides loading, code 48 shows the load error, and other
     * codes are ignored.
     */
    public void onEvent(WebSocketResponseEvent event) {
        if (event.getCode() == 46) {
            reloadUser();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.hideLoading();
                }
            });
        } else if (event.getCode() == 48) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadFailed();
                }
            });
        }
    }

    private void onLoadFailed() {
        view.showLoadError();
    }

    /**
     * Refreshes the adapter and then sends an update request with code 1 for channelId.
     */
    private void refreshAndSyncNotes() {
        if (adapter == null) {
            UoloLogger.error("IndieChannelPresenter", "recycler adapter is null");
            return;
        }

        Thread reloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();

                if (context != null) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).
                            onUpdateRequest(new UpdateRequestEvent(1, channelId));
                }
            }
        });

        reloadThread.run();
    }

    @Override
    public void clearSelection() {
        // Items are unlocked and redrawn only when something was selected; the mode is left in
        // either case.
        if (!selectedNotes.isEmpty()) {
            for (NoteObjectInterface noi : selectedNotes) {
                noi.setLocked(false);
            }
            adapter.notifyDataSetChanged();
        }

        selectedNotes.clear();
        view.setSelectionMode(false);
        selectionActive = false;
    }

    @Override
    public void confirmDelete() {
        if (selectedNotes.isEmpty()) {
            return;
        }

        // Builds a singular or plural question: 1 gives "delete 1 note?", 3 gives "delete 3
        // notes?".
        String message = "Are you sure you want to delete " + selectedNotes.size() + " note";

        if (selectedNotes.size() > 1) {
            message += "s";
        }

        message += "?";

        view.showConfirmDialog("Delete Notes", message);
    }

    @Override
    public void deleteSelectedNotes() {

        // An empty selection sends nothing.
        if (selectedNotes.isEmpty()) {
            return;
        }

        // The server request is sent before the local delete; a JSONException leaves the notes and
        // the list intact but ends selection mode.
        try {
            JSONObject jsonObject = NoteUtils.getBaseRequest(user, App.getInstance());
            jsonObject.put("request", "update_notes/v3.1");
            jsonObject.put("version", "3.1");

            JSONArray notesArray = new JSONArray();

            for (NoteObjectInterface noi : selectedNotes) {
                JSONObject noteObject = new JSONObject();
                // Each note is identified to the server by its folder name.
                noteObject.put("id", noi.getFolderName());
                noteObject.put("resptxt", "1");
                noteObject.put("isdeleted", 1);
                notesArray.put(noteObject);
            }
            jsonObject.put("notes", notesArray);

            UoloLogger.info("IndieChannelPresenter", "send data to websocket: " + jsonObject.toString());
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(
                            2,
                            jsonObject.toString()));

            // Must run before clearSelection, which empties the list the local delete reads.
            deleteSelectedNotesLocally();

            clearSelection();
        } catch (JSONException e) {
            UoloLogger.errorWithException("IndieChannelPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            view.showMessage("Unable to delete notes. Please try again later");
            view.setSelectionMode(false);
        }
    }

    /**
     * Deletes the selected objects from the repository, then removes local media files for objects
     * whose reminder id is 3.
     */
    private void deleteSelectedNotesLocally() {
        noteRepository.deleteNoteObjects(selectedNotes);

        for (NoteObjectInterface noi : selectedNotes) {
            // Objects with this reminder id are cast to ImageNoteObject to reach their local file
            // path.
            if (noi.getReminderId() == 3) {
                String path = ((ImageNoteObject) noi).getMmpathLocal();
                if (path != null && !path.isEmpty()) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // This refreshes the list only when resumeHandled is already true; otherwise it just sets
        // the flag.
        reloadNotes();
    }
}
