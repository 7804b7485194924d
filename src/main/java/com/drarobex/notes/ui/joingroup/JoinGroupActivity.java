/*
 * Hosts the join-a-group screen: a code field with a join button, plus a create-group button that
 * slides a create-group fragment into an overlay container. JoinGroupPresenterImpl is built in
 * onCreate, started with the launch extras after the views are bound, and registered on its bus
 * between onResume and onPause. The presenter drives the screen through JoinGroupView callbacks,
 * most of which hop to the UI thread, while the fragment reaches the activity through
 * CreateGroupHost. Those paths end by setting an activity result and finishing, or by opening
 * ChannelActivity.
 */
package com.drarobex.notes.ui.joingroup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.CircularProgressButton;
import com.github.mrengineer13.snackbar.SnackBar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.inhouse.supertooltips.Tooltip;
import com.drarobex.notes.inhouse.supertooltips.TooltipLayout;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.ui.creategroup.CreateGroupFragment;
import com.drarobex.notes.ui.creategroup.CreateGroupHost;
import com.drarobex.notes.ui.creategroup.CreateGroupView;
import com.drarobex.notes.utils.TooltipUtils;

public class JoinGroupActivity extends BaseActivity implements JoinGroupView, CreateGroupHost {

    /**
     * Each state maps to a CircularProgressButton progress value in updateProgress.
     */
    public static enum PROGRESS_STATE{
        /**
         * In updateProgress, IDLE maps to 0, FAILED to -1, SUCCESS to 100 and PROGRESS to
         * indeterminate mode at 60.
         */
        STATE_IDLE, STATE_PROGRESS, STATE_FAILED, STATE_SUCCESS
    }

    private EditText group_code_edittext;
    private CircularProgressButton join_group_circular_button;
    private CircularProgressButton create_group_circular_button;
    private TextView tv_join_group_btn;

    private View create_group_separator;
    private View snackbar_container;

    private Typeface tf_bold;
    private Typeface tf_regular;

    private Context context;
    private TooltipLayout tooltipLayout;
    private FrameLayout fragment_container;
    private JoinGroupPresenter joinGroupPresenter;
    /**
     * Created in onCreate on the main thread, so the delayed finish in finishWithError runs there.
     */
    private Handler handler;
    /**
     * Built lazily by showCreateGroupHint and reused afterwards.
     */
    private Tooltip tooltip;
    /**
     * When set, the next onResume closes the create-group panel and clears the flag.
     */
    private boolean status_hint_open = false;
    private boolean isPaused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finishWithError posts through this handler, so it is created before the presenter exists
        // or anything can call back.
        handler = new Handler();
        context = getApplicationContext();
        joinGroupPresenter = new JoinGroupPresenterImpl(this, this);

