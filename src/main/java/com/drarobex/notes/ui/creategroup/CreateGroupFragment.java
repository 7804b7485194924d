/*
 * Drives the create-group form: the layout's create button calls presenter.createGroup, and the
 * presenter reads the name, description and user id back through the CreateGroupView getters, then
 * pushes progress states, messages and the created channel back through the other overrides. The
 * presenter is built in onCreate from the context that onAttach saved, so onAttach must run first.
 * onPause, onResume and onDestroy are forwarded to it as pause, resume and release. Every call
 * meant for the host is skipped when the activity could not be cast to CreateGroupHost.
 */
package com.drarobex.notes.ui.creategroup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * Screen for creating a group. It reads the name and description fields and forwards create and
 * back taps to the presenter. Calls meant for the host go through the activity cast to
 * CreateGroupHost.
 */
public class CreateGroupFragment extends Fragment implements CreateGroupView {

    private CreateGroupHost noteListView;


    private CreateGroupPresenter presenter;
    /**
     * Set in onAttach and used later to build the presenter and to load font assets in
     * onCreateView.
     */
    private Context context;

    private EditText groupNameEdit, descriptionEdit;
    /**
     * Kept between onCreateView calls, so a view inflated earlier is still referenced when the
     * view is rebuilt.
     */
    View rootView;
    private CircularProgressButton progressButton;
    TextView createGroupButton;


    private Typeface regularTypeface, boldTypeface;
    private ImageView backButton;

    public CreateGroupFragment() {
        // Required empty public constructor
    }

    public static CreateGroupFragment newInstance() {
        return new CreateGroupFragment();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // If the activity is not a CreateGroupHost, noteListView stays null. Every host call
            // below then does nothing, and getUserId returns null.
            noteListView = (CreateGroupHost) activity;
        } catch (ClassCastException e) {
            UoloLogger.errorWithException("CreateGroupFragment", "ClassCastException", e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on context already being set by onAttach; the presenter registers itself on the
        // event bus here.
        presenter = new CreateGroupPresenterImpl(this, context);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UoloLogger.info("CreateGroupFragment", "onDestroy called");
        // Unregisters the presenter from the event bus and releases its repositories; without this
        // it would keep handling socket responses after the screen is gone.
        presenter.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        presenter.pause();
        // Hides the soft keyboard whenever the screen leaves the foreground.
        hideKeyboard();
        UoloLogger.info("CreateGroupFragment", "pause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        UoloLogger.info("CreateGroupFragment", "resume called");
        if (presenter != null)
            presenter.resume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        UoloLogger.info("CreateGroupFragment", "onCreateView");
        // A view can have only one parent, so the previous root is detached from its old container
        // before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.create_group_dialog_layout,
                    container, false);
        } catch (InflateException e) {

        }


        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        groupNameEdit = (EditText) rootView.findViewById(R.id.class_name_edittext);
        descriptionEdit = (EditText) rootView.findViewById(R.id.description_edittext);

        TextView groupNameHint = (TextView) rootView.findViewById(R.id.group_name_hint);
        TextView groupDescHint = (TextView) rootView.findViewById(R.id.group_desc_hint);

        progressButton = (CircularProgressButton) rootView.findViewById(R.id.create_circular_button);
        createGroupButton = (TextView) rootView.findViewById(R.id.tv_create_group);
        backButton = (ImageView) rootView.findViewById(com.drarobex.notes.commons.R.id.iv_back);



        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * Handle Create Button here
                 */

                presenter.createGroup();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the host's closeCurrentView, so nothing happens when there is
                // no host.
                dismissView();
            }
        });


        UoloLogger.info("CreateGroupFragment", "return super");
        return rootView;
    }

    @Override
    public void setProgressState(int progressState) {
        // 0 = idle, 1 = loading, 2 = error, 3 = complete
        switch (progressState) {
            case 3:
                progressButton.setProgress(100);
                break;
            case 2:
                progressButton.setProgress(-1);
                break;
            case 0:
                progressButton.setProgress(0);
                break;
            case 1:
                progressButton.setProgress(0);
                progressButton.setIndeterminateProgressMode(true);
                progressButton.setProgress(60);
                break;

            default:
                progressButton.setProgress(0);
                break;
        }
    }

    private void hideKeyboard() {
        // Uses the window token of the view that currently has focus; when nothing has focus there
        // is no window to close the keyboard from, so it only logs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } else {
            UoloLogger.error("GroupCreatedSuccess", "focusedview is null");
        }
    }

    @Override
    public String getGroupName() {
        // Returns an empty string before the view exists, so the presenter's trim never meets null
        // and its length check rejects the name instead.
        return (groupNameEdit!=null) ? groupNameEdit.getText().toString() : "";
    }

    @Override
    public String getDescription() {
        return (descriptionEdit!=null) ? descriptionEdit.getText().toString() : "";
    }

    @Override
    public String getUserId() {
        return (noteListView!=null) ? noteListView.getLoggedInUserId() : null;
    }

    @Override
    public void showMessage(String message) {
        if (noteListView!=null)
            noteListView.showMessage(message);
    }

    @Override
    @Deprecated
    public void navigateWithArgs(Bundle args) {
        if (noteListView!=null)
            noteListView.navigateWithArgs(args, -42);
    }

    @Override
    public void dismissView() {
        if (noteListView!=null)
            noteListView.closeCurrentView();
    }

    @Override
    @Deprecated
    public void showDialog(final MaterialDialog dialog) {
        // Posts to the UI thread so the dialog can be shown from whatever thread the caller is on;
        // any failure from show is only printed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean canLeave() {
        // Returns false while a create request is less than 15 seconds old, so the host can keep
        // the user on this screen until the reply arrives.
        return presenter.checkPendingRequest();
    }

    @Override
    public void onChannelCreated(Channel channel) {
        // Reached after the presenter has stored the new channel and set the complete state.
        if (noteListView!=null)
            noteListView.onChannelCreated(channel);
    }
}
