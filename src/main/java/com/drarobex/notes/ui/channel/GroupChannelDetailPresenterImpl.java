/*
 * Runs the group detail screen as the presenter behind a GroupChannelDetailView. onCreate reads
 * the user and channel ids from its bundle, loads both from local repositories and fills in the
 * name, member list, creator, creation date, code and picture. Leaving the group, removing a
 * member and making a member admin all follow one flow: a confirm dialog, then an undo snackbar,
 * then a websocket request sent when the snackbar hides, with processState (1, 2 or 3) naming the
 * pending action. Replies arrive through EventBus in onEventMainThread, which uses the same state
 * to apply the change locally, and a 15-second timeout resets it if no reply comes. A picture
 * change goes camera or gallery, then crop, then upload, then a local channel update.
 */
package com.drarobex.notes.ui.channel;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserList;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.ChannelUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.ResponseEvent;
import com.drarobex.notes.notechannel.GroupChannelObject;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.user.UserObjectRecyclerAdapter;
import com.drarobex.notes.utils.ContextMenuCallback;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.LetterTileProvider;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the presenter contract, it is the ServerFetchRequest handed to the UserObject instances
 * it creates, and it forwards their fetch events to the websocket client.
 */
public class GroupChannelDetailPresenterImpl implements ServerFetchRequest, GroupChannelDetailPresenter {

    /**
     * Bundle key under which profileImagePath survives onSaveInstanceState and
     * onRestoreInstanceState, so a crop or upload in progress keeps its file across recreation.
     */
    private final String profileImageKey = "profile_image_path";
    /**
     * Comma-terminated list of removed members, read through getRemovedUserIds; each confirmed
     * removal appends "id,", so removing u1 and then u2 gives "u1,u2,".
     */
    public String removedUserIds = "";
    private GroupChannelDetailView view;
    private Context context;
    private EventBus eventBus;
    private String channelId;
    private User user;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    private GroupChannelObject groupChannel;
    private UserList userList;
    private UserObjectRecyclerAdapter userAdapter;
    private Typeface boldTypeface, regularTypeface;
    private int itemLayoutId = R.layout.user_object_layout;
    private Handler handler;
    private String userId;
    /**
     * Not reassigned in this class, so in loadChannel the hide-delete-button test depends only on
     * the subscriber lookup and the allow-exit flag.
     */
    private boolean initialCheck = true;
    private MaterialDialog progressDialog;
    /**
     * Set to true by every undo listener; both snackbar-hide callbacks send the pending request
     * only while it is false, which is how an undo stops the request.
     */
    private boolean dialogCancelled = false;
    /**
     * One shared instance: configure sets the text and listeners, then it is posted, so whatever
     * was configured last is what a pending post shows.
     */
    private SnackBarRunnable snackBarRunnable;
    private UserObject userObject;
    /**
     * Target of a remove or make-admin action, and the flow-specific UserObject during an exit;
     * the undo handlers clear it, and the send methods then log and return.
     */
    private UserObject selectedUser;
    private MenuInflater menuInflater;
    private MediaUploaderModel mediaUploaderModel;


    /**
     * avatar properties
     */
    private LetterTileProvider letterTileProvider;
    /**
     * Width and height in pixels of the letter tile drawn when the group has no picture.
     */
    private int tileSize;
    private int tileFontSize;

    /**
     * -1 means idle, 1 a pending exit, 2 a pending removal, 3 a pending admin change. The snackbar
     * callbacks, onEventMainThread, resetProcessState and the member context menu all read it.
     */
    private int processState = -1;
    /**
     * Last request sent over the websocket; onRequestTimeout passes it back to the client in a
     * code 4 event.
     */
    private String lastRequestJson;

