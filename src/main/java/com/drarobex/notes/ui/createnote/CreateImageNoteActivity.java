/*
 * Screen for composing an image note: images come from a capture activity or the system image
 * picker, are previewed with an editable caption, and are then sent at once or scheduled for
 * later. UI events are forwarded to a CreateImageNotePresenter built in initPresenter with this
 * activity as its view, and the CreateImageNoteView methods implemented here give it a way back
 * into the UI. Results for request code 1 (capture) become a file path and results for code 2
 * (picker) become Glide-decoded bitmaps before reaching the presenter. Schedule views and menu
 * items are inherited from CreateNoteActivity, and the result methods end the activity with an
 * Intent describing the outcome.
 */
package com.drarobex.notes.ui.createnote;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.cameramodule.ui.imagegrabber.ImageGrabberActivity;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.ImageNoteAttachmentAdapter;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.utils.DatePickerUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ViewAnimationUtils;
import com.drarobex.notes.utils.ViewUtils;
import com.drarobex.notes.views.revealanim.SupportAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreateImageNoteActivity extends CreateNoteActivity implements CreateImageNoteView, DatePickerUtils.AfterDatePicked {

    /**
     * Assigned only in setAttachmentAdapter, which also binds it to the horizontal attachment
     * list.
     */
    ImageNoteAttachmentAdapter attachmentAdapter;
    /**
     * Created in initPresenter. Nearly every click handler and lifecycle callback here forwards to
     * it.
     */
    protected CreateImageNotePresenter imageNotePresenter;
    protected int layoutId = R.layout.activity_create_image_note;
    /**
     * Shows the bitmap passed to showImage. The card around it is hidden until a preview exists.
     */
    private ImageView previewImageView;
    /**
     * Looked up only in setAttachmentAdapter, yet both permission-denied snackbars use it as their
     * anchor view.
     */
    private RecyclerView attachmentRecyclerView;
    private CardView previewCard;
    private CardView attachmentPickerCard;
    private FloatingActionsMenu imagePickerMenu;
    private ImageButton removeImageButton;
    private View captionView;
    /**
     * Kept from the last onCreateOptionsMenu call.
     */
    private Menu optionsMenu;
    private ImageView addImageView;
    private int previewState = 2; // 1 while a preview is shown, 2 otherwise

    /**
     * Length of the diagonal of an a-by-b rectangle, used as the reveal's end radius so the circle
     * grown from one corner covers the whole card. For example, a 3 by 4 card gives sqrt(9 + 16) =
     * 5.
     */
    public static float hypotenuse(float a, float b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return layoutId;
    }

    @Override
    protected void initPresenter(Bundle savedInstanceState) {
        // The activity is passed for both constructor arguments. The presenter restores from the
        // saved bundle before setPresenter hands it to the base class.
        imageNotePresenter = new CreateImageNotePresenterImpl(this, this);
        imageNotePresenter.initialize(savedInstanceState);
        setPresenter(imageNotePresenter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu == null) {
            return false;
        }
        // Clearing first means a repeated call inflates the items once, not a second time.
        menu.clear();
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.menu_create_image_note_options, menu);

        MenuItem cameraItem = menu.findItem(R.id.action_camera);
        if (cameraItem != null) {
            // Devices that report no camera do not get the camera action.
            if (Camera.getNumberOfCameras() < 1) {
                cameraItem.setVisible(false);
            }
        }

        // These three items are fields that onDateTimePicked and the cancel-schedule handler later
        // hide and show again.
        saveMenuItem = menu.findItem(R.id.action_save);
        scheduleMenuItem = menu.findItem(R.id.action_schedule);
        extraMenuItem = menu.findItem(R.id.action_share_fb);

        String saveTitle = saveMenuItem.getTitle().toString();
        if (saveTitle != null) {
            SpannableString spannableString = new SpannableString(saveTitle);
            // Recolours the whole save title by spanning from index 0 to the full length.
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#8181cf"));
            spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(spannableString);
        }

        Drawable extraDrawable = getResources().getDrawable(R.drawable.fb_icon_white);
        extraDrawable = ViewUtils.tintDrawable(extraDrawable, getResources().getColor(com.drarobex.notes.commons.R.color.black_12_transp));
        extraMenuItem.setIcon(extraDrawable);

        // Sharing to Facebook is offered only if the user whose id is stored under
        // "logged_in_user" has it enabled. Any exception from the preference read or the user
        // lookup hides the item as well, and logs the error.
        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("app_pref", 0);
            String userId = sharedPreferences.getString("logged_in_user", null);
            boolean facebookEnabled = NoteUtils.isFacebookEnabled(new UserRepository(this).getUserById(userId));
            if (!facebookEnabled) {
                extraMenuItem.setVisible(false);
            }
        } catch (Exception e) {
            extraMenuItem.setVisible(false);
            UoloLogger.errorWithException("CreateImageNoteActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        // Even with Facebook enabled, the item is hidden when allContactsExtra is set or the
        // presenter reports a locked schedule. A locked schedule also removes the schedule action.
        if (allContactsExtra != null || (imageNotePresenter != null && imageNotePresenter.isScheduleLocked())) {
            extraMenuItem.setVisible(false);
        }

        if (imageNotePresenter != null && imageNotePresenter.isScheduleLocked()) {
            scheduleMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Save does not send straight away. It asks for confirmation, and only the dialog's
            // Send button calls sendNote.
            showShareDialog();
        } else if (id == R.id.action_schedule) {
            // This activity is the AfterDatePicked callback, so the chosen time arrives in
            // onDateTimePicked.
            DatePickerUtils datePickerUtils = new DatePickerUtils(this, this, "Set");
            datePickerUtils.show();
        } else if (id == android.R.id.home) {
            // Leaving through the up button with caption text or at least one image opens the
            // discard dialog instead. Returning false in that case reports the item as not
            // handled.
            if (messageEditText.getText().length() > 0 || !imageNotePresenter.hasNoImages()) {
                imageNotePresenter.showDiscardDialog();
                return false;
            } else {
                finish();
            }
        } else if (id == R.id.action_camera) {
            long freeSpaceMb = FileUtils.getFreeSpaceMb();
            // Free space is measured in MB. With 4000 MB free, 4000 < 5120, so only the message is
            // shown and the presenter is not called.
            if (freeSpaceMb < 5120L) {
                showMessage("Insufficient storage space available to create new image note");
                return true;
            }
            imageNotePresenter.clearAttachment();
        } else if (id == R.id.action_add_tags) {
            tagFrame.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * The negative button only dismisses. Sending happens only when the user taps Send.
     */
    private void showShareDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Share Note");
        dialog.setDescription("Please click on 'Send' to share note.");
        dialog.setPositiveButton("Send", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                imageNotePresenter.sendNote();
            }
        });
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Bottom sheet with camera and gallery options. Its remove-image row is hidden.
     */
    private void showImagePicker() {
        View view = getLayoutInflater().inflate(R.layout.fragment_image_intent_picker_layout, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(view);
        sheet.show();
        TextView header = (TextView) view.findViewById(R.id.header_textview);
        TextView camera = (TextView) view.findViewById(R.id.camera_textview);
        TextView gallery = (TextView) view.findViewById(R.id.gallery_textview);
        TextView removeImage = (TextView) view.findViewById(R.id.remove_image_textview);
        LinearLayout cameraLayout = (LinearLayout) view.findViewById(R.id.camera_option_layout);
        LinearLayout galleryLayout = (LinearLayout) view.findViewById(R.id.gallery_option_layout);
        LinearLayout removeImageLayout = (LinearLayout) view.findViewById(R.id.remove_option_layout);
        removeImageLayout.setVisibility(View.GONE);

        // Uses the same 5120 MB check as the camera menu item. When space is short the sheet stays
        // open, and only a successful check calls clearAttachment and dismisses it.
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long freeSpaceMb = FileUtils.getFreeSpaceMb();
                if (freeSpaceMb < 5120L) {
                    showMessage("Insufficient storage space available to create new image note");
                    return;
                }
                imageNotePresenter.clearAttachment();
                sheet.dismiss();
            }
        });

        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery row calls captureImage on the presenter and then closes the sheet.
                imageNotePresenter.captureImage();
                sheet.dismiss();
            }
        });
        removeImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Back steps down through the layers in order. An open tag frame closes first. Unsaved caption
     * text or images then bring up the discard dialog. Only with neither does it collapse the
     * floating menu and leave.
     */
    @Override
    public void onBackPressed() {
        if (tagFrame.getVisibility() == View.VISIBLE) {
            tagFrame.setVisibility(View.GONE);
        } else if (messageEditText.getText().length() > 0 || !imageNotePresenter.hasNoImages()) {
            imageNotePresenter.showDiscardDialog();
        } else {
            if (imagePickerMenu != null) {
                imagePickerMenu.collapse();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter's event bus and repositories are released before the base class tears
        // down. A null check covers an activity that is destroyed before initPresenter ran.
        if (imageNotePresenter != null) {
            imageNotePresenter.unregisterEventBus();
            imageNotePresenter.releaseRepositories();
        }
        super.onDestroy();
        UoloLogger.error("CreateImageNoteActivity", "onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base class saves its state first, then the presenter adds its own entries to the
        // same bundle.
        super.onSaveInstanceState(outState);
        UoloLogger.info("CreateImageNoteActivity", "onSaveInstanceState");

        // imageNotePresenter is assumed set here, since initPresenter has already run.
        imageNotePresenter.captureState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UoloLogger.info("CreateImageNoteActivity", "onRestoreInstanceState");
        // Restoring needs both a bundle and the presenter from initPresenter. If either is
        // missing, an error is logged and nothing is restored.
        if (savedInstanceState != null) {
            if (imageNotePresenter != null) {
                imageNotePresenter.restoreState(savedInstanceState);
            } else {
                UoloLogger.error("CreateImageNoteActivity", "presenter is null");
            }
        } else {
            UoloLogger.error("CreateImageNoteActivity", "bundle is null");
        }
    }

    @Override
    protected void initViews() {
        // The base class's schedule views are set up before the ids below are looked up.
        initScheduleViews();

        cancelScheduleImageView = findViewById(R.id.iv_cancel_schedule);
        scheduleGroup = findViewById(R.id.group);
        // Cancelling a picked schedule hides the schedule views, brings back the save and
        // schedule menu items that onDateTimePicked hid and clears the presenter's date.
        cancelScheduleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageNotePresenter.setScheduleDate(null);
                scheduleGroup.setVisibility(View.GONE);
                scheduleButtonView.setVisibility(View.GONE);

                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }

                if (scheduleMenuItem != null) {
                    scheduleMenuItem.setVisible(true);
                }
            }
        });
        scheduleCancelLayout = findViewById(R.id.schedule_cancel_layout);
        scheduleDateTextView = findViewById(R.id.tv_schedule_date_time);

        messageLayout = findViewById(R.id.messageLayout);
        messageEditText = findViewById(R.id.message_edittext);
        captionView = findViewById(R.id.view_caption);

        previewCard = findViewById(R.id.preview_cardview);
        previewImageView = findViewById(com.veldeto.smartparent.R.id.preview_imageview);
        removeImageButton = findViewById(R.id.image_remove_button);
        // The remove button's click goes to the presenter's saveImage.
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageNotePresenter.saveImage();
            }

        });
        snackbarContainer = findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        editGroupNameIcon = findViewById(R.id.iv_edit_group_name);

        editGroupNameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageNotePresenter.openGroupPicker();
            }
        });

        // The screen starts with the tag scroll view gone and the preview, caption field and
        // caption divider invisible, until showImage reveals them.
        tagScrollView.setVisibility(View.GONE);
        setPreviewVisible(false);

        addImageView = findViewById(R.id.iv_add_image);
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });

        attachmentPickerCard = findViewById(R.id.attacment_picker_card);
        imagePickerMenu = findViewById(R.id.fab_imagepicker_menu);
        // INVISIBLE rather than GONE keeps the card laid out, so getHitRect in onMenuExpanded
        // returns its real bounds.
        attachmentPickerCard.setVisibility(View.INVISIBLE);


        imagePickerMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                Rect rect = new Rect();
                attachmentPickerCard.getHitRect(rect);
                // The reveal circle is centred on the card's bottom-right corner and grows from
                // radius 0 to the card's diagonal.
                revealAnimator = ViewAnimationUtils.createReveal(attachmentPickerCard, rect.right, rect.bottom, 0, hypotenuse(rect.height(), rect.width()));
                revealAnimator.setDuration(200);
                revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

                if (animatorListener != null) {
                    // animatorListener decides the card's final visibility when the animation
                    // ends, by checking whether the menu is still expanded.
                    revealAnimator.addListener(animatorListener);
                }
                attachmentPickerCard.setVisibility(View.VISIBLE);
                revealAnimator.start();
            }

            @Override
            public void onMenuCollapsed() {
                // Collapsing before any expansion leaves revealAnimator null, so there is nothing
                // to play and the method returns.
                if (null == revealAnimator || null == animatorListener) {
                    return;
                }
                // The running reveal is cancelled and a clone is started with the same listener.
                // When the clone ends, onAnimationEnd sees the menu collapsed and makes the card
                // invisible. Any exception is logged and not rethrown.
                revealAnimator.cancel();
                revealAnimator = revealAnimator.clone();
                try {
                    revealAnimator.addListener(animatorListener);
                    revealAnimator.start();
                } catch (Exception e) {
                    UoloLogger.errorWithException("CreateImageNoteActivity", "exception in websocket connect", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        });
    }

    @Override
    public void setAttachmentAdapter(ImageNoteAttachmentAdapter attachmentAdapter) {
        this.attachmentAdapter = attachmentAdapter;

        attachmentRecyclerView = findViewById(R.id.attachment_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(linearLayoutManager);

        attachmentRecyclerView.setAdapter(attachmentAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A draft is saved every time the activity leaves the foreground, including just before it
        // finishes.
        saveDraft();
    }

    @Override
    public void saveDraft() {
        super.saveDraft();
    }

    @Override
    public void showImage(final Bitmap bitmap, final String caption) {
        UoloLogger.info("CreateImageNoteActivity", "showing preview");
        // A null bitmap leaves previewState and the views unchanged.
        if (bitmap == null) {
            UoloLogger.info("CreateImageNoteActivity", "bitmap is null");
            return;
        }

        // The view changes are posted to the main thread, so this method can be called from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UoloLogger.info("CreateImageNoteActivity", "inside ui thread");
                previewState = 1;
                BitmapDrawable bitmapDrawable = (BitmapDrawable) previewImageView.getDrawable();
                previewImageView.setImageBitmap(bitmap);
                messageEditText.setText(caption);
                // Places the cursor after the last character of the caption.
                messageEditText.setSelection(caption.length());
                setPreviewVisible(true);
            }
        });
    }

    @Override
    public void hidePreview() {
        // Marks the state as "no preview" and hides the preview card, caption field and caption
        // divider.
        previewState = 2;
        setPreviewVisible(false);
    }

    @Override
    public String getIntentAction() {
        return getIntent().getAction();
    }

    @Override
    public ArrayList<Uri> getAttachmentUris() {
        // By Android's share convention, EXTRA_STREAM holds a list of Uris for multi-item shares
        // and a single Uri for single-item shares. getImageUri below reads the single form.
        return getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public Uri getImageUri() {
        return getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Override
    public boolean hasWatermarkExtra() {
        UoloLogger.info("CreateImageNoteActivity", "has wm: " + getIntent().getExtras().toString());
        // The flag is read from the "haswm" extra and defaults to false when absent.
        return getIntent().getBooleanExtra("haswm", false);
    }

    /**
     * Shows or hides the preview card, caption field and caption divider together. Hiding uses
     * INVISIBLE, so the layout keeps their space.
     */
    private void setPreviewVisible(boolean value) {
        if (value) {
            previewCard.setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.VISIBLE);
            captionView.setVisibility(View.VISIBLE);
        } else {
            previewCard.setVisibility(View.INVISIBLE);
            messageEditText.setVisibility(View.INVISIBLE);
            captionView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void openCamera() {
        // Asks for the CAMERA permission through Dexter. When granted, the capture screen opens
        // with request code 1, which onActivityResult treats as a camera result.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(CreateImageNoteActivity.this, ImageGrabberActivity.class);
                        startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A denied permission shows a snackbar that stays until it is dismissed.
                        // Its Settings action opens this app's details page with request code
                        // 1000, which onActivityResult passes to the presenter.
                        Snackbar mySnackbar = Snackbar.make(attachmentRecyclerView, R.string.camera_permission, Snackbar.LENGTH_INDEFINITE);
                        mySnackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(i, 1000);
                            }
                        });
                        mySnackbar.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // The request continues without showing any rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void showAttachmentPicker() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // After the storage permission is granted, the system picker opens for any
                        // image type with multiple selection allowed, using request code 2. One
                        // pick comes back in getData and several come back in getClipData.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 2);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Snackbar mySnackbar = Snackbar.make(attachmentRecyclerView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                        mySnackbar.setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(i, 1000);
                            }
                        });
                        mySnackbar.show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void removeAttachment() {
        UoloLogger.info("CreateImageNoteActivity", "starting image uploader service");
        try {
            // Starts MediaUploaderService. If starting the service throws, the exception goes to
            // Crashlytics and is not rethrown.
            startService(new Intent(this, MediaUploaderService.class));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        UoloLogger.info("CreateImageNoteActivity", "resultCode: " + String.valueOf(resultCode));
        UoloLogger.info("CreateImageNoteActivity", "requestCode: " + String.valueOf(requestCode));
        // Only successful results are decoded here. Every result, including cancelled ones and
        // request 1000, still reaches super and the presenter at the end.
        if (resultCode == RESULT_OK) {
            // Request code 1 comes from openCamera, which starts ImageGrabberActivity. Its result
            // carries the saved file's path in "filename".
            if (requestCode == 1) { //image from camera
                String filename = intent.getStringExtra("filename");
                UoloLogger.info("CreateImageNoteActivity", "filename: " + filename);
                imageNotePresenter.attachImagePath(filename);
            } else if (requestCode == 2) { // from the picture chooser

                // A single-image pick arrives as getData. Glide decodes it off the calling thread,
                // and submit() starts the load without a view target.
                if (intent.getData() != null) {

                    Log.d("CreateImageNoteActivity", "onActivityResult: " + intent.getData());

                    UoloLogger.info("CreateImageNoteActivity", String.valueOf(intent.getData()));

                    Uri imageUri = intent.getData();
                    RequestOptions requestOptions = new RequestOptions().encodeFormat(Bitmap.CompressFormat.JPEG);
                    Glide.with(this).asBitmap().load(imageUri).apply(requestOptions).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On a failed load, the presenter receives null and the user sees an
                            // error message. Returning false lets Glide carry on with its normal
                            // failure handling.
                            imageNotePresenter.addBitmap(null);
                            showMessage("There was some error in fetching images");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                            imageNotePresenter.addBitmap(resource);
                            // Returning true marks the resource as handled here, so the bitmap
                            // goes only to the presenter and not to Glide's target.
                            return true;
                        }
                    }).submit();
                } else {
                    // A multi-image pick arrives as ClipData instead. Neither form present means
                    // nothing was returned.
                    ClipData clipData = intent.getClipData();

                    if (clipData == null) {
                        UoloLogger.error("CreateImageNoteActivity", "clipdata is null");
                        showMessage("There was some error in fetching images");
                        return;
                    }
                    ArrayList<Uri> mArrayUri = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        mArrayUri.add(uri);

                        Log.d("CreateImageNoteActivity", "onActivityResult: " + clipData.getItemAt(i).getUri());
                    }

                    // The limit applies to the whole selection. Picking 11 images shows the
                    // message and loads none of them, while 10 are accepted.
                    if (mArrayUri.size() > 10) {
                        showMessage("Only 10 Images can be attached");
                        return;
                    }

                    final List<Bitmap> bitmaps = new ArrayList<>();

                    RequestOptions requestOptions = new RequestOptions().encodeFormat(Bitmap.CompressFormat.JPEG);
                    for (Uri imageUri : mArrayUri) {
                        Log.d("CreateImageNoteActivity", "Glide processing start: " + imageUri.toString());
                        // Each Uri gets its own load. Each failure shows its own message, and each
                        // success goes to the presenter as soon as it is decoded, so images can
                        // arrive in any order.
                        Glide.with(appContext).asBitmap().load(imageUri).apply(requestOptions).listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                UoloLogger.errorWithException("CreateImageNoteActivity", "Exception", e);
                                showMessage("Unable to access the selected image");
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                bitmaps.add(resource);
                                imageNotePresenter.addBitmap(resource);
                                return true;
                            }
                        }).submit();
                    }
                    // The loads finish asynchronously, so this count covers only the bitmaps
                    // already decoded by the time the loop ends.
                    Log.d("CreateImageNoteActivity", "onActivityResult: " + bitmaps.size());
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
        // The presenter runs after the decoding above for every request code and result code.
        imageNotePresenter.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void setAttachments(int result, int type, ArrayList<String> ids) {
        // Returns the note ids under "note_ids" and the type under "success" with the given result
        // code, then closes the screen.
        Intent intent = new Intent();
        intent.putStringArrayListExtra("note_ids", ids);
        intent.putExtra("success", type);
        setResult(result, intent);
        finish();
    }

    @Override
    public void showScheduleResult(int result, int type, String ids) {
        // Same as setAttachments, but returns the ids under "channel_ids" as one string.
        Intent intent = new Intent();
        intent.putExtra("channel_ids", ids);
        intent.putExtra("success", type);
        setResult(result, intent);
        finish();
    }

    /**
     * Shared by the expand and collapse reveals. Only the end callback does any work. It keeps the
     * card visible while the menu is expanded and hides it once the menu has collapsed.
     */
    SupportAnimator.AnimatorListener animatorListener = new SupportAnimator.AnimatorListener() {
        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationEnd() {
            if (imagePickerMenu.isExpanded()) {
                imagePickerMenu.setVisibility(View.VISIBLE);
                attachmentPickerCard.setVisibility(View.VISIBLE);
            } else {
                attachmentPickerCard.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }
    };
    /**
     * Holds the most recent reveal. onMenuCollapsed replaces it with a clone.
     */
    private SupportAnimator revealAnimator;

    @Override
    public void onDateTimePicked(Calendar calendar) {
        Calendar currentDate = Calendar.getInstance();
        // The gap is in milliseconds. It is checked in order: negative means a past time, under
        // 60000 is less than a minute away, and over 90 days is 7,776,000,000 ms. A pick 30
        // seconds ahead gives 30000 and is rejected, while exactly 90 days ahead is accepted.
        long differenceInDays = calendar.getTimeInMillis() - currentDate.getTimeInMillis();

        UoloLogger.info("CreateImageNoteActivity", "gap " + differenceInDays + " " + 90L * 24L * 60L * 60L * 1000L);

        if (differenceInDays < 0) {
            showMessage("Your can't schedule in the past.");
        } else if (differenceInDays < 60000) {
            showMessage("Please select time to be greater than one minute from now.");
        } else if (differenceInDays > 90L * 24L * 60L * 60L * 1000L) {
            showMessage("Your schedule time is more than 90 days.");
        } else {
            // An accepted time shows the schedule row and the scheduled-send button. It hides
            // save, share and schedule until the cancel button brings save and schedule back, and
            // then passes the date to the presenter.
            scheduleGroup.setVisibility(View.VISIBLE);
            scheduleDateTextView.setText(DateUtils.formatRelativeDateTime(calendar));

            scheduleButtonView.setVisibility(View.VISIBLE);
            scheduleButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This button sends immediately. The scheduling itself comes from the date
                    // stored by setScheduleDate below.
                    imageNotePresenter.sendNote();
                }
            });

            if (saveMenuItem != null) {
                saveMenuItem.setVisible(false);
            }

            if (extraMenuItem != null) {
                extraMenuItem.setVisible(false);
            }

            if (scheduleMenuItem != null) {
                scheduleMenuItem.setVisible(false);
            }

            UoloLogger.info("CreateImageNoteActivity", "Setting calendar in presenter");
            extraMenuItem.setVisible(false);

            // Scheduled notes are not shared on Facebook, so the user is told when Facebook
            // sharing is enabled.
            if (imageNotePresenter.isFacebookSharingEnabled()) {
                showMessage("Scheduled Notes will not be shared on FaceBook.");
            }
            imageNotePresenter.setScheduleDate(calendar);
        }
    }

    @Override
    public int getMode() {
        return 3;
    }
}
