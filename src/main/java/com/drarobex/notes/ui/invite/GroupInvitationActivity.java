/*
 * Shows a screen for inviting people to a group: a description, the group code, and buttons for
 * SMS, WhatsApp, email, a generic share and two copy actions. The activity is a passive view:
 * onCreate builds GroupInvitationPresenterImpl, binds the widgets, then hands the launch extras to
 * the presenter's start, which either fills the text or asks the screen to exit. Each tap is
 * forwarded to one presenter method, and the presenter answers through setDescription,
 * setGroupCode, showMessage and openIntent. Failures end in a message followed by a delayed
 * finish.
 */
package com.drarobex.notes.ui.invite;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

public class GroupInvitationActivity extends BaseActivity implements GroupInvitationView {
    /**
     * Built in onCreate before the layout exists; its constructor already calls back into
     * showError and showProgress, and neither of those touches a widget.
     */
    private GroupInvitationPresenter presenter;

    // view variables
    private TextView invite_description_textview;

    private Toolbar toolbar;
    private ImageView group_code_layout;
    private TextView group_code_view;
    private TextView group_code_copy_textview;
    private TextView invite_via_textview;
    private ImageView invite_whatsapp_view;
    private ImageView invite_email_view;
    private ImageView invite_share_view;
    private ImageView invite_message_view;
    private TextView copy_instructions_button;
    private LinearLayout snackbar_container;

    // font variables
    private Typeface tf_bold;
    private Typeface tf_regular;

    // ======================
    // Life Cycle Methods
    // ======================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the presenter ahead of setContentView only works because the two callbacks its
        // constructor makes, the screen hit and the empty showProgress, need no views.
        presenter = new GroupInvitationPresenterImpl(this, this);
        setContentView(R.layout.activity_invite_group_layout);

        // load font
        tf_bold = Typeface.createFromAsset(this.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        tf_regular = Typeface.createFromAsset(this.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        // setup
        this.setupToolbar();
        // Widgets must be bound before start runs: start calls setDescription and setGroupCode,
        // and its failure path calls showMessage, all of which use fields set in setupView.
        this.setupView();

        // initialise
        presenter.start(getIntent().getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handle back button
        if(menuItem.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key.
            super.onBackPressed();
            // Returning true marks the item as handled so the superclass does not process it
            // again.
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    // ======================
    // Private methods
    // ======================

    private void setupToolbar() {
        // setup toolbar
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);

        // custom toolbar title
        TextView toolbar_title = (TextView) toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        toolbar_title.setText("Invite Parents & Students");
        // The toolbar's own title is blanked so only the custom title view shows text.
        toolbar.setTitle("");

        // Installing the toolbar as the support action bar must come before the
        // getSupportActionBar calls below, which configure it.
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void setupView() {
        // setup views
        invite_description_textview = (TextView) findViewById(R.id.invitation_textview);

        // The code area is an ImageView; tapping it copies the code, while the code text itself
        // sits in group_code_view.
        group_code_layout = (ImageView) findViewById(R.id.group_code_layout);
        group_code_view = (TextView) findViewById(R.id.group_code_view);
        group_code_copy_textview = (TextView) findViewById(R.id.group_code_copy_textview);
        invite_via_textview = (TextView) findViewById(R.id.invite_via_textview);
        invite_whatsapp_view = (ImageView) findViewById(R.id.invite_whatsapp_view);
        invite_email_view = (ImageView) findViewById(R.id.invite_email_view);
        invite_message_view = (ImageView) findViewById(R.id.invite_message_view);
        invite_share_view = (ImageView) findViewById(R.id.invite_share_view);
        copy_instructions_button = (TextView) findViewById(R.id.copy_instructions_button);
        snackbar_container = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);

        // set on clicks
        invite_message_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.inviteViaSms();
            }
        });
        invite_whatsapp_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.inviteViaWhatsApp();
            }
        });
        invite_email_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               presenter.inviteViaEmail();
            }
        });
        // The generic share chooser is opened from invite_share_view.
        invite_share_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.shareInvite();
            }
        });
        group_code_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.copyGroupCode();
            }
        });
        copy_instructions_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.copyInstructions();
            }
        });
    }

    // ==============================
    // Groups Invitation View methods
    // ==============================

    @Override
    public void setDescription(CharSequence message) {
        invite_description_textview.setText(message);
    }


    @Override
    public void setGroupCode(CharSequence code) {
        group_code_view.setText(code);
    }

    @Override
    public void showMessage(String message) {
        // From API 26 the Material Snackbar is anchored to snackbar_container; older versions use
        // the SnackBar library builder attached to this activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            com.google.android.material.snackbar.Snackbar.make(snackbar_container, message, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
        } else {
            new SnackBar.Builder(this).withMessage(message).show();
        }
    }

    @Override
    public void openIntent(Intent intent) {
        try {
            // Each invite intent is wrapped in a chooser titled "Invite via", so the system shows
            // a picker instead of launching a default handler directly.
            startActivity(Intent.createChooser(intent, "Invite via"));
        } catch (Exception e) {
            // Any exception from startActivity is logged locally and reported to Crashlytics;
            // nothing is shown to the user and the screen stays open.
            UoloLogger.errorWithException("GroupInvitationActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }


    /**
     * Called once at start, before the layout is set, with the screen's name: recorded as a
     * screen hit.
     */
    @Override
    public void showError(String screenName) {
        NoteUtils.sendScreenHit(screenName);
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }

    @Override
    public void showErrorAndExit() {
        // The 1500 ms delay leaves the message on screen before finish closes the activity. The
        // Handler posts to the calling thread's looper, which is the main thread when this comes
        // from start in onCreate.
        showMessage("Something doesn't seem right. We'll get you back.");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }
}
