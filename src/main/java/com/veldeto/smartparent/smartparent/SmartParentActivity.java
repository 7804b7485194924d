/*
 * Runs a date-driven tabbed screen for a logged-in parent. onCreate asks the presenter whether a
 * session exists and, if not, hands off to the login screen and stops. Otherwise it builds the
 * views, a ViewPager fed by the presenter's fragments, an account header and a navigation drawer
 * whose items depend on a payments flag looked up for the stored user. Tapping the toolbar opens a
 * calendar activity whose result moves selectedCalendar, and updateDate then rewrites the date
 * label and the ISO date strings. Drawer items and the message icon either start other activities
 * or finish this one with the result code held in resultCode, while the presenter calls back
 * through SmartParentView to show counts, refresh fragments and swap profile pictures.
 */
package com.veldeto.smartparent.smartparent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.calendar.CustomCalendarActivity;
import com.veldeto.smartparent.edairy.NutritionFragment;
import com.veldeto.smartparent.quartz.AttendanceFragment;
import com.veldeto.smartparent.utils.CommonMethod;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SmartParentActivity extends AppCompatActivity implements SmartParentView {
    private TextView unreadCountView;
    ProgressDialog progressDialog;
    String loggedInUserId;
    private Toolbar toolbar;
    RelativeLayout toolbarLayout;
    private ViewPager viewPager;
    TextView dateView;
    private ImageView messageImageView;
    private SmartParentPresenter presenter;
    private Calendar currentCalendar;
    private Calendar selectedCalendar;
    private int primaryColor, secondaryColor, accentColor;
    private Typeface boldTypeface, lightTypeface;

    /**
     * Indexed directly by Calendar.MONTH, which is 0-based, so index 0 is January.
     */
    private final String[] monthNames = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    /**
     * Also indexed by the 0-based Calendar.MONTH, so month index 2 yields "03".
     */
    private final String[] monthNumbers = {"01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"};
    /**
     * Indexed by the 1-based day of month, so slot 0 only fills the gap and day 5 yields "05".
     */
    private final String[] dayNumbers = {"00", "01", "02", "03", "04", "05",
            "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16"
            , "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "31"};

    /**
     * After updateDate all three strings hold the same yyyy-MM-dd value; selectedIsoDate is the
     * one handed out through getSelectedStudent.
     */
    public String selectedIsoDate = "";
    public String isoDateSnapshot = "";
    public String isoDateBackup = "";
    String currentDate;
    Drawer navDrawer = null;
    AccountHeader accountHeader = null;
    /**
     * 1 only when the stored user has payments enabled; it decides which drawer layout and which
     * click positions are used.
     */
    int paymentsEnabled = 0;

    /**
     * Approximate signed day distance between the selected date and today, filled in when a
     * calendar result arrives.
     */
    private int dayOffset = 0;
    private String displayDate = null;

    /**
     * Result returned by closeWithResult and by back navigation; it stays -42 unless the profile
     * screen reports 94.
     */
    private int resultCode = -42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The presenter has to exist before isLoggedIn below, because that check delegates to it.
        presenter = new SmartParentPresenterImpl(this,this);
        primaryColor = getResources().getColor(R.color.green_primary);
        secondaryColor = getResources().getColor(R.color.green_secondary);
        accentColor = getResources().getColor(R.color.yellow_accent);
        // Typefaces are loaded before initViews and setupUi, which apply boldTypeface and
        // lightTypeface to several views.
        boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/Dosis/Dosis-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Light.ttf");

        // Without a session the login screen is started and this activity ends; the return skips
        // view setup, so the views and calendars are never initialised on this path.
        if (!isLoggedIn()) {
            startActivity(new Intent(SmartParentActivity.this, LoginMainActivity.class));
            UoloLogger.info("Smart Parent Activity","inside main activity");

            finish(); // Call once you redirect to another activity
            return;
        }

        // initViews must come first: setupUi and its final updateDate read toolbar, viewPager,
        // dateView and selectedCalendar, which initViews assigns.
        initViews();
        setupUi();

        toolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent customCalendarIntent = new Intent(SmartParentActivity.this, CustomCalendarActivity.class);
                // Month is passed in Calendar's 0-based form, and the calendar screen is expected
                // to send it back the same way.
                customCalendarIntent.putExtra("day", selectedCalendar.get(Calendar.DAY_OF_MONTH));
                customCalendarIntent.putExtra("month", selectedCalendar.get(Calendar.MONTH));
                customCalendarIntent.putExtra("year",selectedCalendar.get(Calendar.YEAR));
                // Request code 1 is the one onActivityResult matches to read the chosen date.
                startActivityForResult(customCalendarIntent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int responseCode, Intent data) {
        // Only an OK result with request code 1 changes the date; missing extras fall back to day
        // 1, month 0 and year 2014.
        if (responseCode == RESULT_OK) {
            if (reqCode == 1) {
                int day = data.getIntExtra("day", 1);
                int month = data.getIntExtra("month", 0);
                int year = data.getIntExtra("year",2014);
                // Guards the monthNames lookup and the calendar update against month values
                // outside 0 to 11.
                if (month < 12) {
                    String date = monthNames[month];
                    selectedCalendar.set(Calendar.MONTH,month);
                    selectedCalendar.set(Calendar.DAY_OF_MONTH,day);
                    selectedCalendar.set(Calendar.YEAR,year);
                    // Counts each year as 365 days and each month as 30. For example, with today
                    // as day 15 of month index 2 and day 2 of month index 4 selected in the same
                    // year, the offset is 0 + 2*30 + 2 - 15 = 47.
                    dayOffset = ((year - currentCalendar.get(Calendar.YEAR)) * 365) + ((month - currentCalendar.get(Calendar.MONTH)) * 30) + day - currentCalendar.get(Calendar.DAY_OF_MONTH);
                    UoloLogger.info("Smart Parent Activity","diffDays = "+String.valueOf(dayOffset));
                    updateDate();
                }
            }
        }

        // 67 is the request code used by openStudentProfile; a 94 reply is stored so that the next
        // close or back press returns 94.
        if( reqCode == 67 && responseCode == 94) {
            resultCode = 94;
        }

        // 74 is the request code used by openSettings; a 98 reply closes this screen and passes 98
        // on to its caller.
        if( reqCode == 74 && responseCode == 98 ) {
            closeWithSettingsResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the presenter reload its data each time the screen comes back to the foreground.
        presenter.onResume();
    }

    public void initViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar_for_navdrawer);
        toolbar.setTitle("");
        toolbarLayout = (RelativeLayout) findViewById(R.id.tool_bar_layout_for_nav_drawer);
        dateView = (TextView) findViewById(R.id.date_for_navDrawer);
        dateView.setTypeface(boldTypeface);
        messageImageView = (ImageView) findViewById(R.id.message_imageview);
        unreadCountView = (TextView) findViewById(R.id.unread_count_textview);
        unreadCountView.setTypeface(boldTypeface);
        messageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWithResult();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Both calendars start at the current moment. currentCalendar stays as the reference for
        // dayOffset, while selectedCalendar follows the calendar picker.
        currentCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();
    }

    public boolean isLoggedIn() {
        return presenter.isLoggedIn();
    }

    public void setupUi(){
        dateView.setTypeface(boldTypeface);
        initProgressDialog();
        // The pager shows one page per fragment in the presenter's vector, in the order given.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), presenter.getFragments()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Date d = new Date();
        // Formats today's date as yyyy-MM-dd using the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        currentDate = df.format(d);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.navigation_drawer_footer, null);
        TextView creditsTextView = (TextView) footerView.findViewById(R.id.powered_by_textview);
        if(creditsTextView!=null){
            creditsTextView.setTypeface(boldTypeface);
        }
        // The cast requires the presenter to return an ArrayList; any other List implementation
        // throws ClassCastException here.
        ArrayList<IProfile> profiles = (ArrayList<IProfile>) presenter.getAccountProfiles();
        TextView buildVersionTextView = (TextView) footerView.findViewById(R.id.build_version_textview);
        if(buildVersionTextView!=null){
            buildVersionTextView.setTypeface(lightTypeface);
            // The footer shows this fixed build string rather than a value read from the package.
            buildVersionTextView.setText("0.2.30.2");
        }

        accountHeader = new AccountHeaderBuilder().withActivity(this)
                .withHeightDp(170)
                .withProfiles(profiles)
                .withHeaderBackground(R.drawable.account_header_bg)
                .withOnAccountHeaderListener
                        (new AccountHeader.OnAccountHeaderListener() {
                            @Override
                            public boolean onProfileChanged(View view, IProfile iProfile, boolean currentProfile) {

                                // The profile's display name is turned into a user id, made
                                // current and reloaded. Returning false means the event is not
                                // reported as consumed.
                                presenter.setCurrentUserId(presenter.resolveUserId(iProfile.getName().getText(SmartParentActivity.this)));
                                presenter.reloadProfile();
                                return false;
                            }
                        }).build();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "app_pref", Context.MODE_PRIVATE);
        // Null when no user is stored, in which case paymentsEnabled stays 0 and the drawer
        // without Payment is built.
        loggedInUserId = prefs.getString("logged_in_user", null);

        UoloLogger.info("Smart Parent Activity","LoggedIn user Id "+ loggedInUserId);

        if ( loggedInUserId != null ) {
            UserRepository repo = new UserRepository(getApplicationContext());
            // Payments are enabled only when the stored id is non-null and NoteUtils accepts the
            // user fetched from the repository.
            if( NoteUtils.isPaymentsEnabled(repo.getUserById(loggedInUserId)) ) {
                paymentsEnabled = 1;
            }

        }

        if( paymentsEnabled == 1 ) {
            // Counted in the order added, dividers included, the items are Notes 0, Nurture 1,
            // divider 2, Profile 3, Settings 4, Payment 5, divider 6 and Rate Us 7. The click
            // handler below relies on this order.
            navDrawer = new DrawerBuilder().withActivity(this)
                    .withToolbar(toolbar)
                    .withAccountHeader(accountHeader)
                    .withStickyFooter(footerView)
                    .addDrawerItems(new PrimaryDrawerItem().withName("Notes").withIcon(R.drawable.notes_logo).withTypeface(boldTypeface).withTextColor(primaryColor),
                                    new PrimaryDrawerItem().withName("Nurture").withIcon(R.drawable.ic_nurture).withTypeface(boldTypeface).withTextColor(primaryColor).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new DividerDrawerItem(),
                            new PrimaryDrawerItem().withName("Profile").withIcon(R.drawable.draw_profile).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new PrimaryDrawerItem().withName("Settings").withIcon(R.drawable.draw_settings).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new PrimaryDrawerItem().withName("Payment").withIcon(R.drawable.credit_card1).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new DividerDrawerItem(),
                            new SecondaryDrawerItem().withName("Rate Us").withIcon(R.drawable.draw_rate).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor)
                    )
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            UoloLogger.info("Smart Parent Activity","position: "+position);
                            // Position 0 (Notes) closes this screen and returns the current
                            // resultCode.
                            if (position == 0) {
                                closeWithResult();
                            }
                            else if (position == 3) {
                                openStudentProfile();
                            }
                            else if (position == 4) {
                                openSettings();
                            }
                            else if (position == 5) {
                                openPayment();
                            }
                            else if (position == 7) {
                                openRateUs();
                            }
                            else{
                                UoloLogger.info("Smart Parent Activity","return false");
                                return false;
                            }
                            // After a handled click the highlight returns to identifier 1 without
                            // firing the click listener again.
                            navDrawer.setSelection(1L, false);
                            return false;
                        }
                    })
                    .build();
        }
        else {
            // With no Payment item, Rate Us moves from position 7 to 6, so this handler checks 6
            // instead.
            navDrawer = new DrawerBuilder().withActivity(this)
                    .withToolbar(toolbar)
                    .withAccountHeader(accountHeader)
                    .withStickyFooter(footerView)
                    .addDrawerItems(new PrimaryDrawerItem().withName("Notes").withIcon(R.drawable.notes_logo).withTypeface(boldTypeface).withTextColor(primaryColor),
                            new PrimaryDrawerItem().withName("Nurture").withIcon(R.drawable.ic_nurture).withTypeface(boldTypeface).withTextColor(primaryColor).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new DividerDrawerItem(),
                            new PrimaryDrawerItem().withName("Profile").withIcon(R.drawable.draw_profile).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new PrimaryDrawerItem().withName("Settings").withIcon(R.drawable.draw_settings).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor),
                            new DividerDrawerItem(),
                            new SecondaryDrawerItem().withName("Rate Us").withIcon(R.drawable.draw_rate).withTextColor(primaryColor).withTypeface(boldTypeface).withSelectedTextColor(accentColor).withSelectedColor(secondaryColor)
                    )
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            UoloLogger.info("Smart Parent Activity","position: "+position);
                            if (position == 0) {
                                closeWithResult();
                            }
                            else if (position == 3) {
                                openStudentProfile();
                            }
                            else if (position == 4) {
                                openSettings();
                            }
                            else if (position == 6) {
                                openRateUs();
                            }
                            else{
                                UoloLogger.info("Smart Parent Activity","return false");
                                return false;
                            }
                            navDrawer.setSelection(1L, false);
                            return false;
                        }
                    })
                    .build();
        }
        // The initial highlight is set without a click, and updateDate then fills the date label
        // and the ISO strings for today.
        navDrawer.setSelection(1L, false);
        updateDate();
    }

    private void closeWithResult() {
        // The launching intent is returned with the stored code, which is -42 by default or 94
        // after a profile reply.
        setResult(resultCode, getIntent());
        finish();
    }

    private void closeWithSettingsResult() {
        // Passes the settings screen's 98 reply straight back to this activity's caller.
        setResult(98, getIntent());
        finish();
    }

    private void openStudentProfile(){
        // The profile screen is opened only when this activity was started with extras, which are
        // forwarded to it. Otherwise the activity finishes with result 97.
        if ( getIntent() != null && getIntent().getExtras() != null ) {
            Intent intent = new Intent();
            // The target is named by class string, so that class must be declared in the app at
            // runtime or startActivityForResult throws ActivityNotFoundException.
            intent.setClassName(SmartParentActivity.this, "com.drarobex.notes.ui.profile.studentprofile.StudentProfileActivity");
            intent.putExtras(getIntent().getExtras());
            startActivityForResult(intent, 67);
        }
        else {
            setResult(97, getIntent());
            finish();
        }
    }

    private void openSettings(){
        Intent intent = new Intent();
        intent.setClassName(SmartParentActivity.this, "com.drarobex.notes.ui.settings.SettingsActivity");
        startActivityForResult(intent, 74);
    }

    private void openRateUs(){
        Intent intent = new Intent();
        intent.setClassName(SmartParentActivity.this, "com.drarobex.notes.ui.rate.RateActivity");
        // Started without a request code, so whatever the rate screen returns is ignored.
        startActivity(intent);
    }

    private void openPayment(){
        Intent intent = new Intent();
        intent.setClassName(SmartParentActivity.this, "com.drarobex.notes.paymentgateway.PaymentActivity");
        // This is reached only from the payments drawer, which is built only when loggedInUserId
        // was non-null.
        intent.putExtra("user_id", loggedInUserId);
        startActivity(intent);
    }

    public void updateDate() {
        // The three ISO strings are cleared first and then all set to the same newly built value.
        selectedIsoDate = "";
        isoDateSnapshot = "";
        // The label shows the day without padding, the month name, a comma and the year. The ISO
        // form pads both parts, so day 5 of month index 2 gives a "-03-05" suffix.
        displayDate = String.valueOf(selectedCalendar.get(Calendar.DAY_OF_MONTH)) + " " + monthNames[selectedCalendar.get(Calendar.MONTH)] + ", " + selectedCalendar.get(Calendar.YEAR);
        String isodate = String.valueOf(selectedCalendar.get(Calendar.YEAR)) + "-" + monthNumbers[selectedCalendar.get(Calendar.MONTH)] + "-" + dayNumbers[selectedCalendar.get(Calendar.DAY_OF_MONTH)];
        setDateText(displayDate);
        selectedIsoDate = isodate;
        isoDateSnapshot = isodate;
        isoDateBackup = isodate;
    }

    public void setDateText(String date){
        dateView.setText(date);
    }

    @Override
    public void showNoteCount(int count) {

        // A zero or negative count hides the badge; a positive count shows it with the number.
        if (count <= 0) {
            unreadCountView.setVisibility(View.GONE);
        } else {
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(String.valueOf(count));
        }
    }

    public void initProgressDialog(){
        // The dialog is created once and then reused. It is not shown here; hideProgress dismisses
        // it only while it is showing.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
        }

    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public String getSelectedStudent() {
        // Returns the selected yyyy-MM-dd date, which is empty until updateDate has run.
        return selectedIsoDate;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second back press sets resultCode and leaves
        // the screen.
        if (navDrawer != null && navDrawer.isDrawerOpen()) {
            navDrawer.closeDrawer();
        } else {
            setResult(resultCode, getIntent());
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog and then lets the presenter release its resources.
        hideProgress();
        presenter.release();
    }

    class PagerAdapter extends FragmentPagerAdapter {

        /**
         * getPageTitle indexes these three icons and the titles array by page position, so both
         * need at least as many entries as the fragment vector.
         */
        int[] tabIcons = {R.drawable.attendance_active, R.drawable.nutrition_inactive, R.drawable.track_inactive};
        String[] tabTitles = getResources().getStringArray(R.array.tabList);
        Vector<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, Vector<Fragment> tabFragments) {
            super(fm);
            fragments = tabFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        /*This method return the titles for the Tabs in the Tab Strip */

        @Override
        public CharSequence getPageTitle(int position) {

            Drawable image = getResources().getDrawable(tabIcons[position]);
            String title = tabTitles[position];

            // The drawable needs bounds before the ImageSpan can measure and draw it; the
            // intrinsic size keeps the icon at its natural dimensions.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // Show the tab icon over the whole title text
            ImageSpan imageSpan = new ImageSpan(image);
            SpannableString sb = new SpannableString(title);
            sb.setSpan(imageSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public int getCount() {
            // One tab per fragment of the presenter: attendance, eDiary, bus tracking.
            return fragments.size();
        }
    }

    @Override
    public void refreshView() {
        // Walks every fragment attached to this manager. Each non-null one is checked against both
        // types, so AttendanceFragment gets refresh() and NutritionFragment gets refreshData(),
        // while other types are only logged.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments!=null){
            for(Fragment fragment : fragments){
                if(fragment!=null){
                    if(fragment instanceof AttendanceFragment){
                        UoloLogger.info("Smart Parent Activity","refresh attendance fragment");
                        ((AttendanceFragment) fragment).refresh();
                    }
                    else{
                        UoloLogger.info("Smart Parent Activity","some other fragment instance");
                    }

                    if(fragment instanceof NutritionFragment){
                        UoloLogger.info("Smart Parent Activity","refresh attendance fragment");
                        ((NutritionFragment) fragment).refreshData();
                    }
                    else{
                        UoloLogger.info("Smart Parent Activity","some other fragment instance");
                    }
                }
                else{
                    // Null entries in the list are logged and skipped, so the loop goes on with
                    // the next one.
                    UoloLogger.error("Smart Parent Activity","null fragment");
                }
            }
        }
        else{
            UoloLogger.error("Smart Parent Activity","null fragments");
        }
    }

    @Override
    public void showNoConnection() {
        // Shows a toast and then closes with the current resultCode, just as the message icon
        // does.
        CommonMethod.showToast(this,"something went wrong.");
        closeWithResult();
    }

    @Override
    public void showProfileImage(final Bitmap bitmap, final int index) {

        // The Handler binds to the calling thread's Looper, so the caller needs one, and the
        // update runs on that thread 300 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
                new ProfileDrawerItem().withIcon(drawable);
                UoloLogger.info("Smart Parent Activity","updating profile picture gotBitmaoUpdateProfile");
                // index must be a valid position in the header's profile list. Activating the
                // profile with false does not fire onProfileChanged, so the header listener does
                // not reload the profile again.
                if(accountHeader!=null){
                    accountHeader.getProfiles().get(index).withIcon(drawable);
                    accountHeader.setActiveProfile(accountHeader.getProfiles().get(index),false);
                }
                else{
                    UoloLogger.info("Smart Parent Activity","updating profile picture gotBitmaoUpdateProfile head is null");
                }
            }
        }, 300);
    }
}
