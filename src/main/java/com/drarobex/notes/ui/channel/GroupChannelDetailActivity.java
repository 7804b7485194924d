/*
 * Shows a group channel's details screen and acts as the passive view for
 * GroupChannelDetailPresenterImpl. onCreate binds the widgets, then builds the presenter with this
 * activity and hands it the intent extras; from then on the presenter fills the name, code,
 * members and admin controls through the view setters. Clicks, context menu picks, saved state and
 * activity results are forwarded to the presenter, which calls back to show snackbars, dialogs,
 * tutorials and the profile-picture flow. That flow runs picker fragment, permission request,
 * camera or gallery activity, square crop, then an upload progress dialog. The result code sent
 * back on leaving depends on the groupDeleted flag set by markGroupDeleted.
 */
package com.drarobex.notes.ui.channel;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.soundcloud.android.crop.Crop;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.ImageGrabberActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.inhouse.supertooltips.TooltipLayout;
import com.drarobex.notes.ui.invite.GroupInvitationActivity;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerActivityView;
import com.drarobex.notes.ui.profile.imageintentpicker.ImageIntentPickerFragment;

import java.util.Objects;

import jp.wasabeef.recyclerview.animators.OvershootInRightAnimator;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class GroupChannelDetailActivity extends BaseActivity implements GroupChannelDetailView,
    ImageIntentPickerActivityView{

    private String channelId;
    private String userId;
    private GroupChannelDetailPresenter presenter;
    private TextView groupNameView;
    private TextView groupCreatedAtView;
    private TextView groupCreatedByView;
    private LinearLayout groupCodeLayout;
    private TextView groupCodeCopyView;
    private TextView groupCodeView;
    private CircularImageView displayPictureView;
    private ImageView editProfilePicView;
    private ImageView inviteIconView;
    private FrameLayout fragmentContainer;
    private TextView subscribersCountView;
    private ConstraintLayout groupDeleteButton;
    private ConstraintLayout openMediaHouseLayout;
    private RecyclerView recyclerView;
    private LinearLayout snackbarContainer;
    private ConstraintLayout inviteButton;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private MaterialDialog progressDialog;
    private Handler handler;
    private TooltipLayout tooltipView;
    /**
     * Tag under which the picker fragment is added; openImagePicker, closeImagePicker and
     * handleBackPress all find the picker by it, so the three must agree.
     */
    private final String fragmentTag = "image_intent_picker_fragment";
    String  statusText = "";
    private int layoutId = R.layout.activity_group_channel_detail_layout;

    /**
     * Set only by markGroupDeleted; onBackPressed reads it to choose result code 93 over -42.
     */
    private boolean groupDeleted = false;

    /**
     * Posted 30 seconds after showUpdatingProfile shows the dialog and removed by
     * hideUpdatingProfile, so a dialog still open after that time becomes cancelable.
     */
    private Runnable enableDialogCancelTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.setCancelable(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before setupToolbar and bindViews, since both look views up
        // by id and would get null otherwise.
        setContentView(layoutId);

        // Both ids come from the launching intent and are passed on unchanged to
        // MediaGalleryActivity; either is null if the caller left it out.
        channelId = getIntent().getStringExtra("channel_id");
        userId = getIntent().getStringExtra("user_id");

        // Handler bound to the main thread's looper, used to post and cancel
        // enableDialogCancelTask.
        handler = new Handler();
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        setupToolbar();
        bindViews();

        // The presenter is built only after bindViews, because its callbacks such as setGroupName
        // write straight into the bound fields; it then reads the same extras the ids came from.
        presenter = new GroupChannelDetailPresenterImpl(this, this);
        presenter.onCreate(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        // The removed user ids are attached before the picker check, so even a press that only
        // closes the picker updates the intent later returned as the result.
        getIntent().putExtra("GROUPDELTEDUSERIDS",presenter.getRemovedUserIds());
        // When the picker is open, handleBackPress closes it and returns false, so this press
        // leaves the activity running.
        boolean backHandled = handleBackPress();
        if (!backHandled) {
            return;
        }
        // markGroupDeleted has already set 94; finishing through here replaces it with 93, or -42
        // if not deleted, both carrying the launching intent with the removed ids.
        if (groupDeleted) {
            //group deleted, report it to the caller
            setResult(93,getIntent());
            finish();
        } else {
            setResult(-42,getIntent());
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter saves and restores its own state in the same bundle the activity uses.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presenter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public boolean handleBackPress() {
        // False means the press was used to close the picker; true lets the caller finish the
        // screen.
        if (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
            closeImagePicker();
            return false;
        }
        return true;
    }

    private void setupToolbar() {
        // These ids come from the other R class, so the layout must include those views; the title
        // goes into the custom text view and the built-in title is blanked so it is not shown
        // twice.
        Toolbar tb = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        TextView toolbarTitle = (TextView) tb.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        toolbarTitle.setText("Group info");
        tb.setTitle("");
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        // requireNonNull throws here if setSupportActionBar left no action bar, rather than
        // failing on the next line.
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    private void bindViews() {

        groupNameView = (TextView) findViewById(R.id.group_name_textview);
        groupCreatedAtView = (TextView) findViewById(R.id.group_created_at_view);
        groupCreatedByView = (TextView) findViewById(R.id.group_created_by_view);
        displayPictureView = findViewById(R.id.display_picture_imageview);
        editProfilePicView = findViewById(R.id.edit_profile_pic_imageview);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        subscribersCountView = (TextView) findViewById(R.id.subscribers_count_view);
        groupDeleteButton = (ConstraintLayout) findViewById(R.id.group_delete_button);
        snackbarContainer = (LinearLayout)findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        groupCodeLayout = (LinearLayout) findViewById(R.id.group_code_layout);
        groupCodeView = (TextView) findViewById(R.id.group_code_view);
        groupCodeCopyView = (TextView) findViewById(R.id.group_code_copy_textview);
        inviteButton = (ConstraintLayout)findViewById(R.id.invite_button);
        fragmentContainer = (FrameLayout)findViewById(com.veldeto.smartparent.R.id.fragment_container);
        inviteIconView = findViewById(R.id.iv_invite_icon);
        openMediaHouseLayout = findViewById(R.id.ctl_open_media_house);

        // Opens the media gallery for the same channel and user.
        openMediaHouseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GroupChannelDetailActivity.this, MediaGalleryActivity.class);
                intent.putExtra("channel_id", channelId);
                intent.putExtra("user_id", userId);
                startActivity(intent);
            }
        });

        // Copying the code and inviting are handled by the presenter; the view only forwards the
        // taps.
        groupCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.copyGroupCode();
            }
        });
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onInviteClicked();
            }
        });

        // The picker container stays hidden until openImagePicker shows it.
        fragmentContainer.setVisibility(View.GONE);
        // consume clicks so they don't reach the views behind the picker
        fragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // setAdminControlsVisible(false) hides this icon and drops this listener, so only admins
        // can open the picker from here.
        editProfilePicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        tooltipView = (TooltipLayout) findViewById(R.id.tooltip_layout);
    }

    @Override
    public void setGroupName(String name) {
        this.groupNameView.setText(name);
    }

    @Override
    public void setGroupCreatedAt(CharSequence createdAt) {
        this.groupCreatedAtView.setText(createdAt);
    }

    @Override
    public void setGroupCreatedBy(CharSequence createdByName) {
        this.groupCreatedByView.setText(createdByName);
    }

    @Override
    public void setGroupCode(String groupCode) {
        this.groupCodeView.setText(groupCode);
    }

    /**
     * Only the false case changes anything; passing true leaves the layout's visibility as is, so
     * views hidden once are not restored by a later true. Hiding the code layout also hides three
     * other views from the layout, and the null checks guard calls made before bindViews.
     */
    @Override
    public void setAdminControlsVisible(boolean isAdmin){
        if (!isAdmin) {
            //regular user, hide admin controls
            if (groupCodeLayout != null) {
                groupCodeLayout.setVisibility(View.GONE);
                findViewById(R.id.textView16).setVisibility(View.GONE);
                findViewById(R.id.textView13).setVisibility(View.GONE);
                findViewById(R.id.bottom_stroke).setVisibility(View.INVISIBLE);
            }
            if (inviteButton != null) {
                inviteButton.setVisibility(View.GONE);
            }
            if (this.editProfilePicView != null) {
                this.editProfilePicView.setVisibility(View.GONE);
                // Clearing the listener as well as hiding keeps the picker unreachable even if the
                // icon were shown again.
                this.editProfilePicView.setOnClickListener(null);
            }
        }
    }

    @Override
    public void finishCancelled() {
        // Returns RESULT_CANCELED with the launching intent, its extras included.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void finishWithDefaultResult() {
        // Uses a fresh empty intent with result code 21, so none of the launching extras or
        // removed ids reach the caller.
        Intent intent = new Intent();
        setResult(21,intent);
        finish();
    }

    @Override
    public void openGroupInvitation(Bundle extras) {
        Intent intent = new Intent(this, GroupInvitationActivity.class);
        // Extras come whole from the presenter; nothing from this screen is added.
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void setMembersAdapter(RecyclerView.Adapter adapter) {
        // The layout manager and item animator are set on every call, so a replaced adapter starts
        // with a fresh linear layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new OvershootInRightAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow takes the same path as the back key, including the picker check and
        // the result codes.
        if (item.getItemId()== android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showMessage(String message) {
        // API 26 and above use the Material snackbar, older versions the SnackBar library, both
        // anchored to snackbarContainer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            Snackbar.make(snackbarContainer,message,Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            new SnackBar.Builder(this, snackbarContainer)
                    .withMessage(message)
                    .show();
        }
    }

    @Override
    public void showSnackBarWithUndo(String message, SnackBar.OnMessageClickListener messageClickListener) {
        // Without a listener there is nothing to undo, so a plain message is shown instead.
        if (messageClickListener == null) {
            showMessage(message);
            return;
        }
        // The presenter's visibility listener is attached so it is told when this snackbar shows
        // or hides.
        new SnackBar.Builder(this, snackbarContainer)
                .withMessage(message)
                .withActionMessage("Undo")
                .withOnClickListener(messageClickListener)
                .withStyle(SnackBar.Style.CONFIRM)
                .withVisibilityChangeListener(presenter.getSnackBarVisibilityListener())
                .show();
    }

    @Override
    public void showSnackbarWithUndo(String message,View.OnClickListener onClickListener) {
        if (onClickListener == null) {
            showMessage(message);
            return;
        }
        // This variant anchors on the member list rather than snackbarContainer and registers the
        // presenter's callback for its show and dismiss events.
        Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT)
                .setAction("Undo", onClickListener)
                .addCallback(presenter.getSnackbarCallback())
                .show();
    }

    @Override
    public void setDeleteLongClickListener(View.OnLongClickListener listener) {
        // Deleting needs a long press, and what it does is up to the presenter's listener.
        groupDeleteButton.setOnLongClickListener(listener);
    }

    @Override
    public void showDialog(MaterialDialog dialog) {
        // A show that throws is logged locally and to Crashlytics instead of crashing the screen;
        // the same pattern guards the picker transactions and the progress dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("GroupChannelDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void hideDeleteButton() {
        groupDeleteButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item goes to the presenter first; the super result is then returned
        // unchanged.
        presenter.onMenuItemSelected(item);
        return super.onContextItemSelected(item);
    }

    private void openImagePicker(){
        try {

            // The container is made visible before the commit so the slide-in can be seen;
            // otherwise it would stay GONE from bindViews.
            fragmentContainer.setVisibility(View.VISIBLE);

            ImageIntentPickerFragment fragment = ImageIntentPickerFragment.newInstance();
            // replace drops whatever sits in the container, including the blank fragment left by
            // closeImagePicker, and tags the picker for later lookup.
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, fragmentTag);

            // Transitions are set before commit so they apply to this entry; on older versions the
            // picker appears without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fragment.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragment.setExitTransition(new Slide(Gravity.BOTTOM));
            }

            transaction.commit();
        } catch (Exception e){
            UoloLogger.errorWithException("GroupChannelDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void closeImagePicker() {
        // When no tagged picker is found, removal is skipped but the container is still hidden
        // below.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            if (!(fragment instanceof ImageIntentPickerFragment)) {
                return;
            }
            // A picker that reports it is not dismissible stays open, and the return also skips
            // the delayed hide, so the container stays visible.
            if (!((ImageIntentPickerFragment) fragment).isDismissible()) {
                return;
            }
            try {
                FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

                // The blank Fragment has no tag, so after this commit findFragmentByTag no longer
                // finds a picker and handleBackPress lets the screen close.
                transaction.remove(fragment);
                transaction.add(com.veldeto.smartparent.R.id.fragment_container, new Fragment());
                transaction.commit(); // create a new fragment and replace the existing fragment
            } catch (Exception e) {
                UoloLogger.errorWithException("GroupChannelDetailsActivity", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }
        //keep the framelayout in view till the animation completes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentContainer.setVisibility(View.GONE);
            }
        }, 400);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are routed; cancelled camera, gallery or crop flows reach super
        // with no presenter call.
        if( resultCode== RESULT_OK ) {
            switch (requestCode) {
                case 6709: // crop result
                    presenter.onCropResult(data);
                    break;
                // 21 and 22 match the codes used in requestCameraPermission and
                // requestStoragePermission; the 1000 used for the settings screen has no case
                // here.
                case 21:
                    presenter.onCameraResult(data);
                    break;
                case 22:
                    presenter.onGalleryResult(data);
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCameraSelected() {
        // The picker fragment's three choices reach the presenter unchanged.
        presenter.onCameraSelected();
    }

    @Override
    public void onGallerySelected() {
        presenter.onGallerySelected();
    }

    @Override
    public void onRemoveSelected() {
        presenter.onRemoveSelected();
    }

    @Override
    public void requestCameraPermission() {
        // On grant, ImageGrabberActivity starts with code 21, handled in onActivityResult; on
        // denial an indefinite snackbar offers a button to the app's system settings page.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(GroupChannelDetailActivity.this, ImageGrabberActivity.class);
                        startActivityForResult(intent, 21);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Snackbar
                                .make(snackbarContainer, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Settings", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 1000);
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request lets the system permission dialog appear again
                        // without a custom rationale.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    @Override
    public void requestStoragePermission() {
        // Grant opens a chooser for any image type with code 22; denial mirrors the camera case
        // with the storage message.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 22);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Snackbar
                                .make(snackbarContainer, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Settings", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 1000);
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    @Override
    public void cropImage(Uri src, Uri dest) {
        // The crop result comes back to onActivityResult under the crop library's request code and
        // goes on to presenter.onCropResult.
        Crop.of(src, dest)
                .asSquare()
                .start(this);
    }

    @Override
    public void showUpdatingProfile() {
        // One dialog is built lazily and reused; each call makes it non-cancelable again and posts
        // the enable task again.
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this)
                    .title("Updating Profile")
                    .content("Uploading profile picture")
                    .progress(true, 0)
                    .build();
        }
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("GroupChannelDetailsActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        // let the user cancel the dialog if the upload takes too long
        handler.postDelayed(enableDialogCancelTask , 30000);
    }

    @Override
    public void hideUpdatingProfile() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // removeCallbacks drops every pending post of the task, so a later show waits a full
            // 30 seconds again.
            handler.removeCallbacks(enableDialogCancelTask);
        }
    }

    @Override
    public void setProgressState(PROGRESS_STATE progressState) {
    }

    @Override
    public void setProgressMessage(String text) {
        // Progress text is shown in the subscribers count view.
        subscribersCountView.setText(text);
    }

    @Override
    public void markGroupDeleted() {
        // Result 94 is set now so the activity reports deletion even if it finishes without a
        // later setResult; onBackPressed replaces it with 93.
        groupDeleted = true;
        setResult(94, getIntent());
    }

    @Override
    public ImageView getDisplayPictureView() {
        // Returns the bound picture view, which is null before bindViews runs.
        return displayPictureView;
    }

    /**
     * Called once at start with the screen's name: recorded as a screen hit.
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
    public void showGroupCodeTutorial() {
        // Points at the group code after a 500 ms delay; singleUse shows it only once for its key,
        // and dismissing it calls presenter.onInviteTutorialRequested.
        new MaterialShowcaseView.Builder(this)
            .setDismissText("GOT IT")
            .setListener(new IShowcaseListener() {
                @Override
                public void onShowcaseDismissed(MaterialShowcaseView view) {
                    presenter.onInviteTutorialRequested();
                }

                @Override
                public void onShowcaseDisplayed(MaterialShowcaseView view) {
                }
            })
            .setTarget(groupCodeView)
            .setTitleText("Group Code")
            .setContentText("To join this group, users will " +
                    "require this unique code." +
                    "Share them with parents and " +
                    "other users.")
            .setDelay(500)
            .singleUse("151")
            .setMaskColour(Color.parseColor("#99000000"))
            .show();

    }

    @Override
    public void showInviteTutorial() {
        // Same showcase pattern on the invite icon under its own single-use key; dismissal reports
        // back through onInviteTutorialDismissed.
        new MaterialShowcaseView.Builder(this)
                .setDismissText("GOT IT")
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView view) {
                        presenter.onInviteTutorialDismissed();
                    }

                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView view) {
                    }
                })
                .setTitleText("Invite User")
                .setTarget(inviteIconView)
                .setContentText("Invite users to join your " +
                    "group by sharing the group " +
                    "code via WhatsApp, " +
                    "SMS or email.")
                .setDelay(500)
                .singleUse("150")
                .setMaskColour(Color.parseColor("#99000000"))
                .show();
    }

    /**
     * Values the presenter passes to setProgressState.
     */
    public enum PROGRESS_STATE{
        STATE_IDLE,
        STATE_PROGRESS,
        STATE_FAILED,
        STATE_SUCCESS
    }
}
