/*
 * Settings screen that ties its rows and menu items to actions and leaves preference loading,
 * saving, the welcome-screen toggle and the server status check to a SettingsPresenterImpl.
 * onCreate loads fonts and colors, builds the toolbar, creates the presenter, binds the views and
 * then calls loadSettings, which fills the notification fields through the SettingsView callbacks.
 * saveSettings reads those fields back when the user leaves by the up button or back. Logout, the
 * help reset, data sync, auto-start settings and opening the profile are handled here directly.
 * The presenter calls showSnackbar and the dialog methods from a worker thread during the status
 * check, so each of them posts its work with runOnUiThread.
 */
package com.drarobex.notes.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.quartz.CommonSettingsActivity;
import com.drarobex.notes.attendance.quartz.KonnectMeDataBase;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.profile.ProfileActivity;
import com.drarobex.notes.utils.FTUEPrefUtils;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.OpenSourceLicenseAdapter;

import de.greenrobot.event.EventBus;

import java.util.Objects;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class SettingsActivity extends BaseActivity implements SettingsView  {
    EventBus eventBus;
    private SettingsPresenter presenter;
    private Toolbar toolbar;
    private int fbBlueColor, black87Color, black24Color;
    private View snackbarContainer;
    private Switch welcomeSwitch;
    // font typeface
    private Typeface titleTypeface;
    private Typeface bodyTypeface;
    private Typeface captionTypeface;

    private final String logTag = "SettingsActivity";
    private ConstraintLayout changePasswordLayout, showHelpLayout, logoutLayout,
            checkSystemStatusLayout, syncDataLayout, autoStartLayout;
    private ProgressBar showHelpProgress, syncDataProgress;
    // the notification preferences the presenter loaded; saveSettings stores them back
    private boolean notificationsEnabled = true, soundEnabled = true, vibrateEnabled = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_layout);

        // Registering here lets onEventMainThread receive WebSocketResponseEvent posts; onDestroy
        // undoes it.
        eventBus = EventBus.getDefault();
        eventBus.register(this);

        // font
        titleTypeface = TypefaceUtils.getTypeface(this, 1);
        captionTypeface = TypefaceUtils.getTypeface(this, 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 3);

        // Colors
        black24Color = getResources().getColor(R.color.black_24);
        black87Color = getResources().getColor(R.color.black_87);
        fbBlueColor = getResources().getColor(R.color.fb_blue);

        initToolbar();
        presenter = new SettingsPresenterImpl(this, this);
        // presenter must be assigned first: the welcome switch listener installed by initViews
        // calls presenter.setWelcomeScreen, and the setChecked calls inside initViews can trigger
        // that listener.
        initViews();
        presenter.loadSettings(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity unregisters first and then releases the presenter, which drops its own
        // EventBus registration and any pending status-check timeout so that nothing is delivered
        // to a destroyed screen.
        eventBus.unregister(this);
        presenter.release();
    }

    @Override
    public void showSnackbar(final String message){
        // Posted to the UI thread because the presenter's status check calls this from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // API 26 and up use the Material Snackbar anchored to snackbarContainer; older
                // versions use the library SnackBar attached to this activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
                else new SnackBar.Builder(SettingsActivity.this)
                        .withMessage(message)
                        .show();
            }
        });
    }

    @Override
    public void showDialog(final MaterialDialog dialog){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null dialog is ignored, and an exception from show is logged and reported to
                // Crashlytics instead of propagating.
                if (dialog != null) {
                    try{
                        dialog.show();
                    }catch (Exception e){
                        UoloLogger.errorWithException(logTag,"exception",e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                    }
                }
            }
        });
    }

    @Override
    public void dismissDialog(final MaterialDialog dialog){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same handling as showDialog: a null dialog is skipped, and failures are logged
                // and reported.
                if (dialog != null){
                    try{
                        dialog.dismiss();
                    }catch (Exception e){
                        UoloLogger.errorWithException(logTag,"exception",e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
                    }
                }
            }
        });
    }

    @Override
    public void updateDialogMessage(final MaterialDialog dialog, final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setContent replaces the progress text shown under the title; a null dialog is
                // skipped.
                if (dialog != null)
                    dialog.setContent(message);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up saves the notification settings before finishing. Control still runs through the
        // checks below, none of which match the home id, and then reaches super.
        if(id == android.R.id.home){
            presenter.saveSettings();
            finish();
        }

        if (id == R.id.action_view_open_source_license) {
            showOpenSourceLicenses();
        } else if (id == R.id.action_logout) {
            showLogoutDialog();
        } else if (id == R.id.action_help) {
            showHelp();
        }else if (id == R.id.action_profile) {
            openProfile(false);
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        try {
            // Settings are saved before the activity is popped. If saveSettings or the back
            // handling throws, the error is logged and reported and the screen stays open.
            presenter.saveSettings();
            super.onBackPressed();
        }catch (Exception e){
            UoloLogger.info(logTag,"Fragment Out of Scope :: "+e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs, so the result of the profile screen started with request code 67 is not acted
        // on here.
        UoloLogger.info(logTag, "onActivityResult");
    }

    public void onEventMainThread(WebSocketResponseEvent event) {
        // Code 49 is the only one recognised, and it is just logged; every other code is ignored.
        if (event.getCode() == 49) {

            UoloLogger.info(logTag, " onEventMainThread updateFacebookOption");

        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title_textview);
        // The default title is cleared. requireNonNull fails fast if setSupportActionBar left no
        // action bar, and the unchecked call two lines down relies on that check.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        snackbarContainer = findViewById(R.id.snackbar_container);
        changePasswordLayout = findViewById(R.id.cl_change_password);
        showHelpLayout = findViewById(R.id.cl_show_help);
        logoutLayout = findViewById(R.id.cl_logout);
        checkSystemStatusLayout = findViewById(R.id.cl_check_system_status);
        syncDataLayout = findViewById(R.id.cl_sync_data);
        autoStartLayout = findViewById(R.id.constraintLayout3);
        welcomeSwitch = findViewById(R.id.welcome_switch_btn);
        showHelpProgress = findViewById(R.id.cb_show_help_progress);
        syncDataProgress = findViewById(R.id.cb_sync_data_progress);

        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);

        // The listener is attached before the initial setChecked calls below. If one of them
        // changes the switch's state at start, the presenter also writes the flag and sends the
        // settings event.
        welcomeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.setWelcomeScreen(isChecked);
            }
        });

        // flag 2 means the welcome screen is enabled
        if (NoteUtils.getWelcomeScreenFlag(App.getInstance()) == 0) {
            welcomeSwitch.setChecked(false);
        } else {
            // Flag 0 leaves the switch off, and any other value turns it on only when it equals 2.
            // Example: flag 2 gives checked, while flag 1 or 0 gives unchecked.
            welcomeSwitch.setChecked(NoteUtils.getWelcomeScreenFlag(App.getInstance()) == 2);
        }

        syncDataLayout.setOnClickListener(view -> {
            syncData();
            // The sync request is sent first, then the spinner shows for a fixed 500 ms; the
            // spinner does not track when syncing actually ends.
            syncDataProgress.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncDataProgress.setVisibility(View.GONE);
                }
            }, 500);


        });

        checkSystemStatusLayout.setOnClickListener(view -> {
            presenter.checkSystemStatus();
        });

        logoutLayout.setOnClickListener(view -> {
            showLogoutDialog();
        });

        showHelpLayout.setOnClickListener(view -> {
            showHelp();
            // Same fixed 500 ms spinner as the sync row, shown after showHelp has already finished
            // its reset.
            showHelpProgress.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelpProgress.setVisibility(View.GONE);
                }
            }, 500);


        });

        changePasswordLayout.setOnClickListener(view -> {
            // This row passes true so the profile screen opens for a password change; the profile
            // menu item passes false.
            openProfile(true);
        });

        autoStartLayout.setOnClickListener(view -> openAutoStartSettings());
    }

    /**
     * Shows a single-button dialog. Tapping Open dismisses it and asks AutoStartPermissionHelper
     * to open an auto-start screen; if that returns false, this app's details page is opened
     * through a package URI. If the block throws ActivityNotFoundException, the general list of
     * installed applications is opened instead.
     */
    public void openAutoStartSettings() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Open App Settings");
        dialog.setDescription(getResources().getString(R.string.auto_run_popup_msg));
        dialog.setHideNegativeButton(true);
        dialog.setCancelable(true);
        dialog.setPositiveButton("Open", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    // The availability result is only logged and does not change which screen
                    // opens.
                    Log.d("SettingsActivity", "onClick:------- "+ AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(SettingsActivity.this));

                    // fall back to the app details screen when no vendor auto-start screen was opened
                    if (!AutoStartPermissionHelper.getInstance().getAutoStartPermission(SettingsActivity.this)) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                }
            }
        });

        dialog.show();
    }

    private void openProfile(boolean changePassword) {

        // The user id comes from app_pref and is null when none is stored; it is put into the
        // extras as is, together with the change_password flag.
        String userId = getApplicationContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getString("logged_in_user", null);

        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        profileIntent.putExtra("change_password", changePassword);

        startActivityForResult(profileIntent, 67);
    }

    private void showOpenSourceLicenses() {
        MaterialDialog licenseDialog = new MaterialDialog.Builder(this)
                .adapter(new OpenSourceLicenseAdapter(this), null)
                .build();
        // show failures are logged and reported the same way as in showDialog.
        try{
            licenseDialog.show();
        }catch (Exception e){
            UoloLogger.errorWithException(logTag,"exception",e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(),e,null).toString()));
        }
    }
    private void showLogoutDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Log Out");
        dialog.setDescription("Are you sure you want to log out?");
        // Log Out runs performLogout, which finishes the activity, and then dismisses the dialog;
        // No only dismisses it.
        dialog.setPositiveButton("Log Out", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performLogout();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Resets the transfer counters in app_pref and empties the UserDetails preferences and all
     * attendance tables. It then sets the global synced flag from the stored system setting,
     * resets the static download count, and finishes with result code 98 so the caller can react
     * to the logout.
     */
    private void performLogout() {
        //fire event in logout
        NoteUtils.sendScreenHit("Logout");

        //Clear  all downloadcnt and uploadcnt
        SharedPreferences.Editor editor = getSharedPreferences("app_pref", MODE_PRIVATE).edit();
        // Only these two counters are set back to 0; other app_pref entries are left untouched.
        editor.putInt("DownloadCnt", 0);
        editor.putInt("UploadCnt", 0);
        editor.apply();


        SharedPreferences prefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs.edit();


        //clean attendance data
        Log.d(logTag, "doLogOut: Deleting...Attendance Data");

        editor1.remove("AUTOLOGIN_PASS");
        editor1.remove("AUTOLOGIN_USER");
        editor1.remove("ATTENDANCE_MODULE_SLUG");

        editor1.remove("dictation_allowed");
        editor1.remove("online_class_key");


        editor1.putString("user_id", "");
        editor1.putString("token", "");


        editor1.apply();
        // This clear runs after the apply above and empties UserDetails entirely, including the
        // keys that were just removed or blanked. apply updates memory right away, so readers see
        // the empty file at once.
        prefs.edit().clear().apply();
        KonnectMeDataBase mKonnectMeDataBase = new KonnectMeDataBase(this);

        Log.d(logTag, "doLogOut: Deleting...Attendance Database Entries");
        // Tables are cleared before the system setting is read, so the synced flag reflects what
        // getSettingValue returns after the wipe.
        mKonnectMeDataBase.clearAllTables();

        String sysKeyStatus = mKonnectMeDataBase.getSettingValue(CommonConstants.SYS_SETT_KEY);
        // Only the exact string "1" marks the data as synced; null or any other value sets it to
        // false.
        if ((sysKeyStatus != null) && (sysKeyStatus.equals("1"))) {
            GlobalParameters.setSynced(true);
        } else {
            GlobalParameters.setSynced(false);
        }
        // This static counter is reset to 0 together with the stored counters above.
        CommonSettingsActivity.downloadCount = 0;

        // Result code 98 carries the launching intent back as the result data.
        setResult(98, getIntent());
        finish();
    }

    private void showHelp() {

        FTUEPrefUtils ftueInstance = FTUEPrefUtils.getInstance();
        (ftueInstance == null ? FTUEPrefUtils.init(this) : ftueInstance).clear();
        showSnackbar("Help will be shown once as you reopen the app");
        MaterialShowcaseView.resetAll(this);
    }

    private void syncData(){
        // Request type 6 with an empty payload goes to the shared websocket client. The snackbar
        // appears immediately, before any sync result arrives.
        UoloWebSocketClient.getInstance(getApplication()).onWebSocketRequest(new WebSocketRequestEvent(6, ""));
        showSnackbar("All app data will be synced automatically now within a few minutes");
    }

    //region :: SettingsView callbacks
    @Override
    public void setUsername(CharSequence username) {

    }

    @Override
    public void setNotificationsChecked(boolean checked) {

    }

    @Override
    public void setFuzeNotificationEnabled(boolean enabled) {

    }

    @Override
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    @Override
    public void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
    }

    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    @Override
    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    @Override
    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }
    //endregion

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
