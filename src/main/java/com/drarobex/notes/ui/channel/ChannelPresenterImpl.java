/*
 * Drives the channel screen: it loads the user and channel, decides whether the user may post,
 * builds the note list adapter, and keeps that list in step with local storage and web socket
 * traffic. restoreState reads the ids from the Bundle and starts loadChannelData on a worker
 * thread. That thread fills the user, channel, userObject and channelObject fields, then posts
 * view work, including building the adapter, through the shared handler. Event bus callbacks,
 * registered in pause and dropped in loadNextPage, merge incoming, sent and removed notes into
 * channelObject and tell the adapter which rows changed, with row 0 kept as a header. Selection
 * state is held twice, as note objects in selectedNotes and as ids in selectedNotesMap, and drives
 * copy, delete and delete-all, which send batched update requests over the web socket before
 * deleting locally.
 */
package com.drarobex.notes.ui.channel;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.ServerRepositoryHelper;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.AnalyticsEvent;
import com.drarobex.notes.commons.database.communication.IncomingNoteEvent;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserList;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.communication.NewMyNoteEvent;
import com.drarobex.notes.communication.NotificationCommunicationEvent;
import com.drarobex.notes.communication.RetrievedNotesEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.communication.WebSocketConnectionEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.notechannel.BroadcastChannelObject;
import com.drarobex.notes.notechannel.GenericChannelObject;
import com.drarobex.notes.notechannel.GroupChannelObject;
import com.drarobex.notes.notechannel.MaestroChannelObject;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.noteobject.RSVPOptionsAdapter;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.NotesRecyclerViewCallback;
import com.drarobex.notes.utils.QuickNoteInputUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPresenterImpl implements ChannelPresenter {
    /**
     * Set from channelRepository.getDatabaseVersion() on the load thread; the adapter setup shows
     * the upvote hint only when this equals 12 and the other preference checks pass.
     */
    int channelState;
    private ChannelView view;
    private GenericChannelObject channelObject;
    private final Context context;
    private EventBus eventBus;
    private NoteObjectRecycleAdapter adapter;
    /**
     * Read from the "scheduled_notes" Bundle key; when true, restoreState skips loadNotesFromDb.
     */
    boolean scheduledNotes = false;
    /**
     * Selected note ids. These survive reloadNoteObjects, which replaces the note objects held in
     * selectedNotes.
     */
    HashMap<String, Boolean> selectedNotesMap = new HashMap<>();
    /**
     * A swipe waits 500 ms, on a Handler bound to the thread that runs onRefresh, before calling
     * refreshData and posting a "Swipe Refresh" analytics event tagged with userId.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            UoloLogger.info("ChannelPresenter", "refresh called");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                    EventBus.getDefault().post(new AnalyticsEvent("Group Activity", "fetch data", "Swipe Refresh",
                            "Swipe Refresh", userId, 1));
                }
            }, 500);
        }
    };
    /**
     * Created in the constructor, so every post and postDelayed runs on the looper of the thread
     * that built the presenter; worker threads in this class hand all view work through it.
     */
    private Handler handler;
    private String channelId;

    private LetterTileProvider tileProvider;
    private int tileSize;
    private int tileFontSize;
    /**
     * The value handed to the view by scheduleScrollTo: the stored scheduled notes, counted on
     * resume; scheduled sends raise it by one each.
     */
    private long lastNoteTime = 0;
    /**
     * Written by the load thread in loadChannelData and read on the main thread by the posted
     * setup, stop, and the scroll listener's onShow.
     */
    private boolean canSendMessages = false;
    private boolean isVisible = false;
    private String userId;
    /**
     * Cleared when a disconnect is reported and set again on reconnect; the delayed check in
     * setServerStatus reads it to decide whether the error view should still appear.
     */
    private boolean isServerConnected = true; // connection status - initially true
    private boolean isConnectionTracked = false; // track connection
    /**
     * Milliseconds, so 5 * 1000 is a 5 second grace period before the server error view is shown.
     */
    private int reconnectDelay = 5 * 1000;
    private UserObject userObject;
    private boolean isDataLoaded = false;
    private Channel channel;
    private boolean isGroup = false;
    /**
     * Returned by getOnClickListener; it reads channelObject, userObject and isGroup, which
     * loadChannelData fills on its worker thread, so taps before that finishes return early.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored until loadChannelData has built both objects. For type 3 channels the media
            // gallery of the channel opens; other non-group types do nothing.
            if (channelObject == null || userObject == null) {
                return;
            }

            // Group channels open the details screen with the same "channel_id" and "user_id" keys
            // that restoreState reads, then hide the details tooltip shown by showFtueHints.
            if (isGroup) {
                Bundle bundle = new Bundle();
                bundle.putString("channel_id", channelId);
                bundle.putString("user_id", userId);
                view.openGroupDetails(bundle);
                view.dismissGroupDetailsTooltip();
            } else {
                if (channelObject.getChannelType() == 3) {
                    view.openMediaGallery(channelObject.getChannelId(), channelObject.getChannelId());
                }
            }
        }
    };
    private User user;
    private boolean isFirstLoad = true;
    private boolean forceGroupInfo = false;
    /**
     * Composer id for notes sent from this screen: userId when the channel is two-way or the user
     * is an admin, otherwise the first admin child found. It stays null when nobody qualifies, and
     * filterByDate then refuses to send.
     */
    private String senderId = null;

    /**
     * While true, onShow and onHide leave the no-network view untouched; nothing in this class
     * sets it to false.
     */
    private boolean keepInputVisible = true;

    /**
     * onShow and onHide show or hide the banners as the list scrolls; onLoadMore pages in older
     * notes, and loadMoreNotes calls disableLoadMore once a fetch returns nothing.
     */
    RecyclerViewScrollListener scrollListener = new RecyclerViewScrollListener() {
        @Override
        public void onShow() {
            view.showBanners();
            if (canSendMessages) {
                if (!keepInputVisible) {
                    view.showNoNetwork();
                }
            }
        }

        @Override
        public void onHide() {
            view.hideBanners();
            if (!keepInputVisible) {
                view.hideNoNetwork();
            }
        }

        @Override
        public void onLoadMore() {
            UoloLogger.info("ChannelPresenter", "onLoadMore");
            loadMoreNotes();
        }
    };
    /**
     * True from the first updateSelectionUi until clearSelection; while true, a tap on a note
     * toggles its selection instead of opening details.
     */
    private boolean isSelectionMode = false;
    /**
     * Note objects currently selected. Each is also locked with setLocked(true) and its id stored
     * in selectedNotesMap, and clearSelection undoes all three.
     */
    private List<NoteObjectInterface> selectedNotes = new ArrayList<>();
    /**
     * Cutoff for delete-all: cleanupDeletedNotes sets it to the due date of the first loaded note.
     * deleteNotes(true) sends and deletes the notes older than it, and removeDeletedNotes only
     * deletes local media files when it is set.
     */
    private Date deleteDate;
    private ChannelRepository channelRepository;

    private UserRepository userRepository;
    private NoteRepository noteRepository;
    private UserList userList;
    ServerRepositoryHelper serverHelper;

    /**
     * Only captures the view and context and creates the main-loop helpers; repositories and
     * channel state are built later by restoreState and loadChannelData.
     */
    public ChannelPresenterImpl(ChannelView view, Context context) {
        this.view = view;
        this.context = context;
        eventBus = EventBus.getDefault();
        handler = new Handler();
        serverHelper = new ServerRepositoryHelper(context);
    }

    /**
     * Entry point for the screen. A missing Bundle, user_id or channel_id ends the screen through
     * finishWithError before any repository is opened, so later methods can rely on userId and
     * channelId being non-null.
     */
    @Override
    public void restoreState(Bundle savedState) {
        if (savedState == null) {
            view.finishWithError();
            return;
        }

        userId = savedState.getString("user_id");
        UoloLogger.info("ChannelPresenter", "userId: " + userId);

        if (userId == null) {
            UoloLogger.error("ChannelPresenter", "userId is null");
            view.finishWithError();
            return;
        }

        channelId = savedState.getString("channel_id");
        scheduledNotes = savedState.getBoolean("scheduled_notes", false);

        if (channelId == null) {
            UoloLogger.error("ChannelPresenter", "channelId is null");
            view.finishWithError();
            return;
        }

        // Tile size and font size are read here because loadGroupImage draws a letter tile with
        // tileProvider when the channel has no usable bitmap.
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        tileProvider = new LetterTileProvider(context, tileFontSize);

        noteRepository = new NoteRepository(context);
        serverHelper = new ServerRepositoryHelper(context);

        // When the repository reports that notes were marked read, an update request for the
        // channel goes out over the web socket so the server sees the read state; on failure only
        // a log line is written.
        if (noteRepository.markAllNotesRead(channelId)) {
            UoloLogger.info("ChannelPresenter", "Marking all notes as read");
            UoloWebSocketClient
                    .getInstance((App) context.getApplicationContext())
                    .onUpdateRequest(new UpdateRequestEvent(1, channelId));
        } else {
            UoloLogger.info("ChannelPresenter", "Marking all notes as read failed");
        }

        // loadChannelData returns at once after starting its thread. The progress, error text and
        // note reload below therefore run before the user, channel and adapter exist.
        loadChannelData(savedState);

        UoloLogger.info("ChannelPresenter", "init complete");
        view.showError("Group Activity");
        view.showProgress();
        // Scheduled-notes mode skips the list reload here.
        if (!scheduledNotes) {
            loadNotesFromDb();
        }
    }

    /**
     * Runs its Runnable on the caller's thread, so getNoteIds reads the repository there;
     * removeNotes then posts the per-note updates. Until the adapter is built, removeNotes logs
     * and returns without changing anything.
     */
    public void loadNotesFromDb() {

        Runnable loadNotes = new Runnable() {
            @Override
            public void run() {
                removeNotes(noteRepository.getNoteIds(channelId));
            }
        };
        loadNotes.run();
    }


    /**
     * Stores the value and, 500 ms later, hands the field to setScheduledNotesCount. The posted
     * task reads the field when it runs, so a second call inside the delay decides the shown
     * value; for example a stored count of 3 raised by one scheduled send shows 4.
     */
    public void scheduleScrollTo(long timestamp) {
        lastNoteTime = timestamp;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setScheduledNotesCount(lastNoteTime);
            }
        }, 500);
    }

    /**
     * Sets isVisible to true, which makes WebSocketConnectionEvent handling return early and stops
     * IncomingNoteEvent from sending notification requests. It then syncs pending notes, drops any
     * selection, saves the unsent input text for this channel when posting is allowed, and stops
     * audio playback.
     */
    @Override
    public void stop() {
        isVisible = true;

        // refresh data
        refreshNotes();

        clearSelection();

        if (canSendMessages) {
            QuickNoteInputUtils utils = QuickNoteInputUtils.getInstance();
            if (utils == null) {
                utils = QuickNoteInputUtils.newInstance(context);
            }
            utils.saveQuickNote(channelId, view.getChannelName());
        }

        if (adapter != null) {
            adapter.stopAudioService();
        }
    }

    /**
     * Turns on connection tracking and registers for events first, so connection and note events
     * that follow reach this presenter. It then asks for notifications, reloads notes from storage
     * and schedules the banner count before clearing isVisible.
     */
    @Override
    public void pause() {
        isConnectionTracked = true;
        registerEventBus();
        sendNotificationRequest();
        loadNotesFromDb();
        // the banner opening ScheduledNotesActivity counts the group's scheduled notes stored here
        // (from this device or the server), not only those scheduled since the screen opened
        scheduleScrollTo(noteRepository.getScheduledNotes(channelId).size());
        isVisible = false;
    }

    /**
     * Called from the load thread, which must not touch the view, so the finish is posted to the
     * handler.
     */
    private void notifyError() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.finishWithError();
            }
        });
    }

    /**
     * Clears the channel's no-message flag and saves it, then removes the result message unless
     * the group is marked deleted. It uses channel and channelRepository, so it only works after
     * loadChannelData has set both, and it must run on the handler's thread because it touches the
     * view.
     */
    private void updateChannelState() {
        channel.nomsgtext = false;
        channelRepository.updateChannel(channel);
        if (!channel.isgroupdelted) {
            view.showResult(false, Color.BLACK, "");
        }
    }

    /**
     * Runs on a new thread: loads the user, then the channel, then decides the status message,
     * posting rights and channel kind, builds the channel object, loads its notes, and posts the
     * adapter setup. Each step that touches the view is posted to the handler, and the early
     * returns leave adapter and channelObject null, which most other methods check for.
     */
    private void loadChannelData(final Bundle savedState) {
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                userRepository = new UserRepository(context);
                user = userRepository.getUserById(userId);

                if (user == null) {
                    UoloLogger.error("ChannelPresenter", "usermodel is null");
                    notifyError();
                    return;
                }
                channelRepository = new ChannelRepository(context);
                // create channel object
                channel = channelRepository.getChannelById(channelId);
                // Read before the null check on channel, so it is set even when the load then
                // fails.
                channelState = channelRepository.getDatabaseVersion();

                if (channel == null) {
                    UoloLogger.error("ChannelPresenter", "channelModel is null");
                    notifyError();
                    return;
                }
                noteRepository = new NoteRepository(context);
                // userObject forwards its server fetch requests to the web socket client;
                // reloadUserObject rebuilds it the same way when the server asks for a user
                // reload.
                userObject = new UserObject(user, userId, new ServerFetchRequest() {
                    @Override
                    public void onFetchEvent(ServerFetchEvent event) {
                        if (context != null) {
                            UoloWebSocketClient
                                    .getInstance((App) context.getApplicationContext())
                                    .onServerFetch(event);
                        }
                    }
                });
                UoloLogger.info("ChannelPresenter", "admins: " + channel.admins);
                // The status message follows this order: a deleted group shows the exit notice, a
                // no-message channel shows the empty notice only while it has no old notes, and
                // any other channel clears the flag through updateChannelState.
                if (channel.isgroupdelted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showResult(true, Color.BLACK,
                                    context.getString(com.drarobex.dave.baba.vidyalaya.R.string.exit_group_info));
                        }
                    });
                    canSendMessages = false;
                } else if (channel.nomsgtext) {
                    // A channel flagged as having no messages keeps the notice only while
                    // countOldNotes finds none. Otherwise the flag is cleared on the main thread.
                    if (noteRepository.countOldNotes(channelId, new Date()) == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.showResult(true, Color.BLACK,
                                        context.getString(com.drarobex.dave.baba.vidyalaya.R.string.no_msg_group));
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateChannelState();
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateChannelState();
                        }
                    });
                }

                // This chain sets canSendMessages last, so its result is the one kept. A
                // system-deleted group blocks posting even when comm_type is 2, and a two-way
                // channel allows posting without any admin check.
                if (channel.systemIsDeleted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showResult(true , Color.BLACK,"This group has been deleted.");
                        }
                    });
                    canSendMessages = false;
                } else if (channel.comm_type == 2) {
                    UoloLogger.info("ChannelPresenter", "Two way");
                    canSendMessages = true;
                    senderId = userId;
                } else if (channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(userId)) {
                    UoloLogger.info("ChannelPresenter", "Admin");
                    canSendMessages = true;
                    senderId = userId;
                } else {
                    UoloLogger.info("ChannelPresenter", "not an admin");
                    UoloLogger.info("ChannelPresenter", "check for children");
                    canSendMessages = false;
                    // loop through children
                    for (String childId : userObject.getChildReferenceList()) {
                        UoloLogger.info("ChannelPresenter", "childId " + childId);
                        // check for admin
                        if (channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(childId)) {
                            canSendMessages = true;
                            senderId = childId;
                            break;
                        }
                    }
                }

                // Channel type 1 builds a group object, 3 a broadcast object and 4 a maestro
                // object. Any other type returns here, so no adapter, header image or hints are
                // set up and the click listener stays inert.
                if (channel.type == 1) {
                    channelObject = new GroupChannelObject(context, channel);
                    isGroup = true;
                } else if (channel.type == 3) {
                    channelObject = new BroadcastChannelObject(context, channel);
                    isGroup = false;
                } else if (channel.type == 4) {
                    channelObject = new MaestroChannelObject(context, channel);
                    isGroup = false;
                } else {
                    isGroup = false;
                    return;
                }

                // Posted so that subtitle, empty-list text and input visibility are set on the
                // handler's thread. The input is shown only when posting is allowed, and then the
                // saved quick note for this channel is restored into it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // update channel subtitle
                        view.setSubtitle(channelObject.getChannelName());
                        if (channelObject.getChannelType() == 3 || channelObject.getChannelType() == 4) {
                            if (channelObject.getChannelType() == 3) {
                                view.setEmptyText("Tap here for school media");
                            } else {
                                view.setEmptyText("");
                            }
                        } else {
                            UoloLogger.info("ChannelPresenter", channelObject.getChannelType() + " channel type");
                            view.setEmptyText("Tap here for group info");
                        }

                        if (!canSendMessages) {
                            view.hideNoteInput();
                        } else {
                            view.showNoteInput();

                            // restore the saved quick note
                            QuickNoteInputUtils utils = QuickNoteInputUtils.getInstance();
                            if (utils == null) {
                                utils = QuickNoteInputUtils.newInstance(context);
                            }
                            view.setQuickNoteText(utils.getQuickNote(channelId));
                        }
                    }
                });

                userList = channelObject.getSubscriberUsers();

                // The synced flag mirrors canSendMessages; later code reads isSynced to enable the
                // adapter and to pick which hint and upvote text the user sees.
                if (canSendMessages) {
                    userObject.setSynced(true);
                } else {
                    userObject.setSynced(false);
                }

                // Loads the note objects on this worker thread so the posted adapter can be built
                // from getLoadedNotes without a database read on the handler's thread.
                channelObject.getNoteObjects();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter receives the loaded list held by channelObject. Later
                        // inserts into channelObject are announced with notify calls shifted by
                        // one for the header row.
                        adapter = new NoteObjectRecycleAdapter(channelObject.getLoadedNotes(),
                                com.drarobex.dave.baba.vidyalaya.R.layout.recycler_header_view_layout, context, view,
                                view.getHostActivity(), channel.isgroupdelted);
                        adapter.setCallback(new RecyclerCallback());
                        UoloLogger.error("ChannelPresenter", "User is Admin : " + userObject.isSynced());
                        adapter.setEnabled(userObject.isSynced());
                        UoloLogger.info("ChannelPresenter", "setting up recyclerview");
                        view.setAdapter(adapter);
                        view.addScrollListener(scrollListener);

                        FTUEPrefUtils utils = FTUEPrefUtils.getInstance();
                        if(utils == null){
                            utils = FTUEPrefUtils.init(context);
                        }

                        // Here a missing "show_group_details" counts as false, while showFtueHints
                        // treats it as true. The upvote hint needs database version 12, at least
                        // one adapter row, the group details flag set, and no stored upvote flag.
                        boolean showGroupDetails = utils.getBoolean("show_group_details", false);
                        boolean SHOW_UPVOTE_FTUE = utils.contains("show_upvote_ftue");

                        UoloLogger.error("ChannelPresenter","SHOW_UPVOTE_FTUE : "+SHOW_UPVOTE_FTUE+"\nSHOW_GROUP_DETAILS : "+showGroupDetails);

                        if(channelState == 12 && adapter.getItemCount() >=1 && showGroupDetails && !SHOW_UPVOTE_FTUE){
                            UoloLogger.error("ChannelPresenter","@new condition showVoteFTUE");
                            showUpvoteFtue();
                        }

                    }
                });

                // load group image
                loadGroupImage();
                showFtueHints(savedState);
            }
        });
        initThread.start();
    }

    /**
     * Sends a notification event for this channel to the web socket client; pause calls it, and so
     * does IncomingNoteEvent while isVisible is false.
     */
    private void sendNotificationRequest() {
        if (context != null) {
            UoloWebSocketClient
                    .getInstance((Application) context.getApplicationContext())
                    .onNotificationCommunication(
                            new NotificationCommunicationEvent(1, channelId));
        }
    }

    /**
     * Unregisters from the event bus, then releases the adapter, channel object and each
     * repository that was created. The null checks cover a load that failed or never finished.
     */
    @Override
    public void loadNextPage() {
        unregisterEventBus();

        if (adapter != null) {
            adapter.release();
        }

        if (channelObject != null) {
            channelObject.release();
        }
        if (channelRepository != null) {
            channelRepository.releaseDatabase();
        }
        if (userRepository != null) {
            userRepository.resetDatabase();
        }
        if (noteRepository != null) {
            noteRepository.close();
        }
    }

    /**
     * Resets the refresh gate, so the next refresh call only sets isDataLoaded and returns; the
     * call after that does the reload.
     */
    @Override
    public void onResume() {
        isDataLoaded = false;
    }

    /**
     * unregister EventBus
     */
    private void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * registerSticky also delivers the latest sticky event of each subscribed type right away; the
     * isRegistered check keeps repeated pause calls from registering twice.
     */
    private void registerEventBus() {
        // register event bus
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Gated by isDataLoaded: after onResume, the first call only sets the flag. For example
     * onResume, then refresh (skipped), then refresh (reloads). The reload reads note objects on a
     * worker thread and applies them on the handler's thread.
     */
    @Override
    public void refresh() {
        UoloLogger.info("ChannelPresenter", "inside reloadData " + isDataLoaded);
        if (!isDataLoaded) {
            isDataLoaded = true;
            return; // do not load data
        }
        if (channelObject == null || adapter == null) {
            return;
        }
        Thread drawerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // reloadNoteObjects returns fresh objects, so the selection is rebuilt by matching ids
                // against selectedNotesMap. Without this, selected notes would lose their checked
                // state after a reload.
                final ArrayList<NoteObjectInterface> tags = channelObject.reloadNoteObjects();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedNotes.clear();
                        for (NoteObjectInterface noi : tags) {
                            if (selectedNotesMap.containsKey(noi.getFolderName())) {
                                UoloLogger.info("ChannelPresenter", "note is found ");
                                selectedNotes.add(noi);

                            }
                        }
                        // The new list replaces the old one inside channelObject before
                        // notifyDataSetChanged, so the adapter redraws from the reloaded objects.
                        channelObject.replaceNotes(tags);

                        try {
                            adapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            UoloLogger.errorWithThrowable("ChannelPresenter", "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        }
                    }
                });
            }
        });

        drawerThread.start();
    }

    /**
     * Runs on the calling thread: the adapter pushes its pending notes, then an update request for
     * this channel goes to the web socket client.
     */
    private void refreshNotes() {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                adapter.syncPendingNotes();
                if (context != null) {
                    UoloWebSocketClient
                            .getInstance((App) context.getApplicationContext())
                            .onUpdateRequest(new UpdateRequestEvent(1, channelId));
                }
            }
        };

        refresh.run();
    }

    /**
     * Looks the note up by id, builds its view object, and puts it at the top of the list; row 1
     * is notified because row 0 is the header.
     */
    @Override
    public void setTitle(String noteId) {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        Note note = noteRepository.getNoteById(noteId);
        NoteObjectInterface noi = AppNoteUtils.createNoteObject(context, note);

        if (noi == null) {
            return;
        }
        // Only notes whose channel ids match this channel are shown. If insertNote refuses the note,
        // the adapter is not notified.
        if (noi.getLocation().equals(channelId) || noi.getLocation().contains(channelId)) {
            // check if we can show this note
            if (channelObject.insertNote(noi, 0)) {
                adapter.notifyItemInserted(1);
                view.scrollListTo(0);
            }
        }

        showPendingHint();
    }

    /**
     * Used for notes composed on this screen, so it skips the location check that setTitle makes;
     * the note goes to index 0, which is row 1 below the header.
     */
    private void insertNote(@NonNull Note note) {
        NoteObjectInterface noi = AppNoteUtils.createNoteObject(context, note);
        if (noi == null) {
            return;
        }

        if (channelObject.insertNote(noi, 0)) {
            view.scrollListTo(0);
            adapter.notifyItemInserted(1);
        }
    }

    /**
     * Notes are read and built on a new thread and inserted in one batch on the handler's thread.
     * The hint and tooltip calls at the end run at once, before that insert.
     */
    @Override
    public void setSelectedTags(final ArrayList<String> tags) {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                final ArrayList<NoteObjectInterface> notes = new ArrayList<>();
                for (String note_id : tags) {
                    UoloLogger.info("ChannelPresenter", "new note: " + note_id);
                    Note note = noteRepository.getNoteById(note_id);
                    NoteObjectInterface noi = AppNoteUtils.createNoteObject(context,  note);
                    if (noi == null) {
                        UoloLogger.error("ChannelPresenter", "new note is null.");
                        continue;
                    }
                    if (noi.getLocation().equals(channelId) ||
                            noi.getLocation().contains(channelId)) {
                        notes.add(noi);
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check if we can show this note
                        if (channelObject.insertNotes(notes, 0)) {
                            view.scrollListTo(0);
                            // For three new notes, rows 1 to 3 are announced; updateChannelState
                            // then clears the empty-channel flag because the channel now has
                            // notes.
                            adapter.notifyItemRangeInserted(1, notes.size());
                            updateChannelState();
                        } else {
                            UoloLogger.error("ChannelPresenter", "unable to add notes");
                        }
                    }
                });
            }
        };

        Thread insertThread = new Thread(insertRunnable);
        insertThread.start();
        showPendingHint();
        view.dismissVoiceTooltip();
        view.dismissAttachmentTooltip();
    }

    private void loadMoreNotes() {
        UoloLogger.info("ChannelPresenter", "get more notes");
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }

        Runnable loadMoreRunnable = new Runnable() {
            @Override
            public void run() {
                final ArrayList<NoteObjectInterface> older = channelObject.fetchOlderNotes();
                if (older.size() == 0) {
                    if (scrollListener != null) {
                        scrollListener.disableLoadMore();
                    }
                    return;
                }

                // update UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read the size before insertNotes, which appends the older notes after the
                        // current ones. An empty batch disables load-more, so no further pages are
                        // requested.
                        int startIndex = channelObject.getLoadedNotes().size();
                        if (channelObject.insertNotes(older, startIndex)) {
                            // The +1 skips the header row: with 20 notes loaded and 10 older ones
                            // fetched, rows 21 to 30 are announced.
                            adapter.notifyItemRangeInserted(startIndex + 1, older.size());
                        }
                    }
                });
            }
        };

        // Runs on the calling thread, not a new one. fetchOlderNotes therefore executes on whatever
        // thread the scroll listener calls from, and only the adapter update is posted.
        loadMoreRunnable.run();

    }

    /**
     * Rebuilds userObject from storage. It is reached from the WebSocketResponseEvent handler,
     * which runs on the thread that posted the event, so only the database read and object swap
     * happen here. A missing userId or user ends the screen.
     */
    public void reloadUserObject() {
        if (userRepository == null) {
            userRepository = new UserRepository(context);
        }

        if (userId == null || userId.isEmpty()) {
            view.finishWithError();
            return;
        }

        user = userRepository.getUserById(userId);

        if (user == null) {
            view.finishWithError();
            return;
        }

        userObject = new UserObject(user, userId, new ServerFetchRequest() {
            @Override
            public void onFetchEvent(ServerFetchEvent event) {
                UoloWebSocketClient
                        .getInstance((App) context.getApplicationContext())
                        .onServerFetch(event);
            }
        });
    }

    /**
     * Offline, the empty view and a network toast are shown and nothing is sent; online, a
     * swipe-to-refresh request goes out over the web socket.
     */
    private void refreshData() {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showEmpty();
            view.showToast("Please check your network connection");
            return;
        }
        AppNoteUtils.sendWebSocketRequest(NoteUtils.swipeToRefresh);
    }

    /**
     * Merges a changed note into channelObject on the handler's thread and redraws only that row,
     * shifted by one for the header; updateChannelState then clears the empty-channel flag.
     */
    private void updateNote(final Note note) {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int notePosition = channelObject.mergeNote(note);
                // mergeNote returns the note's list index, or -1 when the note is of another
                // channel or can't be built. In that case nothing is redrawn and the channel
                // state is left as it is.
                if (notePosition != -1) {
                    UoloLogger.error("ChannelPresenter", "Adapter count : " + adapter.getItemCount());
                    if (adapter.getItemCount() == 1) {
                        UoloLogger.error("ChannelPresenter", "First note in this group");
                    }
                    adapter.notifyItemChanged(notePosition + 1);
                    updateChannelState();
                }
            }
        });
    }

    /**
     * Like updateNote but always calls refresh afterwards, even when mergeNote returns -1; refresh
     * is still subject to the isDataLoaded gate.
     */
    private void updateNoteAndReload(final Note note) {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int notePosition = channelObject.mergeNote(note);
                if (notePosition != -1) {
                    UoloLogger.error("ChannelPresenter", "Adapter count : " + adapter.getItemCount());
                    if (adapter.getItemCount() == 1) {
                        UoloLogger.error("ChannelPresenter", "First note in this group");
                    }
                    //+1 for header
                    adapter.notifyItemChanged(notePosition + 1);
                }
                refresh();
            }
        });

    }

    /**
     * Calls channelObject.updateNote for each id, then redraws the whole list, since the changed
     * rows are not tracked one by one.
     */
    private void removeNotes(final List<String> noteIds) {
        if (adapter == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (String noteId : noteIds) {
                    channelObject.updateNote(noteId);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Changes the RSVP choice only in the loaded note object: it checks that the note is found and
     * has reminder id 4, skips an unchanged option, then stores the option, pins the note, and
     * redraws the position returned by findNotePosition.
     */
    private void setRsvpOption(String noteId, int option) {
        Pair<NoteObjectInterface, Integer> pair = adapter.findNotePosition(noteId);

        if (pair == null) {
            UoloLogger.error("ChannelPresenter", "null pair");
            return;
        }

        NoteObjectInterface noi = pair.first;

        if (noi == null) {
            UoloLogger.error("ChannelPresenter", "null note");
            return;
        }

        if (noi.getReminderId() != 4) { // invalid note type
            UoloLogger.info("ChannelPresenter", "type: " + String.valueOf(noi.getReminderId()));
            UoloLogger.error("ChannelPresenter", "invalid note");
            return;
        }

        RSVPNoteObject rsvp = (RSVPNoteObject) noi;
        if (rsvp.getRsvpStatus() == option) {
            // same option is selected
            UoloLogger.info("ChannelPresenter", "no change");
            return;
        }
        rsvp.setRsvpStatus(option);
        rsvp.setPinned(true);
        adapter.notifyItemChanged(pair.second);
        UoloLogger.info("ChannelPresenter", "notifyItemChanged: " + noteId +
                " " + pair.second);
    }

    /**
     * Maps the dialog row to the stored option: row 0 gives 1, row 1 gives 3, row 2 gives 2. Any
     * other row only dismisses the dialog.
     */
    private void showRsvpDialog(final String noteId) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .adapter(new RSVPOptionsAdapter(context), new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        UoloLogger.info("ChannelPresenter", "i: " + String.valueOf(i));
                        switch (i) {
                            case 0:
                                setRsvpOption(noteId, 1);
                                break;
                            case 1:
                                setRsvpOption(noteId, 3);
                                break;
                            case 2:
                                setRsvpOption(noteId, 2);
                                break;
                        }
                        materialDialog.dismiss();
                    }
                }).build();
        view.showDialog(dialog);
    }

    /**
     * For a note with reminder id 4, fills a Bundle with the CalendarContract extras for begin,
     * end, title, description and location, and passes it to the view to add the event to a
     * calendar.
     */
    private void showRsvpEventDetails(String noteId) {
        NoteObjectInterface noi = adapter.findNote(noteId);

        if (noi == null || noi.getReminderId() != 4) {
            return;
        }

        RSVPNoteObject rsvpObject = (RSVPNoteObject) noi;

        Bundle bundle = new Bundle();
        bundle.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, rsvpObject.getBeginTime().getTime());
        bundle.putLong(CalendarContract.EXTRA_EVENT_END_TIME, rsvpObject.getEndTime().getTime());
        bundle.putString(CalendarContract.Events.TITLE, rsvpObject.getSubtitle());
        bundle.putString(CalendarContract.Events.DESCRIPTION, rsvpObject.getDescription());
        bundle.putString(CalendarContract.Events.EVENT_LOCATION, rsvpObject.getEventLocation());
        view.addToCalendar(bundle);
    }

    /**
     * Opens the details screen with the note id taken from getFolderName, the user id, the
     * composer name and the channel name.
     */
    private void showNoteDetails(NoteObjectInterface noi) {

        UoloLogger.error("ChannelPresenter", "viewNoteDetails");
        Bundle bundle = new Bundle();
        bundle.putString("id", noi.getFolderName());
        bundle.putString("user_id", userId);
        bundle.putString("composer", noi.getOwnerName());
        bundle.putString("group_name", channelObject.getChannelName());

        UoloLogger.info("PDF TEST", "inside view note details: ");
        view.openNoteDetails(bundle);
    }

    /**
     * Broadcast channels (type 3) get a fixed loudspeaker icon. Other channels get a drawable from
     * the channel's bitmap, or from a generated letter tile when there is none. Only the view work
     * is posted, so both the load thread and onPause can call this.
     */
    private void loadGroupImage() {
        if (channelObject.getChannelType() == 3) { // broadcast
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.getHeaderImage().setImageResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_loudspeaker);
                }
            });
            return;
        }

        Bitmap tile = channelObject.getBitmap();
        final Bitmap groupBitmap;

        // A recycled bitmap can no longer be drawn, so it is replaced with a letter tile built
        // from the channel name.
        if (tile == null || tile.isRecycled()) {
            groupBitmap = tileProvider.createTileBitmap(channelObject.getChannelName(),
                    channelObject.getChannelName(), tileSize, tileSize, false);
        } else {
            groupBitmap = tile;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable defaultDrawable = new BitmapDrawable(context.getResources(), groupBitmap);
                if (!TextUtils.isEmpty(channelObject.getProfilePicUrl())) {
                    // When a profile picture URL exists, Picasso loads it into the header with the
                    // tile drawable as both placeholder and error image; otherwise the tile is set
                    // directly.
                    Picasso.get()
                            .load(channelObject.getProfilePicUrl())
                            .placeholder(defaultDrawable)
                            .error(defaultDrawable)
                            .into(view.getHeaderImage());
                } else {
                    view.getHeaderImage().setImageDrawable(defaultDrawable);
                }
            }
        });
    }

    /**
     * Re-reads the channel row, copies it into channelObject, and redraws the header image so name
     * or picture changes show. It does nothing until loadChannelData has created channelObject and
     * channelRepository.
     */
    @Override
    public void onPause() {
        if (channelObject == null || channelRepository == null) {
            UoloLogger.error("ChannelPresenter", "null in reload profile image");
            return;
        }
        channel = channelRepository.getChannelById(channelId);

        if (channel != null) {
            channelObject.updateFromChannel(channel);
        }
        loadGroupImage();
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    @Override
    public SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return refreshListener;
    }

    /**
     * Adds every sent note (one whose attachment count is not 0) to both selection structures and
     * locks it. The redraw and title update run for each note that passes the count check,
     * including notes already selected.
     */
    private void selectAllNotes() {
        for (NoteObjectInterface noi : channelObject.getLoadedNotes()) {
            // do not select notes with pending status
            if (noi.getAttachmentCount() == 0) {
                continue;
            }
            if (!selectedNotes.contains(noi)) {
                selectedNotes.add(noi);
                noi.setLocked(true);
                selectedNotesMap.put(noi.getFolderName(), true);
            }
            adapter.notifyDataSetChanged();
            updateSelectionUi();
        }
    }

    /**
     * Delivered on the main thread. fetchNewerNotes adds notes to the list the adapter reads, so
     * adapter.getItemCount() grows during that call.
     */
    public void onEventMainThread(IncomingNoteEvent event) {
        if (adapter == null || channelObject == null) {
            UoloLogger.error("ChannelPresenter", "recycler adapter is null");
            return;
        }
        view.showEmpty();
        UoloLogger.info("ChannelPresenter", "IncomingNoteEvent: " + event.getPayload());
        UoloLogger.info("ChannelPresenter", "adapter size ::  " + String.valueOf(adapter.getItemCount()));
        // The row count is taken before and after fetchNewerNotes, and the difference is the number
        // of notes added. For example, 4 rows before and 7 after inserts 3 rows at positions 1–3.
        // Position 0 is the header row.
        int prevSize = adapter.getItemCount();
        channelObject.fetchNewerNotes();
        UoloLogger.info("ChannelPresenter", " IncomingNoteEvent : adapter size: " + String.valueOf(adapter.getItemCount()));
        int newPos = adapter.getItemCount() - prevSize;

        if (newPos > 0) {
            adapter.notifyItemRangeInserted(1, newPos);
            updateChannelState();
        }

        UoloLogger.error("ChannelPresenter", "prevSize : " + prevSize);
        boolean SHOW_UPVOTE_FTUE = FTUEPrefUtils.getInstance().getBoolean("show_upvote_ftue", true);

        // prevSize of 1 means only the header row existed, so this was the channel's first note;
        // the upvote hint then appears after 1 second if its preference is unset or true.
        if (prevSize == 1 && SHOW_UPVOTE_FTUE) {

           handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   showUpvoteFtue();
                }
            }, 1000);

        }

        // While isVisible is false, a notification request is sent for each incoming note.
        if (!isVisible) {
            sendNotificationRequest();
        }
    }

    /**
     * called when new my note is created
     */
    public void onEvent(NewMyNoteEvent event) {
        if (event.getNote() == null) {
            // reload channel Data
            UoloLogger.info("ChannelPresenter", "Reload Notes Data");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else if (event.getRefresh()) {
            UoloLogger.info("ChannelPresenter", "NewMyNoteEvent : " + event.getNote().id);
            updateNoteAndReload(event.getNote());
        } else {
            UoloLogger.info("ChannelPresenter", "NewMyNoteEvent : " + event.getNote().id);
            updateNote(event.getNote());
        }
    }

    /**
     * The event carries a list of note ids, which removeNotes applies to channelObject with a full
     * redraw.
     */
    public void onEvent(RetrievedNotesEvent event) {
        UoloLogger.info("ChannelPresenter", "RetrievedNoteEvent : ");
        removeNotes(event.getNotes());
    }

    /**
     * WebSocket connection Events
     */
    public void onEventMainThread(WebSocketConnectionEvent event) {
        if (isVisible) {
            return;
        }
        if (!isConnectionTracked) {
            return;
        }
        // get connection status
        if (event.getState() == 1) {
            // connected
            UoloLogger.info("ChannelPresenter", "server connected");
            setServerStatus(false);
        } else if (event.getState() == -1) {
            setServerStatus(true);
            UoloLogger.info("ChannelPresenter", "server error");
        }
    }

    /**
     * Runs on the posting thread. Code 46 rebuilds the user object here and posts the empty view,
     * 48 posts dismissal of the input tooltip, 42 posts a refresh, and other codes are only
     * logged.
     */
    public void onEvent(WebSocketResponseEvent event) {
        if (event.getCode() == 46) {
            // reload user
            reloadUserObject();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showEmpty();
                }
            });
        } else if (event.getCode() == 48) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDefaultView();
                }
            });
        } else if (event.getCode() == 42) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UoloLogger.info("ChannelPresenter", "Got EVENT_RELOAD_GROUPS");
                    refresh();
                }
            });
        } else {
            UoloLogger.info("ChannelPresenter", "Event :: " + event.getCode() + " will not processed here.");
        }
    }

    private void showDefaultView() {
        view.dismissInputTooltip();
    }

    /**
     * Shows the refresh indicator if the server stays disconnected after a delay.
     */
    private void setServerStatus(boolean isTracked) {
        if (!isTracked) {
            // server is connected
            isServerConnected = true;
            // refresh view
            view.setServerErrorVisible(false);
        } else {
            isServerConnected = false;
            // after some delay
            // turn on progress
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check server connection
                    if (!isServerConnected) {
                        view.setServerErrorVisible(true);
                    }
                }
            }, reconnectDelay);
        }
    }

    /**
     * FTUE hints
     */
    private void showFtueHints(Bundle savedState) {
        boolean checkGroupInfo = savedState.getBoolean("force_check_group_info", false);
        FTUEPrefUtils prefs = FTUEPrefUtils.getInstance();
        if (prefs == null) {
            prefs = FTUEPrefUtils.init(context);
        }
        forceGroupInfo = checkGroupInfo;
        if (!checkGroupInfo) {

            boolean showGroupDetails = prefs.getBoolean("show_group_details", true);
            if (isGroup && showGroupDetails) {
                // show group details
                prefs.putBoolean("show_group_details", false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        view.showGroupDetailsTooltip(false, "Here you can see detailed information about the group. You can view subscribers and manage subscriptions.");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDestroy();
                    }
                });
            }
        } else if (checkGroupInfo && isGroup) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.showGroupDetailsTooltip(true, "Here you can see detailed information about the group. You can view subscribers, change their roles and manage their subscriptions.");
                }
            });
        } else {
            // Reached only when checkGroupInfo is true and the channel is not a group.
            // forceGroupInfo was just set to that same value, so the showcase below is posted;
            // showCreateNote is only logged.
            boolean showCreateNote = prefs.getBoolean("show_create_note", true);
            if (!showCreateNote) {
                UoloLogger.info("ChannelPresenter", "show create note pref is false");
            }

            if (forceGroupInfo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showCreateNoteShowcase(true, "Share Text, Image, Checklist and RSVP Event");
                    }
                });
            }
        }
    }

    /**
     * Chooses a first-use hint from userObject. Users who may post and have a division see the
     * create-note showcase once, controlled by its preference. Users who may post without a
     * division see it until they have composed a note, which also sets forceGroupInfo. Everyone
     * else gets the upvote hint while its preference is unset or true.
     */
    @Override
    public void onDestroy() {

        if (userObject == null) {
            return;
        }
        if (userObject.isSynced()) {
            if (userObject.hasDivision()) {
                FTUEPrefUtils prefs = FTUEPrefUtils.getInstance();
                if (prefs == null) {
                    prefs = FTUEPrefUtils.init(context);
                }

                boolean showCreateNote = prefs.getBoolean("show_create_note", true);
                if (!showCreateNote) {
                    UoloLogger.info("ChannelPresenter", "show create note pref is false");
                    UoloLogger.info("ChannelPresenter", "override pref value with true");
                }

                if (showCreateNote) {
                    view.showCreateNoteShowcase(false, "Share Text, Image, Checklist, PDF, Voice and RSVP Event.\nLet's post a new note.");
                    prefs.putBoolean("show_create_note", false);
                    UoloLogger.info("ChannelPresenter", "show create note");
                    return;
                }
            } else {
                if (noteRepository.countNotesByComposer(userObject.getUserId()) > 0) {
                    return;
                }
                forceGroupInfo = true;
                view.showCreateNoteShowcase(true, "Share Text, Image, Checklist and RSVP Event." +
                        "\nLet's post a new note.");
                UoloLogger.info("ChannelPresenter", "show create note");
            }
        } else {
            UoloLogger.error("ChannelPresenter", "user is not admin");
            FTUEPrefUtils prefs = FTUEPrefUtils.getInstance();
            if (prefs == null) {
                prefs = FTUEPrefUtils.init(context);
            }

            if (prefs.getBoolean("show_upvote_ftue", true)) {
               showUpvoteFtue();
            }
        }

    }

    /**
     * Sends a message typed into the input. An empty message opens voice recording if the user's
     * features allow it, otherwise it warns. A non-empty one becomes a local Note that is sent at
     * once when newDate is null, or handed to the upload service with newDate as its scheduled
     * time.
     */
    @Override
    public void filterByDate(@NonNull String message, Calendar newDate) {

        if (message.isEmpty()) {
            if (isVoiceChatEnabled()) {
                long availableStorage = FileUtils.getFreeSpaceMb();
                // check for available storage
                if (availableStorage < 1024) {
                    view.showToast("Insufficient space on Internal storage");
                    return;
                }
                // open voice chat
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userId);
                bundle.putString("channel_id", channelId);
                view.openVoiceNote(bundle);

            } else {
                view.showToast("Can not send note with empty message");
                view.setQuickNoteText(message);
                view.hideKeyboard();
            }
            return;
        }

        // Also stops here when the user has no right to post, because senderId is then null.
        if (userObject == null || channelObject == null ||
                senderId == null) {
            view.showToast("Something went wrong.");
            return;
        }

        final Note note = new Note();
        // id and local_id share the creation time in milliseconds until the server answers;
        // mergeNote later matches server updates to this note.
        note.local_id = String.valueOf(new Date().getTime());
        note.id = note.local_id;
        note.composer_id = senderId;
        note.message = message;
        note.title = "";
        note.tags = "";
        note.mtype = 1;
        note.mmtype = 1;
        note.mmsize = 0L;
        note.mmpath = "";
        note.note_type = 1;
        note.src = 1;
        note.capture_ts = new Date();
        note.recipient_id = "";
        note.channel_id = channelObject.getChannelId();
        note.state = 0;
        note.systemCreatedAt = note.capture_ts;
        note.systemCreatedBy = note.composer_id;

        if (newDate == null) {
            try {
                // The compose request is built from userObject and the note and sent over the web
                // socket. A JSONException shows a toast and returns before anything is stored, so
                // no note is left unsent in the list.
                final JSONObject baseRequest = NoteUtils.getBaseRequest(
                        userObject, note, App.getInstance());
                baseRequest.put("request", "compose_note/v3.0");
                baseRequest.put("version", "3.0");
                baseRequest.put("composer_id", senderId);
                baseRequest.put("note", NoteUtils.getNoteRequestData(note));

                if (context != null) {
                    UoloWebSocketClient
                            .getInstance((Application) context.getApplicationContext())
                            .onWebSocketRequest(new WebSocketRequestEvent(2, baseRequest.toString()));
                }
                // set the read status
                note.read_status = 1;
            } catch (JSONException e) {
                UoloLogger.errorWithThrowable("ChannelPresenter", "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                view.showToast("Something went wrong. Please try again");
                return;
            }
        } else {
            UoloLogger.error("ChannelPresenter", "Posting schedule notes to MediaUploaderService.");
            note.read_status = 1;
            note.schedulestate = 1;
            note.schedulets = newDate.getTime();
            try {
                // The service is started first, and the MediaUploaderEvent is posted 1 second
                // later, presumably once the service has registered to receive it; an exception
                // here is only logged, and the note is still stored below.
                context.startService(new Intent(context, MediaUploaderService.class));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // post notification for listener to take over the note
                        eventBus.post(new MediaUploaderEvent(note, 1));
                    }
                }, 1000);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Stored for both immediate and scheduled notes, and before insertNote, which builds the
        // view object from the same Note instance.
        noteRepository.insertNote(note);

        if (newDate == null) {
            insertNote(note);
        } else {
            // A scheduled note is not shown in this list; the scheduled count goes up by one, for
            // example from 3 to 4, after scheduleScrollTo's 500 ms delay.
            scheduleScrollTo(lastNoteTime + 1);
        }

        view.setQuickNoteText("");

        if (newDate == null) {
            updateChannelState();
        }
    }

    /**
     * Enters selection mode on first use and sets the header title. One selected note enables the
     * action only when its reminder id is 1; two or more disable it and pluralise, giving "2 Notes
     * selected". With zero, clearSelection runs first and "0 Note selected" is still passed to
     * showMessage.
     */
    private void updateSelectionUi() {
        if (!isSelectionMode) {
            isSelectionMode = true;
            view.setVisible(true);
        }

        if (selectedNotes.size() == 0) {
            clearSelection();
        }

        String tabTitle = String.valueOf(selectedNotes.size()) + " Note";

        if (selectedNotes.size() == 1) {
            int noteType = selectedNotes.get(0).getReminderId();
            if (noteType == 1) {
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }
        }

        if (selectedNotes.size() > 1) {
            tabTitle += "s";
            view.setEnabled(false);
        }

        tabTitle += " selected";

        view.showMessage(tabTitle);
    }

    /**
     * Unlocks the selected notes and every loaded note and removes their ids from
     * selectedNotesMap, so no row stays checked even if refresh swapped the objects. The redraw
     * only happens when something was selected; the selection mode UI is always hidden.
     */
    @Override
    public void clearSelection() {
        UoloLogger.info("ChannelPresenter", "SELECTED NOTES SIZE " + selectedNotes.size());
        if (!selectedNotes.isEmpty()) {
            try {
                for (NoteObjectInterface noi : selectedNotes) {
                    noi.setLocked(false);
                    selectedNotesMap.remove(noi.getFolderName());
                }
            } catch (Exception e) {
                UoloLogger.info("ChannelPresenter", e.toString());
                Crashlytics.logException(new Exception(NoteUtils
                        .logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            for (NoteObjectInterface noi : channelObject.getLoadedNotes()) {
                noi.setLocked(false);
                selectedNotesMap.remove(noi.getFolderName());
            }
            adapter.notifyDataSetChanged();
        }
        selectedNotes.clear();
        view.setVisible(false);
        isSelectionMode = false;
    }

    /**
     * Only builds the confirmation text, such as "Are you sure you want to delete 3 notes?"; the
     * deletion itself runs when the view calls deleteSelectedNotes.
     */
    @Override
    public void confirmDeleteSelected() {
        // show dialog
        if (selectedNotes.isEmpty()) {
            return;
        }
        String message = "Are you sure you want to delete " + selectedNotes.size() + " note";
        if (selectedNotes.size() > 1) {
            message += "s";
        }
        message += "?";

        view.showDeleteDialog("Delete Notes", message);
    }

    /**
     * Sets deleteDate from the first loaded note before checking the selection, selects every sent
     * note, and asks for confirmation; the view then calls deleteAllNotes.
     */
    @Override
    public void cleanupDeletedNotes() {
        deleteDate = channelObject.getLoadedNotes().get(0).getDueDate();
        UoloLogger.info("ChannelPresenter", " delte " + deleteDate.toString());
        if (selectedNotes.isEmpty()) {
            return;
        }

        // select all notes
        selectAllNotes();

        String message = "This action will delete all the notes in this group. Do you want to delete?";

        view.showDeleteAllDialog("Delete All Notes", message);
    }

    @Override
    public void deleteAllNotes() {
        deleteNotes(true);
    }

    @Override
    public void deleteSelectedNotes() {
        deleteNotes(false);
    }

    /**
     * Sends delete requests in batches over the web socket and then deletes locally. The inner
     * loop shares i with the outer loop and breaks after adding a multiple of 50, so for 120 ids
     * the batches hold indexes 0–50, 51–100 and 101–119.
     */
    private void deleteNotes(boolean isClearAll) {
        if (selectedNotes.isEmpty()) {
            return;
        }
        try {
            int batchSize = 50;

            if (isClearAll) {
                // Delete-all takes its ids from the repository notes older than deleteDate rather
                // than from selectedNotes, but it still needs a non-empty selection to get past
                // the check above.
                List<Note> notes = noteRepository.getOldNotesForChannel(channelId, deleteDate);

                // send for batch update
                for (int i = 0; i < notes.size(); i++) {
                    final JSONObject baseRequest1 = NoteUtils.getBaseRequest(user, App.getInstance());
                    baseRequest1.put("request", "update_notes/v3.1");
                    baseRequest1.put("version", "3.1");
                    JSONArray notesArray = new JSONArray();

                    for (; i < notes.size(); i++) {
                        notesArray.put(NoteUtils.getDeleteNoteJsonObject(notes.get(i).id));
                        if (i != 0 && (i % batchSize) == 0) {
                            break;
                        }
                    }

                    baseRequest1.put("notes", notesArray);

                    UoloWebSocketClient
                            .getInstance((Application) context.getApplicationContext())
                            .onWebSocketRequest(new WebSocketRequestEvent(2, baseRequest1.toString()));
                }
            } else {
                // send for batch update
                for (int i = 0; i < selectedNotes.size(); i++) {
                    final JSONObject baseRequest1 = NoteUtils.getBaseRequest(user, App.getInstance());
                    baseRequest1.put("request", "update_notes/v3.1");
                    baseRequest1.put("version", "3.1");
                    JSONArray notesArray = new JSONArray();

                    for (; i < selectedNotes.size(); i++) {
                        notesArray.put(NoteUtils.getDeleteNoteJsonObject(selectedNotes.get(i).getFolderName()));

                        if (i != 0 && (i % batchSize) == 0) {
                            break;
                        }
                    }

                    baseRequest1.put("notes", notesArray);

                    if (context != null) {
                        UoloWebSocketClient
                                .getInstance((Application) context.getApplicationContext())
                                .onWebSocketRequest(new WebSocketRequestEvent(2, baseRequest1.toString()));
                    }
                }
            }
            // removeDeletedNotes reads selectedNotes, so it must run before clearSelection empties
            // the list.
            removeDeletedNotes(isClearAll);
            clearSelection();
        } catch (JSONException e) {
            UoloLogger.errorWithThrowable("ChannelPresenter", "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils
                    .logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

            view.showToast("Unable to delete notes. Please try again later");
            view.setVisible(false);
        }
    }

    /**
     * These three feature checks read user, which stays null until loadChannelData has loaded it.
     */
    @Override
    public boolean isVoiceChatEnabled() {
        // check for voice chat capabilities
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
    public void stopAudio() {
        if (adapter != null)
            adapter.stopAudioService();

    }

    /**
     * Deletes the notes from the repository, by cutoff for delete-all or by the selected objects
     * otherwise, then removes local media files of the selected notes and refreshes the list.
     * lastId holds the id and creation time of the note being handled, so a crash report names it.
     */
    private void removeDeletedNotes(boolean isClearAll) {
        String lastId = "";
        if (isClearAll) {
            noteRepository.deleteOldNotes(channelId, deleteDate);
        } else {
            noteRepository.deleteNoteObjects(selectedNotes);
        }

        try {
            for (NoteObjectInterface noi : selectedNotes) {
                try {
                    lastId = noi.getNote().id + " " +
                            (null != noi.getNote().systemCreatedAt ? noi.getNote().systemCreatedAt : "SYTEM CREATED AT IS NULL");
                } catch (Exception e) {
                    UoloLogger.error("ChannelPresenter", "Exception" + e);
                    Crashlytics.logException(new Exception(NoteUtils
                            .logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
                // delete the local media file
                String localPath = noi.getNote().mmpath_local;
                // Files are removed only when a path exists, deleteDate has been set, and the note
                // was created at or before that cutoff; a note created later keeps its file.
                if (!TextUtils.isEmpty(localPath) && deleteDate != null && !(noi.getNote().systemCreatedAt.getTime() > deleteDate.getTime())) {
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                }
            }
        } catch (Exception e) {
            UoloLogger.error("ChannelPresenter", "Exception" + e);
            Crashlytics.logException(new Exception(NoteUtils
                    .logExceptionOnCrashlytics(App.getInstance(), e, lastId).toString()));
        }

        refresh();
    }

    /**
     * Once forceGroupInfo is set by showFtueHints or onDestroy, sending or receiving a note
     * dismisses the showing hint.
     */
    private void showPendingHint() {
        if (forceGroupInfo) {
            view.dismissHint();
        }
    }

    /**
     * Posted to the handler so callers on any thread can use it. Users who may post see the
     * "Someone Liked" text, others the "Like" text.
     */
    @Override
    public void showUpvoteFtue() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (userObject == null) {
                    UoloLogger.error("ChannelPresenter", " showUpvoteFTUE : userObject null");
                    return;
                }
                String title = "Someone Liked";
                String message = "Here you can see how many users liked the note you have posted";

                if (!userObject.isSynced()) {
                    title = "Like";
                    message = " Tap here and sender will get to know that you liked the message";
                }
                view.showStatusDialog(false, message, title);
            }
        });
    }

    /**
     * Returns the 1-based position of the first loaded note with reminder id at most 7 and sub
     * type at most 3, or 0 when none matches; if the third note is the first match, the result is
     * 3.
     */
    @Override
    public int getItemCount() {

        ArrayList<NoteObjectInterface> ni = channelObject.getLoadedNotes();

        for (int count = 0; count < ni.size(); count++) {
            if (ni.get(count).getReminderId() <= 7 && ni.get(count).getSubType() <= 3) {
                return count + 1;

            }
        }
        return 0;
    }

    /**
     * Copies the text of a single selected note with reminder id 1 to the clipboard; other
     * selections, or an empty text, return without a toast.
     */
    @Override
    public void reload() {
        String message = "";
        if (selectedNotes.isEmpty()) {
            return;
        }
        // get the message
        if (selectedNotes.size() == 1 && selectedNotes.get(0).getReminderId() == 1) {
            message = selectedNotes.get(0).getContent();
        }

        if (message == null || message.isEmpty()) {
            return;
        }
        // copy the message to clipboard
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", message);
        clipboard.setPrimaryClip(clip);
        view.showToast("Message copied..");
    }

    /**
     * Handlers the adapter calls for taps on notes, tags, images and RSVP events; each one checks
     * its input and then routes to a view screen or to the selection state of the presenter.
     */
    private class RecyclerCallback implements NotesRecyclerViewCallback {
        @Override
        public void onNoteItemChanged(String noteId, int position) {
            view.openQuiz(noteId, position);
        }

        /**
         * A non-empty tag opens the tag filter for this channel; the return value tells the
         * adapter whether the tap was handled.
         */
        @Override
        public boolean isFileSelected(String file) {

            if (file == null || file.isEmpty()) {
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("channel_id", channelId);
            bundle.putString("tag", file);

            view.openTagFilter(bundle);

            return true;
        }

        /**
         * An RSVP can be answered only when the event was sent (attachment count not 0) and starts
         * more than 12 hours from now. An event 13 hours away opens the dialog; one exactly 12
         * hours away shows the closed toast.
         */
        @Override
        public boolean isRsvpNoteSelected(final RSVPNoteObject noteObject) {

            // open rsvp options to select which choice to choose from
            if (noteObject == null) {
                return false;
            }

            if (noteObject.getAttachmentCount() == 0) {
                view.showToast("Event hasn't been sent yet");
                return false;
            }

            long diff = noteObject.getBeginTime().getTime() - new Date().getTime();

            boolean isEligible = (diff > (3600 * 1000) * 12);

            if (!isEligible) {
                view.showToast("RSVP for this event has been closed");
                return false;
            }


            // rsvp
            showRsvpDialog(noteObject.getFolderName());

            return true;
        }

        /**
         * Drops any selection before opening the image preview for the given note id.
         */
        @Override
        public boolean toggleFileSelection(String fileName) {

            clearSelection();

            if (fileName == null || fileName.isEmpty()) {
                UoloLogger.error("ChannelPresenter", "note id is not present");
                return false;
            }

            Bundle bundle = new Bundle();
            bundle.putString("note_id", fileName);

            view.openImagePreview(bundle);
            return true;

        }

        /**
         * Any non-empty id is passed on; showRsvpEventDetails itself ignores notes that are
         * missing or not RSVP notes.
         */
        @Override
        public boolean canOpenFile(String noteId) {
            if (noteId == null || noteId.isEmpty()) {
                return false;
            }

            // open rsvp event
            showRsvpEventDetails(noteId);
            return true;
        }

        /**
         * In selection mode a tap toggles the note; otherwise a non-null note opens its details
         * screen.
         */
        @Override
        public boolean isNoteSelected(NoteObjectInterface noi) {
            if (isSelectionMode) {
                UoloLogger.info("PDF TEST", "Show note details:  isInSelectionMode is true");
                return toggleNoteSelection(noi);
            }
            if (noi == null) {
                UoloLogger.info("PDF TEST", "Show note details:  note is null");
                return false;
            }
            UoloLogger.info("PDF TEST", "Show note details:  Working fine");
            showNoteDetails(noi);
            UoloLogger.info("PDF TEST", "Show note details: error may be in  viewNoteDetails");
            return true;
        }

        @Override
        public boolean toggleNoteSelection(NoteObjectInterface noi) {
            // An attachment count of 0 marks a note that has not been sent, and such notes can't
            // be selected for deletion.
            if (noi.getAttachmentCount() == 0) {
                view.showToast("Can't delete unsent note");
                return false;
            }

            // The list, the lock flag and the id map change together, so refresh can later rebuild
            // the list from the map.
            if (!selectedNotes.contains(noi)) {
                selectedNotes.add(noi);
                noi.setLocked(true);
                selectedNotesMap.put(noi.getFolderName(), true);
            } else {
                selectedNotes.remove(noi);
                noi.setLocked(false);
                selectedNotesMap.remove(noi.getFolderName());
            }
            adapter.notifyDataSetChanged();

            updateSelectionUi();

            return true;
        }

        /**
         * Only shows the given note id as a toast when a view is attached.
         */
        @Override
        public void openFile(String noteId) {
            if (view != null) {
                view.showToast(noteId);
            }
        }
    }

}
