/*
 * Shows a student's profile card and lets the user change the profile picture, date of birth and
 * home address. onCreate builds a presenter from the intent extras, and the presenter fills the
 * card through the view setters. A picture change runs from a picker fragment, through a
 * permission check, to the camera, gallery or cropper, whose results come back in onActivityResult
 * and go to the presenter. Edits of the date of birth and address also go to the presenter. An
 * upload progress dialog and the home-address spinner are cleared by presenter callbacks and by
 * EventBus success events. After an update, the result code 94 is returned to the caller.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.utils.DateUtils;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.ImageGrabberActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.SuccessEvent;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.ui.profile.ProfileAdapter;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerActivityView;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerFragment;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as three listeners at once: the picker fragment's callbacks (camera, gallery, remove), the
 * gesture filter's swipe and double-tap callbacks, and the presenter's view interface.
 */
public class StudentProfileActivity extends BaseActivity
        implements ImageIntentPickerActivityView, SimpleGestureFilter.SimpleGestureListener,StudentProfileView {

    /**
     * Is 1 while the picture picker fragment is shown and 0 after it is dismissed or back is
     * pressed. Because it is static, every instance of this activity shares the same value.
     */
    private static int imagePickerState;
    private StudentProfilePresenter presenter;
    private FrameLayout fragmentContainer;
    private ImageView profilePic;
    private SimpleGestureFilter gestureFilter;
    /**
     * Built lazily on the first upload and reused on later uploads, so hideProgress and
     * enableCancelRunnable must allow for it to be null.
     */
    private MaterialDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     * showUploadProgress needs it to exist already.
     */
    private Handler handler;

    private View snackbarContainer;

    private SharedPreferences preferences;
    private TextView schoolName, cityText, childName,
            addressTitle, addressValue,
            schoolAddressTitle, schoolAddressValue;
    private RelativeLayout rootLayout;
    private TextView className, validTill, mobile, parentName, bloodGroup,
            dateOfBirth, additionalInfo;
    private LinearLayout mainView, backView;
    private RecyclerView siblingsRecycler;

    String placeholderText = "";
    private ImageView backButton;
    /**
     * Set by showProfileUpdated; onBackPressed checks it to return result 94 and finish.
     */
    private boolean resultSet = false;

    /**
     * Registered in onResume and unregistered in onDestroy; while registered it delivers
     * SuccessEvent to onEventMainThread.
     */
    private EventBus eventBus;

    // Lets the upload dialog be cancelled once the timeout has passed
    private Runnable enableCancelRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.setCancelable(true);
            }
        }
    };
    private TextView dob;

    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private ImageView swipeHint;
    private LinearLayout verifiedLayout;
    private ImageView barcodeBitmap;
    private TextView barcodeText;
    private ProgressBar homeUpdateProgressBar;
    private ImageView editHomeAddressButton;
    private TextView childNameLabel;
    private TextView classNameLabel;
    private TextView mobileLabel;
    private TextView validTillLabel;
    private TextView uidValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews, because findViewById returns null for
        // views that are not yet attached.
        setContentView(R.layout.activity_main_stu_profile);
        bindViews();

        preferences = getSharedPreferences("UserDetails", MODE_PRIVATE);

        // The presenter receives this view and the launching intent's extras, and it drives the
        // setters below.
        presenter = new StudentProfilePresenterImpl(this, getIntent().getExtras());
        // Receives every touch through dispatchTouchEvent.
        gestureFilter = new SimpleGestureFilter(this, this);
        handler = new Handler();
        UoloLogger.info("StudentProfileActivity","Showing the swipe hint");
        Glide.with(this).load(R.drawable.ic_arrow_forward_black_24dp).into(swipeHint);
        swipeHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        eventBus = EventBus.getDefault();
        // From API 26, the light-navigation-bar flag together with a white bar gives dark
        // navigation icons on a white background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().setNavigationBarColor(Color.WHITE);

        }
    }

    /**
     * Takes a View so it can serve as a click handler; it runs the full onBackPressed logic,
     * picker dismissal included.
     */
    public void backPressed(View view) {
        onBackPressed();
    }

    private void bindViews() {
        // This id and the snackbar container id come from a different R class than the other
        // views, so the layout must supply those ids.
        fragmentContainer = (FrameLayout) findViewById(com.veldeto.smartparent.R.id.fragment_container);

        backButton = (ImageView) findViewById(R.id.back_button);
        schoolName = (TextView) findViewById(R.id.school_name);
        cityText = (TextView) findViewById(R.id.city);
        childName = (TextView) findViewById(R.id.child_name);
        addressTitle = (TextView) findViewById(R.id.address_title);
        addressValue = (TextView) findViewById(R.id.address_value);
        schoolAddressTitle = (TextView) findViewById(R.id.address_title_school);
        schoolAddressValue = (TextView) findViewById(R.id.address_value_school);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        className = (TextView) findViewById(R.id.class_name);
        validTill = (TextView) findViewById(R.id.valid_till);
        mobile = (TextView) findViewById(R.id.mobile);
        parentName = (TextView) findViewById(R.id.parent_name);
        bloodGroup = (TextView) findViewById(R.id.blood_group);
        dob = (TextView) findViewById(R.id.dob);
        additionalInfo = (TextView) findViewById(R.id.additional_info);

        mainView = (LinearLayout) findViewById(R.id.view_main);
        backView = (LinearLayout) findViewById(R.id.view_back);
        siblingsRecycler = (RecyclerView) findViewById(R.id.siblings_recycler_View);
        profilePic = (ImageView) findViewById(R.id.profile_pic);
        swipeHint = (ImageView) findViewById(R.id.swipe_hint);
        barcodeBitmap = (ImageView) findViewById(R.id.barcode_bitmap);
        barcodeText = (TextView) findViewById(R.id.barcode_text);
        verifiedLayout = (LinearLayout) findViewById(R.id.is_verified);
        homeUpdateProgressBar = (ProgressBar) findViewById(R.id.home_update_progress_bar);
        editHomeAddressButton = (ImageView) findViewById(R.id.edit_home_address);
        childNameLabel = (TextView) findViewById(R.id.child_name_label);
        classNameLabel = (TextView) findViewById(R.id.class_name_label);
        mobileLabel = (TextView) findViewById(R.id.mobile_label);
        validTillLabel = (TextView) findViewById(R.id.valid_till_label);
        snackbarContainer = findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        uidValue = findViewById(R.id.tv_uid_value);



    }

    /**
     * While the picker is open, a tap on the card closes it. Otherwise the tap does nothing.
     */
    public void onCardClick(View view) {
        UoloLogger.info("StudentProfileActivity", "onClick");
        if (imagePickerState == 1) {
            hideDialog();
        }

    }

    @Override
    public void setCity(String city) {
        cityText.setText(city);
    }

    @Override
    public void setFullName(String fullName) {
        if (childName != null) childName.setText(fullName);

    }

    @Override
    public void setClassName(String classname) {
        // The presenter may call this off the UI thread. runOnUiThread runs the update at once
        // when already on the UI thread, and otherwise posts it there.
        runOnUiThread(() -> applyClassName(classname));
    }

    private void applyClassName(String classname) {
        classNameLabel.setText("Class");
        // A null or empty class shows " NA", with a leading space.
        className.setText(TextUtils.isEmpty(classname) ? " NA" : classname);
    }

    @Override
    public void setValidity(String validity) {
        validTill.setText(validity);
    }

    @Override
    public void setMobile(String mobileNumber) {
        mobile.setText(mobileNumber);
    }

    @Override
    public void loadProfilePic(String picUrl) {
        UoloLogger.info("StudentProfileActivityProfile Pic Path",picUrl+"");

        try
        {
            // Picasso treats both branches alike apart from the source. A URL gets the placeholder
            // while it loads, and a missing URL loads the placeholder drawable itself, both
            // cropped to a circle.
            if(!TextUtils.isEmpty(picUrl)) {
                Picasso.get()
                        .load(picUrl)
                        .placeholder(R.drawable.placeholder_profile_photo)
                        .transform(new CircleTransform())
                        .into(profilePic);
            } else {
                Picasso.get()
                        .load(R.drawable.placeholder_profile_photo)
                        .transform(new CircleTransform())
                        .into(profilePic);
            }

        }
        catch (Exception e)
        {
            UoloLogger.errorWithException("StudentProfileActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (OutOfMemoryError e){
            UoloLogger.info("StudentProfileActivity",e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }



    }



    @Override
    public void setUserId(String userId) {
        // Null clears the field rather than leaving an older id in place.
        if (userId != null) {
            uidValue.setText(userId);
        } else {
            uidValue.setText("");
        }

    }

    @Override
    public SharedPreferences getPreferences() {
        // Hands the presenter the "UserDetails" preferences opened in onCreate; before onCreate
        // runs, this is null.
        return preferences;
    }

    @Override
    public void setParentName(String name) {
        parentName.setText(name);
    }

    @Override
    public void setBloodGroup(String bloodGrp) {
        bloodGroup.setText((bloodGrp));
    }

    @Override
    public void setDOB(String dob) {
        if (dob != null)
            this.dob.setText((dob));
        else
            this.dob.setText("");
    }

    @Override
    public void setSchoolAddress(String address) {
        schoolAddressValue.setText(address);
    }

    @Override
    public void setAddress(String address) {
        UoloLogger.info("StudentProfileActivity","setting home address "+address);
        addressValue.setText(address);
    }

    @Override
    public void setAdapter(ProfileAdapter adapter) {
        // A horizontal list so the siblings scroll sideways in a single row.
        CustomLinearLayoutManager customLinearLayoutManager
                = new CustomLinearLayoutManager(this);
        customLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        siblingsRecycler.setLayoutManager(customLinearLayoutManager);
        siblingsRecycler.setAdapter(adapter);

    }

    @Override
    public void hideSiblingList() {
        siblingsRecycler.setVisibility(View.GONE);
    }


    /**
     * Every touch reaches the gesture filter first. Any exception it throws is logged, and normal
     * dispatch still goes ahead, so the result always comes from the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        try {
            this.gestureFilter.filterTouchEvent(me);
        } catch (Exception e) {
            UoloLogger.errorWithException("StudentProfileActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        return super.dispatchTouchEvent(me);
    }


    @Override
    public void onSwipe(int direction) {

    }

    @Override
    public void onDoubleTapped() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // greenrobot EventBus throws if this object is already registered. Since unregistering
        // only happens in onDestroy, every resume after the first would throw, and this catch logs
        // and absorbs that.
        try {
            eventBus.register(this);
        } catch (Exception e) {
            UoloLogger.info("StudentProfileActivity", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
        // Dismisses any visible upload dialog and drops its pending cancel-enable runnable before
        // the activity goes away.
        hideProgress();

    }

    /**
     * Finishes directly and skips the picker and result checks in onBackPressed.
     */
    @OnClick
    public void onBackButtonPressed() {
        finish();
    }


    public void onChangeProfilePic(View view) {
        // Logs an analytics screen hit before opening the picker.
        NoteUtils.sendScreenHit("Chnage Profile Picture");
        showImagePicker();
    }

    private void showImagePicker() {
        // Set before the transaction so that onCardClick and hideDialog treat the picker as open
        // even while it is still sliding in.
        imagePickerState = 1;
        try {
            fragmentContainer.setVisibility(View.VISIBLE);
            ImageIntentPickerFragment fragment = ImageIntentPickerFragment.newInstance();
            // hideDialog and dismissImagePickerFragment find the fragment by this tag, so the
            // strings must stay identical.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, "image_intent_picker_fragment");
            // Slide transitions exist only from API 21, so older devices show the fragment with no
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UoloLogger.info("StudentProfileActivity", "set enter transition");
                fragment.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }
            // commitAllowingStateLoss does not throw when state has already been saved, at the
            // cost of losing this change if the activity is recreated.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            UoloLogger.errorWithException("StudentProfileActivity", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    @Override
    public void onCameraSelected() {
        presenter.onCameraOptionClicked();
    }

    @Override
    public void onGallerySelected() {
        presenter.onGalleryOptionClicked();
    }

    @Override
    public void onRemoveSelected() {
        // Removal only tells the presenter to hide its loader; this class clears no picture here.
        presenter.hideLoader();
    }

    @Override
    public void launchCameraCapture() {
        // Asks for the camera permission through Dexter. When it is granted, the image grabber
        // starts with request code 21, which onActivityResult sends to presenter.onFileSelected.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(StudentProfileActivity.this, ImageGrabberActivity.class);
                        startActivityForResult(intent, 21);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // On denial an indefinite snackbar offers a Settings action that opens
                        // this app's details page. Its request code 1000 has no case in
                        // onActivityResult.
                        Snackbar snackbar = Snackbar
                                .make(snackbarContainer,
                                        R.string.upload_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 1000);
                            }
                        });
                        snackbar.show();

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing straight away shows the system permission prompt again, with
                        // no rationale screen of its own.
                        token.continuePermissionRequest();

                    }
                }).check();
    }

    @Override
    public void launchGalleryPicker() {
        // The gallery path is gated on the external-storage write permission, and its result comes
        // back under request code 22.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent();
                        //sets the select file to all types of images
                        intent.setType("image/*");
                        //allows to select data and return it
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        //only lists files that can be opened
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // The chooser lets the user pick which app supplies the image; only
                        // openable image content is listed.
                        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 22);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Snackbar snackbar = Snackbar
                                .make(snackbarContainer,
                                        R.string.gallery_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 1000);
                            }
                        });
                        snackbar.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                }).check();
    }

    @Override
    public void openCropper(Uri resourceUri, Uri destinationUri) {
        // The square crop writes to destinationUri and returns under Crop.REQUEST_CROP, which
        // onActivityResult sends to presenter.onCropResult.
        Crop.of(resourceUri, destinationUri).asSquare().start(this);
    }

    @Override
    public boolean hideDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("image_intent_picker_fragment");
        if (fragment != null) {
            dismissImagePickerFragment();
            return false;
        }
        return true;
    }


    private void dismissImagePickerFragment() {
        // Cleared before the fragment is checked, so the state reads 0 even if the fragment then
        // refuses to be dismissed.
        imagePickerState = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UoloLogger.info("StudentProfileActivity", "dismissCreateGroupFragment");
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("image_intent_picker_fragment");
                if (fragment != null) {
                    // A dismissible picker falls through the empty branch to removal, while a busy
                    // picker returns early and stays on screen. A fragment of another type is
                    // logged and still removed.
                    if (fragment instanceof ImageIntentPickerFragment) {
                        if (((ImageIntentPickerFragment) fragment).isDismissible()) {
                        } else {
                            UoloLogger.error("StudentProfileActivity", "in process. Don't dismiss");
                            return;
                        }
                    } else {
                        UoloLogger.error("StudentProfileActivity", "incorrect instance");
                    }

                    try {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(fragment);
                        // An empty Fragment takes the picker's place in the container after
                        // removal.
                        fragmentTransaction.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    catch (Exception e){
                        UoloLogger.errorWithException("StudentProfileActivity", "Exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }

                } else {
                    UoloLogger.error("StudentProfileActivity", "fragment not found");
                }
                UoloLogger.info("StudentProfileActivity", "change visibility");
                // The container is hidden 400 ms later so it stays visible while the slide exit
                // transition plays.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip every case and go straight to the superclass.
        if (resultCode == RESULT_OK) {
            Log.d("StudentProfileActivity", "onActivityResult: " + data);
            switch (requestCode) {
                // image grabber result
                case 21:
                    presenter.onFileSelected(data);
                    break;
                case Crop.REQUEST_CROP:
                    presenter.onCropResult(data);
                    break;
                // gallery chooser result
                case 22:
                    // For gallery picks, Glide decodes the chosen URI into a bitmap with JPEG as
                    // the encode format. submit() starts the load without any view target, so only
                    // the listener receives the result.
                    Uri uri = data.getData();
                    RequestOptions requestOptions =
                            new RequestOptions()
                                    .encodeFormat(Bitmap.CompressFormat.JPEG);
                    Glide.with(StudentProfileActivity.this)
                            .asBitmap()
                            .load(uri)
                            .apply(requestOptions)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // A failed decode still reaches the presenter, as null, and
                                    // the user sees an error message.
                                    presenter.saveProfileImage((Bitmap) null);
                                    showMessage("There was some error in fetching images");
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    presenter.saveProfileImage(resource);
                                    // Returning true tells Glide the resource was handled, so the
                                    // future target does not also receive it.
                                    return true;
                                }
                            })
                            .submit();
                    break;
            }
        }

        // Called for every request code and result so fragments and the superclass still get their
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void showMessage(String message) {
        // From API 26 the Material Snackbar is anchored to snackbarContainer. Older versions use
        // the separate SnackBar library's builder, which attaches to the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
        } else {
            // Code for old versions
            SnackBar.Builder snackBarBuilder = new SnackBar.Builder(this).withMessage(message);
            snackBarBuilder.show();
        }
    }

    @Override
    public void showUploadProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new MaterialDialog.Builder(this)
                        .title("Updating Profile")
                        .content("Uploading profile picture")
                        .progress(true, 0)
                        .build();
            }
            // Made non-cancelable on every show; enableCancelRunnable allows cancelling again
            // after 30000 ms, which is 30 seconds.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Each call posts one more runnable. Handler.removeCallbacks in hideProgress removes
            // every pending copy at once.
            handler.postDelayed(enableCancelRunnable, 30000);
        }
        catch (Exception e){
            UoloLogger.errorWithException("StudentProfileActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void hideProgress() {
        try {
            if (progressDialog != null) {
                // The pending runnable is removed only when the dialog is visible at the time; a
                // dialog that is already hidden leaves it queued.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    handler.removeCallbacks(enableCancelRunnable);
                }
            }
        }
        catch (Exception e){
            UoloLogger.info("StudentProfileActivity",e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }


    @Override
    public void showProfileUpdated() {
        // Returns 94 with the launching intent; resultSet lets onBackPressed set it again before
        // finishing.
        resultSet = true;
        setResult(94, getIntent());
    }

    @Override
    public void onBackPressed() {
        // Order matters here. An open picker is closed first and the press is consumed. Only with
        // no picker open does an updated profile finish with result 94, and otherwise the default
        // back behaviour runs.
        imagePickerState = 0;
        try {
            if (!isFinishing()) {
                if (!hideDialog()) {
                    return;
                }
                if (resultSet) {
                    setResult(94, getIntent());
                    finish();
                    return;
                }
            }

            super.onBackPressed();
        }
        catch (Exception e){
            // Any failure during back handling, including fragment transactions, is logged rather
            // than crashing.
            UoloLogger.info("StudentProfileActivity","Fragment Out of Scope :: "+e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }


    public Bitmap createBarcodeBitmap(String code) throws WriterException {

        // Gives a 1100 px wide bitmap on API 23 and above and 1000 px below that, always 170 px
        // tall; Code128Writer scales the bars to fill the width it is given.
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            width = 1100;
        } else {
            width = 1000;
        }
        int height = 170;
        BitMatrix bitMatrix = new Code128Writer().encode(code, BarcodeFormat.CODE_128, width, height);
        Bitmap bmp = null;
        // Allocation is tried up to three times. An Exception leaves bmp null, a first Error
        // triggers a second try, and an Error on that try leads to a third, unguarded allocation
        // whose failure is thrown to the caller.
        try {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        catch (Exception e){
            UoloLogger.errorWithException("StudentProfileActivity","exception",e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        catch (Error e){
            UoloLogger.errorWithThrowable("StudentProfileActivity","Error",e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            try {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            catch (Exception e1){
                UoloLogger.errorWithException("StudentProfileActivity","exception",e1);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e1, null).toString()));
            }
            catch (Error ef){
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                UoloLogger.errorWithThrowable("StudentProfileActivity","Error",ef);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ef, null).toString()));
            }

        }

        // Copies each matrix cell to a black or white pixel, so a 1100 by 170 code makes 187000
        // setPixel calls. When bmp is null, nothing is drawn and null is returned.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                if (bmp != null) {
                    bmp.setPixel(x, y, color);
                }
            }
        }
        return bmp;
    }

    @Override
    public void showEmployeeRole() {
        // Employees see a "Role" label with the fixed value "Employee" in place of the class.
        classNameLabel.setText("Role");
        className.setText("Employee");
    }

    @Override
    public void setVerified(boolean verified) {
        if (verified) {
            verifiedLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift.
            verifiedLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setBarcode(String barcodeText1) {
        try {
            // The drawable wrapper hands back the same bitmap. It is compressed to PNG, which is
            // lossless so the quality 100 has no effect, and Glide then loads the bytes with the
            // application context so the load is not tied to this activity.
            Bitmap bitmap = new BitmapDrawable(createBarcodeBitmap(barcodeText1)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Glide.with(getApplicationContext()).load(byteArray).into(barcodeBitmap);
            // The human-readable line under the bars uses the spaced form from formatBarcodeText.
            barcodeText.setText(formatBarcodeText(barcodeText1));
        } catch (Exception e) {
            UoloLogger.info("StudentProfileActivity",e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        } catch (OutOfMemoryError e) {
            UoloLogger.errorWithThrowable("StudentProfileActivity","exception",e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    /**
     * Puts two spaces between characters and none after the last, so "AB12" becomes "A  B  1  2";
     * the final character is appended outside the loop.
     */
    public String formatBarcodeText(String text) {
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < (text.length() - 1); i++) {
            stringBuffer.append(text.charAt(i) + "  ");
        }
        stringBuffer.append(text.charAt(text.length() - 1));
        return stringBuffer.toString();
    }


    /**
     * Opens a spinner-style date picker set to the stored date of birth. When none is stored or it
     * fails to parse, it uses today's day and month ten years before the current year.
     */
    public void setDOB(View v) {
        Date date = null;

        if (!TextUtils.isEmpty((presenter.getUser()).dob)) {
            date = NoteUtils.getDateFromDOB(presenter.getUser().dob);
        }
        int year, month, date1;
        if (date == null) {
            date = new Date();

            year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date)) - 10;
        } else {
            year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
        }
        // SimpleDateFormat "MM" gives 01 to 12, but DatePickerDialog expects months 0 to 11, so
        // "03" becomes 2.
        month = Integer.parseInt(new SimpleDateFormat("MM").format(date)) - 1;
        date1 = Integer.parseInt(new SimpleDateFormat("dd").format(date));
        UoloLogger.info("StudentProfileActivity","Year:" + year + ", Month:" + month + ", Day:" + date1 +
                ", UserDOB:" + presenter.getUser().dob);
        DatePickerDialog dpd = new DatePickerDialog(this,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                dateSetListener,
                year,
                month,
                date1);

        // Color.alpha(0) is 0, a fully transparent colour, so only the picker's own theme
        // background shows.
        dpd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.alpha(0)));

        dpd.show();
    }

    /**
     * Receives a 1-based month. A date later than now is rejected with a message and nothing is
     * sent.
     */
    private void validateAndSaveDob(int year, int month, int date) {
        if (DateUtils.createDate(year, month, date).compareTo(new Date()) > 0) {
            showMessage("Please select the past date");
        } else {

            UoloLogger.info("StudentProfileActivity","Date :: " + year + "/" + month + "/" + date);
            // Built without zero padding, so month 3 and day 7 give "Y-3-7", where Y is the chosen
            // year.
            String dob = year + "-" + month + "-" + date;

            Date date2 = new Date();
            // A stored date that fails to parse falls back to today, so picking today then counts
            // as unchanged.
            if (!TextUtils.isEmpty(presenter.getUser().dob)) {
                date2 = NoteUtils.getDateFromDOB(presenter.getUser().dob);
            }
            if (date2 == null) {
                date2 = new Date();
            }
            int year2, month2, date3;
            year2 = Integer.parseInt(new SimpleDateFormat("yyyy").format(date2));
            month2 = Integer.parseInt(new SimpleDateFormat("MM").format(date2));
            date3 = Integer.parseInt(new SimpleDateFormat("dd").format(date2));
            UoloLogger.info("StudentProfileActivity","DOB:" + dob + ", UserDOB:" + year2 + "-" + month2 + "-" + date3);
            // Both sides use 1-based months, because "MM" is not shifted here. An unchanged date
            // sends nothing, and a changed one is sent only when the network is available.
            if (year == year2 && month == month2 && date3 == date) {
            } else {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext(), true)) {
                    presenter.setDOB(dob);
                } else {
                    showMessage("You don't have internet connection. Please try later.");
                }
            }
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // DatePicker reports months from 0 to 11; adding one matches the 1-based "MM" values
            // compared in validateAndSaveDob.
            validateAndSaveDob(year, monthOfYear + 1, dayOfMonth);

        }
    };

    /**
     * Finds the views on each call instead of in bindViews, and shows the date in the form
     * NoteUtils.getDisplayableDOB produces.
     */
    @Override
    public void setDob(String dob) {
        regularTypeface = TypefaceUtils.getTypeface(this, 1);
        boldTypeface = TypefaceUtils.getTypeface(this, 5);
        TextView dobLabel = findViewById(R.id.dob_user);
        TextView dobValue = findViewById(R.id.dob_user_info);
        dobValue.setText(NoteUtils.getDisplayableDOB(dob));
    }

    public void setEditHomeAddress(View view) {
        UoloLogger.info("StudentProfileActivity","editing home addrss");
        // Opens a dialog prefilled with the presenter's current home address; the inflated view
        // borrows rootLayout's layout params without being attached to it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Home Address");
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View promptView = layoutInflater.inflate(R.layout.address_input_layout, rootLayout, false);
        final EditText addressInput = (EditText) promptView.findViewById(R.id.input_home_address);
        addressInput.setText(presenter.getHomeAddress());
        alertDialogBuilder.setView(promptView);
        // The empty listener makes the dialog create a positive button, which is replaced after
        // show() so the dialog can stay open.
        alertDialogBuilder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // create an alert dialog
        final AlertDialog dialog = alertDialogBuilder.create();
        try {
            // AlertDialog creates its buttons during show(), so show() must run before getButton,
            // which returns null until then.
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("StudentProfileActivity","exception",e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        // Replaces the default listener so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the window's keyboard mode to always hidden before the input is checked.
                setAdjustResizeInput();
                if (NetworkUtils.isNetworkAvailable(getApplicationContext(), true)) {
                    String addressInputText = addressInput.getText().toString();
                    // An empty entry puts an error on the field and leaves the dialog open for
                    // another try.
                    if (TextUtils.isEmpty(addressInputText)) {
                        UoloLogger.info("StudentProfileActivity","input address is empty");
                        addressInput.setError("Please Enter the address");
                    } else {
                        UoloLogger.info("StudentProfileActivity","input address : " + addressInputText);
                        dialog.dismiss();
                        presenter.setEditHomeAddress(addressInputText);
                        // false here means an update is in flight: the spinner shows and the edit
                        // button hides until a SuccessEvent with code 1 reverses this.
                        setHomeUpdating(false);
                    }

                } else {
                    // When offline, the dialog closes without sending, and the typed text is lost.
                    dialog.dismiss();
                    showMessage("You don't have internet connection. Please try later.");
                }
            }
        });
    }

    public void setAdjustResizeInput() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The greenrobot EventBus naming convention delivers this on the main thread. Only code 1
     * counts as success; other codes are ignored.
     */
    public void onEventMainThread(SuccessEvent event) {

        if (event.code == 1) {
            showMessage("Your details has been updated.");
            setHomeUpdating(true);

        }
    }

    /**
     * true means the update has finished: the spinner hides and the edit button comes back. false
     * shows the spinner in place of the button.
     */
    public void setHomeUpdating(boolean updating) {
        if (updating) {
            homeUpdateProgressBar.setVisibility(View.GONE);
            editHomeAddressButton.setVisibility(View.VISIBLE);
        } else {
            homeUpdateProgressBar.setVisibility(View.VISIBLE);
            editHomeAddressButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the presenter and the dialogs use this activity as their Context.
     */
    @Override
    public Context getContext() { return this;}

    @Override
    public void setDivisionName(String divisionName) {
        // The division name is shown in the school-name view.
        schoolName.setText(divisionName);
    }

    public void flipBackButton(View view) {

    }
}
