/*
 * Hosts the edit-contact form: two trimmed mobile-number inputs and a save button whose progress
 * display follows the presenter's request state. The fragment owns an EditProfilePresenterImpl. It
 * initialises the presenter in onCreate with the user id taken from the hosting activity, and
 * releases it in onDestroy. onCreateView binds the views, wires the button to presenter.save and
 * then asks the presenter to fill the inputs. Messages, a finished save or a missing user are
 * passed on only when the activity implements EditProfileActivityView; otherwise they are dropped.
 */
package com.drarobex.notes.ui.profile.editprofile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dd.CircularProgressButton;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.views.FloatLabelLayout;

public class EditProfileFragment extends Fragment implements
        EditProfileView {

    /**
     * Kept across onCreateView calls so that a later inflation failure can fall back to the
     * previous view.
     */
    private View rootView;
    private Context context;
    /**
     * Null when the activity does not implement EditProfileActivityView; every use checks for
     * that.
     */
    private EditProfileActivityView listener;
    private Handler handler;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private FloatLabelLayout mobile1Layout;
    private FloatLabelLayout mobile2Layout;

    private EditText mobile1Input;
    private EditText mobile2Input;

    private CircularProgressButton saveButton;
    private LinearLayout primaryContactLayout;

    private EditProfilePresenter presenter;

    public EditProfileFragment() {
    }

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity; it is handed to the presenter and used to
        // load font assets.
        this.context = activity.getApplicationContext();
        if (activity instanceof EditProfileActivityView) {
            listener = (EditProfileActivityView) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        presenter = new EditProfilePresenterImpl(context, this);

        // Without a listener the bundle stays empty, so init reports user-not-found instead of
        // loading a user.
        Bundle args = new Bundle();
        if (null != listener) {
            args.putString("user_id", listener.getLoggedInUserId());
        }
        // Must run before onCreateView, because populateFields reads the user that init loads.
        presenter.init(args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter from the event bus so it stops receiving responses once the
        // fragment is gone.
        presenter.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A view kept from an earlier pass may still be attached to its old parent; detaching it
        // lets it be returned again if inflation fails.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_edit_profile_layout, container, false);
        } catch (InflateException ex) {
            /* keep the previously inflated view */
        }

        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        mobile1Layout = (FloatLabelLayout) rootView.findViewById(R.id.mobile1_labellayout);
        mobile2Layout = (FloatLabelLayout) rootView.findViewById(R.id.mobile2_labellayout);

        mobile1Input = (EditText) rootView.findViewById(R.id.mobile1_edittext);
        mobile2Input = (EditText) rootView.findViewById(R.id.mobile2_edittext);

        mobile1Input.setTypeface(regularTypeface);
        mobile2Input.setTypeface(regularTypeface);

        mobile1Layout.setEditText(mobile1Input);
        mobile2Layout.setEditText(mobile2Input);

        saveButton = (CircularProgressButton) rootView.findViewById(R.id.save_circular_button);
        saveButton.setTypeface(boldTypeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.save();
            }
        });

        primaryContactLayout = (LinearLayout) rootView.findViewById(R.id.primary_contact_layout);

        // Runs only after the inputs and the primary contact layout are bound, because it calls
        // setMobile1, setMobile2 and possibly hidePrimaryContactLayout on them.
        presenter.populateFields();

        return rootView;
    }

    @Override
    public String getMobile1() {
        // Trimmed, so a field holding only spaces reads as empty and fails the presenter's
        // required or validation checks.
        return mobile1Input.getText().toString().trim();
    }

    @Override
    public void setMobile1(CharSequence number) {
        mobile1Input.setText(number);
    }

    @Override
    public String getMobile2() {
        return mobile2Input.getText().toString().trim();
    }

    @Override
    public void setMobile2(CharSequence number) {
        mobile2Input.setText(number);
    }

    @Override
    public void showMessage(String message) {
        if (null != listener) {
            listener.showMessage(message);
        }
    }

    @Override
    public void setProgressState(int progressState) {
        // button progress: 0 idle, 60 in progress, -1 error, 100 complete
        switch (progressState) {
            case 1:
                saveButton.setProgress(0);
                break;
            // The presenter sets state 2 after sending a request; progress is reset to 0 before
            // switching to indeterminate mode at 60.
            case 2:
                saveButton.setProgress(0);
                saveButton.setIndeterminateProgressMode(true);
                saveButton.setProgress(60);
                break;
            case 3:
                saveButton.setProgress(-1);
                break;
            // The presenter sets state 4 once the server's response has been applied.
            case 4:
                saveButton.setProgress(100);
                break;
            // Unknown codes, including 0, fall back to the idle display.
            default:
                saveButton.setProgress(0);
                break;
        }
    }

    /**
     * Delegates to the presenter, which refuses leaving for up to 20 seconds while a save is
     * pending.
     */
    public boolean canLeave() {
        return presenter.canLeave();
    }

    @Override
    public void notifyProfileSaved() {
        if (null != listener) {
            listener.onProfileSaved();
        }
    }

    @Override
    public void notifyUserNotFound() {
        if (null != listener) {
            listener.onUserNotFound();
        }
    }

    @Override
    public void hidePrimaryContactLayout() {
        // Called by the presenter when the stored primary number equals the username, which makes
        // that number read-only.
        primaryContactLayout.setVisibility(View.GONE);
    }
}
