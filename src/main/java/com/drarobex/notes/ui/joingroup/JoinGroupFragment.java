/*
 * Runs the join-group screen: a pin field for the group code, a join button and a back button.
 * User actions go to a presenter created in onCreate, which is given the logged-in user's id under
 * "user_id". The presenter calls back through the JoinGroupView methods to read the code, show
 * snackbars and dialogs, and hand navigation or exit to the host activity's JoinGroupActivityView.
 * onAttach must run before onCreate, because the Context and activityView it stores decide whether
 * a user id is found at all. Pause, resume and destroy are passed on so the presenter can hold
 * back its success dialog and release its bus registration and databases.
 */
package com.drarobex.notes.ui.joingroup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mrengineer13.snackbar.SnackBar;
import com.goodiebag.pinview.Pinview;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;

public class JoinGroupFragment extends Fragment implements JoinGroupView {
    private JoinGroupPresenter presenter;
    private View rootView;
    private Pinview pinView;
    private TextView joinButton;
    private Context context;
    private Typeface regularTypeface, boldTypeface;
    private ImageView backButton;
    private JoinGroupActivityView activityView;

    public static JoinGroupFragment newInstance() {
        return new JoinGroupFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for building the presenter, for the user-id lookup and for loading font assets in
        // onCreateView.
        context = activity;
        try {
            // A host that does not implement the interface leaves activityView null. Every routing
            // method below then skips its call, and getUserId returns null.
            activityView = (JoinGroupActivityView) activity;
        } catch (ClassCastException e) {
            UoloLogger.errorWithException("JoinGroupFragment", "ClassCastException", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the user-id check, so onPause and onDestroy always have a presenter to
        // call, even when start is never reached.
        presenter = new JoinGroupPresenterImpl(this, context);

        final Bundle bundle = new Bundle();
        // The logged-in user's id, given only in a host with the activity view. Without one it is
        // null, and the presenter is then never started.
        String userId = getUserId();
        if (userId == null) {
            // The exit is posted 500 ms later on a Handler bound to the thread running onCreate.
            // The early return leaves the presenter unstarted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            }, 500);
            return;
        }
        bundle.putString("user_id", userId);
        presenter.start(bundle);
    }

    @Override
    public void onDestroy() {
        UoloLogger.info("JoinGroupFragment", "onDestroy called");
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
        UoloLogger.info("JoinGroupFragment", "pause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        UoloLogger.info("JoinGroupFragment", "resume called");
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        UoloLogger.info("JoinGroupFragment", "onCreateView");
        // A view kept from an earlier onCreateView is detached from its old parent. A fresh layout
        // is then inflated and replaces it in rootView.
        if (rootView != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        try {
            rootView = inflater.inflate(R.layout.join_group_dialog_layout, container, false);
        } catch (InflateException e) {
        }

        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        pinView = (Pinview) rootView.findViewById(R.id.pinview_group_code);
        // Focuses the pin field so the code can be typed straight away.
        pinView.requestFocus();

        joinButton = (TextView)rootView.findViewById(R.id.tv_join_group_btn);
        backButton = (ImageView)rootView.findViewById(com.drarobex.notes.commons.R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter does all validation and may open a member chooser first. The
                // host's tooltip is hidden whether or not a request actually goes out.
                presenter.joinGroup();
                if(activityView!=null){
                    activityView.hideTooltip();
                }

            }
        });

        return rootView;
    }

    private String getUserId() {
        if (activityView != null) {
            return NoteUtils.getLoggedInUserId(context);
        }
        return null;
    }

    @Override
    public String getGroupCode() {
        // Trimmed here and again in the presenter, which then requires exactly 5 characters.
        return pinView.getValue().trim();
    }

    @Override
    public void showMessage(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            // From API 26 the Material Snackbar goes into the activity's snackbar_container. Older
            // versions use the library SnackBar on rootView. Nothing is shown while detached from
            // an activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Snackbar.make(activity
                        .findViewById(com.veldeto.smartparent.R.id.snackbar_container), message,
                        Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                new SnackBar.Builder(activity, rootView)
                        .withMessage(message)
                        .show();
            }
        }
    }

    @Override
    public void updateProgress(JoinGroupActivity.PROGRESS_STATE state) {
        // Every state is accepted, and none of them changes the screen.
        switch (state) {
            case STATE_IDLE:
                break;
            case STATE_PROGRESS:
                break;
            case STATE_SUCCESS:
                break;
            case STATE_FAILED:
                break;
        }
    }

    @Override
    public void navigateWithResult(Bundle args, int flag) {
        if (activityView != null) {
            activityView.navigateToChannel(args, flag);
        }
    }

    @Override
    public void showDialog(final MaterialDialog dialog) {
        // The dialog is shown on the UI thread. If show throws, the stack trace is printed and the
        // dialog is dropped.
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
    public void goBack() {
        // Reached from the back button, from onCreate when no user id is found, and from the
        // success dialog's dismiss listener. Each of them ends in the host's showErrorAndExit.
        if (activityView != null) {
            activityView.showErrorAndExit();
        }
        return;
    }

    @Override
    public void navigateToGroup() {
        if (activityView != null) {
            activityView.hideCreateGroup();
        }
    }

    @Override
    public boolean canRetry() {
        // True when no request is pending, or when the pending one has passed its timeout and been
        // resent.
        return presenter.checkTimeout();
    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void finishWithError() {
    }

    @Override
    public void setActivityResult(int requestCode, int result, String channelId) {
    }

    @Override
    public void showCreateGroupHint(boolean forced) {

    }

    @Override
    public void onHelpDismissed() {

    }
}
