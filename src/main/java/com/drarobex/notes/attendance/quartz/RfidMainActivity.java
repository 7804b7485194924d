/*
 * Home screen of the attendance module. onCreate builds the toolbar, a one-item module grid and a
 * welcome line, then copies stored settings and the UserDetails preferences into GlobalParameters
 * and ModuleStateHelper. The grid item opens ClassListActivity only when GlobalParameters reports
 * the system as synced; otherwise it shows a warning. The toolbar icons open
 * CommonSettingsActivity or a logout confirmation, and the back key asks before exiting through
 * LoginActivity. Logout clears all tables, recomputes the synced flag from the emptied database
 * and blanks the stored user id and token.
 */
package com.drarobex.notes.attendance.quartz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.attendance.platform.common.GlobalParameters;
import com.drarobex.notes.attendance.platform.common.KonnectEzUtil;
import com.drarobex.notes.attendance.platform.common.ModuleStateHelper;
import com.drarobex.notes.attendance.platform.common.TypefaceProvider;
import com.drarobex.notes.attendance.quartz.attendance.classlist.ClassListActivity;
import com.drarobex.notes.attendance.quartz.common.CommonConstants;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RfidMainActivity extends BaseActivity implements OnClickListener {
    Context context;
    SharedPreferences userPrefs;
    SharedPreferences.Editor prefsEditor;

    KonnectMeDataBase database;

    volatile boolean syncInProgress;
    private ImageView syncSettingsIcon;
    private ImageView logoutIcon;
    TextView welcomeView;

    TextView devProdView;

    String tag;
    GridView homeGrid;

    private Typeface titleTypeface;
    private Typeface homeTypeface;
    TextView titleView;
    TextView homeLabelView;

    RelativeLayout unsendAlertLayout;
    TextView hideAlertView;
    TextView alertMessageView;

    /**
     * HTML for the unsent-data alert, rendered through Html.fromHtml into alertMessageView.
     */
    String alertHtml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid_main_new);

        // Two different TypefaceUtils typefaces, one for the toolbar title and one for the home
        // label.
        titleTypeface = TypefaceUtils.getTypeface(this, 8);
        homeTypeface = TypefaceUtils.getTypeface(this, 9);

        titleView = (TextView) findViewById(R.id.app_name_for_navDrawer_home);
        titleView.setTypeface(titleTypeface);
        homeLabelView = (TextView) findViewById(R.id.app_home_for_navDrawer);
        homeLabelView.setTypeface(homeTypeface);
        syncSettingsIcon = (ImageView) findViewById(R.id.iv_sync_settings);
        logoutIcon = (ImageView) findViewById(R.id.iv_logout_setting);

        // The click listeners, dialogs and onDestroy all use this field, so it must be assigned
        // before any of them run.
        context = this;
        database = new KonnectMeDataBase(context);
        GlobalParameters.setAppContext(context);
        tag = "RfidMainActivity";
        syncSettingsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommonSettingsActivity.class);
                // CLEAR_TOP brings an existing CommonSettingsActivity in the back stack to the
                // front and finishes the activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        logoutIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        // Holds the token and user_id. The editor is kept as a field so performLogout can blank
        // them later.
        userPrefs = context.getSharedPreferences("UserDetails", context.MODE_PRIVATE);
        prefsEditor = userPrefs.edit();
        // The toolbar id comes from a different R class than the imported one.
        Toolbar toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        titleView.setText("Attendance");
        homeLabelView.setText(getResources().getString(R.string.home));
        homeGrid = (GridView) findViewById(R.id.smartschool_home_widget);
        syncInProgress = false;

        // Records network availability once, at creation time.
        GlobalParameters.setNetworkAvailable(KonnectEzUtil.isNetworkConnected(context));

        // Whether a master sync timestamp is stored. The block that acts on it comes after the
        // other settings are read.
        boolean masterSync = database
                .settingExists("Master_Sync_key");

        String token = userPrefs.getString("token", "");
        // The thread-started flag is true exactly when a non-empty token is stored. The "" default
        // makes a missing token count as false.
        GlobalParameters.setThreadStarted((TextUtils.isEmpty(token) ? false: true));

        // "MAIN_ACTIVITY" mode produces a single grid item. The item click listener below relies
        // on that item being at position 0.
        SmartSchoolHomeAdapter homeAdapter = new SmartSchoolHomeAdapter(this, "MAIN_ACTIVITY");
        homeGrid.setAdapter(homeAdapter);

        devProdView = (TextView) findViewById(R.id.txtview_dev_prod);
        welcomeView = (TextView) findViewById(R.id.textView_welCome);
        welcomeView.setTextColor(Color.parseColor("#323232"));
        welcomeView.setTypeface(TypefaceProvider.getTypeface(context, "OpenSans-Regular"));
        // Needs welcomeView and database to be assigned already.
        updateWelcomeText();

        // Only emptiness matters here, and the query is capped at the default limit. For example,
        // 3 unsynced rows set ATTND_UN to true and the alarm-scheduled flag to false; zero rows
        // give the reverse.
        final ArrayList<HashMap<String, String>> attendanceUns = database.getUnsyncedAttendance(GlobalParameters.getDefaultLimit());
        database.getUnsyncedPeople(GlobalParameters.getDefaultLimit());
        ModuleStateHelper.setModuleState("ATTND_UN", (attendanceUns.size() > 0));

        if (ModuleStateHelper.isModuleEnabled("ATTND_UN")) {
            GlobalParameters.setAlarmScheduled(false);
        } else {
            GlobalParameters.setAlarmScheduled(true);
        }

        String stIsSynced;
        stIsSynced = database
                .getSettingValue(CommonConstants.SYS_SETT_KEY);
        // Synced only when the stored value is exactly "1". Null or any other value, such as "0"
        // or "true", gives false.
        GlobalParameters.setSynced((stIsSynced != null && stIsSynced.equals("1")) ? true
                : false);
        String switchCode = database.getSettingValue("data-preference");
        // A missing or empty data-preference sets the window to 0 and leaves the retry limit as it
        // was. Otherwise "2" gives window 2, and a switch-count of "5" sets the retry limit to 5.
        // Both stored values must parse as decimal integers, or Integer.parseInt throws.
        if (TextUtils.isEmpty(switchCode)) {
            GlobalParameters.setAttendanceWindow(0);
        } else {
            GlobalParameters.setAttendanceWindow(Integer.parseInt(switchCode));
            String switchCount = database.getSettingValue("switch-count");
            if (!TextUtils.isEmpty(switchCount))
                GlobalParameters.setRetryLimit(Integer.parseInt(switchCount));
        }

        // Runs only when the setting exists. The stored value goes to hasDateChanged, and the
        // result becomes the Master_Sync_key module state.
        if (masterSync) {
            Boolean isFirstTimeCall = KonMeUtil
                    .hasDateChanged(database
                            .getSettingValue("Master_Sync_key"));
            KonnectEzUtil.logMessage(tag, "Is master sync first call for the day :" + isFirstTimeCall);
            GlobalParameters.setAppContext(context);
            ModuleStateHelper.setModuleState(
                    "Master_Sync_key", isFirstTimeCall);
        }

        if (GlobalParameters.getSynced()) {
            database.getSettingValue("recordSize");
        }

        unsendAlertLayout = (RelativeLayout) findViewById(R.id.viewunsendalert);
        hideAlertView = (TextView) findViewById(R.id.hideAlert);
        alertMessageView = (TextView) findViewById(R.id.alertmessage);

        alertHtml = "<html><body>" + " &#8226 Please check your Internet connection<br>"
                + " &#8226 Restart your Mobile/Tablet<br>" + " &#8226 Contact us : support@helpdesk.example</body></html>";
        alertMessageView.setText(Html.fromHtml(alertHtml));
        // Clicks on the hide link go to this activity's own onClick.
        hideAlertView.setOnClickListener(RfidMainActivity.this);

        KonnectEzUtil.checkServerCommunication();

        // Visibility is chosen from isStudentSyncOn, read right after checkServerCommunication is
        // called.
        if (GlobalParameters.isStudentSyncOn()) {
            unsendAlertLayout.setVisibility(View.VISIBLE);
        } else {
            unsendAlertLayout.setVisibility(View.GONE);
        }

        homeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on any position other than 0 are ignored.
                if (position == 0) {
                    if (!GlobalParameters.getSynced()) {
                        KonMeUtil.showAlertDialog(context, "Warning", "Please Sync the System");
                    } else {
                        Intent intent = new Intent(RfidMainActivity.this, ClassListActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rfid_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home/up item is consumed without navigating anywhere. All other items fall
            // through to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLogoutDialog() {
        // Cannot be cancelled, so the user must pick a button. "No" has a null listener and only
        // dismisses the dialog.
        new AlertDialogWrapper.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure you want to logout?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Uses the division name from the database. A null or whitespace-only name, such as "  ",
     * shows "Welcome :Unregistered".
     */
    public void updateWelcomeText() {
        String staffName = database.getDivisionName();
        boolean nullOrEmpty = staffName == null || staffName.trim().length() == 0;
        if (nullOrEmpty) {
            staffName = "Unregistered";
        }
        welcomeView.setText("Welcome :" + staffName);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Uses the context field saved in onCreate.
        KonMeUtil.cancelFrequencyChangeAlarm(context);
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the activity directly; leaving goes through the exit dialog.
        showExitDialog();
    }

    private void performLogout() {
        // finish only schedules destruction, so the clean-up below still runs.
        finish();
        database.clearAllTables();
        String stIsSynced = database
                .getSettingValue(CommonConstants.SYS_SETT_KEY); // this is done bcz database
        // is cleared
        GlobalParameters.setSynced((stIsSynced != null && stIsSynced.equals("1")) ? true
                : false);
        // commit writes synchronously, so the next onCreate reads an empty token and sets the
        // thread-started flag to false.
        prefsEditor.putString("user_id", "");
        prefsEditor.putString("token", "");
        prefsEditor.commit();
        // Resets a static counter shared with CommonSettingsActivity.
        CommonSettingsActivity.downloadCount = 0;
    }

    private void showExitDialog() {
        new AlertDialogWrapper.Builder(this)
                .setTitle("Alert")
                .setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens LoginActivity with CLEAR_TOP and an "exit" extra of true, then
                        // finishes this activity.
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("exit", true);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("No", null).show();
    }

    @Override
    public void onClick(View view) {
        // Only the hide link is handled. The alert stays hidden until onCreate runs again.
        if (view.getId() == R.id.hideAlert) {
            KonnectEzUtil.logMessage(tag, "OnClick Hide");
            unsendAlertLayout.setVisibility(View.GONE);
        }
    }
}