    /**
     * Local image path set by a camera result or by the gallery worker thread; it is the crop
     * source and destination, the uploaded file and the local path stored on the channel.
     */
    private String profileImagePath;
    /**
     * Each undoable action has two listeners because SnackBarRunnable uses the SnackBar library
     * listener before Android O and a View.OnClickListener from O on.
     */
    SnackBar.OnMessageClickListener exitUndoMessageListener = new SnackBar.OnMessageClickListener() {
        @Override
        public void onMessageClick(Parcelable parcelable) {
            onExitUndone();
        }
    };
    View.OnClickListener exitUndoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onExitUndone();
        }
    };
    SnackBar.OnMessageClickListener removeUndoMessageListener = new SnackBar.OnMessageClickListener() {
        @Override
        public void onMessageClick(Parcelable parcelable) {
            onRemoveUndone();
        }
    };
    private View.OnClickListener removeUndoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRemoveUndone();
        }
    };
    SnackBar.OnMessageClickListener makeAdminUndoMessageListener = new SnackBar.OnMessageClickListener() {
        @Override
        public void onMessageClick(Parcelable parcelable) {
            onMakeAdminUndone();
        }
    };
    View.OnClickListener makeAdminUndoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onMakeAdminUndone();
        }
    };
    /**
     * Posted 15 seconds after a request is sent; removed by onExitConfirmed or by dismissing a
     * progress dialog, otherwise it fires onRequestTimeout.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onRequestTimeout();
        }
    };
    /**
     * Ids of the current user and of its child profiles that subscribe to this channel;
     * loadChannel fills it and a confirmed exit removes the profile that left.
     */
    private List<String> subscriberIds = new ArrayList<>();
    /**
     * Profile that an exit will remove; chosen in showMemberOptions and sent as user_remove_id.
     */
    private String pendingRemoveUserId = null;
    /**
     * Row picked in the "Exit Group As" list, reset to -1 each time the list opens.
     */
    private int pendingSelectionIndex = -1;
    /**
     * Long-pressing the delete view starts the exit flow instead of a plain click.
     */
    View.OnLongClickListener memberLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            showMemberOptions();
            return true;
        }
    };
    /**
     * A sixth of the maximum display width, e.g. 1080 px gives 180.
     */
    int tileWidth;

    /**
     * Only stores the view and context; all other setup waits for onCreate, which needs the
     * bundle.
     */
    public GroupChannelDetailPresenterImpl(GroupChannelDetailView view, Context context) {
        this.view = view;
        this.context = context;
        tileWidth = DisplayUtils.getMaxWidth(context) / 6;
    }

    @Override
    public String getRemovedUserIds() {
        return removedUserIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bundle carries this screen's arguments, so without it there are no ids and the
        // screen closes as cancelled.
        if (savedInstanceState == null) {
            view.finishCancelled();
            return;
        }
        this.eventBus = EventBus.getDefault();
        // With a sticky registration, greenrobot EventBus delivers the latest sticky event of each
        // subscribed type right away, so a reply posted before this screen existed still reaches
        // onEventMainThread.
        eventBus.registerSticky(this);

        handler = new Handler();
        snackBarRunnable = new SnackBarRunnable();
        //set fonts
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        // Puts the view into its loading state before any data is read.
        showInitialState();
        userId = savedInstanceState.getString("user_id");
        channelId = savedInstanceState.getString("channel_id");
        if (null == userId) {
            UoloLogger.error("GroupChannelDetailPrese", "null user id");
            view.finishCancelled();
            return;
        }
        userRepository = new UserRepository(context);
        user = userRepository.getUserById(userId);
        if (user == null) {
            UoloLogger.error("GroupChannelDetailPrese", "null user");
            view.finishCancelled();
            return;
        }
        // Built before loadChannel, which reads this object's id and child list and sets its
        // synced flag from the admin list.
        userObject = new UserObject(user, userId, this);
        menuInflater = view.getMenuInflater();
        // Each failed step finishes as cancelled and returns, so the code below can rely on a
        // non-null user, channel repository and groupChannel.
        if (!loadChannel()) {
            view.finishCancelled();
            return;
        }
        bindGroupInfo();
        view.setDeleteLongClickListener(memberLongClickListener);
        mediaUploaderModel = new MediaUploaderModel();

        // The tile sizes must be read before letterTileProvider is built and loadProfilePicture
        // draws the placeholder tile.
        tileSize = context.getResources().getDimensionPixelOffset(com.veldeto.smartparent.R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
        loadProfilePicture();

        // Hints appear 800 ms after setup, on the main-thread handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFtueTutorials();
            }
        }, 800);
    }

    /**
     * Pre-O snackbar listener. Its hide event commits the action: unless undo was pressed, the
     * action named by processState is sent now.
     */
    @Override
    public SnackBar.OnVisibilityChangeListener getSnackBarVisibilityListener() {
        return new SnackBar.OnVisibilityChangeListener() {
            @Override
            public void onShow(int i) {
                UoloLogger.info("GroupChannelDetailPrese", "snackabr show");
            }

            @Override
            public void onHide(int i) {
                UoloLogger.info("GroupChannelDetailPrese", "snackbar hide");
                if (!dialogCancelled) {
                    if (processState == 1) {
                        sendLeaveGroupRequest();
                    } else if (processState == 2) {
                        sendRemoveUserRequest();
                    } else if (processState == 3) {
                        sendMakeAdminRequest();
                    }
                }
            }
        };
    }

    /**
     * Material Snackbar callback used from Android O on, with the same commit logic as the pre-O
     * listener.
     */
    @Override
    public Snackbar.Callback getSnackbarCallback() {
        return new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                super.onShown(sb);
                UoloLogger.info("GroupChannelDetailPrese", "snackabr show");
            }

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // The dismiss event type is not checked; undo works only through dialogCancelled,
                // which the undo click listener sets.
                super.onDismissed(transientBottomBar, event);
                UoloLogger.info("GroupChannelDetailPrese", "snackbar hide");
                if (!dialogCancelled) {
                    if (processState == 1) {
                        sendLeaveGroupRequest();
                    } else if (processState == 2) {
                        sendRemoveUserRequest();
                    } else if (processState == 3) {
                        sendMakeAdminRequest();
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Each field is null-checked because onCreate can return early before creating it.
        if (null != this.eventBus) {
            eventBus.unregister(this);
        }
        if (null != userRepository) {
            userRepository.resetDatabase();
        }
        if (null != channelRepository) {
            channelRepository.releaseDatabase();
        }
        if (null != userAdapter) {
            userAdapter.doNothing();
        }
        if (null != groupChannel) {
            groupChannel.release();
        }
        if (null != userList) {
            userList.reset();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only a path that has already been set is saved; onRestoreInstanceState falls back to
        // null when the key is absent.
        if (profileImagePath != null) {
            savedInstanceState.putString(profileImageKey, profileImagePath);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            profileImagePath = savedInstanceState.getString(profileImageKey, null);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Items come from the member row context menu that UserContextCallback offers to admins
        // while idle.
        switch (item.getItemId()) {
            case R.id.action_make_admin:
                UoloLogger.info("GroupChannelDetailPrese", "make admin");
                onMakeAdminClicked();
                break;
            case R.id.action_remove_user:
                UoloLogger.info("GroupChannelDetailPrese", "remove user");
                onRemoveUserClicked();
                break;
        }
    }

    @Override
    public void copyGroupCode() {
        if (groupChannel == null) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The group's unique code is both the clip label and its text.
        ClipData clipData = ClipData.newPlainText(groupChannel.getUniqueCode(), groupChannel.getUniqueCode());
        clipboardManager.setPrimaryClip(clipData);
        view.showMessage("Group Code Copied To Clipboard");
    }

    @Override
    public void onInviteClicked() {
        Bundle params = new Bundle();
        // groupChannel is assumed loaded here, unlike copyGroupCode, which checks it for null.
        params.putString("group_id", groupChannel.getChannelId());
        view.openGroupInvitation(params);
    }

    /**
     * initialState
     */
    private void showInitialState() {
        view.showError("Group Info Activity");
        view.showProgress();
    }

    /**
     * Returns false when the channel id is missing or not found locally; otherwise it works out
     * admin status, collects subscribing profiles, builds groupChannel and userList and may hide
     * the delete button.
     */
    private boolean loadChannel() {
        if (channelId == null) {
            UoloLogger.error("GroupChannelDetailPrese", "null channel id");
            return false;
        }
        channelRepository = new ChannelRepository(context);
        Channel channel = channelRepository.getChannelById(channelId);
        if (null == channel) {
            UoloLogger.error("GroupChannelDetailPrese", "null channel");
            return false;
        }
        // The user counts as admin (synced) when its own id or any child id appears in the
        // comma-separated admins string; e.g. admins "a,b" with child id "b" gives true.
        if (channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(userObject.getUserId())) {
            userObject.setSynced(true);
        } else {
            userObject.setSynced(false);
            for (String childId : userObject.getChildReferenceList()) {
                if (channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(childId)) {
                    userObject.setSynced(true);
                    break;
                }
            }
        }

        // Only the user and its own child profiles are gathered, giving the profiles that may
        // later leave through showMemberOptions.
        if (channel.subscribers.contains(userObject.getUserId())) {
            subscriberIds.add(userObject.getUserId());
        }
        for (String childId : userObject.getChildReferenceList()) {
            if (channel.subscribers.contains(childId)) {
                subscriberIds.add(childId);
            }
        }
        view.setAdminControlsVisible(userObject.isSynced());

        UoloLogger.info("GroupChannelDetailPrese", "subscribers: " + channel.subscribers);
        groupChannel = new GroupChannelObject(context, channel);
        userList = groupChannel.getSubscriberUsers();
        for (int i = 0; i < userList.size(); i++) {
            UoloLogger.info("GroupChannelDetailPrese", "user id: " + userList.get(i).getUserId());
        }
        // When exits are not allowed (flag 0) or none of the user's profiles subscribe, the delete
        // (exit) button is hidden.
        int allowExitGroup = NoteUtils.getAllowExitGroup(context);
        //Default code for hiding button goes here. However, if allow exit group flag is zero, then
        //button should be hidden as well
        if (!initialCheck || !hasSubscriberUsers() || allowExitGroup == 0) {
            view.hideDeleteButton();
        }
        return true;
    }

    /**
     * Fills the view from groupChannel; must run after loadChannel, which creates groupChannel and
     * userList.
     */
    private void bindGroupInfo() {
        String displayName = groupChannel.getDisplayName();
        view.setGroupName(displayName);

        userAdapter = new UserObjectRecyclerAdapter(context, itemLayoutId, userList);
        // The same condition chooses the label, so the count reads "Subscribers" when members are
        // shown or the user is admin, and "Admins" otherwise; the count is taken from the adapter
        // after this call.
        userAdapter.filterAdmins(groupChannel.isShowMembers() || userObject.isSynced());
        userAdapter.setContextMenuCallback(new UserContextCallback());
        if (groupChannel.isShowMembers() || userObject.isSynced()) {
            view.setProgressMessage(userAdapter.getItemCount() + " Subscribers");
        } else {
            view.setProgressMessage(userAdapter.getItemCount() + " Admins");
        }
        view.setMembersAdapter(userAdapter);
        String createdBy = groupChannel.getCreatedBy();
        UoloLogger.info("GroupChannelDetailPrese", "Created_by: " + createdBy);
        // The creator is looked up among the loaded members only, so a creator outside that list
        // shows "Default Group".
        UserObject createdByUser = userList.findUser(createdBy);
        if (null != createdByUser) {
            UoloLogger.info("GroupChannelDetailPrese", "created_by_user " + createdByUser.getFullName());
            view.setGroupCreatedBy(createdByUser.getFullName());
        } else {
            view.setGroupCreatedBy("Default Group");
        }
        // Pattern gives day without padding, short month name and four-digit year; a null result
        // shows an empty date.
        String createdAt = DateUtils.formatDate(groupChannel.getSystemCreatedAt(), "d-MMM-yyyy");
        if (null != createdAt) {
            view.setGroupCreatedAt(createdAt);
        } else {
            view.setGroupCreatedAt("");
        }

        String uniqueCode = groupChannel.getUniqueCode();
        view.setGroupCode(uniqueCode);
    }

    /**
     * True when the repository finds at least one user for subscriberIds; the array is built only
     * for its length.
     */
    public boolean hasSubscriberUsers() {
        List<User> subscribers = userRepository.getUsersByIds(subscriberIds);
        String[] requests = new String[subscribers.size()];
        if (requests.length > 0) {
            return true;
        }
        return false;
    }

    private void showMemberOptions() {
        // For an exit the target is always the current user's object, while pendingRemoveUserId
        // says which profile actually leaves.
        selectedUser = new UserObject(user, user.id, this);
        pendingRemoveUserId = null;
        // A user with no child profiles leaves as itself; with exactly one subscribing profile
        // that one leaves; otherwise the user picks from a list of names.
        if (userObject.getChildReferenceList().isEmpty()) {
            pendingRemoveUserId = user.id;
            showExitDialog();
        } else if (subscriberIds.size() == 1) {
            pendingRemoveUserId = subscriberIds.get(0);
            showExitDialog();
        } else {
            // several subscribed profiles: the one that leaves is picked from their names
            final List<User> subscribers = userRepository.getUsersByIds(subscriberIds);
            // Each entry is "first last" name, in the repository's order, which the selection
            // index maps back to.
            String[] requests = new String[subscribers.size()];
            for (int i = 0; i < subscribers.size(); i++) {
                User temp_user = subscribers.get(i);
                requests[i] = temp_user.fname + " " + temp_user.lname;
            }
            pendingSelectionIndex = -1;
            view.showDialog(new MaterialDialog.Builder(context)
                    .title("Exit Group As")
                    .items(requests)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Picking an entry records the profile and opens the exit confirmation
                            // at once, without waiting for the Select button.
                            pendingSelectionIndex = which;
                            pendingRemoveUserId = subscribers.get(which).id;
                            showExitDialog();
                            return true;
                        }
                    })
                    .typeface(boldTypeface, regularTypeface)
                    .positiveText("Select")
                    .negativeText("Cancel")
                    .build());
        }
    }


    /**
     * Nothing is sent here: the state is set and an undo snackbar shown, and the request goes out
     * when the snackbar hides.
     */
    private void requestExitGroup() {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect to the network. Please check your network connection");
            return;
        }
        // Reset so an undo from an earlier action cannot block this one.
        this.dialogCancelled = false;
        this.processState = 1;
        view.setProgressState(GroupChannelDetailActivity.PROGRESS_STATE.STATE_PROGRESS);
        //we need to show a snackbar with undo option
        snackBarRunnable.configure("Exiting Group", exitUndoMessageListener, exitUndoClickListener);
        handler.post(snackBarRunnable);
    }

    /**
     * Called when exit is undone
     */
    private void onExitUndone() {
        // Unlike the remove and admin undos, this also puts the progress view back to idle,
        // because only the exit flow changes it.
        this.processState = -1;
        this.dialogCancelled = true;
        selectedUser = null;
        view.setProgressState(GroupChannelDetailActivity.PROGRESS_STATE.STATE_IDLE);
    }

    /**
     * Applies a confirmed exit to the local channel data
     */
    private void onExitConfirmed() {
        // The pending timeout is cancelled before anything else so it cannot fire after success.
        handler.removeCallbacks(timeoutRunnable);
        sendSyncRequest();
        this.processState = -1;
        view.setProgressState(GroupChannelDetailActivity.PROGRESS_STATE.STATE_SUCCESS);
        UoloLogger.info("GroupChannelDetailPrese", "OnExitConfirmed. Changin Channel status to isDelted=true");
        // When only one of the user's profiles subscribed, the group is marked deleted locally and
        // the screen finishes.
        if (subscriberIds.size() == 1) {
            this.groupChannel.setGroupDeleted(true);
            this.channelRepository.updateChannelFromInterface(groupChannel);
            this.view.finishWithDefaultResult();
        }
        // The leaving profile is taken off the channel's subscriber and admin lists and off
        // subscriberIds, then the channel is saved; e.g. subscriberIds [c1, c2] with c2 leaving
        // becomes [c1].
        ArrayList<String> subscriberList = this.groupChannel.getSubscriberIds();
        subscriberList.remove(pendingRemoveUserId);
        this.groupChannel.setSubscriberIds(subscriberList);
        ArrayList<String> adminlist = this.groupChannel.getAdminIds();
        adminlist.remove(pendingRemoveUserId);
        this.groupChannel.setAdminIds(adminlist);
        subscriberIds.remove(pendingRemoveUserId);
        this.channelRepository.updateChannelFromInterface(groupChannel);

    }

    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Exit Group");
        dialog.setDescription("Are you sure you want to exit \" " + groupChannel.getDisplayName() + " \" ? You will no longer receive notes from " + groupChannel.getDisplayName() + ".");
        dialog.setPositiveButton("Exit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before requestExitGroup so the undo snackbar is not
                // hidden behind it.
                dialog.dismiss();
                requestExitGroup();
                UoloLogger.info("GroupChannelDetailPrese", "positive");
            }
        });

        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure while dismissing is only logged, so Cancel never ends the screen.
                try {
                    dialog.dismiss();
                    UoloLogger.info("GroupChannelDetailPrese", "onDismiss");
                } catch (Exception e) {
                    UoloLogger.info("GroupChannelDetailPrese", e.toString());
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        });
        dialog.show();
    }

    /**
     * sending leave class request.
     * this method hits websocket server to exit class
     */
    private void sendLeaveGroupRequest() {
        // Without a chosen profile nothing is sent, and processState stays as it was.
        if (pendingRemoveUserId == null) {
            return;
        }
        try {
            // Request shape: the base request for the user plus "request": "leave_group/v3.0" and
            // data {group_id, user_remove_id}.
            JSONObject mainObject = NoteUtils.getBaseRequest(user, App.getInstance());
            mainObject.put("request", "leave_group/v3.0");
            JSONObject dataObject = new JSONObject();
            dataObject.put("group_id", channelId);
            dataObject.put("user_remove_id", pendingRemoveUserId);
            mainObject.put("data", dataObject);
            if (context != null) {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                        .onWebSocketRequest(new WebSocketRequestEvent(2, mainObject.toString()));
            }
            UoloLogger.info("GroupChannelDetailPrese", "Event Posted");
            lastRequestJson = mainObject.toString();
            // The leave flow shows no progress dialog, so onExitConfirmed cancels this timeout.
            handler.postDelayed(timeoutRunnable, 15000);
        } catch (JSONException e) {
            UoloLogger.errorWithException("GroupChannelDetailPrese", "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showConnectionError();
        }

    }

    /**
     * Marks the progress view failed and shows a message snackbar with no undo listeners.
     */
    private void showConnectionError() {
        view.setProgressState(GroupChannelDetailActivity.PROGRESS_STATE.STATE_FAILED);
        snackBarRunnable.configure("Unable To Connect To Server", null, null);
        handler.post(snackBarRunnable);
    }

    private void onRemoveUserClicked() {
        // The target is whichever row the adapter reports as selected; with none the action stops
        // after logging.
        selectedUser = userAdapter.getSelectedUser();
        if (null == selectedUser) {
            UoloLogger.error("GroupChannelDetailPrese", "target user is null");
            return;
        }
        showRemoveDialog(selectedUser);
    }

    private void showRemoveDialog(final UserObject selectedUser) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Remove User")
                .content("Are you sure you want to remove \" " + selectedUser.getFullName() + " \" ?")
                .typeface(boldTypeface, regularTypeface)
                .positiveText("Remove")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Confirming only starts the undo window; the request is sent later from
                        // the snackbar callback.
                        requestRemoveUser(selectedUser);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        view.showDialog(dialog);
    }

    private void requestRemoveUser(final UserObject selectedUser) {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect to the network. Please check your network connection");
            return;
        }
        // State 2 makes the snackbar-hide callback call sendRemoveUserRequest.
        this.processState = 2;
        this.dialogCancelled = false;
        //we need to show a snackbar with undo option
        snackBarRunnable.configure("Removing " + selectedUser.getFullName(),
                removeUndoMessageListener, removeUndoClickListener);
        handler.post(snackBarRunnable);
    }

    private void onRemoveUndone() {
        // Clearing selectedUser makes a late sendRemoveUserRequest log and return.
        this.dialogCancelled = true;
        selectedUser = null;
        this.processState = -1;
    }

    private void sendRemoveUserRequest() {
        // State 2 is set again so the reply handler routes success to onRemovalConfirmed.
        this.processState = 2;
        if (selectedUser == null) {
            UoloLogger.error("GroupChannelDetailPrese", "target user is null");
            return;
        }
        try {
            JSONObject mainObject = NoteUtils.getBaseRequest(user, App.getInstance());
            // Same request name as leaving; the removed member's id goes in user_remove_id instead
            // of one of the user's own profiles.
            mainObject.put("request", "leave_group/v3.0");
            JSONObject dataObject = new JSONObject();
            dataObject.put("group_id", channelId);
            dataObject.put("user_remove_id", selectedUser.getUserId());
            mainObject.put("data", dataObject);
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(2, mainObject.toString()));
            lastRequestJson = mainObject.toString();
            UoloLogger.info("GroupChannelDetailPrese", "Event Posted");
        } catch (JSONException e) {
            UoloLogger.errorWithException("GroupChannelDetailPrese", "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showConnectionError();
            // On a JSON failure it returns before the progress dialog and timeout are created.
            return;
        }

        // Indeterminate, non-cancellable dialog; dismissing it in any way removes the pending
        // timeout.
        progressDialog = new MaterialDialog.Builder(context)
                .content("Processing your request")
                .typeface(boldTypeface, regularTypeface)
                .canceledOnTouchOutside(false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                })
                .progress(true, 0).build();
        progressDialog.setCancelable(false);
        view.showDialog(progressDialog);

        handler.postDelayed(timeoutRunnable, 15000);
    }

    /**
     * Runs on a success reply while state is 2: syncs, drops the member from local storage and the
     * adapter, records the id, then closes the dialog.
     */
    private void onRemovalConfirmed() {
        sendSyncRequest();
        UoloLogger.info("GroupChannelDetailPrese", "onRemovalConfirmed");

        this.processState = -1;
        ChannelUtils.removeUserFromChannel(context, this.channelId, selectedUser.getUserId());
        userAdapter.removeUserById(selectedUser.getUserId());
        removedUserIds = removedUserIds + selectedUser.getUserId() + ",";
        // Dismissing the dialog also removes timeoutRunnable through its dismiss listener.
        progressDialog.dismiss();
        userAdapter.notifyDataSetChanged();
        view.showMessage(selectedUser.getFullName() + " successfully removed");
    }

    private void onMakeAdminClicked() {
        // Same selection rule as removal: the adapter's selected row, or nothing when none is
        // selected.
        selectedUser = userAdapter.getSelectedUser();
        if (null == selectedUser) {
            UoloLogger.error("GroupChannelDetailPrese", "target user is null");
            return;
        }
        showMakeAdminDialog(selectedUser);
    }

    private void showMakeAdminDialog(final UserObject selectedUser) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title("Make Admin")
                .content("Are you sure you want to make " + selectedUser.getFullName() + " an admin of this group?\nThe user will be able to share notes in this group. The user will also have rights to edit group settings and remove users.")
                .typeface(boldTypeface, regularTypeface)
                .positiveText("Make Admin")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        requestMakeAdmin(selectedUser);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        view.showDialog(dialog);
    }

    private void requestMakeAdmin(final UserObject selectedUser) {
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect to the network. Please check your network connection");
            return;
        }
        // State 3 makes the snackbar-hide callback call sendMakeAdminRequest.
        this.processState = 3;
        this.dialogCancelled = false;
        //we need to show a snackbar with undo option
        snackBarRunnable.configure("Making " + selectedUser.getFullName() + " admin",
                makeAdminUndoMessageListener, makeAdminUndoClickListener);
        handler.post(snackBarRunnable);
    }

    private void onMakeAdminUndone() {
        // Clearing selectedUser makes a late sendMakeAdminRequest log and return.
        this.dialogCancelled = true;
        selectedUser = null;
        this.processState = -1;
    }

    private void sendMakeAdminRequest() {
        UoloLogger.info("GroupChannelDetailPrese", "make admin");
        this.processState = 3;
        if (selectedUser == null) {
            UoloLogger.error("GroupChannelDetailPrese", "target user is null");
            return;
        }
        try {
            JSONObject mainObject = NoteUtils.getBaseRequest(user, App.getInstance());
            // Request shape: base request plus "request": "make_admin/v3.0" and data {group_id,
            // user_admin_id}.
            mainObject.put("request", "make_admin/v3.0");
            JSONObject dataObject = new JSONObject();
            dataObject.put("group_id", channelId);
            dataObject.put("user_admin_id", selectedUser.getUserId());
            mainObject.put("data", dataObject);
            if (context != null) {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                        .onWebSocketRequest(new WebSocketRequestEvent(2, mainObject.toString()));
            }
            lastRequestJson = mainObject.toString();
            UoloLogger.info("GroupChannelDetailPrese", "Event Posted");
        } catch (JSONException e) {
            UoloLogger.errorWithException("GroupChannelDetailPrese", "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            showConnectionError();
        }
        // The reply for this request is handled in the code 3 branch of onEventMainThread.
        progressDialog = new MaterialDialog.Builder(context)
                .content("Processing your request")
                .typeface(boldTypeface, regularTypeface)
                .canceledOnTouchOutside(false)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                })
                .progress(true, 0).build();
        progressDialog.setCancelable(false);
        view.showDialog(progressDialog);

        handler.postDelayed(timeoutRunnable, 15000);
    }

    /**
     * The synced flag marks the member as admin in the adapter; replaceUser swaps in the updated
     * object before the list refreshes.
     */
    private void onMakeAdminConfirmed() {
        UoloLogger.info("GroupChannelDetailPrese", "onMakeAdminConfirmed");
        this.processState = -1;
        selectedUser.setSynced(true);
        userAdapter.replaceUser(selectedUser);
        progressDialog.dismiss();
        userAdapter.notifyDataSetChanged();
        view.showMessage(selectedUser.getFullName() + " successfully made admin");
    }

    /**
     * Shared by timeouts and failed replies: only the exit flow uses the progress view, so only
     * state 1 marks it failed; any open progress dialog is closed and the state goes idle.
     */
    private void resetProcessState() {
        if (this.processState == 1) {
            view.setProgressState(GroupChannelDetailActivity.PROGRESS_STATE.STATE_FAILED);
        }
        if (progressDialog != null && !progressDialog.isCancelled()) {
            progressDialog.dismiss();
        }
        this.processState = -1;
    }

    /**
     * Passes the last request back to the websocket client in a code 4 event, then resets and
     * tells the user to retry.
     */
    private void onRequestTimeout() {
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                .onWebSocketRequest(new WebSocketRequestEvent(4, lastRequestJson));
        resetProcessState();
        view.showMessage("Unable to process your request. Please try again later.");
    }

    /**
     * @param event event that has been returned
     */
    public void onEventMainThread(ResponseEvent event) {
        UoloLogger.info("GroupChannelDetailPrese", "event: " + event.getMessage());
        if (1 == event.getCode()) {
            String message = event.getMessage();
            try {
                JSONObject jsonObject = new JSONObject(message);
                // getInt throws JSONException when "success" is missing, which lands in the catch
                // and then resetProcessState.
                int success = jsonObject.getInt("success");
                if (success == 1) {
                    if (processState == 1) {
                        onExitConfirmed();
                    } else if (processState == 2) {
                        onRemovalConfirmed();
                    } else {
                        UoloLogger.error("GroupChannelDetailPrese", "current process = " + String.valueOf(processState));
                        resetProcessState();
                    }
                    return;
                }
            } catch (JSONException e) {
                UoloLogger.errorWithException("GroupChannelDetailPrese", "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            resetProcessState();
        } else if (3 == event.getCode()) {
            String message = event.getMessage();
            try {
                JSONObject jsonObject = new JSONObject(message);
                int success = jsonObject.getInt("success");
                if (success == 1) {
                    onMakeAdminConfirmed();
                    return;
                }
            } catch (JSONException e) {
                UoloLogger.errorWithException("GroupChannelDetailPrese", "JSONException", e);
                UoloLogger.errorWithException("GroupChannelDetailPrese", "exception in websocket connect", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
            resetProcessState();
        }

        // Reached by every path that does not return early above.
        showConnectionError();
    }

    @Override
    public void onCameraSelected() {
        view.closeImagePicker();
        // The picker is closed first and the permission request follows 300 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestCameraPermission();
            }
        }, 300);
    }

    @Override
    public void onGallerySelected() {
        view.closeImagePicker();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestStoragePermission();
            }
        }, 300);
    }

    @Override
    public void onRemoveSelected() {
        // Only closes the picker; the picture is left unchanged.
        view.closeImagePicker();
    }

    /**
     * @param intent result obtained from camera
     */
    @Override
    public void onCameraResult(Intent intent) {
        // The camera hands back a file path in the "filename" extra; it becomes profileImagePath
        // for crop and upload.
        profileImagePath = intent.getStringExtra("filename");
        if (profileImagePath == null || profileImagePath.isEmpty()) {
            UoloLogger.error("GroupChannelDetailPrese", "file is empty");
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        Uri uri = Uri.fromFile(new File(profileImagePath));
        // Source and destination are the same file, so the crop replaces the photo in place.
        Uri destUri = Uri.fromFile(new File(profileImagePath));
        view.cropImage(uri, destUri);
    }

    /**
     * @param intent result obtained from gallery
     */
    @Override
    public void onGalleryResult(Intent intent) {
        final Uri imageUri = intent.getData();
        if (imageUri == null) {
            view.showMessage("Something went wrong. Please try again");
            UoloLogger.error("GroupChannelDetailPrese", "null uri");
            return;
        }

        // Orientation and screen size are read here, on the calling thread, before the work moves
        // to a background thread.
        int orientation = MediaUploaderModel.getExifOrientation(context, imageUri);
        final int screenHeight = DisplayUtils.getScreenHeight(context);
        final int screenWidth = DisplayUtils.getScreenWidth(context);

        // Decoding and saving run on a new thread; every view call is posted to handler, which
        // onCreate created, so it runs on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileDescriptor imageDescriptor = null;
                InputStream imageStream = null;
                try {
                    imageStream = context.getContentResolver().openInputStream(imageUri);
                    // Any failure here, including the cast, leaves imageDescriptor null before
                    // decoding.
                    FileInputStream fis = (FileInputStream) imageStream;
                    imageDescriptor = fis.getFD();
                } catch (Exception e) {
                    UoloLogger.errorWithException("GroupChannelDetailPrese", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
                // The bitmap is decoded with the orientation and limited by the screen size.
                final Bitmap bitmap = mediaUploaderModel.decodeBitmapFromDescriptor(imageDescriptor,
                        orientation, screenWidth, screenHeight);
                // The stream is closed only after decoding, because the descriptor belongs to it.
                FileUtils.closeQuietly(imageStream);
                try {
                    // The returned path becomes profileImagePath, and the crop overwrites that
                    // same file.
                    profileImagePath = mediaUploaderModel.saveBitmap(bitmap, false, true);
                    if (profileImagePath == null || profileImagePath.isEmpty()) {
                        UoloLogger.error("GroupChannelDetailPrese", "filepath not present");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.showMessage("Something went wrong. Please try again");
                            }
                        });
                        return;
                    }
                    final Uri uri = Uri.fromFile(new File(profileImagePath));
                    final Uri destUri = Uri.fromFile(new File(profileImagePath));

                    UoloLogger.info("GroupChannelDetailPrese", "uri: " + uri.toString());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.cropImage(uri, destUri);
                        }
                    });
                } catch (FileNotFoundException e) {
                    UoloLogger.errorWithException("GroupChannelDetailPrese", "FileNotFoundException", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showMessage("Something went wrong. Please try again");
                        }
                    });
                }
                // The bitmap is recycled once this thread is done with it, whatever the save
                // outcome.
                if (null != bitmap) {
                    Log.e("RECYCLE BITMAP", "3");
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * @param intent result obtained from crop
     */
    @Override
    public void onCropResult(Intent intent) {
        // Only a non-null crop output is required; the upload reads profileImagePath, which is the
        // crop destination.
        Uri uri = Crop.getOutput(intent);
        UoloLogger.info("GroupChannelDetailPrese", "crop uri: " + uri);
        if (uri == null) {
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect. Please check your network connection.");
            return;
        }
        // The updating indicator is shown before the upload and hidden on every path of the upload
        // callback.
        view.showUpdatingProfile();
        uploadGroupImage();
    }

    private void uploadGroupImage() {
        File imageFile = new File(this.profileImagePath);
        // Uploads the image for this channel; the reply is expected as
        // response.group.profilepicpath.
        mediaUploaderModel.uploadGroupUpdate(groupChannel.getChannel(), user, imageFile, new UploaderCallback() {
            @Override
            public void onNoteSuccess(JsonObject reponse, String requestCode, User user, Note note) {
            }

            @Override
            public void onSuccess(JsonObject responseObject, String type) {
                UoloLogger.info("GroupChannelDetailPrese", "on Success");
                try {
                    JsonObject object = responseObject.get("response").getAsJsonObject();
                    object = object.get("group").getAsJsonObject();
                    String profileUrl = object.get("profilepicpath").getAsString();
                    UoloLogger.info("GroupChannelDetailPrese", "profile path: " + profileUrl);
                    updateGroupPicture(profileUrl);
                    return;
                } catch (Exception e) {
                    UoloLogger.errorWithException("GroupChannelDetailPrese", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
                view.hideUpdatingProfile();
                view.showMessage("Unable to upload image. Please try again in a while");
            }

            @Override
            public void onError(Exception e, String requestType) {
                UoloLogger.errorWithException("GroupChannelDetailPrese", "onError", e);
                view.hideUpdatingProfile();
                view.showMessage("Unable to upload image. Please try again in a while.");
            }
        });
    }

    private void updateGroupPicture(String profilePicUrl) {
        // Both the local file path and the server URL are stored on the channel before it is
        // saved.
        Channel channel = groupChannel.getChannel();
        channel.profile_pic_local_path = profileImagePath;
        channel.profile_pic_url = profilePicUrl;

        channelRepository.updateChannel(channel);
        if (null != context) {
            // The websocket client is told about the change with an empty code 3 event.
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(3, ""));
        }
        // groupChannel is rebuilt from the updated channel so loadProfilePicture sees the new URL.
        groupChannel = new GroupChannelObject(context, channel);
        loadProfilePicture();
        view.hideUpdatingProfile();
    }

    /**
     * Shows the group picture, with the avatar or a letter tile as placeholder
     */
    private void loadProfilePicture() {
        //we need to generate avatar
        Bitmap avatarBitmap = userObject.getAvatar();
        // With no avatar bitmap, a tileSize square tile is drawn from the group's display name.
        if (avatarBitmap == null) {
            avatarBitmap = letterTileProvider.createTileBitmap(groupChannel.getDisplayName(),
                    groupChannel.getDisplayName(), tileSize, tileSize, true);
        }

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), avatarBitmap);
        // With a remote URL, Picasso shows the drawable while loading and on failure; without one,
        // the drawable is shown as is.
        if (!TextUtils.isEmpty(groupChannel.getProfilePicUrl())) {
            Picasso.get().load(groupChannel.getProfilePicUrl())
                    .placeholder(drawable)
                    .error(drawable)
                    .into(view.getDisplayPictureView());
        } else {
            view.getDisplayPictureView().setImageDrawable(drawable);
        }
    }

    /**
     * Only admins see hints, and at most one per call: the group code hint first, the invite hint
     * on a later visit. Each flag is cleared when its hint is shown, so each hint appears once.
     */
    private void showFtueTutorials() {
        if (userObject == null) {
            return;
        }
        if (userObject.isSynced()) {
            FTUEPrefUtils prefUtils = FTUEPrefUtils.getInstance();
            // getInstance can return null before the preferences are set up, so they are created
            // here.
            if (prefUtils == null) {
                prefUtils = FTUEPrefUtils.init(context);
            }
            boolean showGroupCodeTutorialPref = prefUtils.getBoolean("show_group_code", true);
            UoloLogger.info("GroupChannelDetailPrese", "show group code hint pref value: " + showGroupCodeTutorialPref);
            if (showGroupCodeTutorialPref) {
                view.showGroupCodeTutorial();
                prefUtils.putBoolean("show_group_code", false);
            } else {
                boolean showInviteTutorialPref = prefUtils.getBoolean("show_invite_parents", true);
                if (showInviteTutorialPref) {
                    view.showInviteTutorial();
                    prefUtils.putBoolean("show_invite_parents", false);
                }
            }

        }
    }

    @Override
    public void onInviteTutorialRequested() {
        FTUEPrefUtils prefUtils = FTUEPrefUtils.getInstance();
        if (prefUtils == null) {
            prefUtils = FTUEPrefUtils.init(context);
        }

        // Uses the same flag as showFtueTutorials, so the invite hint appears once across both
        // paths.
        boolean showInviteTutorialPref = prefUtils.getBoolean("show_invite_parents", true);
        if (showInviteTutorialPref) {
            view.showInviteTutorial();
            prefUtils.putBoolean("show_invite_parents", false);
        }
    }

    /**
     * The invite hint is the last one, and its flag was cleared when it was shown, so nothing
     * follows it.
     */
    @Override
    public void onInviteTutorialDismissed() {
    }

    @Override
    public void onImageRemoveConfirmed() {

    }

    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        // Fetch events from UserObject instances go straight to the websocket client; the
        // application context must be an App.
        UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(event);
    }

    private void sendSyncRequest() {
        // Sent with an empty code 6 payload after a confirmed exit or removal.
        UoloWebSocketClient.getInstance((App) context.getApplicationContext())
                .onWebSocketRequest(new WebSocketRequestEvent(6, ""));
    }

    /**
     * Controls the long-press menu on member rows through the inflater it returns.
     */
    private class UserContextCallback implements ContextMenuCallback {
        @Override
        public MenuInflater getMenuInflater(int which) {
            // The menu is offered only while no action is pending and the user is admin; otherwise
            // null is returned.
            if (processState == -1 && userObject.isSynced()) {
                return menuInflater;
            } else {
                return null;
            }
        }

        @Override
        public int getMenuResId(int which) {
            // Every row type gets the same menu.
            switch (which) {
                case 1:
                default:
                    return R.menu.menu_userlist_non_admin_user;
            }
        }
    }

    /**
     * Shows the configured message with an undo action, using the Material Snackbar from Android O
     * on and the SnackBar library before it.
     */
    private class SnackBarRunnable implements Runnable {

        private String message;
        private SnackBar.OnMessageClickListener messageClickListener;
        private View.OnClickListener clickListener;

        /**
         * Must be called before each post; the next run uses whatever values were set last.
         */
        public void configure(String message, SnackBar.OnMessageClickListener messageClickListener,
                              View.OnClickListener clickListener) {
            this.message = message;
            this.clickListener = clickListener;
            this.messageClickListener = messageClickListener;
        }

        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.showSnackbarWithUndo(message, clickListener);
            } else {
                view.showSnackBarWithUndo(message, messageClickListener);
            }
        }
    }
}
