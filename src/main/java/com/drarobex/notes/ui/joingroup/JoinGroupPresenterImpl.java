/*
 * Drives the join-a-group flow. start loads the user, registers on the default EventBus and pings
 * the web socket; joinGroup checks the code, may ask which family member joins, and sends a
 * "join_group/v3.0" request through UoloWebSocketClient. The reply comes back to onEvent as a
 * WebSocketResponseEvent with code 44 and is handled one second later. On success the group is
 * stored in ChannelRepository and added to the user's subscribed channels, then a dialog offers to
 * open it. start must run before joinGroup, because userObject, userRepository and handler are set
 * only there, and progressState plus requestTime let checkTimeout resend a request still pending
 * after 15 seconds.
 */
package com.drarobex.notes.ui.joingroup;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupPresenterImpl implements ServerFetchRequest,JoinGroupPresenter {
    User user;
    private JoinGroupView view;
    private UserRepository userRepository;
    private UserObject userObject;
    private String userId;
    private final Context context;
    /**
     * How many milliseconds a request may stay in STATE_PROGRESS before checkTimeout resends it.
     */
    private final int timeoutMs = 15000;
    private ChannelRepository channelRepository;
    /**
     * The last state reported to the view. STATE_PROGRESS blocks joinGroup until a reply or a send
     * failure moves it on.
     */
    private JoinGroupActivity.PROGRESS_STATE progressState = JoinGroupActivity.PROGRESS_STATE.STATE_IDLE;
    private EventBus eventBus;
    private boolean isTeacher = false;
    private Handler handler;
    private boolean isLoading = false;
    private boolean paused = false;
    /**
     * Set when a join succeeds while paused. onResume then shows the dialog for pendingChannel.
     */
    private boolean hasPendingResult = false;
    private Channel pendingChannel;
    /**
     * Starts at -1, meaning nothing chosen in the member chooser. Row 0 is the user; row k is the
     * child id at index k-1.
     */
    private int selectedUserIndex = -1;
    private Typeface regularTypeface,boldTypeface;
    private boolean forceCreate = false;
    /**
     * The payload and send time of the last join request, kept so checkTimeout can resend it and
     * measure its age.
     */
    private String requestPayload;
    private Date requestTime;
    /**
     * True only while a non-forced help hint shown by handleInitialHelp is waiting to be
     * dismissed.
     */
    private boolean showingHelp = false;

    public JoinGroupPresenterImpl(JoinGroupView view, Context context) {
        this.view = view;
        this.context = context;
        regularTypeface = TypefaceUtils.getTypeface(this.context,1);
        boldTypeface = TypefaceUtils.getTypeface(this.context,5);
    }

    @Override
    public void start(final Bundle args) {
        // A null Bundle ends the screen before any bus registration or socket traffic.
        if(args==null){
            view.finishWithError();
            return;
        }
        eventBus = EventBus.getDefault();
        registerBus();
        if(context!=null) {
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(1, ""));
        }

        view.showError("Join Group Activity");
        view.showProgress();
        userRepository = new UserRepository(context);
        userId = args.getString("user_id");
        // A missing id or an unknown user ends the screen. The bus registration made above is left
        // to destroy to undo.
        if (userId == null) {
            view.finishWithError();
            return;
        }
        user = userRepository.getUserById(userId);
        if (user == null) {
            view.finishWithError();
            return;
        }

        userObject = new UserObject(user, userId, this);

        String roleId = userObject.getRoleId();

        // The role counts only when it is a non-empty numeric string equal to
        // NoteUtils.ROLE_TEACHER. For example, a role "abc" leaves isTeacher false instead of
        // throwing NumberFormatException.
        if (roleId != null && !roleId.isEmpty()) {
            if (ValidationUtils.isNumeric(roleId)) {
                int role = Integer.valueOf(userObject.getRoleId());
                if (role == NoteUtils.ROLE_TEACHER) {
                    isTeacher = true;
                }
            }
        }

        // This handler is bound to the thread that called start. It also delays response handling
        // in onEvent, so replies are processed on that same thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleInitialHelp(args);
            }
        }, 800);
    }

    @Override
    public void registerBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }

        // Checked first because greenrobot EventBus throws if the same subscriber registers twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void unregisterBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Looks the code up upper-cased in the local channel table. An unknown code, a deleted group
     * or a null userObject all count as not a member. Only a live group whose id is already in the
     * subscribed list blocks a new request.
     */
    private boolean isAlreadyMember(final String groupCode) {
        if (channelRepository == null) {
            channelRepository = new ChannelRepository(context);
        }
        Channel channel = channelRepository.getChannelByUniqueCode(groupCode.toUpperCase());

        if (channel == null || channel.isgroupdelted) {
            return false;
        }

        if (userObject != null && userObject.getSubscribedChannelList().contains(channel.id)) {
            return true;
        }
        return false;
    }

    private void sendJoinRequest(final String groupCode, final String useridJoin) {
        try {
            // The base request comes from the current user. The request name, the upper-cased
            // group code and the id of the member who is joining are added to it.
            JSONObject obj = NoteUtils.getBaseRequest(userObject, App.getInstance());
            obj.put("request", "join_group/v3.0");
            obj.put("groupcode", groupCode);
            obj.put("userid_join", useridJoin);

            WebSocketRequestEvent wsEvent = new WebSocketRequestEvent(2, obj.toString());

            // Stamped before sending so that checkTimeout measures the age from the moment of
            // sending.
            requestTime = new Date();
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(wsEvent);
            requestPayload = obj.toString();
            UoloLogger.info("JoinGroupPresenter", "request sent: " + wsEvent.getMessage());
            // Stays in STATE_PROGRESS until handleResponse or saveGroupResponse reports success or
            // failure.
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_PROGRESS;
            view.updateProgress(progressState);
        } catch (JSONException e) {
            UoloLogger.errorWithException("JoinGroupPresenter", "JSONException", e);
            UoloLogger.error("JoinGroupPresenter", "Unable to send request");
            view.showMessage("Unable to Connect to the server");
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
            view.updateProgress(progressState);
        }
    }

    private void showJoinSuccessDialog(final Channel channel) {
        // While paused, no dialog is built and the channel is kept for onResume. A second success
        // while paused replaces the first.
        if (paused) {
            // shown again from onResume
            hasPendingResult = true;
            pendingChannel = channel;
            return;
        }

        String msgGroupName = "Congratulations! You have successfully joined the group: " + channel.name + ".\nYour group's unique code is";

        // The message is a fixed sentence followed by the group name in green, bold and 1.2 times
        // larger. Each of the three spans covers the whole name, from 0 to its length.
        SpannableStringBuilder notifyTextSpb = new SpannableStringBuilder("Congratulations! You have successfully joined the group: ");
        ForegroundColorSpan spanColor = new ForegroundColorSpan(context.getResources().getColor(R.color.green_primary));
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

        RelativeSizeSpan spanRelativeSize = new RelativeSizeSpan(1.2f);
        SpannableStringBuilder courseNameSp = new SpannableStringBuilder(channel.name);
        courseNameSp.setSpan(spanColor, 0, courseNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        courseNameSp.setSpan(boldStyle, 0, courseNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        courseNameSp.setSpan(spanRelativeSize, 0, courseNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        notifyTextSpb.append(courseNameSp);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(channel.name)
                .content(notifyTextSpb)
                .typeface(regularTypeface, boldTypeface)
                .positiveText("Go To Group")
                .negativeText("Dismiss")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, including the one after either button, ends the screen
                        // through the view's goBack.
                        view.goBack();
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The channel is opened first; the dismiss that follows then also fires
                        // the goBack listener.
                        openChannel(channel.id);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                }).build();

        view.showDialog(dialog);
    }

    private void openChannel(String channelId) {
        Bundle args = new Bundle();
        args.putString("channel_id", channelId);
        args.putString("user_id", getUserId());
        view.navigateWithResult(args, 92);
    }

    private void saveGroupResponse(final JSONObject object) {
        try {
            // The reply must hold response.group. A missing key throws JSONException and is
            // reported as a failure.
            JSONObject responseObj = object.getJSONObject("response");
            JSONObject groupObj = responseObj.getJSONObject("group");
            final Channel channel = NoteUtils.parseChannel(groupObj);
            if (channelRepository == null) {
                channelRepository = new ChannelRepository(context);
            }
            // Updates the channel if its id is already stored, or inserts it otherwise, so a
            // repeated join leaves a single row.
            if (channelRepository.existsChannel(channel.id)) {
                channelRepository.updateChannel(channel);
            } else {
                channelRepository.addChannel(channel);
            }

            UoloLogger.info("JoinGroupPresenter", "Old Channles "+userObject.getSubscribedChannelSetText());
            // The user is reloaded from the repository, so the new channel is added to the stored
            // record rather than to the copy built in start.
            user = userRepository.getUserById(userId);
            userObject = new UserObject(user, userId, this);
            UoloLogger.info("JoinGroupPresenter", userObject.getSubscribedChannelSetText());
            // The return of addSubscribedChannel is only logged. The changed userObject is then
            // written back on the next line.
            UoloLogger.info("JoinGroupPresenter", "new channels: " + userObject.addSubscribedChannel(channel.id));
            userRepository.updateUserObject(userObject);
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_SUCCESS;
            view.updateProgress(progressState);
            // Order after a save: success state, navigateToGroup, the success dialog (possibly
            // held back), then a result of 91, 1 and the channel id.
            view.navigateToGroup();
            showJoinSuccessDialog(channel);
            UoloLogger.info("JoinGroupPresenter", "create group: set result");
            view.setActivityResult(91, 1, channel.id);
            return;

        } catch (JSONException e) {
            UoloLogger.errorWithException("JoinGroupPresenter", "JSONException", e);
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
            view.updateProgress(progressState);
            view.showMessage("Unable to connect to the server. Kindly Try again");
        } catch (ParseException e) {
            // Like the JSON failure, this marks the join failed.
            UoloLogger.errorWithException("JoinGroupPresenter", "ParseException", e);
            Crashlytics.logException(e);
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
            view.updateProgress(progressState);
            view.showMessage("Unable to connect to the server. Kindly Try again");
            return;
        }
    }

    private void handleResponse(final WebSocketResponseEvent event) {
        UoloLogger.info("JoinGroupPresenter", "parse response");
        JSONObject object;
        try {
            object = new JSONObject(event.getMessage());
            // success 1 goes to saveGroupResponse. Otherwise response_code separates an unknown
            // group code from any other error. Missing keys or bad JSON fall into the catch, and
            // every path ends in SUCCESS or FAILED.
            int success = object.getInt("success");
            if (success == 1) {
                UoloLogger.info("JoinGroupPresenter", "save group data");
                saveGroupResponse(object);
                return;
            } else {
                int errCode = object.getInt("response_code");
                if (errCode == NoteUtils.WRONG_GROUP_CODE) {
                    progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
                    view.updateProgress(progressState);
                    view.showMessage("No such group exists");
                } else {
                    // other error code
                    UoloLogger.error("JoinGroupPresenter", "success is 0");
                    progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
                    view.updateProgress(progressState);
                    view.showMessage("Unable To connect to server");
                }
                return;
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException("JoinGroupPresenter", "JSONException", e);
            progressState = JoinGroupActivity.PROGRESS_STATE.STATE_FAILED;
            view.updateProgress(progressState);
            view.showMessage("Unable to connect to the server. Kindly try again");
            return;
        }

    }

    /**
     * Called by EventBus for each posted WebSocketResponseEvent while this presenter is
     * registered.
     */
    public void onEvent(final WebSocketResponseEvent event) {
        UoloLogger.info("JoinGroupPresenter", "onEvent");
        UoloLogger.info("JoinGroupPresenter", event.getMessage() + " " + event.getCode());
        // Empty messages are dropped before the code is even checked.
        if (event.getMessage().isEmpty()) {
            return;
        }

        switch (event.getCode()) {
            // Only code 44 is handled, 1000 ms later on the handler from start. Every other code
            // is only logged.
            case 44: {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(event);
                    }
                }, 1000);
                return;
            }
            default:
                UoloLogger.error("JoinGroupPresenter", "event: " + event.getCode());
                break;
        }
    }

    @Override
    public void joinGroup() {
        // Refuses a second join while one is still in flight.
        if (progressState == JoinGroupActivity.PROGRESS_STATE.STATE_PROGRESS) {
            UoloLogger.error("JoinGroupPresenter", "in process");
            return;
        }
        // Checks run in this order: empty, length exactly 5, already a member, then network. For
        // example, " ab12c " trims to "ab12c", has length 5, and is sent as "AB12C".
        final String groupCode = view.getGroupCode().trim();
        if (groupCode.isEmpty()) {
            view.showMessage("Please provide a group code");
            return;
        }

        if (groupCode.length() != 5) {
            view.showMessage("Invalid Group Code");
            return;
        }

        if (isAlreadyMember(groupCode)) {
            view.showMessage("You have already joined the group.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect. Please check your newtork connection");
            return;
        }

        // A user with no children joins as themself with no chooser shown.
        if (userObject.getChildReferenceList().isEmpty()) {
            sendJoinRequest(groupCode.toUpperCase(), userObject.getUserId());
            return;
        }

        // the user himself first, then his children
        final String[] items = new String[userObject.getChildReferenceList().size()+1];

        final String selfName = userObject.getFullName();
        items[0] = selfName;

        for (int i = 0; i < userObject.getChildReferenceList().size(); i++) {

            User childUser = userRepository.getUserById(userObject.getChildReferenceList().get(i));
            // Each child's row is fname, a space and lname from that child's stored user record.
            items[i + 1] = childUser.fname + " " + childUser.lname;
        }

        // Reset so a choice from an earlier chooser is not carried over.
        selectedUserIndex = -1;

        new MaterialDialog.Builder(context)
                .title("Join Group As")
                .items(items)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        UoloLogger.info("JoinGroupPresenter", "pos " + which);
                        selectedUserIndex = which;
                        if (selectedUserIndex != -1) {
                            String userIdJoin;
                            if (selectedUserIndex == 0) {
                                userIdJoin = userObject.getUserId();
                            } else {
                                userIdJoin = userObject.getChildReferenceList().get(selectedUserIndex - 1);
                            }
                            sendJoinRequest(groupCode.toUpperCase(), userIdJoin);

                            return true;
                        }
                        return false;
                    }
                })
                .typeface(regularTypeface,boldTypeface)
                .content("Select the user with which you would like to join the group")
                .positiveText("Select")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    // Left empty; the choice is handled by the single-choice callback above.
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                    }
                })
                .show();

    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void destroy() {
        // Unregisters from the bus and releases both repositories' databases. The presenter should
        // not be used after this.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (userRepository != null) {
            userRepository.resetDatabase();
        }
        if (channelRepository != null) {
            channelRepository.releaseDatabase();
        }
    }

    @Override
    public void onResume() {
        // Cleared before the deferred dialog is shown, so showJoinSuccessDialog does not defer it
        // again.
        paused = false;
        if (hasPendingResult) {
            hasPendingResult = false;
            showJoinSuccessDialog(pendingChannel);
        }
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public boolean checkTimeout(){
        // Returns false only while a request is in progress and less than 15000 ms old. For
        // example, a request sent 16000 ms ago is resent with code 4 and true is returned. With no
        // pending request it returns true and sends nothing.
        if (progressState == JoinGroupActivity.PROGRESS_STATE.STATE_PROGRESS &&
                requestTime!=null) {
            Date now = new Date();
            long diff = now.getTime() - requestTime.getTime();
            if (diff < timeoutMs) {
                return false;
            } else {
                if(requestPayload!=null && context!=null) {
                    UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(4, requestPayload));
                }else{
                    UoloLogger.error("JoinGroupPresenter","request string is null");
                }
                return true;
            }
        }
        return true;
    }

    private void handleInitialHelp(final Bundle args) {
        // With force_create_group set, the hint is shown forced on every start. Otherwise it shows
        // only while the "show_create_group" preference is true, which defaults to true.
        forceCreate = args.getBoolean("force_create_group",false);

        if(forceCreate) {
            view.showCreateGroupHint(true);
        } else{
            FTUEPrefUtils ppUtils = FTUEPrefUtils.getInstance();
            if(ppUtils==null){
                ppUtils = FTUEPrefUtils.init(context);
            }

            boolean showHelp = ppUtils.getBoolean("show_create_group",true);
            UoloLogger.info("JoinGroupPresenter","showHelp: "+showHelp);
            if(showHelp){
                view.showCreateGroupHint(false);
                showingHelp = true;
                // Cleared as soon as the hint is shown, so later starts skip it even if it is
                // never dismissed.
                ppUtils.putBoolean("show_create_group",false);
            }
        }
    }


    @Override
    public void onHelpDismissed() {
        // Acts only for a hint this presenter showed unforced. Dismissing a forced hint never set
        // showingHelp, so it does nothing here.
        if(showingHelp){
            showingHelp = false;
            FTUEPrefUtils ppUtils = FTUEPrefUtils.getInstance();
            if(ppUtils==null){
                ppUtils = FTUEPrefUtils.init(context);
            }
            ppUtils.putBoolean("show_create_group",false);
            view.onHelpDismissed();
        }
    }

    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        // Forwards fetch requests from UserObject, which was built with this presenter as its
        // ServerFetchRequest, to the web socket client.
        if (context != null) {
            UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(event);
        }
    }
}
