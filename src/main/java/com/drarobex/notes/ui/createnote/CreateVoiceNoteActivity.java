/*
 * Drives a voice-note screen: taps on the record area, menu actions and picked audio files are
 * turned into calls on voiceNotePresenter, and the presenter reports back through setState,
 * setTimerText, setAmplitude, updateUi and setControlsEnabled. A tap first checks free space and
 * permissions. Once a recording exists, a tap toggles playback instead. A picked audio file goes
 * through onActivityResult for a type and size check. CopyAudio then copies it on a background
 * thread into savedFile and hands its path to the presenter. Saving goes through a confirmation
 * dialog, and scheduling goes through a date picker whose result onDateTimePicked checks before
 * storing it in the presenter.
 */
package com.drarobex.notes.ui.createnote;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.crashlytics.android.Crashlytics;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.ui.channel.ChannelActivity;
import com.drarobex.notes.utils.AllFileUtils;
import com.drarobex.notes.utils.DatePickerUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.views.VoiceView;
import com.drarobex.notes.views.revealanim.SupportAnimator;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Voice-note screen. Recording, playback and upload go through voiceNotePresenter, and the presenter calls
 * back through the CreateVoiceNoteView methods below.
 */
public class CreateVoiceNoteActivity extends CreateNoteActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, CreateVoiceNoteView, DatePickerUtils.AfterDatePicked {
    /**
     * Layout handed to the base class through getLayoutResId.
     */
    int layoutId = com.drarobex.dave.baba.vidyalaya.R.layout.voice_note_layout;
    String tag = "CreateVoiceNoteActivity";
    Context context;
    TextView scheduleButton;
    TextView maxTimeIndicator;
    ConstraintLayout voiceRecordView;
    VoiceView voiceView;
    TextView statusIndicator;
    TextView timerText;
    MenuItem saveMenuItem2;
    ImageButton deleteButton;
    SupportAnimator revealAnimator;
    /**
     * Created only in initPresenter; nearly every handler here dereferences it, so those handlers
     * need initPresenter to have run first.
     */
    CreateVoiceNotePresenterImpl voiceNotePresenter;
    /**
     * Written on the background thread by copyAudioFile and read on the main thread in
     * onAudioCopied.
     */
    private File savedFile;
    private ImageView addVideoView;
    /**
     * Created in initViews and shown by CopyAudio; being static, it holds whichever instance the
     * most recently initialised screen created.
     */
    public static ProgressDialog progressDialog;

    /**
     * Attached in cancelRevealAnimation; when the reversed animation ends it drops the animator
     * reference and asks channelActivity to hide the voice-note container.
     */
    SupportAnimator.AnimatorListener revealListener = new SupportAnimator.AnimatorListener() {

        @Override
        public void onAnimationStart() {

        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }

        @Override
        public void onAnimationEnd() {
            revealAnimator = null;
            channelActivity.hideVoiceNoteContainer();
            Log.e(tag, "Anim reverse - end");
        }
    };
    ChannelActivity channelActivity;