        // load fonts
        tf_regular = Typeface.createFromAsset(this.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        tf_bold = Typeface.createFromAsset(this.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        // set view
        setContentView(R.layout.activity_join_group_layout);

        // set up customized action bar
        setupActionBar();

        // set up views
        setupViews();

        // start runs last, after setupViews, so any view callback it makes finds the widgets
        // bound.
        joinGroupPresenter.start(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so bus events reach the presenter only while the
        // screen is in the foreground.
        joinGroupPresenter.registerBus();

        // set isPaused
        isPaused = false;

        if(status_hint_open) {
            dismissCreateGroup();
            status_hint_open = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        joinGroupPresenter.unregisterBus();
        UoloLogger.info("JoinGroupActivtiy", "pause called");
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        joinGroupPresenter.unregisterBus();
        UoloLogger.info("JoinGroupActivtiy", "onDestroy called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        UoloLogger.info("JoinGroupActivtiy", "onStop called");
    }

    @Override
    public void onBackPressed() {
        // While the create-group panel is visible, back tries to close it instead of leaving; if
        // the fragment refuses to leave, both the panel and the screen stay.
        if(fragment_container.getVisibility() == View.VISIBLE) {
            dismissCreateGroup();
            return;
        }
        super.onBackPressed();
    }

    /**
     *  set up customized action bar
     */
    private void setupActionBar() {
        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);

        // Read after setSupportActionBar so it refers to this toolbar.
        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     *  set up views
     */
    private void setupViews() {

        // setup edit text
        group_code_edittext = (EditText) findViewById(R.id.group_code_edittext);
        group_code_edittext.setTypeface(tf_regular);

        // set up join group button
        join_group_circular_button = (CircularProgressButton) findViewById(R.id.join_group_circular_button);
        join_group_circular_button.setTypeface(tf_bold);
        join_group_circular_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinGroupPresenter.joinGroup();
            }
        });

        // set up create group text
        tv_join_group_btn = (TextView) findViewById(R.id.tv_join_group_btn);
        tv_join_group_btn.setTypeface(tf_regular);

        // set up create group button
        create_group_circular_button = (CircularProgressButton) findViewById(R.id.create_group_circular_button);
        create_group_circular_button.setTypeface(tf_bold);

        // set up create group separator
        create_group_separator = findViewById(R.id.create_group_separator);

        // setup snackbar container
        snackbar_container = findViewById(com.veldeto.smartparent.R.id.snackbar_container);

        create_group_circular_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateGroup();
                joinGroupPresenter.onHelpDismissed();
            }
        });

        fragment_container = (FrameLayout) findViewById(com.veldeto.smartparent.R.id.fragment_container);
        // Taps that reach the container itself close the panel, so it acts as a backdrop behind
        // the fragment.
        fragment_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCreateGroup();
            }
        });

        // setup hintView
        tooltipLayout = (TooltipLayout) findViewById(R.id.tooltip_layout);
    }

    // ============================
    // Join Groupview Methods
    // ===========================

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // finish is called for the up arrow, but the item still falls through to the
            // superclass, whose return value is used.
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void navigateWithResult(Bundle extras, int channel_creation_request_code) {
        // send to class
        Intent channel_class = new Intent(this, ChannelActivity.class);
        // ChannelActivity is started before this screen finishes; the code argument is then
        // returned as the result code, with the launching intent as the result data.
        channel_class.putExtras(extras);
        startActivity(channel_class);

        // set result
        setResult(channel_creation_request_code, getIntent());

        // finish activity
        finish();
    }

    @Override
    public void showDialog(final MaterialDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so presenters can call it from any thread; any exception
                // from show is printed and swallowed.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loading indicators are not used by this screen: showLoading and hideLoading do nothing and
     * isLoading always reports false.
     */
    public void showLoading() {

    }

    /**
     * Unlike showMessage this is not wrapped in runOnUiThread, so it is meant for the main thread,
     * where both the Toast and the handler's one-second delayed finish run.
     */
    @Override
    public void finishWithError() {
        // show short toast
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();

        // finish activity after 1 sec
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    public void hideLoading() {

    }

    public boolean isLoading() {
        return false;
    }

    @Override
    public String getGroupCode() {
        // Surrounding whitespace is dropped: "  ab12 " gives "ab12", and an empty field gives an
        // empty string.
        return group_code_edittext.getText().toString().trim();
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same split as the invitation screen: Material Snackbar on API 26 and up, the
                // SnackBar library below.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    com.google.android.material.snackbar.Snackbar.make(snackbar_container, message, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
                } else {
                    new SnackBar.Builder(JoinGroupActivity.this).withMessage(message).show();
                }
            }
        });
    }

    @Override
    public void updateProgress(final PROGRESS_STATE state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // STATE_PROGRESS resets to 0, then enables indeterminate mode before setting
                    // 60, a value between 1 and 99 that the button shows as a spinner.
                    switch (state) {
                        case STATE_IDLE:
                            join_group_circular_button.setProgress(0);
                            break;
                        case STATE_FAILED:
                            join_group_circular_button.setProgress(-1);
                            break;
                        case STATE_SUCCESS:
                            join_group_circular_button.setProgress(100);
                            break;
                        case STATE_PROGRESS:
                            join_group_circular_button.setProgress(0);
                            join_group_circular_button.setIndeterminateProgressMode(true);
                            join_group_circular_button.setProgress(60);
                            break;
                        default:
                            join_group_circular_button.setProgress(0);
                            break;
                    }
            }
        });
    }

    @Override
    public void setActivityResult(final int requestCode, final int just_created, final String group_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request code argument becomes the result code; the data carries "channel_id"
                // and "success", which is 1 for a newly created group as onChannelCreated passes
                // it.
                Intent intent = new Intent();
                intent.putExtra("channel_id", group_id);
                intent.putExtra("success", just_created);
                setResult(requestCode, intent);
                UoloLogger.info("JoinGroupActivtiy", "create group: set result");
            }
        });
    }


    /**
     * show create group fragment
     */
    private void showCreateGroup() {
        fragment_container.setVisibility(View.VISIBLE);

        UoloLogger.info("JoinGroupActivtiy", "backstackCount: " + String.valueOf(getFragmentManager().getBackStackEntryCount()));

        // A fresh fragment replaces whatever the container holds, including the blank Fragment
        // left by dismissCreateGroup, under the tag that dismissCreateGroup looks up.
        CreateGroupFragment fragment = CreateGroupFragment.newInstance();
        try {
            FragmentTransaction fr_transaction = getSupportFragmentManager().beginTransaction().replace(com.veldeto.smartparent.R.id.fragment_container, fragment, "create_group_fragment");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                UoloLogger.info("JoinGroupActivtiy", "set enter transition");
                // Transitions are set on the fragment before commit; Slide needs API 21.
                fragment.setEnterTransition(new Slide(Gravity.TOP));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }

            // commitAllowingStateLoss avoids an exception if state was already saved; nothing is
            // added to the back stack, so closing goes through onBackPressed and
            // dismissCreateGroup.
            fr_transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UoloLogger.info("JoinGroupActivtiy", "backstackCount: " + String.valueOf(getFragmentManager().getBackStackEntryCount()));
    }

    /**
     * dismiss create group dialog
     */
    public void dismissCreateGroup() {
        this.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {

                                   UoloLogger.info("JoinGroupActivtiy", "dismissCreateGroupFragment");
                                   final Fragment fragment = getSupportFragmentManager().findFragmentByTag("create_group_fragment");
                                   if(fragment == null) {
                                       UoloLogger.error("JoinGroupActivtiy", "fragment not found");
                                   } else {
                                       if (fragment instanceof CreateGroupView) {
                                           // A fragment whose canLeave is false blocks the
                                           // dismissal entirely and the container stays visible,
                                           // while a missing fragment still gets the container
                                           // hidden below.
                                           if (!((CreateGroupView) fragment).canLeave()) {
                                               UoloLogger.error("JoinGroupActivtiy", "in process. Don't dismiss");
                                               return;
                                           }
                                       } else {
                                           UoloLogger.error("JoinGroupActivtiy", "incorrect instance");
                                           return;
                                       }
                                       try {
                                           FragmentTransaction fr_transaction = getSupportFragmentManager().beginTransaction();
                                           fr_transaction.remove(fragment);
                                           // The removed fragment is swapped for an empty Fragment
                                           // in the same container, which the next showCreateGroup
                                           // replaces.
                                           fr_transaction.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());
                                           fr_transaction.commitAllowingStateLoss();
                                       } catch (Exception e) {
                                           e.printStackTrace();
                                       }

                                   }

                                   UoloLogger.info("JoinGroupActivtiy", "change visibility");
                                   // The container is hidden 400 ms later, giving the fragment's
                                   // exit slide time to play before its parent disappears.
                                   new Handler().postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           fragment_container.setVisibility(View.GONE);
                                       }
                                   }, 400);
                               }
                           });

    }

    // ============================
    // Create group panel (CreateGroupHost)
    // ===========================

    @Override
    public String getLoggedInUserId() {
        // the user the screen was started for, as the join presenter reads it
        return getIntent().getStringExtra("user_id");
    }

    @Override
    public void navigateWithArgs(Bundle args, int requestCode) {
        // The caller's request code is ignored; the result code is always 92, and
        // navigateWithResult then opens ChannelActivity and finishes.
        navigateWithResult(args, 92);
    }

    @Override
    public void closeCurrentView() {
        dismissCreateGroup();
    }

    /**
     * The new group goes back to the main screen as a joined group does.
     */
    @Override
    public void onChannelCreated(Channel channel) {
        // When called on the UI thread, runOnUiThread runs the result setup at once, so code 91
        // with success 1 is in place before finish.
        setActivityResult(91, 1, channel.id);
        finish();
    }

    @Override
    public void showCreateGroupHint(boolean showHint) {
        // The tooltip is built only once, so showHint takes effect on the first call; later calls
        // re-add the same tooltip if it is not showing.
        if(tooltip == null) {
            tooltip = TooltipUtils.createTooltip(this, create_group_circular_button, Gravity.BOTTOM, "Create Groups",
                    "Click this button to create new groups. Enter desired group name and description.", showHint);
        }

        if(!tooltip.isShowing()) {
            tooltipLayout.addTooltip(tooltip);
        }
    }

    @Override
    public void onHelpDismissed() {
        // Does nothing when no tooltip was built or it is already hidden.
        if(tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }

    /**
     * The success dialog has been closed: the screen is done.
     */
    @Override
    public void goBack() {
        finish();
    }

    /**
     * The join form is the whole screen here, so nothing has to be put away before the success
     * dialog leads on to the group.
     */
    @Override
    public void navigateToGroup() {
    }

    /**
     * True when no join request is pending, or the pending one is old enough to be sent again.
     */
    @Override
    public boolean canRetry() {
        return joinGroupPresenter.checkTimeout();
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
