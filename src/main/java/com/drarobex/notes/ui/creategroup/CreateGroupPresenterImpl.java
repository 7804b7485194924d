/*
 * Validates the form, sends a create-group request over the WebSocket client and turns the
 * asynchronous reply into stored data and view updates. createGroup checks the name, the user and
 * the network, rejects names that match a subscribed group and records the request before the
 * state becomes loading. Replies arrive on the EventBus at onEvent. Those with code 45 are handled
 * a second later on the handler, where a success is written to the channel and user repositories
 * by saveGroup. The state field is shared by createGroup, checkPendingRequest and the reply
 * handlers, and release must be called to unregister from the bus.
 */
package com.drarobex.notes.ui.creategroup;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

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
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupPresenterImpl implements ServerFetchRequest, CreateGroupPresenter {

    private ChannelRepository channelRepository;
    private UserRepository userRepository;

    /**
     * Created in the constructor, so delayed reply handling runs on the looper of the thread that
     * built the presenter, which is the fragment's main thread.
     */
    private Handler handler;

    private UserObject userObject;
    /**
     * Built once on the first createGroup call that gets past the network check, then reused for
     * the duplicate-name check on later taps.
     */
    private ArrayList<Channel> channels;

    /**
     * Kept with requestTime so checkPendingRequest can resend the same request text once the first
     * attempt is old enough.
     */
    private String requestBody;
    private Date requestTime;

    // 0 = idle, 1 = loading, 2 = error, 3 = complete
    private int state = 0;
    private boolean responseReceived = false;
    /**
     * paused is set between pause and resume, and a success dialog requested during that time is
     * parked through dialogPending and pendingChannel until resume.
     */
    private boolean paused = false, dialogPending = false;

    private Context context;
    private CreateGroupView view;

    private Channel pendingChannel;
    private EventBus eventBus;
    private Typeface regularTypeface;
    private Typeface boldTypeface;


    public CreateGroupPresenterImpl(CreateGroupView view, Context context) {
        this.context = context;
        this.view = view;

        eventBus = EventBus.getDefault();
        // Registration is what makes onEvent receive WebSocketResponseEvent posts; release undoes
        // it.
        eventBus.register(this);

        handler = new Handler();
    }

    @Override
    public void createGroup() {
        // Ignores the call while a request is loading, so a double tap cannot send two create
        // requests.
        if (state == 1) return;
        // Trimming first means a name of only spaces has length 0 and is rejected by the check
        // below.
        String name = view.getGroupName().trim();
        String description = view.getDescription().trim();

        // Validate data
        if (name.length() < 1) {
            view.showMessage("Group name must be at least 1 characters long");
            return;
        }
        if (userRepository == null)
            userRepository = new UserRepository(context);
        // Get User
        String userId = view.getUserId();
        if (userId == null) {
            view.showMessage("Unable To Process your request.");
            view.dismissView();
            return;
        }
        // The user record is looked up once and cached as userObject, which also receives this
        // presenter as its ServerFetchRequest.
        if (userObject == null) {
            User user = userRepository.getUserById(userId);
            if (user == null) {
                view.showMessage("Unable To Process your request.");
                view.dismissView();
                return;
            }
            userObject = new UserObject(user, userId, this);
        }

        //check for internet connectivity
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Please check your network connection.");
            return;
        }

        // get existing groups
        if (channels == null) {
            channels = new ArrayList<>();
            ArrayList<String> allChannels = userObject.getSubscribedChannelList();
            if (channelRepository == null)
                channelRepository = new ChannelRepository(context);

            // Ids with no stored channel are skipped, so the list holds only channels that exist
            // in the repository.
            for (String g : allChannels) {
                Channel channel = channelRepository.getChannelById(g);
                if (channel != null)
                    channels.add(channel);
            }
        }
        // Check if group exists

        for (Channel group : channels) {
            // The comparison ignores case: with a subscribed group "Maths", typing "maths" is
            // rejected with "maths - group already exists".
            if (group.name.toLowerCase().equals(name.toLowerCase())) {
                view.showMessage(name + " - group already exists");
                return;
            }
        }

        try {
            // Build request and send to WebSocket
            JSONObject requestObject = NoteUtils.getBaseRequest(userObject, App.getInstance());
            requestObject.put("request", "create_group/v3.0");

            JSONObject groupObject = new JSONObject();
            groupObject.put("name", name);
            groupObject.put("description", description);
            requestObject.put("group", groupObject);

            // The request is sent only when a context exists, but the request text, the time and
            // the loading state are recorded either way.
            if (context != null)
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, requestObject.toString()));
            requestBody = requestObject.toString();
            requestTime = new Date();
            // Setting loading after the send arms both the double-tap guard and the 15-second
            // window in checkPendingRequest.
            state = 1;
            view.setProgressState(state);


        } catch (JSONException e) {
            UoloLogger.errorWithException("CreateGroupPresenter", "JSONException", e);
            view.showMessage("Something terribly went wrong. Tre again");
        }

    }

    @Override
    public void release() {
        eventBus.unregister(this);
        if (userRepository != null)
            userRepository.resetDatabase();
        if (channelRepository != null)
            channelRepository.releaseDatabase();

    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
        // Shows a success dialog that was requested while paused, now that the screen is visible
        // again.
        if (dialogPending) {
            dialogPending = false;
            showSuccessDialog(pendingChannel);
        }
    }

    @Override
    public boolean checkPendingRequest() {
        // Example: a request sent 10 s ago gives false, so the screen stays. After 20 s the stored
        // request text is sent again with code 4 and true is returned, while the state stays
        // loading. With no request in flight it always returns true.
        if (state == 1 && requestTime != null) {
            Date now = new Date();
            if (now.getTime() - requestTime.getTime() < 15000L)
                return false;
            else {
                if (requestBody != null)
                    UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(4, requestBody));
                else
                    UoloLogger.error("CreateGroupPresenter", "request string is null");
                return true;
            }
        }
        return true;
    }

    private void showSuccessDialog(final Channel channel) {
        // While paused, only the channel is stored; resume calls this method again once the screen
        // is back.
        if (paused) {
            dialogPending = true;
            this.pendingChannel = channel;
            return;
        }
        final String message = "Congratulations! You have successfully create a new group: " + channel.name +
                ".\nYour group's unique code is";
        // Builds the content as spans: the group name is green, bold and 1.2 times larger, and the
        // unique code is green and bold. CharacterStyle.wrap gives the code its own span objects,
        // because one span instance can be attached to only one range.
        SpannableStringBuilder sb = new SpannableStringBuilder("Congratulations! You have successfully created a new group: ");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(this.context.getResources().getColor(R.color.green_primary));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
        SpannableStringBuilder ssbGroupName = new SpannableStringBuilder(channel.name);
        ssbGroupName.setSpan(colorSpan, 0, ssbGroupName.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbGroupName.setSpan(boldSpan, 0, ssbGroupName.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbGroupName.setSpan(relativeSizeSpan, 0, ssbGroupName.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(ssbGroupName);

        SpannableStringBuilder ssbCode = new SpannableStringBuilder();
        sb.append("\n\nYour group's unique code is: ");
        ssbCode = new SpannableStringBuilder(channel.unique_code);
        ssbCode.setSpan(CharacterStyle.wrap(colorSpan), 0, ssbCode.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssbCode.setSpan(CharacterStyle.wrap(boldSpan), 0, ssbCode.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(ssbCode);

        // Typefaces are loaded from assets on first use and cached in the fields.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        }
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(this.context)
                .title(channel.name)
                .content(sb)
                .typeface(boldTypeface, regularTypeface)
                .positiveText("Go To Group")
                .negativeText("Dismiss")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for every way the dialog closes, either button or cancel, so the
                        // create screen is always closed afterwards.
                        view.dismissView();
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The positive button opens the new channel before the dialog dismisses,
                        // and the dismiss listener then closes the form.
                        openChannel(channel.id);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }

                })
                .build();
        view.showDialog(dialog);
    }

    private void openChannel(final String channelId) {
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", channelId);
        // The user id comes from the host, so it may be null when there is no host.
        bundle.putString("user_id", this.view.getUserId());
        this.view.navigateWithArgs(bundle);
    }

    private void saveGroup(JSONObject responseJson) {
        try {
            // Expects the created group under response.group; a missing key throws JSONException
            // and ends in the error state.
            JSONObject groupObject = responseJson.getJSONObject("response").getJSONObject("group");
            Channel channel = NoteUtils.parseChannel(groupObject);
            if (channelRepository == null) {
                channelRepository = new ChannelRepository(context);
            }
            //save group data
            if (channelRepository.existsChannel(channel.id)) {
                channelRepository.updateChannel(channel);
            } else {
                channelRepository.addChannel(channel);
            }
            if (userObject == null) {
                UoloLogger.error("CreateGroupPresenter", "userObject is null");
                view.dismissView();
                return;
            }
            //add id
            String newList = userObject.addSubscribedChannel(channel.id);
            userObject.addAdminChannel(channel.id);
            UoloLogger.info("CreateGroupPresenter", "new channels: " + newList);
            userRepository.updateUserObject(userObject);

            // The complete state is set only after both repositories are written, and the view
            // learns of the channel last.
            state = 3;
            view.setProgressState(state);
            responseReceived = true;
            //Open Group
            view.onChannelCreated(channel);

        } catch (JSONException e) {
            UoloLogger.errorWithException("CreateGroupPresenter", "JSONException", e);

            state = 2;
            view.setProgressState(state);
            view.showMessage("Unable to connect to the server. Kindly Try again");

        } catch (ParseException e) {
            // On ParseException the state becomes 2 (error).
            UoloLogger.errorWithException("CreateGroupPresenter", "ParseException", e);
            Crashlytics.logException(e);

            state = 2;
            view.setProgressState(state);
            view.showMessage("Unable to connect to the server. Kindly Try again");
        }

    }


    private void handleResponse(WebSocketResponseEvent event) {
        // Set before parsing, so it is true even when the reply turns out to be malformed.
        responseReceived = true;
        UoloLogger.info("CreateGroupPresenter", "parse Response");
        // parse the json
        try {
            JSONObject responseJson = new JSONObject(event.getMessage());
            String requestType = responseJson.getString("request");

            // Only create_group/v3.0 replies are examined. A reply for any other request, a failed
            // reply with another response code, or a parse error all fall through to the generic
            // error at the end.
            if (requestType.equals("create_group/v3.0")) {
                int success = responseJson.getInt("success");
                if (success == 1) {
                    // parse group json and save
                    UoloLogger.info("CreateGroupPresenter", "save Group data");
                    saveGroup(responseJson);
                    return;
                } else {
                    //check response code
                    int responseCode = responseJson.getInt("response_code");
                    // A failure with NoteUtils.WRONG_GROUP_CODE gets its own message and returns
                    // before the generic error.
                    if (responseCode == NoteUtils.WRONG_GROUP_CODE) {
                        state = 2;
                        view.setProgressState(state);
                        view.showMessage("No such group exists");
                        return;
                    }

                }
            }

        } catch (JSONException e) {
            UoloLogger.errorWithException("CreateGroupPresenter", "JSONException", e);
        }
        //last fallout
        state = 2;
        view.setProgressState(state);
        view.showMessage("Unable to connect to the server. Kindly try again");
    }

    public void onEvent(final WebSocketResponseEvent event) {
        UoloLogger.info("CreateGroupPresenter", "onEvent: " + event.getMessage());
        // Empty messages are dropped before any parsing.
        if (event.getMessage().isEmpty())
            return;
        // Only events with code 45 are handled; they are processed 1000 ms later on the handler
        // rather than at once.
        if (event.getCode() == 45) {
            UoloLogger.info("CreateGroupPresenter", "post runnable");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UoloLogger.info("CreateGroupPresenter", "runnable run");
                    handleResponse(event);
                }
            }, 1000);
        }

    }

    @Override
    public void onFetchEvent(ServerFetchEvent fetchEvent) {
        // Fetch requests arriving here are forwarded to the shared WebSocket client, which is
        // obtained through the application context cast to App.
        if (context != null)
            UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(fetchEvent);
    }
}
