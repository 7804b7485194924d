/*
 * Runs the onboarding screen: a four-page pager advances on a timer, and its tab indicator keeps
 * the shared currentPage in step with whatever page is shown, revealing a start button on the last
 * page. The skip and start buttons both request runtime permissions through Dexter. The login
 * screen opens once storage write access is granted; otherwise a snackbar points to the app's
 * settings. The timer is created in onCreate and cancelled in onDestroy, and Back asks for
 * confirmation before finishing.
 */
package com.drarobex.notes.ui.splashscreen;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.utils.CustomDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private Button skipButton;
    private TabLayout tabLayout;
    /**
     * Number of indicator tabs, read after the tabs are bound to the pager; the slide runnable
     * stops once currentPage reaches it.
     */
    private int tabCount = 0;
    Timer timer;
    /**
     * In milliseconds: the first auto-slide fires 500 ms after scheduling, then one fires every
     * 3000 ms.
     */
    final long autoSlideDelay = 500, autoSlidePeriod = 3000;
    /**
     * Shared by the tab listener and the slide runnable, both of which run on the main thread.
     */
    int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_layout_new);

        // The window bar colour calls exist only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
            window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }

        viewPager = (ViewPager) findViewById(R.id.slider_viewPager);
        tabLayout = (TabLayout) findViewById(R.id.indicator_tab_layout);
        // The page count of 4 must match the length of imageIds and bottomTextIds, which each page
        // indexes by position.
        pagerAdapter = new SplashPagerAdapter(getSupportFragmentManager(), 4);
        viewPager.setAdapter(pagerAdapter);

        skipButton = (Button) findViewById(R.id.skip_button);
        final Button getStartedButton = (Button) findViewById(R.id.get_started_button);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissionsAndLogin("Login");
            }
        });

        // Binding the tabs to the pager creates one tab per adapter page, so tabCount must be read
        // after this call to get 4.
        tabLayout.setupWithViewPager(viewPager, true);
        tabCount = tabLayout.getTabCount();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any page change, from a swipe or from the timer, lands here, so auto-sliding
                // carries on from whatever page the user chose.
                currentPage = tab.getPosition();
                // Position 3 is the last of the four pages; INVISIBLE keeps the start button's
                // space on the other pages, so the layout does not shift.
                if (tab.getPosition() == 3) {
                    getStartedButton.setVisibility(View.VISIBLE);
                } else {
                    getStartedButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Created on the main thread, so posted runnables run there; the Timer's own thread must
        // not touch views directly.
        final Handler handler = new Handler();
        final Runnable slideRunnable = new Runnable() {
            public void run() {
                // After the last page is shown the counter reaches 4, and every later tick returns
                // here; the timer itself keeps running until onDestroy.
                if(currentPage == tabCount) {
                    return;
                }
                // The page shown is the current value, then the counter moves on after the tab
                // listener has synced it. The first tick re-shows page 0.
                viewPager.setCurrentItem(currentPage, true);
                currentPage++;
            }
        };
        this.timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                handler.post(slideRunnable);
            }
        };
        // With these values, ticks at 0.5, 3.5, 6.5 and 9.5 seconds show pages 0 to 3; from 12.5
        // seconds on, the runnable returns at once.
        this.timer.schedule(timerTask, autoSlideDelay, autoSlidePeriod);

        Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissionsAndLogin("Login");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer thread; without it, the thread would keep posting slides for
        // a destroyed activity's views.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the exit dialog decides.
        showExitDialog();
    }

    private void showExitDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Exit");
        dialog.setDescription("Are you sure you want to exit?");
        // Exit dismisses the dialog before finishing, so it is not left attached to the finishing
        // activity.
        dialog.setPositiveButton("Exit", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * isForLogin is passed unchanged to LoginMainActivity as an intent extra; both buttons pass
     * the same value.
     */
    private void requestPermissionsAndLogin(final String isForLogin){
        // Asks for camera, accounts, storage write and audio together; navigation depends on
        // storage write alone, so the other three can be denied without blocking login.
        Dexter.withActivity(this)
                .withPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.GET_ACCOUNTS,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Scans the granted responses for storage write; when it is found, the
                        // login screen opens with the extra and this activity finishes.
                        for(PermissionGrantedResponse response : report.getGrantedPermissionResponses()){
                            if(response.getPermissionName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && report.getGrantedPermissionResponses().contains(response)) {
                                Intent loginIntent = new Intent(SplashScreenActivity.this, LoginMainActivity.class);
                                loginIntent.putExtra("isForLogin", isForLogin);
                                startActivity(loginIntent);
                                finish();
                            }
                        }
                        // A denied storage write leaves the user on this screen with a snackbar
                        // that stays until dismissed and offers the app's system settings page.
                        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()){
                            if(response.getPermissionName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Both branches open the same settings screen with request code
                                // 1000; they differ only in the message text.
                                if (response.isPermanentlyDenied()) {
                                    Snackbar snackbar = Snackbar.make(viewPager, R.string.splash_storage_permission, Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // A package URI for this app makes the settings intent
                                            // open this app's own details page.
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, 1000);
                                        }
                                    });
                                    snackbar.show();
                                } else {
                                    Snackbar snackbar = Snackbar.make(viewPager, "To download messages, please allow storage permission for Notely from your device's settings", Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivityForResult(intent, 1000);
                                        }
                                    });
                                    snackbar.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing any rationale
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

}
