package com.drarobex.notes.ui.notelist.grouplist;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.DatabaseManager;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter of the Inbox list: loads the channels whose ids it is given, with each channel's
 * latest note and unread count, reloads them on GroupListEvent 2 and 3, highlights on 4, posts a
 * tapped channel as GroupListEvent 1 for the main screen to open, and runs the swipe-to-exit with
 * undo. ChatListPresenterImpl reuses it for individual chats (event 5).
 */
public class GroupListPresenterImpl implements GroupListPresenter {

    private static final String TAG = "GroupListPresenterImpl";

    protected EventBus eventBus;
    /**
     * A reload is owed to the list: set when the presenter unregisters or a load finishes while
     * the list is detached, and consumed by the next register.
     */
    protected boolean hasPendingUpdate = false;
    protected GroupListView view;

    private Application application;
    private String userId;
    private ArrayList<String> channelIds = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DatabaseManager databaseManager;
    /**
     * Only the newest load may reach the view; older ones finishing late are dropped.
     */
    private int loadGeneration = 0;
    /**
     * Channels removed from the list and waiting for their undo message to close, by uid.
     */
    private final Map<String, String> pendingRemovals = new HashMap<>();

    public GroupListPresenterImpl(GroupListView view) {
        this.view = view;
        this.eventBus = EventBus.getDefault();
    }

    @Override
    public void register() {
        UoloLogger.info(TAG, "register for eventbus");
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        if (hasPendingUpdate) {
            hasPendingUpdate = false;
            onRefreshRequested();
        }
    }

