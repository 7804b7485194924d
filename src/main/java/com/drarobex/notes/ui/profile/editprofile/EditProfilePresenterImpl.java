/*
 * Drives the edit-contact screen. It loads the user named by the "user_id" argument from
 * UserRepository, fills the view, validates the edited mobile numbers and sends an
 * "edit_profileinfo" JSON request through the web socket client. Callers run init first, which
 * registers on the default EventBus and loads the user, then populateFields, which decides whether
 * the primary number is editable. save records the request text, its send time and state 2. A
 * later WebSocketResponseEvent with code 49 writes the new numbers to the stored user and sets
 * state 4. canLeave uses the recorded time to keep the user on screen while a request is pending,
 * and release unregisters from the bus.
 */
package com.drarobex.notes.ui.profile.editprofile;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfilePresenterImpl implements EditProfilePresenter {

    /**
     * How long canLeave keeps returning false after a request is sent, in milliseconds.
     */
    private final int requestTimeoutMillis = 20 * 1000;
    private final String logTag = "EditProfilePresenter";
    private EventBus eventBus;
    /**
     * JSON text of the last request sent; canLeave hands it to the client again once the timeout
     * has passed.
     */
    private String lastRequest;
    private Handler handler;
    private Context context;
    private EditProfileView view;
    private User user;
    private UserRepository userRepository;
    private String userId;
    /**
     * Numbers taken in the latest save call; onProfileUpdated copies them into the user when the
     * server replies.
     */
    private String primaryMobile;
    private String secondaryMobile;
    private Date requestTime;
    /**
     * 0 until a request is sent, 2 while it is pending, 4 after the response is applied; the same
     * codes drive the view's progress button.
     */
    private int requestState;

    /**
     * False by default, so a save before populateFields takes the primary number from the stored
     * user.
     */
    private boolean primaryEditable = false;

    public EditProfilePresenterImpl(Context context, EditProfileView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void init(Bundle data) {
        eventBus = EventBus.getDefault();
        handler = new Handler();
        // The check keeps the presenter from being passed to register(...) twice when init runs again.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // Each failure path returns with user still null, so later save calls report
        // user-not-found as well.
        if (null == data) {
            view.notifyUserNotFound();
            return;
        }

        userId = data.getString("user_id");
        if (userId == null || userId.isEmpty()) {
            view.notifyUserNotFound();
            return;
        }

        // Only created when there is a user id; onProfileUpdated relies on this, since it proceeds
        // only with a non-null user.
        userRepository = new UserRepository(context);
        user = userRepository.getUserById(userId);

        if (user == null) {
            view.notifyUserNotFound();
        }
    }

    @Override
    public void populateFields() {
        if (user != null) {
            // Null numbers become empty strings so that the equality check and the inputs never
            // see null.
            String mobile1 = (user.mobile1 != null) ? user.mobile1 : "";
            String mobile2 = (user.mobile2 != null) ? user.mobile2 : "";

            // When the primary number is the same string as the username it cannot be changed: the
            // row is hidden and save keeps the stored value.
            if (mobile1.equals(user.username)) {
                primaryEditable = false;
                view.hidePrimaryContactLayout();
            } else {
                primaryEditable = true;
            }

            view.setMobile1(mobile1);
            view.setMobile2(mobile2);
        }
    }

    @Override
    public void release() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public boolean canLeave() {
        // Example: 5 seconds after a save, 5000 < 20000 so leaving is refused; after 25 seconds
        // the last request is handed to the client again with code 4 and leaving is allowed.
        if (requestState == 2
                && requestTime != null) {
            if (new Date().getTime() - requestTime.getTime() < requestTimeoutMillis) {
                return false;
            }

            if (lastRequest != null) {
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(
                        new WebSocketRequestEvent(4, lastRequest)
                );
            } else {
                UoloLogger.error(logTag, "request string is null");
            }

            return true;
        }

        // No request is pending, which includes the case where a reply has moved the state to 4.
        return true;
    }

    @Override
    public void save() {
        if (user == null) {
            view.notifyUserNotFound();
            return;
        }

        // A non-editable primary uses the stored number, which may be null; the empty check below
        // catches that.
        if (primaryEditable) {
            primaryMobile = view.getMobile1();
        } else {
            primaryMobile = user.mobile1;
        }

        // getMobile2 trims and returns a string, so an empty secondary number is allowed and skips
        // validation.
        secondaryMobile = view.getMobile2();

        if (primaryMobile == null || primaryMobile.isEmpty()) {
            view.showMessage("Please provide primary mobile number");
            return;
        }

        if (!ValidationUtils.isValidMobileNumber(primaryMobile)) {
            view.showMessage("Please provide valid primary mobile number");
            return;
        }

        if (!secondaryMobile.isEmpty() && (!ValidationUtils.isValidMobileNumber(secondaryMobile))) {
            view.showMessage("Please provide valid secondary number");
            return;
        }

        if (primaryMobile.equals(secondaryMobile)) {
            view.showMessage("Please provide different mobile numbers");
            return;
        }

        // check if we need to send the request at all
        // user.mobile * can be null which we check for
        String userMobile1 = (user.mobile1 != null) ? user.mobile1 : "";
        String userMobile2 = (user.mobile2 != null) ? user.mobile2 : "";

        // Example: stored mobile1 "A" and mobile2 null, compared with inputs "A" and "", count as
        // unchanged, and no request is sent.
        if (primaryMobile.equals(userMobile1) && secondaryMobile.equals(userMobile2)) {
            view.showMessage("Contacts have not changed. Nothing to update");
            return;
        }

        // we do have a new set of contacts to submit to our servers
        // check for network availability
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable To connect. Check your network connection");
            return;
        }

        // prepare and send the json
        try {
            // The base request comes from NoteUtils for this user; only the request name and a
            // data object holding both numbers are added.
            JSONObject mobileChangeRequest = NoteUtils.getBaseRequest(user, App.getInstance());
            mobileChangeRequest.put("request", "edit_profileinfo");

            JSONObject data = new JSONObject();
            data.put("mobile1", primaryMobile);
            data.put("mobile2", secondaryMobile);

            mobileChangeRequest.put("data", data);

            UoloWebSocketClient.getInstance(
                    (Application) context.getApplicationContext()).onWebSocketRequest(
                    new WebSocketRequestEvent(2, mobileChangeRequest.toString()));

            // Recorded after the send so that canLeave can measure the pending time and resend the
            // same text.
            requestTime = new Date();
            lastRequest = mobileChangeRequest.toString();
            UoloLogger.info("", "Edit Info" + mobileChangeRequest.toString(5));

            requestState = 2;
            view.setProgressState(requestState);

        } catch (JSONException ex) {
            // requestState is not set to 2 on this path, so canLeave still lets the user leave.
            UoloLogger.errorWithException(logTag, "JSONException", ex);
            view.showMessage("Something went wrong. Please try again");
        }
    }

    /**
     * Applies the numbers from the last save to the cached user, persists it through the
     * repository and shows the finished state.
     */
    private void onProfileUpdated() {
        if (user == null) {
            return;
        }

        user.mobile1 = primaryMobile;
        user.mobile2 = secondaryMobile;

        // Both stay null only when save has never run, so there is nothing to persist.
        if (primaryMobile == null && secondaryMobile == null) {
            return;
        }

        UoloLogger.info(logTag, "onProfileUpdated - update user " + user.username + " " +  user.mobile1 +" " + user.id);

        userRepository.updateUser(user);

        requestState = 4;
        view.setProgressState(requestState);
        view.notifyProfileSaved();
    }

    /**
     * EventBus calls this on the main thread for each posted WebSocketResponseEvent while the
     * presenter is registered; only code 49 triggers the update and other codes are ignored.
     */
    public void onEventMainThread(WebSocketResponseEvent event) {
        if (event.getCode() == 49) {
            UoloLogger.info(logTag, "on profile updated event");
            onProfileUpdated();
        }
    }
}
