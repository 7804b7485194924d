/*
 * Decides who is sharing, loads the channels that user can post into, and turns a channel tap into
 * an editor launch on the view. onCreate resolves the user id from the intent or stored
 * preferences, saves it, and loads the user record. It then asks the view for its layout and reads
 * channels on a background thread. Results return through a main-thread Handler that builds and
 * installs the adapter, whose click callback maps the shared mime type to a note type. onCreate
 * must run first, because later steps use the handler, repositories and userObject it sets.
 */
package com.drarobex.notes.ui.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.services.UoloWebSocketClient;

import java.util.HashMap;
import java.util.List;

public class SharedContentReceiverPresenterImpl implements SharedContentReceiverPresenter {
    private final Context context;
    private UserRepository userRepository;
    private int prefsMode = Context.MODE_PRIVATE;
    private SharedContentReceiverView view;
    private ChannelRepository channelRepository;
    private NoteChannelRecyclerAdapter channelAdapter;
    private UserObject userObject;
    /**
     * Holds the id resolved in onCreate; the background fetch adds it to the references used to
     * select channels.
     */
    String userId;
    private SharedPreferences prefs;
    /**
     * Created in onCreate on the thread that calls it, the main thread when called from the
     * activity, so background work posts view updates through it.
     */
    private Handler handler;

    public SharedContentReceiverPresenterImpl(SharedContentReceiverView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler();
        prefs = context.getSharedPreferences("app_pref", prefsMode);

        userId = view.getLoggedInUserId();
        // An empty id from the intent is treated like a missing one.
        if (userId == null || userId.isEmpty()) {
            userId = prefs.getString("logged_in_user",null);
        }

        // Only null is checked here; a stored empty string passes on to the user lookup below.
        if (userId == null) {
            view.redirectToLogin();
            return;
        }

        // Saving the resolved id lets a later share without a user_id extra reuse it; commit
        // writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("logged_in_user", userId);
        editor.commit();

        UoloLogger.debug("TextReceiverPresenter", "user id - " + userId);

        channelRepository = new ChannelRepository(context);
        userRepository = new UserRepository(context);

        User user = userRepository.getUserById(userId);
        // An id with no local user record is handled like having no login at all.
        if(user == null) {
            view.redirectToLogin();
            return;
        }

        // Fetch events raised by the user object are forwarded to the shared web socket client,
        // guarded against a null context.
        userObject = new UserObject(user, userId, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent event) {
                if(context != null) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(event);
                }
            }
        });

        view.showError("SHARED_TEXT");
        view.showProgress();

        // userObject is set by now, so loadChannels shows the layout and starts the fetch.
        loadChannels();

    }

    private void fetchChannelsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The channel query covers the user's child references plus the user's own id.
                List<String> userReferences = userObject.getChildReferenceList();
                userReferences.add(userId);
                final List<Channel> channelList = channelRepository.getAdminChannels(userReferences);
                // An empty list shows the empty state but continues, so an adapter with no items
                // is still installed; a null list stops here.
                if (null == channelList || channelList.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showEmptyState();
                        }
                    });
                    if (null == channelList) {
                        return;
                    }
                }
                NoteRepository noteRepository = new NoteRepository(context);

                HashMap<String, Note> noteHashMap = new HashMap<>();

                // One note is kept per channel; if two notes share a channel_id, the later one in
                // the list wins.
                List<Note> latestNotesList = noteRepository.getLatestNotePerChannel();
                if (null != latestNotesList) {

                    for (Note note : latestNotesList) {
                        noteHashMap.put(note.channel_id, note);
                    }
                }
                // Channels with no note get null as their latest note.
                for (int i = 0; i < channelList.size(); i++) {
                    Channel channel = channelList.get(i);
                    Note note = noteHashMap.get(channel.id);
                    channel.setLatestNote(note);
                }

                // The adapter is built on the main thread via the handler and sorted by latest
                // note before it is handed to the view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        channelAdapter = new NoteChannelRecyclerAdapter(context, R.layout.note_channel_object_layout, channelList, null);
                        channelAdapter.setItemCallback(new ItemClickCallback());
                        channelAdapter.sortByLatestNote();
                        view.setChannelAdapter(channelAdapter);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Without a user object nothing is shown or fetched; only an error is logged.
     */
    public void loadChannels() {
        if (userObject != null) {
            view.showLayout(R.layout.activity_text_receiver_layout);
            fetchChannelsAsync();
        } else {
            UoloLogger.error("TextReceiverPresenter", "null user");
        }
    }

    @Override
    public String getCurrentUserId() {
        // Returns null until onCreate has built the user object, or when onCreate returned early.
        if (userObject != null) {
            return userObject.getUserId();
        }
        return null;
    }

    public class ItemClickCallback implements NoteChannelRecyclerAdapter.ItemCallback {

        @Override
        public void onItemClick(View view, int position) {
            handleItemClick(position);
        }
    }


    /**
     * Prefixes are checked in order and each match overrides the last: image/jpeg gives 3,
     * video/mp4 gives 8, application/pdf gives 7, and text/plain keeps the default 1.
     */
    private void handleItemClick(int position) {
        Channel channel = channelAdapter.getChannel(position);
        //text - 1 , image - 3, video - 8, doc - 7
        int noteType = 1;
        String type = view.getMimeType();
        noteType = type.startsWith("image/") ? 3 : noteType;
        noteType = type.startsWith("video/") ? 8 : noteType;
        noteType =  type.startsWith("application/") ? 7 : noteType;

        view.launchShareEditor(channel, noteType);


    }

}