    @Override
    public void unregister() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // Notes that arrive while the list is stopped change counts and order.
        hasPendingUpdate = true;
    }

    @Override
    public void setApplication(Application application) {
        this.application = application;
    }

    @Override
    public void loadArguments(Bundle arguments) {
        if (arguments == null) {
            UoloLogger.error(TAG, "no arguments");
            view.showChannels(null);
            return;
        }
        userId = arguments.getString("user_id", userId);
        ArrayList<String> ids = arguments.getStringArrayList("channelIds");
        reloadChannels(ids);
    }

    public void onEventMainThread(GroupListEvent event) {
        switch (event.getType()) {
            case 2:
                onRefreshRequested();
                break;
            case 3:
                // the subscribed channel ids of the user, read again
                reloadChannels(event.getChannelIds());
                break;
            case 4:
                showMessage(event.getGroupId());
                break;
            default:
                break;
        }
    }

    /**
     * Loads the channels with these ids off the main thread and shows them. A null list shows the
     * empty state.
     */
    public void reloadChannels(ArrayList<String> ids) {
        channelIds = ids == null ? new ArrayList<String>() : new ArrayList<>(ids);

        Bundle state = new Bundle();
        state.putStringArrayList("channelIds", channelIds);
        try {
            view.storeChannelIds(state);
        } catch (RuntimeException e) {
            // the list has no arguments bundle (created without one)
            UoloLogger.error(TAG, "ids not kept: " + e);
        }

        final ArrayList<String> idsToLoad = new ArrayList<>(channelIds);
        final int generation = ++loadGeneration;
        if (view.getContext() == null) {
            // loaded when the list is shown again
            hasPendingUpdate = true;
            return;
        }
        final Context context = getContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Channel> loaded = loadChannels(context, idsToLoad);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (view.getContext() == null) {
                            hasPendingUpdate = true;
                            return;
                        }
                        channels = loaded;
                        view.showChannels(loaded);
                        // the main screen recounts its unread badges
                        eventBus.post(new GroupListEvent(6, ""));
                    }
                });
            }
        }).start();
    }

    private List<Channel> loadChannels(Context context, List<String> ids) {
        List<Channel> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        List<Channel> stored = new ChannelRepository(context).getChannelsByIds(ids);
        if (stored == null) {
            return result;
        }

        Dao<Note, String> noteDao = null;
        try {
            if (databaseManager == null) {
                databaseManager = new DatabaseManager();
            }
            noteDao = databaseManager.getHelper(context).getNoteDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNoteDao", e);
        }

        for (Channel channel : stored) {
            if (channel == null || channel.systemIsDeleted) {
                continue;
            }
            if (noteDao != null) {
                channel.setLatestNote(findLatestNote(noteDao, channel.id));
                channel.setUnreadNotesCount(countUnreadNotes(noteDao, channel.id));
            }
            result.add(channel);
        }
        return result;
    }

    /**
     * Notes of a channel: group notes carry the channel id; a one-to-one chat (channel id = the
     * other user's id) also holds the individual notes that user sent or received.
     */
    private Where<Note, String> matchChannel(Where<Note, String> where, String channelId) throws SQLException {
        if (isIndie()) {
            return where.or(where.eq("channel_id", new SelectArg(channelId)),
                    where.and(where.eq("mtype", new SelectArg(Note.INDIE_NOTE)),
                            where.or(where.eq("systemCreatedBy", new SelectArg(channelId)),
                                    where.eq("recipient_id", new SelectArg(channelId)))));
        }
        return where.eq("channel_id", new SelectArg(channelId));
    }

    private Note findLatestNote(Dao<Note, String> noteDao, String channelId) {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            matchChannel(queryBuilder.where(), channelId);
            queryBuilder.orderBy("systemCreatedAt", false).limit(1L);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException findLatestNote", e);
        }
        return null;
    }

    /**
     * Received notes not read yet (read_status 2).
     */
    private int countUnreadNotes(Dao<Note, String> noteDao, String channelId) {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            where.and(where.eq("read_status", new SelectArg(2)), matchChannel(where, channelId));
            return (int) queryBuilder.countOf();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException countUnreadNotes", e);
        }
        return 0;
    }

    /**
     * Loads the current channel ids again.
     */
    public void onRefreshRequested() {
        reloadChannels(channelIds);
    }

    /**
     * Highlights the channel with this id in the list.
     */
    public void showMessage(String id) {
        view.highlightChannel(id);
    }

    protected boolean isIndie() {
        return false;
    }

    @Override
    public void openChannel(Channel channel) {
        if (channel == null) {
            UoloLogger.error(TAG, "no channel to open");
            return;
        }
        // The main screen decides which screen opens the channel.
        eventBus.post(new GroupListEvent(1, channel));
    }

    @Override
    public void deleteChannel(String name, String id) {
        if (id == null) {
            return;
        }
        final String uid = id + ":" + System.currentTimeMillis();
        pendingRemovals.put(uid, id);
        String message = "Exited " + (name == null ? "group" : name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.showUndoSnackBar(message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoRemoval(uid);
                }
            }, uid);
        } else {
            view.showSnackBar(message, new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable token) {
                    undoRemoval(uid);
                }
            }, uid);
        }
    }

    private void undoRemoval(String uid) {
        if (pendingRemovals.remove(uid) != null) {
            view.undoDelete();
        }
    }

    /**
     * The undo message closed without undo: the group is exited.
     */
    private void commitRemoval(String uid) {
        String id = pendingRemovals.remove(uid);
        if (id == null) {
            return;
        }
        UoloLogger.info(TAG, "exit group: " + id);
        view.removeGroup(id);
    }

    @Override
    public SnackBar.OnVisibilityChangeListener getVisibilityListener(final String uid) {
        return new SnackBar.OnVisibilityChangeListener() {
            @Override
            public void onShow(int stackSize) {
            }

            @Override
            public void onHide(int stackSize) {
                commitRemoval(uid);
            }
        };
    }

    @Override
    public Snackbar.Callback getUndoCallback(final String uid) {
        return new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (event != DISMISS_EVENT_ACTION) {
                    commitRemoval(uid);
                }
            }
        };
    }

    @Override
    public void destroy() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // A removal still showing its undo message is carried out, as when the message closes.
        for (String uid : new ArrayList<>(pendingRemovals.keySet())) {
            commitRemoval(uid);
        }
        loadGeneration++;
        if (databaseManager != null) {
            databaseManager.releaseHelper();
            databaseManager = null;
        }
    }

    @Override
    public int getUnreadCount() {
        int count = 0;
        for (Channel channel : channels) {
            count += channel.getUnreadNotesCount();
        }
        return count;
    }

    private Context getContext() {
        Context context = view.getContext();
        if (context != null) {
            return context.getApplicationContext();
        }
        if (application != null) {
            return application;
        }
        return App.getInstance();
    }
}
