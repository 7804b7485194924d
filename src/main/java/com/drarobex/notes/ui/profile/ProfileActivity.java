/*
 * Profile screen that shows the user's name, picture, cover, contact rows and a horizontal list of
 * users, and hands data and actions to a ProfilePresenter built in onCreate. Lifecycle callbacks
 * (resume, pause, state save and restore, destroy) go to the presenter, which drives the screen
 * through the view methods here. Change password, edit profile and picture-source panels share one
 * fragment container and are found by tag. Back press closes the open panel before leaving the
 * screen. A new picture flows through camera or gallery results, then cropping, and each result is
 * routed back to the presenter by request code.
 */
package com.drarobex.notes.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.soundcloud.android.crop.Crop;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.ImageGrabberActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.login.ui.login.changepassword.ChangePasswordActivityView;
import com.drarobex.notes.commons.login.ui.login.changepassword.ChangePasswordFragment;
import com.drarobex.notes.commons.login.ui.login.changepassword.ChangePasswordView;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.profile.editprofile.EditProfileActivityView;
import com.drarobex.notes.ui.profile.editprofile.EditProfileFragment;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerActivityView;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerFragment;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.List;

public class ProfileActivity extends BaseActivity implements ChangePasswordActivityView, ProfileView, EditProfileActivityView, ImageIntentPickerActivityView {

    /**
     * Created in onCreate on the UI thread, so its posts run there; it carries the 30-second
     * cancel enabler and the 50 ms delayed profile dialog.
     */
    private Handler handler;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private Button changePasswordButton;
    private Button editProfileButton;
    private ImageView backgroundImageView;
    private CircularImageView displayPictureView;
    private TextView nameTextView;
    private ImageView editPicImageView;

    private FloatingActionButton shareLocationButton;
    private TextView shareLocationTextView;
    /**
     * Package-private so other classes in this package can reach the presenter. It is null until
     * onCreate runs, which is why some callbacks check it.
     */
    ProfilePresenter presenter;
    private FrameLayout fragmentContainer;

    private final String logTag = "ProfileActivity";

    /**
     * Built on the first upload and then reused for later uploads.
     */
    private MaterialDialog progressDialog;
    private LinearLayout mobile1Layout;
    private LinearLayout mobile2Layout;
    private LinearLayout usernameLayout;
    private TextView mobile1TextView;
    private TextView mobile2TextView;
    private TextView usernameTextView;
    /**
     * The activity's content root, used as the anchor for the platform Snackbar on Android O and
     * later.
     */
    private View snackbarAnchor;
    /**
     * The three tags identify which panel the container holds; dismissOpenFragment checks them in
     * the order change password, edit profile, image picker.
     */
    private final String changePasswordFragmentTag = "change_password_fragmet";

    private final String editProfileFragmentTag = "edit_profile_fragmet";
    private final String imagePickerFragmentTag = "image_intent_picker_fragment";
    /**
     * Once setProfileResult sets this, a back press with no overlay open finishes with result 94
     * instead of the default back handling.
     */
    private boolean resultSet = false;