    /**
     * Uses voiceNotePresenter and maxTimeIndicator right after super.onCreate; in this class those
     * fields are set only in initPresenter and initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        UoloLogger.info("setRecipients", " onCreate" + getClass().getName());
        // Any exception from init is dropped, so the screen still opens with whatever state the
        // presenter already has.
        try {
            voiceNotePresenter.init(getIntent().getExtras());
        } catch (Exception e) {
        }

        scheduleButton = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.tv_schedule_btn);
        // maxDurationMs is in milliseconds, so 300000 shows as 300 seconds. Integer division
        // truncates, so 1500 gives 1.
        maxTimeIndicator.setText("Maximum " + NoteUtils.getDisplayableTime(voiceNotePresenter.maxDurationMs / 1000, true));


    }

    /**
     * saveMenuItem2 and saveMenuItem both point at the same action_save item. setControlsEnabled
     * and updateUi use the first; onDateTimePicked uses the second.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.drarobex.dave.baba.vidyalaya.R.menu.menu_create_voice_note_activity, menu);
        saveMenuItem2 = menu.findItem(com.drarobex.dave.baba.vidyalaya.R.id.action_save);
        saveMenuItem = menu.findItem(com.drarobex.dave.baba.vidyalaya.R.id.action_save);
        scheduleMenuItem = menu.findItem(com.drarobex.dave.baba.vidyalaya.R.id.action_schedule);
        String str = saveMenuItem.getTitle().toString();
        if (str != null) {
            SpannableString s = new SpannableString(str);
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#8181cf")), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            saveMenuItem.setTitle(s);
        }
        // When the presenter reports the schedule as locked, the schedule action is hidden from
        // the start.
        if (voiceNotePresenter != null && voiceNotePresenter.isScheduleLocked()) {
            scheduleMenuItem.setVisible(false);

        }

        return true;
    }

    /**
     * Save only opens the confirmation dialog. Schedule opens a picker with this activity as its
     * callback, so the choice arrives in onDateTimePicked. Returning true consumes every item,
     * including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == com.drarobex.dave.baba.vidyalaya.R.id.action_save) {
            showShareDialog();
        } else if (id == com.drarobex.dave.baba.vidyalaya.R.id.action_schedule) {
            new DatePickerUtils(this, this, "Set").show();
        } else if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onDateTimePicked(Calendar calendar) {
        // differenceTime is the gap in milliseconds between the picked time and now. For example,
        // a time picked 30 seconds ahead gives 30000 and hits the one-minute message.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long differenceTime = (calendar.getTimeInMillis() - currentTime);
        Calendar setDateTime = calendar;
        // accept only times between one minute and 90 days from now
        if (differenceTime < 0) {
            showMessage("Your can't schedule in the past.");
        } else if (differenceTime < 60000L) {
            showMessage("Please select the time to be greater than one minute from now.");
        } else if (differenceTime > 7776000000L) {
            showMessage("Your schedule time is more than 90 days.");
        } else {
            // On a valid time, the save, share and schedule menu actions are hidden and replaced
            // by scheduleButtonView. Its click uploads straight away, without the share dialog.
            // The date is stored in the presenter only after the UI is switched.
            scheduleDateTextView.setText(DateUtils.formatRelativeDateTime(setDateTime));
            scheduleGroup.setVisibility(View.VISIBLE);
            if (scheduleMenuItem != null) {
                scheduleMenuItem.setVisible(false);
            }
            scheduleButtonView.setVisibility(View.VISIBLE);
            scheduleButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    voiceNotePresenter.uploadVoiceNote();
                }
            });
            if (saveMenuItem != null) {
                saveMenuItem.setVisible(false);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setVisible(false);
            }
            if (voiceNotePresenter.isFacebookSharingEnabled()) {
                showMessage("Scheduled Notes will not be shared on FaceBook.");
            }
            voiceNotePresenter.setScheduleDate(setDateTime);
        }
    }


    /**
     * The dialog is captured by both listeners. Send dismisses it and then asks the presenter to
     * upload; Cancel only dismisses it.
     */
    private void showShareDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("Share Note");
        dialog.setDescription("Please click on 'Send' to share note.");
        dialog.setPositiveButton("Send", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                voiceNotePresenter.uploadVoiceNote();
            }
        });
        dialog.setNegativeButton("Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public int getLayoutResId() {
        return layoutId;
    }

    /**
     * Must run before any CopyAudio task, because the progress dialog that CopyAudio shows is
     * created here.
     */
    @Override
    public void initViews() {
        initScheduleViews();
        progressDialog = new ProgressDialog(this);
        addVideoView = (ImageView) findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_add_video);

        snackbarContainer = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.snackbar_container);
        voiceView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.voiceIcon);
        voiceRecordView = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.voice_record_view);
        timerText = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.timerText);
        timerText.setText("");
        statusIndicator = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.recoderStatusIndicator);
        deleteButton = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.delete_audio);
        maxTimeIndicator = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.recoderMaxTimeIndicator);
        messageLayout = findViewById(com.drarobex.dave.baba.vidyalaya.R.id.messageLayout);
        editGroupNameIcon = (ImageView)findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_edit_group_name);
        // The delete button stays hidden until setDeleteVisibility or updateUi shows it.
        deleteButton.setVisibility(View.INVISIBLE);
        ignoreStatus(View.INVISIBLE);
        deleteButton.setOnClickListener(this);
        // Taps on the record area go to voiceClickListener, which decides between recording setup
        // and playback.
        voiceRecordView.setOnClickListener(voiceClickListener);
        editGroupNameIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceNotePresenter.openGroupPicker();
            }
        });

        // The add-video icon only pauses recording through the presenter.
        addVideoView.setOnClickListener(view -> onAddVideoClicked(view));

    }

    private void onAddVideoClicked(View view) {
        voiceNotePresenter.pauseRecording();
    }

    /**
     * The presenter receives this activity as both its context and its view. setPresenter
     * registers it with the base class. initialize(extras) is a separate call from the
     * init(getIntent().getExtras()) made in onCreate.
     */
    @Override
    public void initPresenter(Bundle extras) {
        voiceNotePresenter = new CreateVoiceNotePresenterImpl(this, this);
        setPresenter(voiceNotePresenter);
        UoloLogger.info("setRecipients", " loadPresenter");
        firstRecipientsLoad = true;
        voiceNotePresenter.initialize(extras);
    }

    /**
     * Reverses any running reveal animation and releases the presenter before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        Log.e(tag, "Fragment onDestroy");
        cancelRevealAnimation();
        voiceNotePresenter.cleanup();
        super.onDestroy();
    }

    /**
     * In this class only deleteButton registers this listener. Its branch opens the presenter's
     * discard dialog; the mediaController branch toggles playback.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.drarobex.dave.baba.vidyalaya.R.id.delete_audio) {
            getSingleUri();
        } else if (v.getId() == com.drarobex.dave.baba.vidyalaya.R.id.mediaController) {
            if (!voiceNotePresenter.isPlaying()) {
                voiceNotePresenter.playRecording();
            } else {
                voiceNotePresenter.stopPlayback();
            }
        }
    }

    @Override
    public void onGlobalLayout() {

    }

    /**
     * reverse() yields a new animator, which replaces the field. The listener, added after start,
     * clears the field again when the reversal ends.
     */
    private void cancelRevealAnimation() {

        if (revealAnimator != null) {
            revealAnimator = revealAnimator.reverse();
            revealAnimator.start();
            revealAnimator.addListener(revealListener);
        }
    }

    /**
     * The state number picks both the icon image and the hint text. voiceClickListener sets 4
     * after starting playback and 3 after stopping it. Case 0 restores the same maximum-length
     * text that onCreate shows. Values outside 0 to 4 change only the icon.
     */
    @Override
    public void setState(int state) {
        //update icon imagevuew
        voiceView.setImageIndex(state);

        Log.d("setVoiceStats", "setVoiceStats: " + state);
        switch (state) {
            case 2:
                maxTimeIndicator.setText("Tap to stop recording");
                break;
            case 4:
                maxTimeIndicator.setText("Listening");
                break;
            case 3:
                maxTimeIndicator.setText("Tap to listen");
                break;
            case 0:
                maxTimeIndicator.setText("Maximum " + NoteUtils.getDisplayableTime(voiceNotePresenter.maxDurationMs / 1000, true));
                break;
            case 1:
                maxTimeIndicator.setText("1");
                break;
        }
    }

    @Override
    public void addCheckItem(CharSequence text) {
        statusIndicator.setText(text);
    }

    @Override
    public void setTimerText(CharSequence text) {
        timerText.setText(text);
    }

    /**
     * Forwards the presenter's amplitude reading to the icon's radius animation.
     */
    @Override
    public void setAmplitude(float amplitude) {
        voiceView.startRadiusAnimation(amplitude);
    }

    @Override
    public int getMode() {
        return 6;
    }


    /**
     * Starts MediaUploaderService with no extras. A failure to start is sent to Crashlytics
     * instead of being thrown.
     */
    @Override
    public void startUploadService() {
        try {
            Intent serviceIntent = new Intent(this, MediaUploaderService.class);
            startService(serviceIntent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Reached from the delete button; it only opens the presenter's discard dialog.
     */
    public void getSingleUri() {
        voiceNotePresenter.showDiscardDialog();
    }

    /**
     * Raw AsyncTask whose params arrive as Object[]. copyAudio passes a String[], so the cast in
     * doInBackground succeeds.
     */
    private class CopyAudio extends AsyncTask {

        /**
         * Shows the static dialog as non-cancellable. Any Exception or Error while showing it is
         * logged instead of thrown, so the copy still runs.
         */
        @Override
        protected void onPreExecute() {
            try {
                progressDialog.setMessage("Preparing Audio...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }  catch (Exception e) {
                UoloLogger.info("CreateVoiceNoteActivity", e.toString());
                Exception ex = new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString());
                Crashlytics.logException(ex);
            } catch (Error e) {
                UoloLogger.info("CreateVoiceNoteActivity", e.toString());
                Exception ex = new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString());
                Crashlytics.logException(ex);
            }
        }

        /**
         * Runs on the background thread through doInBackground and returns true on both paths. A
         * failure clears savedFile, so onAudioCopied says the file doesn't exist.
         */
        protected Boolean copyAudioFile(String... params) {
            try {
                savedFile = FileUtils.saveAudioToTemp(CreateVoiceNoteActivity.this, Uri.parse(params[0]));
                UoloLogger.info("CreateVoiceNoteActivity", "Save Path: " + savedFile);

            } catch (Exception e) {
                savedFile = null;
                UoloLogger.errorWithException("CreateVoiceNoteActivity", "exception", e);
                Exception ex = new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString());
                Crashlytics.logException(ex);
            }
            return true;
        }


        /**
         * Hides and dismisses the static dialog, then hands the copied file's path to the
         * presenter, or says that the file doesn't exist when nothing was copied.
         */
        protected void onAudioCopied(Boolean copied) {
            super.onPostExecute(copied);
            if (copied) {
                progressDialog.hide();
                progressDialog.dismiss();
                // savedFile is null here only when copyAudioFile caught a failure.
                if (savedFile == null) {
                    Toast.makeText(appContext, "File Doesn't exist", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The presenter receives the path of the temporary copy, not the picked URI.
                voiceNotePresenter.attachImagePath(savedFile.getPath());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return copyAudioFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onAudioCopied((Boolean) o);
        }
    }

    public void ignoreStatus(int state) {
    }
    /**
     * Saves a draft every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveDraft();
    }

    @Override
    public void saveDraft() {
        super.saveDraft();
    }

    /**
     * While a recording exists or is in progress, Back asks whether to discard it instead of
     * leaving. Otherwise the presenter is cleaned up before finishing.
     */
    @Override
    public void onBackPressed() {
        if (voiceNotePresenter.hasRecording()) {
            voiceNotePresenter.showDiscardRecordingDialog();
        } else if (voiceNotePresenter.isRecording()) {
            voiceNotePresenter.showDiscardRecordingDialog();
        } else {
            voiceNotePresenter.cleanup();
            finish();
        }

    }

    /**
     * Posting to the main looper lets any thread call this. API 26 and above uses a Material
     * Snackbar inside snackbarContainer; older versions use the SnackBar builder on the activity.
     */
    @Override
    public void showMessage(final String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_SHORT).show();
                } else {
                    new SnackBar.Builder(CreateVoiceNoteActivity.this)
                            .withMessage(message)
                            .show();
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * Dereferences saveMenuItem2 and scheduleMenuItem without null checks, so it needs
     * onCreateOptionsMenu to have run. When unlocked and the cancel-schedule view is visible, both
     * menu items are hidden and scheduleButton follows enabled. When unlocked otherwise, both menu
     * items follow enabled. When locked, save follows enabled and the schedule action and button
     * stay hidden.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        if(voiceNotePresenter!=null && !voiceNotePresenter.isScheduleLocked()){
            if (findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_cancel_schedule).getVisibility() == View.VISIBLE) {
                saveMenuItem2.setVisible(false);
                scheduleMenuItem.setVisible(false);
                if(enabled){
                    scheduleButton.setVisibility(View.VISIBLE);
                }else{
                    scheduleButton.setVisibility(View.GONE);
                }
            }else{
                saveMenuItem2.setVisible(enabled);
                scheduleMenuItem.setVisible(enabled);
            }

        }else{
            saveMenuItem2.setVisible(enabled);
            scheduleMenuItem.setVisible(false);
            scheduleButton.setVisibility(View.GONE);
        }

    }


    @Override
    public void setWaveformVisibility(int visibility) {

    }

    /**
     * After storage permission is granted, it opens a single-file audio chooser with request code
     * 2, which onActivityResult handles. On denial, an indefinite snackbar offers a Settings
     * action opening this app's details page with code 1000. The rationale case continues the
     * request without an explanation.
     */
    @Override
    public void showPauseState() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        startActivityForResult(Intent.createChooser(intent, "Select Audio"), 2);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Snackbar snackbar = Snackbar.make(
                                snackbarContainer, com.drarobex.dave.baba.vidyalaya.R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UoloLogger.debug("CreateVoiceNoteActivity", "onActivityResult");
        double bytes;
        UoloLogger.debug("CreateVoiceNoteActivity", "resultCode: " + resultCode);
        UoloLogger.debug("CreateVoiceNoteActivity", "requestCode: " + requestCode);
        // Only a successful result for request code 2, the audio chooser, is checked here; every
        // other result goes straight to the presenter below.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data.getData() != null && !data.getData().equals("null")) {
                Uri audioUri = data.getData();

                String mApkMediaPath = AllFileUtils.getPath(CreateVoiceNoteActivity.this, data.getData());
                File file = new File(mApkMediaPath);
                // The MIME check runs only when the resolved path exists on disk; a file that
                // isn't found skips straight to the size check.
                if (file.exists()) {
                    String mimeType = FileUtils.getMimeType(audioUri, CreateVoiceNoteActivity.this);
                    if (!mimeType.contains("audio")) {
                        showMessage("Unsupported audio file type");
                        return;
                    }
                }
                // Converts bytes to megabytes in two divisions by 1024. For example, a file of
                // 5242880 bytes gives 5120.0 and then 5.0.
                bytes = file.length() / 1024.0;
                bytes = bytes / (1024.0);
                // The seconds of maxDurationMs double as the megabyte limit, so 300000 ms allows
                // files up to 300 MB.
                int seconds = (voiceNotePresenter.maxDurationMs / 1000);
                if (bytes <= seconds) {
                    if (mApkMediaPath != null) {
                        // The runnable runs at once on the main thread; only the copy itself moves
                        // off it, inside CopyAudio.
                        Runnable runnable = () -> copyAudio(audioUri);
                        runnable.run();
                    }
                } else {
                    showMessage("Supports audio file upto " + seconds + " MB");
                }

            }
        }

        // Every result, including request codes 2 and 1000, is also forwarded to the presenter.
        voiceNotePresenter.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The URI travels as a string, and copyAudioFile parses it back with Uri.parse.
     */
    private void copyAudio(Uri audioUri) {
        new CopyAudio().execute(new String[]{String.valueOf(audioUri)});
    }

    @Override
    public void setDeleteVisibility(int state) {
            deleteButton.setVisibility(state);
    }

    /**
     * Applies the same visibility rules as setControlsEnabled(true), except that with a visible
     * cancel-schedule view the schedule button is shown. It also marks the status as recorded and
     * shows the delete button.
     */
    @Override
    public void updateUi() {
        statusIndicator.setText("Recorded");
        voiceNotePresenter.isContentEmpty();
        if(voiceNotePresenter!=null && !voiceNotePresenter.isScheduleLocked()){
            if (findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_cancel_schedule).getVisibility() == View.VISIBLE) {
                saveMenuItem2.setVisible(false);
                scheduleMenuItem.setVisible(false);
                scheduleButton.setVisibility(View.VISIBLE);
            }else{
                saveMenuItem2.setVisible(true);
                scheduleMenuItem.setVisible(true);
                scheduleButton.setVisibility(View.GONE);
            }
        }else{
            saveMenuItem2.setVisible(true);
            scheduleMenuItem.setVisible(false);
            scheduleButton.setVisibility(View.GONE);
        }
        setDeleteVisibility(View.VISIBLE);
        ignoreStatus(View.VISIBLE);
    }

    /**
     * Toggles the voice icon and whether the record area takes taps and focus; while disabled,
     * voiceClickListener cannot fire.
     */
    @Override
    public void setSendEnabled(boolean enabled) {
        if (enabled) {
            voiceView.setVisibility(View.VISIBLE);
            voiceRecordView.setClickable(true);
            voiceRecordView.setFocusable(true);
        }else{
            voiceView.setVisibility(View.INVISIBLE);
            voiceRecordView.setClickable(false);
            voiceRecordView.setFocusable(false);
        }
    }

    /**
     * Three paths. With no recording and no recorder, it checks storage and permissions. With a
     * recorder but no recording, it refreshes the UI and re-enables the controls. With a
     * recording, it toggles playback and sets state 4 or 3.
     */
    View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!voiceNotePresenter.hasRecording()) {
                if (voiceNotePresenter.getRecorder() == null) {
                    // Needs at least 3072 MB free; with 2048 MB free, the message is shown and
                    // nothing else happens.
                    if (FileUtils.getFreeSpaceMb() < 3072L) {
                        showMessage("Insufficient storage space available to record");
                        return;
                    }
                    Dexter.withActivity(CreateVoiceNoteActivity.this)
                            .withPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    // Once both permissions are granted, any attachment is cleared
                                    // and the send controls are hidden.
                                    if (report.areAllPermissionsGranted()) {
                                        voiceNotePresenter.clearAttachment();
                                        setControlsEnabled(false);
                                    } else {
                                        // On any denial, an indefinite snackbar on rootLayout
                                        // links to this app's settings with request code 1000.
                                        Snackbar snackbar = Snackbar.make(
                                                rootLayout, com.drarobex.dave.baba.vidyalaya.R.string.microphone_permission, Snackbar.LENGTH_INDEFINITE);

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
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                }else{
                    updateUi();
                    voiceNotePresenter.isContentEmpty();
                    setControlsEnabled(true);
                }

            } else {
                if (!voiceNotePresenter.isPlaying()) {
                    voiceNotePresenter.playRecording();
                    setControlsEnabled(false);
                    setState(4);
                } else {
                    voiceNotePresenter.stopPlayback();
                    // With the cancel-schedule view visible, the controls stay disabled after
                    // playback stops.
                    if (cancelScheduleImageView.getVisibility() == View.VISIBLE) {
                        setControlsEnabled(false);
                    }else{
                        setControlsEnabled(true);
                    }
                    setState(3);
                }
            }
        }
    };

}
