/*
 * Reports to its host activity through PromoRedeemActivityView, which it picks up in onAttach and
 * drops in onDetach. onCreateView reads the arguments, loads the user and wires the buttons.
 * sendRedeem then validates the fields, tells the host the send has started, and ends in
 * onPromoRedeemed or onPromoFailed. It reports nothing when there is no host or a field is
 * invalid. The user and note id found in onCreateView are the state that sendRedeem depends on.
 */
package com.drarobex.notes.ui.promo.redeem;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.services.UoloWebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The redeem form shown over a promo note (args "user_id", "note_id"): the user's name and phone,
 * prefilled from the stored user, and an optional message. Sending queues a "redeem_promo/v3.0"
 * request ({base request, noteid, name, mobile, message}) on the web socket client, which delivers
 * it to the promo's sender.
 */
public class PromoRedeemFragment extends Fragment {

    private static final String TAG = "PromoRedeemFragment";

    /**
     * Null when the activity does not implement PromoRedeemActivityView, and after detach; every
     * call to it is guarded by a null check.
     */
    private PromoRedeemActivityView host;
    private EditText nameEditText;
    private EditText mobileEditText;
    private EditText messageEditText;
    /**
     * Loaded once in onCreateView; it stays null without a user_id or when the repository finds no
     * user, and then every valid send with a host ends in onPromoFailed.
     */
    private User user;
    private String noteId;

    /**
     * Sets no arguments: the caller must supply user_id and note_id, or sending fails.
     */
    public static PromoRedeemFragment newInstance() {
        return new PromoRedeemFragment();
    }

    public PromoRedeemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves host null, so the form still shows
        // but sending stops silently after validation.
        if (activity instanceof PromoRedeemActivityView) {
            host = (PromoRedeemActivityView) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_promo_redeem, container, false);
        nameEditText = (EditText) root.findViewById(R.id.redeem_name_edittext);
        mobileEditText = (EditText) root.findViewById(R.id.redeem_mobile_edittext);
        messageEditText = (EditText) root.findViewById(R.id.redeem_message_edittext);
        Button sendButton = (Button) root.findViewById(R.id.redeem_send_button);
        Button cancelButton = (Button) root.findViewById(R.id.redeem_cancel_button);

        Bundle args = getArguments();
        String userId = args == null ? null : args.getString("user_id");
        noteId = args == null ? null : args.getString("note_id");
        if (!TextUtils.isEmpty(userId)) {
            user = new UserRepository(getActivity()).getUserById(userId);
        }
        if (user != null) {
            // Joins the first name, a space and the last name, skipping each part that is null;
            // trim drops the stray space when only the last name is set.
            String name = (user.fname == null ? "" : user.fname) + (user.lname == null ? "" : " " + user.lname);
            nameEditText.setText(name.trim());
            mobileEditText.setText(user.mobile1 == null ? "" : user.mobile1);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRedeem();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    host.hideRedeemForm();
                }
            }
        });
        // Taps on the form must not reach the promo details underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return root;
    }

    private void sendRedeem() {
        String name = nameEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();
        // Checks run in order and stop at the first failure, marking only that field with an
        // error.
        if (name.isEmpty()) {
            nameEditText.setError("Please enter your name");
            return;
        }
        // Counts characters after trimming, not digits, so any entry of ten or more characters
        // passes.
        if (mobile.length() < 10) {
            mobileEditText.setError("Please enter a valid mobile number");
            return;
        }
        // Without a host nothing is sent and nothing is reported.
        if (host == null) {
            return;
        }
        // Called before the remaining checks, so the host hides the keyboard even when the send
        // then fails.
        host.onRedeemStarted();
        if (user == null || TextUtils.isEmpty(noteId) || !NetworkUtils.isNetworkAvailable(getActivity(), true)) {
            // Logs whether the user was missing and the note id, which tells the failed check
            // apart; a failure caused by the network shows user false with a non-empty note id.
            UoloLogger.error(TAG, "cannot redeem: user " + (user == null) + " note " + noteId);
            host.onPromoFailed();
            return;
        }
        try {
            JSONObject request = NoteUtils.getBaseRequest(user, getActivity());
            // The request name and the form fields are added on top of the base request built from
            // the user.
            request.put("request", "redeem_promo/v3.0");
            request.put("noteid", noteId);
            request.put("name", name);
            request.put("mobile", mobile);
            request.put("message", messageEditText.getText().toString().trim());
            // Success is reported as soon as the request is handed to the web socket client, not
            // when a reply arrives.
            UoloWebSocketClient.getInstance((Application) getActivity().getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(2, request.toString()));
            host.onPromoRedeemed();
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            host.onPromoFailed();
        }
    }
}