    private RecyclerView recyclerView;
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The fonts must load before setupToolbar, which applies boldTypeface to the toolbar
        // title.
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        // The activity is passed as both constructor arguments; the views are bound below, and the
        // presenter's restoreState runs only after all of them are set.
        presenter = new ProfilePresenterImpl(this, this);
        setContentView(R.layout.activity_profile_layout);
        setupToolbar();
        backgroundImageView = findViewById(R.id.profile_background_imageview);
        displayPictureView = findViewById(R.id.display_picture_imageview);
        nameTextView = findViewById(R.id.name_textview);
        editPicImageView = findViewById(R.id.edit_profile_pic_imageview);
        changePasswordButton = findViewById(R.id.button_change_password);
        editProfileButton = findViewById(R.id.button_edit_profile);
        shareLocationButton = findViewById(R.id.action_share_location);
        shareLocationTextView = findViewById(R.id.share_location_textview);
        mobile1Layout = findViewById(R.id.mobile1_layout);
        mobile2Layout = findViewById(R.id.mobile2_layout);
        usernameLayout = findViewById(R.id.username_layout);
        mobile1TextView = findViewById(R.id.mobile1_textview);
        mobile2TextView = findViewById(R.id.mobile2_textview);
        usernameTextView = findViewById(R.id.username_textview);
        nameTextView.setTypeface(boldTypeface);
        changePasswordButton.setTypeface(boldTypeface);
        editProfileButton.setTypeface(boldTypeface);
        shareLocationTextView.setTypeface(regularTypeface);
        mobile1TextView.setTypeface(regularTypeface);
        mobile2TextView.setTypeface(regularTypeface);
        usernameTextView.setTypeface(regularTypeface);
        // The container and toolbar ids come from a different R class than the layout ids.
        fragmentContainer = findViewById(com.veldeto.smartparent.R.id.fragment_container);
        snackbarAnchor = findViewById(android.R.id.content);
        // Starts hidden; each show method makes it visible and each dismissal hides it again after
        // a delay.
        fragmentContainer.setVisibility(View.GONE);
        // consumes clicks so they don't reach the views behind the container
        fragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipped once the activity is finishing, so no panel transaction is started on a
                // closing screen.
                if (!isFinishing()) {
                    NoteUtils.sendScreenHit("Change Password");
                    showChangePasswordFragment();
                }
            }
        });
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isFinishing()) {
                    showEditProfileFragment();
                }
            }
        });

        editPicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isFinishing()) {
                    showImagePickerFragment();
                }
            }
        });

        recyclerView = findViewById(R.id.recycler_list);
        // Users are laid out in one horizontal row.
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        adapter = new ProfileAdapter(this);
        recyclerView.setAdapter(adapter);
        // Both the tapped row and the previously selected row are refreshed, so the selection
        // highlight moves from one to the other.
        adapter.setClickCallback(new ProfileAdapter.ClickCallback() {
            @Override
            public void onUserClicked(User user, int itemPosition, int previousPosition) {
                if (presenter != null) {
                    presenter.showUser(user);
                    adapter.notifyItemChanged(itemPosition);
                    adapter.notifyItemChanged(previousPosition);
                }
            }
        });
        //lets restore the bundle and see if we have something
        presenter.restoreState(getIntent().getExtras());

        // The settings' change-password row asks for the panel; a recreation keeps whatever is
        // open.
        if (savedInstanceState == null && getIntent().getBooleanExtra("change_password", false) && !isFinishing()) {
            NoteUtils.sendScreenHit("Change Password");
            showChangePasswordFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.markPaused();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes into the same bundle after the framework has saved the view
        // hierarchy.
        presenter.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework calls this only when recreating from saved state, after onCreate's
        // restoreState, so saved values can override the intent extras.
        presenter.restoreSavedState(savedInstanceState);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(com.veldeto.smartparent.R.id.toolbar);
        TextView toolbarTextview = findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        toolbarTextview.setTypeface(boldTypeface);
        // The title is cleared because the custom toolbar TextView shows the heading instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == com.veldeto.smartparent.R.id.action_settings) {
            // Consumed without any action.
            return true;
        } else if (id == android.R.id.home) {
            // Toolbar up goes through onBackPressed, so it follows the same panel-closing and
            // result-94 rules as the hardware back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.e(logTag, "onBackPressed: " + getSupportFragmentManager().getBackStackEntryCount());

        // Any exception in back handling is logged and reported to Crashlytics instead of crashing
        // the screen.
        try {


            if (!isFinishing()) {
                // dismissOpenFragment returns false after dismissing an open overlay fragment; the back
                // press then stops there without leaving the screen.
                boolean canProceed = dismissOpenFragment();
                if (!canProceed) {
                    return;
                }
                // After setProfileResult, leave with code 94 and the launching intent rather than the
                // plain back result.
                if (resultSet) {
                    setResult(94, this.getIntent());
                    finish();
                    return;
                }

            }
            // Reached directly when the activity is already finishing, skipping the panel check
            // and result logic.
            super.onBackPressed();


        } catch (Exception e) {
            UoloLogger.info(logTag, "Fragment Out of Scope :: " + e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the presenter can free its resources as the screen goes
        // away.
        presenter.release();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void setDisplayName(CharSequence displayName) {
        nameTextView.setText(displayName);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setSmartParentEnabled(boolean enabled) {
        shareLocationButton.setVisibility(View.GONE);
        shareLocationTextView.setVisibility(View.GONE);
        shareLocationButton.setOnClickListener(null);
    }

    @Override
    public void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void openCameraCapture() {
        Intent intent = new Intent(this, ImageGrabberActivity.class);
        // The result comes back to onActivityResult under code 21.
        startActivityForResult(intent, 21);
    }

    @Override
    public void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Opens a chooser for any openable image; the result comes back under code 22.
        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 22);
    }

    @Override
    public void startCrop(Uri imageUri, Uri destinationUri) {
        // Square crop launched from this activity; its result returns to onActivityResult and is
        // handled by the 6709 case.
        Crop.of(imageUri, destinationUri).asSquare().start(this);
    }

    @Override
    public void showUploadProgress() {


        if (progressDialog == null) {
            progressDialog = new MaterialDialog
                    .Builder(this)
                    .title("Updating Profile")
                    .content("Uploading profile picture")
                    .progress(true, 0)
                    .build();
        }
        // Starts non-cancelable each time; enableCancelRunnable makes it cancelable 30 seconds
        // later, so the dialog can be dismissed if hideUploadProgress never arrives.
        progressDialog.setCancelable(false);
        // A failure to show the dialog is logged and reported rather than thrown to the presenter.
        try {
            progressDialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        // Every call posts another copy; removeCallbacks in hideUploadProgress clears all pending
        // posts of this runnable at once.
        handler.postDelayed(enableCancelRunnable, 30000);
    }

    @Override
    public void hideUploadProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Pending cancel enablers are removed only when a dialog exists, which is always true
            // after showUploadProgress has run.
            handler.removeCallbacks(enableCancelRunnable);
        }
    }

    private Runnable enableCancelRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks for null because it may fire after the activity has dropped its dialog.
            if (progressDialog != null) progressDialog.setCancelable(true);
        }
    };

    @Override
    public void setProfileResult() {

        //we set the flag and set our result.. it'll take care of itself...
        resultSet = true;
        // Setting the result now means any later finish carries 94. onBackPressed sets it again
        // before finishing.
        setResult(94, this.getIntent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so backing out of the camera, gallery or crop
        // leaves the profile unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 21:
                    presenter.onCameraResult(data);
                    break;
                case 22:
                    presenter.onGalleryResult(data);
                    break;
                // crop result
                case 6709:
                    presenter.onCropResult(data);
                    break;
            }
        }
    }

    @Override
    public void setMobile1(CharSequence mobile1) {
        // mobile1 must be non-null; an empty value hides the whole row.
        if (mobile1.length() == 0) mobile1Layout.setVisibility(View.GONE);
        else {
            mobile1Layout.setVisibility(View.VISIBLE);
            mobile1TextView.setText(mobile1);
        }
    }

    @Override
    public void setMobileNumber(CharSequence mobileNumber) {
        // Same rule as setMobile1, for the second number row: the value must be non-null, and
        // empty hides the row.
        if (mobileNumber.length() == 0) {
            UoloLogger.info(logTag, "mobile2 is empty");
            mobile2Layout.setVisibility(View.GONE);
        } else {
            UoloLogger.info(logTag, "Setting mobile2 as " + mobileNumber);
            mobile2Layout.setVisibility(View.VISIBLE);
            mobile2TextView.setText(mobileNumber);
        }
    }

    @Override
    public void setUsername(CharSequence username) {
        // Unlike the mobile setters, null is accepted and hides the row just as empty text does.
        if (username == null || username.length() == 0) {
            usernameLayout.setVisibility(View.GONE);
        } else {
            usernameLayout.setVisibility(View.VISIBLE);
            usernameTextView.setText(username);
        }
    }

    @Override
    public ImageView getAvatarView() {
        return displayPictureView;
    }


    @Override
    public ImageView getCoverView() {
        return backgroundImageView;
    }

    @Override
    public void showDialog(final MaterialDialog dialog) {
        // Posted to the UI thread so the presenter can call this from any thread. Show failures
        // are logged instead of thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception e) {
                    UoloLogger.errorWithException(logTag, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        });

    }

    @Override
    public void showMessage(String message) {
        // Android O and later use the material Snackbar on the content root; older versions use
        // the builder-based SnackBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarAnchor, message, Snackbar.LENGTH_SHORT).show();
        } else
            new SnackBar.Builder(this).withMessage(message).show();
    }

    @Override
    public void onUserNotFound() {
        // The boolean from dismissOpenFragment is ignored; the message shows whether or not a
        // panel was open.
        dismissOpenFragment();
        showMessage("Something went wrong. Please try again later");
    }

    @Override
    public boolean dismissOpenFragment() {
        // Only the first tagged panel found is dismissed. False is returned even if that panel
        // later refuses to close, because the removal runs later on the UI thread. True means no
        // panel was open.
        if (getSupportFragmentManager().findFragmentByTag(changePasswordFragmentTag) != null) {
            dismissChangePasswordFragment();
            return false;
        } else if (getSupportFragmentManager().findFragmentByTag(editProfileFragmentTag) != null) {
            dismissEditProfileFragment();
            return false;
        } else if (getSupportFragmentManager().findFragmentByTag(imagePickerFragmentTag) != null) {
            dismissImagePickerFragment();
            return false;
        }
        return true;
    }

    private void dismissChangePasswordFragment() {

        runOnUiThread(() -> {
            removeChangePasswordFragment();
        });
    }

    private void removeChangePasswordFragment() {
        UoloLogger.info(logTag, "dismissCreateGroupFragment");
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(changePasswordFragmentTag);
        if (fragment != null) {
            if (fragment instanceof ChangePasswordView) {
                // A panel that is not ready keeps itself open. The early return also skips hiding
                // the container, so it stays visible.
                if (!((ChangePasswordView) fragment).isReadyToSubmit()) {
                    UoloLogger.error(logTag, "in process. Don't dismiss");
                    return;
                }
            } else {
                // A fragment of another type under this tag is still removed, without any
                // readiness check.
                UoloLogger.error(logTag, "incorrect instance");
            }
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                // An untagged empty Fragment takes the slot, so later tag lookups find nothing and
                // dismissOpenFragment returns true.
                ft.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());
                // Allows the commit even after state has been saved, at the cost of losing this
                // change if the activity is then restored.
                ft.commitAllowingStateLoss();

            } catch (Exception e) {
                UoloLogger.errorWithException(logTag, "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

        } else
            UoloLogger.error(logTag, "fragment not found");

        UoloLogger.info(logTag, "change visibility");
        // The 400 ms delay before hiding the container runs even when no fragment was found, so
        // the container is hidden in that case too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentContainer.setVisibility(View.GONE);
            }
        }, 400);

    }

    private void showChangePasswordFragment() {
        try {
            // The container is shown before the commit. replace swaps out whatever occupies it,
            // including the empty placeholder from an earlier dismissal.
            fragmentContainer.setVisibility(View.VISIBLE);
            ChangePasswordFragment fragment = ChangePasswordFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, changePasswordFragmentTag);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UoloLogger.info(logTag, "set enter transition");

                // Transitions are set before commit and only on Lollipop and later; older versions
                // show the panel without animation.
                fragment.setEnterTransition(new Slide(Gravity.TOP));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }
            transaction
                    .commitAllowingStateLoss();

        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    private void showEditProfileFragment() {
        try {
            // Same show pattern as the change-password panel, under the edit-profile tag.
            fragmentContainer.setVisibility(View.VISIBLE);
            EditProfileFragment fragment = EditProfileFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, editProfileFragmentTag);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UoloLogger.info(logTag, "set enter transition");

                fragment.setEnterTransition(new Slide(Gravity.TOP));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }
            transaction
                    .commitAllowingStateLoss();

        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    private void dismissEditProfileFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UoloLogger.info(logTag, "dismiss EditProfileFragment");
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(editProfileFragmentTag);
                if (fragment != null) {
                    if (fragment instanceof EditProfileFragment) {
                        // canLeave false keeps the panel and the container visible.
                        if (!((EditProfileFragment) fragment).canLeave()) {
                            UoloLogger.error(logTag, "in process. Don't dismiss");
                            return;
                        }
                    } else {
                        UoloLogger.error(logTag, "incorrect instance");

                    }
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        ft.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());

                        ft.commitAllowingStateLoss();

                    } catch (Exception e) {
                        UoloLogger.errorWithException(logTag, "Exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }

                } else
                    UoloLogger.error(logTag, "fragment not found");

                UoloLogger.info(logTag, "change visibility");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragmentContainer.setVisibility(View.GONE);
                    }
                }, 400);

            }
        });


    }

    private void showImagePickerFragment() {
        try {

            // Same show pattern as the other panels, except that this one slides in from the
            // bottom.
            fragmentContainer.setVisibility(View.VISIBLE);
            ImageIntentPickerFragment fragment = ImageIntentPickerFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, imagePickerFragmentTag);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UoloLogger.info(logTag, "set enter transition");

                fragment.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }
            transaction
                    .commitAllowingStateLoss();

        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    private void dismissImagePickerFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UoloLogger.info(logTag, "dismissCreateGroupFragment");
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(imagePickerFragmentTag);
                if (fragment != null) {
                    if (fragment instanceof ImageIntentPickerFragment) {
                        // isDismissible false keeps the picker and the container visible.
                        if (!((ImageIntentPickerFragment) fragment).isDismissible()) {
                            UoloLogger.error(logTag, "in process. Don't dismiss");
                            return;
                        }
                    } else {
                        UoloLogger.error(logTag, "incorrect instance");

                    }
                    try {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        ft.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());
                        ft.commitAllowingStateLoss();

                    } catch (Exception e) {
                        UoloLogger.errorWithException(logTag, "Exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }

                } else
                    UoloLogger.error(logTag, "fragment not found");

                UoloLogger.info(logTag, "change visibility");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragmentContainer.setVisibility(View.GONE);
                    }
                }, 400);

            }
        });


    }

    @Override
    public String getUsername() {
        // Null before onCreate has built the presenter.
        if (presenter == null) return null;
        return presenter.getProfileUsername();
    }


    @Override
    public void setToken(String token) {
        // The new token from the change-password panel is handed to the presenter to store.
        presenter.saveAuthToken(token);
    }

    @Override
    public void showPasswordChanged() {
        dismissChangePasswordFragment();
        // The dialog is shown right away, while the panel's own dismissal is still queued on the
        // UI thread.
        showPasswordChangedDialog();
    }

    private void showPasswordChangedDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Password Changed");
        // Non-cancelable, so the Ok button is the only way out, and it closes the whole activity.
        dialog.setCancelable(false);
        dialog.setHideNegativeButton(true);
        dialog.setDescription("Your password has been successfully updated");
        dialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ProfileActivity.this.finish();
                UoloLogger.info(logTag, "positive");
            }
        });
        dialog.show();
    }

    @Override
    public void showUserList(List<User> users) {
        // A null or empty list hides the row of users entirely.
        if (users == null || users.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        if (adapter != null) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setUsers(users);
            // The whole list is rebound because the user set may have changed completely.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getLoggedInUserId() {
        if (presenter == null) return null;
        return presenter.getUserId();
    }

    @Override
    public void onProfileSaved() {
        UoloLogger.info(logTag, "On Profile Updated");
        // After a save, the presenter reloads the profile so the screen shows the new values.
        presenter.refresh();
    }

    @Override
    public void showProfileUpdatedDialog() {
        dismissEditProfileFragment();
        // The 50 ms post lets the dismissal queued by dismissEditProfileFragment run first.
        // runOnUiThread inside a main-thread post runs immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MaterialDialog dialog = new MaterialDialog.Builder(ProfileActivity.this)
                                .title("Profile Updated")
                                .content("Your profile has been updated successfully")
                                .typeface(boldTypeface, regularTypeface)
                                .neutralText("Okay")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onAny(MaterialDialog dialog) {
                                        super.onAny(dialog);

                                    }
                                }).build();
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            UoloLogger.errorWithException(logTag, "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        }
                    }
                });

            }
        }, 50);

    }

    @Override
    public void onCameraSelected() {
        // The three picker choices (camera, gallery, remove) each go straight to the presenter,
        // which decides what to launch or change.
        presenter.onCameraChosen();
    }

    @Override
    public void onGallerySelected() {
        presenter.onGalleryChosen();
    }

    @Override
    public void onRemoveSelected() {
        presenter.onRemoveChosen();
    }

    @Override
    public void showUser(User user) {
        if (adapter != null) {
            // The adapter records the selection and then redraws every row, unlike the click
            // callback, which refreshes only two rows.
            adapter.onUserSelected(user);
            adapter.notifyDataSetChanged();
        }
    }
}
