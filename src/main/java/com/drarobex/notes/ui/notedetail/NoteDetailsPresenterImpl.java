/*
 * Drives a note detail screen. loadNote reads the note, its channel and the users from local
 * repositories, decides whether the viewer counts as a channel admin, and then calls
 * renderNoteObject, which wraps the note in a type-specific object and fills the NoteDetailsView.
 * Audio, file and video media is either opened from a local path or downloaded through AsyncTasks
 * or FileDownloadService; the note row is then updated and the screen re-rendered. Read statistics
 * are requested over the web socket client and merged into the note when a response event arrives
 * on the EventBus. The read-user list is rebuilt on worker threads that take turns on one
 * ThreadSynchronize lock and post their result through the Handler. The constructor registers on
 * the bus, so releasePresenter must be called to unregister it, close the repositories and drop
 * pending callbacks.
 */
package com.drarobex.notes.ui.notedetail;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.UpdateRequestEvent;
import com.drarobex.notes.communication.WebSocketResponseEvent;
import com.drarobex.notes.noteobject.AudioNoteObject;
import com.drarobex.notes.noteobject.AudioPlayerObject;
import com.drarobex.notes.noteobject.CheckListNoteObject;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.noteobject.PDFNoteObject;
import com.drarobex.notes.noteobject.QuizNoteObject;
import com.drarobex.notes.noteobject.RSVPNoteObject;
import com.drarobex.notes.noteobject.RSVPOptionsAdapter;
import com.drarobex.notes.noteobject.SimpleNoteObject;
import com.drarobex.notes.services.AudioPlayerService;
import com.drarobex.notes.services.FileDownloadService;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.createnote.MediaDownloaderModel;
import com.drarobex.notes.ui.notedetail.readuserdetails.NoteReadUsersRecyclerAdapter;
import com.drarobex.notes.ui.notedetail.readuserdetails.ReadUser;
import com.drarobex.notes.ui.videoplayer.VideoPlayerActivity;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.vidcomprnupload.ui.VideoDownloadResponseObject;
import com.drarobex.notes.vidcomprnupload.ui.VideoNoteObject;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDetailsPresenterImpl implements NoteDetailsPresenter {

    /**
     * Holds the last PDF download started from a click, so releasePresenter can cancel it. Each
     * click replaces it, so only the newest task is reachable.
     */
    private PDFAsyncTask pdfTask;
    private EventBus eventBus;
    private Context context;
    private NoteDetailsView view;
    /**
     * Set only by prepareLocalMedia, which releases any earlier instance before creating a new
     * one. startAudioPlayback reads its duration for the seek bar, but the audio itself is played
     * by AudioPlayerService.
     */
    private MediaPlayer mediaPlayer;
    private NoteRepository noteRepository;
    private UserRepository userRepository;
    /**
     * Rebuilt by every renderNoteObject call. updateRsvpResponse, onRsvpResponseClick,
     * onScheduleClick and onForwardClick cast it to a concrete type, so they assume the wrapper
     * matches the note type.
     */
    private NoteObjectInterface noteObject;
    private ChannelRepository channelRepository;

    /**
     * Records only the presenter's own last start or stop call. mediaClickListener reads it to
     * pick between startAudioPlayback and stopAudioPlayback.
     */
    private boolean isPlaying = false;
    /**
     * Set by renderAudioNote from prepareLocalMedia. It decides whether a tap on the audio control
     * plays the file or starts a download.
     */
    private boolean hasLocalMedia = false;
    /**
     * Set in loadNote when the user or one of the user's children is listed among the channel
     * admins, and never cleared afterwards. It turns on the stats sheet in renderNoteObject and
     * the response counts in renderRsvpNote.
     */
    private boolean isAdmin = false;

    private User currentUser;
    /**
     * May stay null when the recipient is not in the local user table. The header then falls back
     * to the word "User".
     */
    private User recipientUser;

    private File mediaFile;
    private String noteId;
    private String userId;
    private Note note;
    private int noteType;
    private Channel channel;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the presenter. Worker threads, the AsyncTask failure paths and the socket event handler all
     * use it to get back to that thread before touching views.
     */
    private Handler handler;

    private int highlightColor;
    private int whiteColor;
    /**
     * Cached by renderNoteObject so that readUsersClickListener can pass the same two texts to
     * showReadUsers later.
     */
    private CharSequence sentAtText;
    private CharSequence readByText;

    /**
     * Shared by the worker threads and hasReadUser. syncReadUsers replaces the list instead of
     * appending to it, and the posted runnable hands the new list to the adapter.
     */
    private List<ReadUser> readUsers;
    private NoteReadUsersRecyclerAdapter readUsersAdapter;

    /**
     * Created in loadNote before loadReadUsers runs. Both worker thread classes take it as their
     * lock, so two merges of read users never run at the same time.
     */
    ThreadSynchronize threadSynchronizer;

    /**
     * Registers on the default EventBus at once, so the three onEvent methods can fire before
     * loadNote has set note or the repositories. The progress indicator shown here is hidden by
     * loadNote's early exits.
     */
    public NoteDetailsPresenterImpl(NoteDetailsView activity, Context context) {
        this.context = context;
        this.view = activity;
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        handler = new Handler();
        view.showError("Note Details Activity");
        view.showProgress();
    }

    @Override
    public void loadNote(Bundle extra) {
        UoloLogger.info("PDF TEST", "init");
        if (extra == null) {
            UoloLogger.info("PDF TEST", "extra is null");
            view.hideProgress();
            return;
        }
        // All four extras come from the launching Bundle. A missing id or user_id ends loading,
        // while a missing composer or group_name only leaves that part of the header empty.
        noteId = extra.getString("id");
        userId = extra.getString("user_id");
        String composer = extra.getString("composer");
        String group_name = extra.getString("group_name");


        if (noteId == null) {
            UoloLogger.info("PDF TEST", "noteid is null");
            view.hideProgress();
            return;
        }

        if (userId == null) {
            UoloLogger.info("PDF TEST", "userId is null");
            view.hideProgress();
            return;
        }

        // Repositories are opened here and not in the constructor, so releasePresenter null-checks
        // each one; an early return above leaves them null.
        noteRepository = new NoteRepository(context);
        note = noteRepository.getNoteById(noteId);

        if (note == null) {
            UoloLogger.info("PDF TEST", "note is null");
            view.hideProgress();
            return;
        }
        channelRepository = new ChannelRepository(context);
        channel = channelRepository.getChannelById(note.channel_id);
        whiteColor = context.getResources().getColor(com.drarobex.notes.commons.R.color.white);

        // The list and adapter must exist before loadReadUsers runs below, because that method
        // checks the adapter's item count to pick the worker thread.
        readUsers = new ArrayList<>();
        readUsersAdapter = new NoteReadUsersRecyclerAdapter(context, readUsers);

        // Must be assigned before loadReadUsers starts a worker thread, since the worker calls
        // syncReadUsers on this object.
        threadSynchronizer = new ThreadSynchronize();
        noteType = note.note_type;

        userRepository = new UserRepository(context);

        // The current user is checked only after the recipient lookup. When it is missing the
        // screen stops after hideProgress, and the read-user list is not loaded.
        currentUser = userRepository.getUserById(userId);

        recipientUser = userRepository.getUserById(note.recipient_id);

        if (currentUser == null) {
            UoloLogger.info("PDF TEST", "user is null");
            view.hideProgress();
            return;
        }
        // Runs before the admin check, so the list is rebuilt from whatever read_users JSON is
        // stored, whether or not the user is an admin.
        loadReadUsers();

        // channel.admins is a comma-separated id list matched exactly with split and contains. For
        // example "u1,u7,u9" with userId "u7" makes the user an admin, but "u1, u7" yields " u7"
        // and does not match.
        if (channel != null && channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(userId)) {
            isAdmin = true;
            // Stats are requested when the counts differ or the total is at most 1, and only if
            // state is not 0. For example read 5 of 5 skips the request, while read 1 of 1 or read
            // 3 of 5 sends it.
            if ((note.read_count != note.total_count) || (note.total_count <= 1)) {

                if (note.state != 0) {
                    requestReadStats();
                }
            }
        } else {
            // A non-admin user can still count as admin through a child id that UserObject
            // returns. The callback forwards any fetch event UserObject raises to the web socket
            // client.
            List<String> childIds = new UserObject(currentUser, userId, new ServerFetchRequest() {
                @Override
                public void onFetchEvent(ServerFetchEvent serverFetchEvent) {
                    UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(serverFetchEvent);
                }
            }).getChildReferenceList();
            // Each matching child repeats the check, so requestReadStats can be sent once per
            // child that appears in the admin list.
            for (String childId : childIds) {
                UoloLogger.info("NoteDetailsPresenter", "childId " + childId);
                if (channel != null && channel.admins != null && Arrays.asList(TextUtils.split(channel.admins, ",")).contains(childId)) {
                    isAdmin = true;
                    if ((note.read_count != note.total_count || note.total_count <= 1) && note.state != 0) {
                        requestReadStats();
                    }
                }
            }

        }

        // Called after isAdmin is final for this load, because the layout depends on both the note
        // type and the admin flag.
        view.showNoteTypeLayout(noteType, isAdmin);

        view.setNoteTitleText(note.title);
        view.setSendingFailedMessage(note.errormessage);

        // isForwardRestricted is true only when no channel was found. In that case the header also
        // names the recipient, for example "By Ann in Class 5 to Ravi".
        if (isForwardRestricted()) {
            SpannableStringBuilder builder = new SpannableStringBuilder(recipientUser == null ? "User" : recipientUser.fname);
            view.setHeaderText(TextUtils.concat("By ", composer, " in ", group_name, " to ", builder));
        } else {
            view.setHeaderText(TextUtils.concat("By ", composer, " in ", group_name));
        }

        view.setClickListener(readUsersClickListener);
        // Replaces the adapter built above over the same readUsers list. A worker started by
        // loadReadUsers reads this field when its posted runnable runs, so the result lands in the
        // adapter set here.
        readUsersAdapter = new NoteReadUsersRecyclerAdapter(
                context,
                readUsers

        );
        // A read_status of 2 is turned into 1 with state 3 and a read timestamp. The note is saved
        // and an update request is sent for the channel, so this happens on the first open after
        // the note arrives.
        if (note.read_status == 2) {
            note.read_status = 1;
            note.state = 3;
            note.note_read_ts = new Date();
            noteRepository.updateNote(note);
            UoloWebSocketClient.getInstance((App) context.getApplicationContext())
                    .onUpdateRequest(new UpdateRequestEvent(1, note.channel_id));
        }
        // Rendering comes last because it relies on isAdmin, noteType and the updated note fields
        // set above.
        renderNoteObject();
    }

    /**
     * Stopping the service ends any playback started by startAudioPlayback. onForwardClick calls
     * it so audio does not keep playing after the user leaves the screen.
     */
    private void stopAudioService() {
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    @Override
    public void releasePresenter() {
        context.stopService(new Intent(context, AudioPlayerService.class));
        if (eventBus != null) {
            eventBus.unregister(this);
            eventBus = null;
        }
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }

        if (noteRepository != null) {
            // Only an archived note object is written back here. Other changes are saved at the
            // moment they are made.
            if (noteObject != null && noteObject.isArchived()) {
                noteRepository.updateNoteObject(noteObject);
            }
            noteRepository.close();
            noteRepository = null;
        }

        if (userRepository != null) {
            userRepository.resetDatabase();
            userRepository = null;
        }

        if (readUsersAdapter != null) {
            readUsersAdapter.refresh();
        }

        // Passing null removes every pending runnable and message on this handler, including posts
        // from worker threads that finished just before release.
        handler.removeCallbacksAndMessages(null);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            finalize();
        } catch (Throwable throwable) {
            UoloLogger.errorWithThrowable("NoteDetailsPresenter", "Throwable", throwable);
        }
    }

    /**
     * Builds the type-specific wrapper from the current note and renders its section. For admins
     * it also fills the stats sheet and sets readUsersEnabled and statusMessage, which the
     * read-users click listener uses. It is called again after each download or stats update.
     */
    private void renderNoteObject() {
        if (note == null) {
            UoloLogger.info("NoteDetailsPresenter", "note is null");
            view.hideProgress();
        }
        // Types 7 and 10 share the file renderer. Any other type leaves noteObject as it was,
        // which is still null on a first render, so the check below hides the progress indicator
        // and returns.
        switch (note.note_type) {
            case 1:
                noteObject = new SimpleNoteObject(context, note);
                renderSimpleNote((SimpleNoteObject) noteObject);
                break;
            case 2:
                noteObject = new CheckListNoteObject(context, note);
                renderCheckList((CheckListNoteObject) noteObject);
                break;
            case 3:
                noteObject = new ImageNoteObject(context, note);
                renderImageNote((ImageNoteObject) noteObject);
                break;
            case 4:
                noteObject = new RSVPNoteObject(context, note);
                renderRsvpNote((RSVPNoteObject) noteObject);
                break;
            case 6:
                noteObject = new AudioNoteObject(context, note);
                renderAudioNote((AudioNoteObject) noteObject);
                break;
            case 7:
            case 10:
                noteObject = new PDFNoteObject(context, note);
                renderPdfNote((PDFNoteObject) noteObject);
                break;
            case 8:
                noteObject = new VideoNoteObject(note);
                renderVideoNote((VideoNoteObject) noteObject);
                break;
            case 9:
                noteObject = new QuizNoteObject(context, note);
                renderQuizNote((QuizNoteObject) noteObject);
                break;
            default:
                break;
        }

        if (noteObject == null) {
            UoloLogger.info("NoteDetailsPresenter", "noteObject is null");
            view.hideProgress();
            return;
        }

        // Tags are shown for every note type that produced a wrapper, before the admin-only part.
        view.showTagList(noteObject.getTags());

        if (isAdmin) {

            // The branches are checked in order. An attachment count of 0 with priority above 3 is
            // shown as failed, an attachment count of 0 alone as still sending, and a missing
            // remind date as "--". Only the last branch builds real stats.
            if (noteObject.getAttachmentCount() == 0 && noteObject.getPriority() > 3) {
                sentAtText = "Sent At: " + "Sending failed...";
                readByText = "Read By: --";
                view.setStatsSheetSubtitle("Sent At: " + "Sending failed...");
                view.setStatsSheetTitle("Read By: --");
                // Each of the first three branches turns off the read-user sheet and stores the
                // message that readUsersClickListener shows in a snackbar instead.
                readUsersEnabled = false;
                statusMessage = "Note sending failed, Please try again..";
            } else if (noteObject.getAttachmentCount() == 0) {
                sentAtText = "Sent At: " + "Sending...";
                readByText = "Read By: --";
                view.setStatsSheetSubtitle("Sent At: " + "Sending...");
                view.setStatsSheetTitle("Read By: --");
                readUsersEnabled = false;
                statusMessage = "Come back later, Note not yet sent..";
            } else if (noteObject.getRemindDate() == null) {
                UoloLogger.wtf("NoteDetailsPresenter", "systemCreatedAt is null");
                sentAtText = "Sent At: --";
                readByText = "Read By: --";
                view.setStatsSheetSubtitle("Sent At: --");
                view.setStatsSheetTitle("Read By: --");
                readUsersEnabled = false;
                statusMessage = "Come back later, Note not yet sent..";
            } else {

                highlightColor = context.getResources().getColor(R.color.warm_purple);

                // The pattern gives the day without a leading zero, the short month name and the
                // time on a 24-hour clock.
                String sentAt = DateUtils.formatDate(noteObject.getRemindDate(), "d-MMM-yyyy, HH:mm");

                sentAtText = TextUtils.concat("Sent At: ", new SpannableStringBuilder(sentAt));
                view.setStatsSheetSubtitle(sentAtText);
                UoloLogger.info("NoteDetailsPresenter", "read_count: " + String.valueOf(note.read_count));
                UoloLogger.info("NoteDetailsPresenter", "read_count ob: " + String.valueOf(noteObject.getPageCount()));
                // The read-by text is getPageCount over getWordCount followed by " Subscriber".
                // With 12 and 30 it reads "Read By: 12/30 Subscriber", and the span colours only
                // the "12/30 Subscriber" part.
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                        String.valueOf(noteObject.getPageCount()) + "/"
                                + String.valueOf(noteObject.getWordCount()) + " Subscriber");
                stringBuilder.setSpan(
                        new ForegroundColorSpan(highlightColor),
                        0,
                        stringBuilder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                readByText = TextUtils.concat(
                        "Read By: ",
                        stringBuilder
                );
                UoloLogger.debug("NoteDetailsPresenterCount test", noteObject.getPageCount() + " " + noteObject.getWordCount());
                // The list opens only when both counts are nonzero. The two other branches show a
                // status line but do not change readUsersEnabled, so a value set by an earlier
                // render stays.
                if (noteObject.getPageCount() != 0 && noteObject.getWordCount() != 0) {
                    readUsersEnabled = true;
                    view.setStatsSheetTitle(readByText);
                } else if (!NetworkUtils.isNetworkAvailable(context, true)) {
                    statusMessage = "Unable to proceed. Check your network connection ";
                    view.setStatsSheetTitle(statusMessage);
                } else {
                    statusMessage = "Please wait, We are processing your request..";
                    view.setStatsSheetTitle("Please wait, Processing..");
                }
                // Runs in all three sub-branches, so the bottom sheet gets the read-by text even
                // when the title shows a waiting or network message.
                view.updateBottomSheetSubtitle(readByText);
            }
        }
    }

    /**
     * read_users holds a JSON object whose "details" array lists readers. An empty value leaves
     * the list as it is, and the stats icon is hidden in every case.
     */
    private void loadReadUsers() {
        view.setStatsIconVisibility(View.GONE);
        if (!TextUtils.isEmpty(note.read_users)) {
            // An empty adapter starts InitialWorkerThread and a filled one starts CoWorkerThread.
            // Both call the same synchronized merge, so the choice only changes the log line.
            if (readUsersAdapter.getItemCount() == 0) {
                UoloLogger.error("NoteDetailsPresenter", "Adapter Zero at initial state ...");
                try {
                    // A malformed payload or a missing "details" key throws here. The exception is
                    // logged and reported, and no thread is started.
                    JSONObject payload = new JSONObject(note.read_users);
                    JSONArray usersArray = payload.getJSONArray("details");
                    InitialWorkerThread initialWorkerThread = new InitialWorkerThread(threadSynchronizer, usersArray);
                    initialWorkerThread.start();
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            } else {
                try {
                    JSONObject payload = new JSONObject(note.read_users);
                    JSONArray usersArray = payload.getJSONArray("details");
                    CoWorkerThread coWorkerThread = new CoWorkerThread(threadSynchronizer, usersArray);
                    coWorkerThread.start();
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        }
    }

    /**
     * Worker used when the adapter already has rows. It merges new entries into the existing list
     * through the shared synchronizer.
     */
    class CoWorkerThread extends Thread {
        JSONArray users;
        ThreadSynchronize synchronizer;

        CoWorkerThread(ThreadSynchronize synchronizer, JSONArray jsonArray) {
            this.synchronizer = synchronizer;
            this.users = jsonArray;
        }

        @Override
        public void run() {
            UoloLogger.error("NoteDetailsPresenter", "CoWorkerThread running..");
            synchronizer.syncReadUsers(users);
        }
    }

    /**
     * Worker used when the adapter is empty. Apart from its log text it does the same as
     * CoWorkerThread.
     */
    class InitialWorkerThread extends Thread {
        JSONArray users;
        ThreadSynchronize synchronizer;

        InitialWorkerThread(ThreadSynchronize synchronizer, JSONArray initialusers) {
            this.synchronizer = synchronizer;
            this.users = initialusers;
        }

        @Override
        public void run() {
            UoloLogger.error("NoteDetailsPresenter", "InitialWorkerThread running..");
            synchronizer.syncReadUsers(users);
        }
    }

    /**
     * Serializes read-user merges. Its one method is synchronized on this instance, and every
     * worker is given the same instance from loadNote.
     */
    class ThreadSynchronize {
        /**
         * Adds each parsed reader not already present by user id, sorts by display name and posts
         * the result to the adapter. A bad element is logged and skipped while the rest go on.
         */
        synchronized void syncReadUsers(JSONArray users) {
            // Works on a fresh copy, so a list already handed to the adapter is never changed off
            // the main thread.
            readUsers = new ArrayList<>(readUsers);
            for (int i = 0; i < users.length(); i++) {
                try {
                    JSONObject userDetails = users.getJSONObject(i);
                    ReadUser readUser = parseReadUser(userDetails);
                    // parseReadUser returns null on any parse or lookup failure. hasReadUser scans
                    // the working copy, so a reader repeated in the same array is added once.
                    if (readUser != null && !hasReadUser(readUser.getUserId())) {
                        readUsers.add(readUser);
                    }
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }

            try {
                // A failed sort is logged and the unsorted list is still posted, so the screen
                // shows readers either way.
                Collections.sort(readUsers, new ReadUserComparator());
            } catch (Exception e) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            // The list is captured in a final local so the runnable hands over this exact list,
            // even if a later merge replaces the field before the runnable runs.
            final List<ReadUser> sortedUsers = readUsers;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readUsersAdapter.setReadUsers(sortedUsers);
                    readUsersAdapter.notifyDataSetChanged();
                    UoloLogger.error("NoteDetailsPresenter", "Adapter size after sorting :" + readUsersAdapter.getItemCount());
                }
            });
        }
    }

    /**
     * HTML in hmessage takes priority. Plain content is used only when hmessage is null or empty.
     */
    private void renderSimpleNote(SimpleNoteObject noteObject) {
        if (!TextUtils.isEmpty(noteObject.getNote().hmessage)) {
            view.setSpannedText(
                    Html.fromHtml(noteObject.getNote().hmessage)
            );
        } else {
            view.setSubtitle(noteObject.getContent());
        }
    }

    private void renderQuizNote(QuizNoteObject quizNoteObject) {
        UoloLogger.info("NoteDetailsPresenter", "abcd " + quizNoteObject.getTitle());
        UoloLogger.info("NoteDetailsPresenter", "abcd " + quizNoteObject.getContent());

        view.setSubtitle(quizNoteObject.getTitle());
        view.setSubtitle("");
    }

    private void renderCheckList(CheckListNoteObject noteObject) {
        view.showCheckList(noteObject.getItems());
    }

    /**
     * Decodes the local image off the UI thread, sampled to fit a square of the display's maximum
     * width. The bitmap is handed to Glide in onPostExecute.
     */
    private void renderImageNote(ImageNoteObject imageNoteObject) {
        view.setSubtitle(imageNoteObject.getContent());
        final int maxWidth = DisplayUtils.getMaxWidth(context);
        // The raw AsyncTask receives a String array of path, width and height. doInBackground
        // casts it back and decodeImage parses the two numbers.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return decodeImage((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showImage((Bitmap) o);
            }

            // Catching Error as well as Exception turns a failed decode, such as running out of
            // memory, into a null result. showImage then shows a snackbar instead of crashing.
            protected Bitmap decodeImage(String... params) {
                try {
                    return DisplayUtils.decodeSampledBitmapFromFile(
                            params[0],
                            Integer.parseInt(params[1]),
                            Integer.parseInt(params[2])
                    );
                } catch (Error e) {
                    UoloLogger.errorWithThrowable("NoteDetailsPresenter", "", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteDetailsPresenter", "", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }

                return null;
            }

            protected void showImage(Bitmap bitmap) {
                try {
                    if (bitmap == null) {
                        view.showSnackbarMessage("Unable to load Image, Please try again later.");
                        return;
                    }
                    // The decoded bitmap is re-encoded to PNG bytes at quality 100 so Glide can
                    // load it from a byte array into the note's image view.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Glide.with(context)
                            .load(byteArray)
                            .into(view.getNoteImageView());
                } catch (Exception e) {
                    UoloLogger.info("NoteDetailsPresenter", e.toString());
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }

        }.execute(new String[]{imageNoteObject.getMmpathLocal(), String.valueOf(maxWidth), String.valueOf(maxWidth)});
    }

    /**
     * Picks one of four states from whether the local file exists and whether the sync state is 0.
     * When there is no local path it falls back to a remote URL branch, and with neither it only
     * hides the loading bar.
     */
    private void renderVideoNote(final VideoNoteObject videoNoteObject) {
        view.setSubtitle(videoNoteObject.getMessage());
        if (videoNoteObject.getLocalPath() != null && !videoNoteObject.getLocalPath().isEmpty()) {
            File mediaFile = new File(videoNoteObject.getLocalPath());
            // a sync state of 0 means the note has not been sent yet
            if (!mediaFile.exists() && videoNoteObject.getSyncState() == 0) {
                // Here the media size is read as bytes. For example 524288 bytes rounds to 512 KB
                // and is 0.5 MB, so the view shows "512.00 KB", while 3145728 bytes shows "3.00
                // MB".
                long mediaLengthInKb = Math.round(videoNoteObject.getMediaSize() / 1024.0);       // Here, 1 kb = 1024 bytes exactly.
                double mediaLengthInMb = videoNoteObject.getMediaSize() / 1048576.0;
                if (mediaLengthInMb < 1.0) {
                    view.getMediaInfoView().setText(String.format("%.2f", Double.valueOf((double) mediaLengthInKb)) + " KB");
                } else {
                    view.getMediaInfoView().setText(String.format("%.2f", Double.valueOf(mediaLengthInMb)) + " MB");
                }
                view.getMediaInfoView().setVisibility(View.VISIBLE);
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getLoadingBar().setVisibility(View.GONE);
            } else if (!mediaFile.exists() && videoNoteObject.getSyncState() != 0) {
                // Here the media size is read as kilobytes. For example 700 gives "700.00 KB", and
                // 2048 gives 2.0 MB, shown as "2.00 MB".
                double mediaLengthInKb = videoNoteObject.getMediaSize();
                double mediaLengthInMb = videoNoteObject.getMediaSize() / 1024.0;
                if (mediaLengthInMb < 1.0) {
                    view.getMediaInfoView().setText(String.format("%.2f", Double.valueOf(mediaLengthInKb)) + " KB");
                } else {
                    view.getMediaInfoView().setText(String.format("%.2f", Double.valueOf(mediaLengthInMb)) + " MB");
                }
                view.getMediaInfoView().setVisibility(View.VISIBLE);
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getLoadingBar().setVisibility(View.INVISIBLE);
                // The size in KB is cut to a long and compared directly with
                // FileUtils.getFreeSpaceMb in the click handler.
                final long requiredSize = (long) mediaLengthInKb;
                view.getPlayButton().setImageResource(R.drawable.ic_download_audio);
                view.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {

                        if (!NetworkUtils.isNetworkAvailable(context, true)) {
                            view.showSnackbarMessage("Unable to proceed. Check your network connection.");
                            return;

                        }
                        // A stored size of 0 stops the download before any storage check or
                        // enqueue.
                        if (videoNoteObject.getMediaSize() == 0) {
                            view.showSnackbarMessage("Unable to proceed, file corrupted.");
                            return;
                        }

                        if (FileUtils.getFreeSpaceMb() < requiredSize) {
                            view.showSnackbarMessage("Insufficient storage available.");
                            return;
                        }
                        // The repository check keeps a second tap from queueing the same note
                        // twice. Progress and completion come back later through
                        // onEvent(VideoDownloadResponseObject).
                        FileTransferRepository fileTransferRepository = new FileTransferRepository(context);
                        boolean hasActiveDownload = fileTransferRepository.hasActiveDownload(videoNoteObject.getNote().id);
                        if (!hasActiveDownload) {
                            view.getPlayButton().setVisibility(View.GONE);
                            view.getLoadingBar().setVisibility(View.VISIBLE);
                            view.getLoadingBar().animate();

                            FileDownloadService.enqueueDownload(context, videoNoteObject.getNote());
                        }
                        // else part means there is already a download ongoing .
                    }
                });
            } else if (mediaFile.exists() && videoNoteObject.getSyncState() == 0) {
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getLoadingBar().setVisibility(View.INVISIBLE);
                view.getMediaInfoView().setVisibility(View.VISIBLE);
                // getMediaDuration returns milliseconds, or 0 on failure, and integer division
                // turns it into whole seconds. For example 7 seconds shows "00:07" and 75 seconds
                // shows "01:15".
                int duration = getMediaDuration(mediaFile) / 1000;
                if (duration < 10) {
                    view.getMediaInfoView().setText("00:0" + duration);
                } else {
                    view.getMediaInfoView().setText(String.format("%02d:%02d", duration / 60, duration % 60));
                }
                // The thumbnail comes from the platform at mini size and can be null for an
                // unreadable file, in which case the view gets a null bitmap.
                Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(videoNoteObject.getLocalPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                view.getThumbnailView().setImageBitmap(thumbNail);
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getPlayButton().setImageResource(R.drawable.ic_play_audio);
                view.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The sync state is read again at click time. While it is 0 the handler
                        // refuses to play, even though the button looks like a play button.
                        if (videoNoteObject.getSyncState() == 0) {
                            view.showSnackbarMessage("Can't play while sending..");
                        } else {
                            try {
                                // The local file path is passed under the streaming-URL extra key
                                // to VideoPlayerActivity. A missing activity opens the dialog that
                                // offers a player from the store.
                                Intent intent = new Intent(context, VideoPlayerActivity.class);
                                intent.putExtra("STREAMING_URL_KEY", videoNoteObject.getLocalPath());
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                showVideoPlayerMissingDialog();
                            } catch (Exception e) {
                                view.showSnackbarMessage("Not able to play the video.");
                                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                            }
                        }

                    }
                });
            } else if (mediaFile.exists() && videoNoteObject.getSyncState() != 0) {
                // With the file present and already synced, the duration is shown through
                // NoteUtils.getDisplayableTime, not the manual two-digit format used above.
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getLoadingBar().setVisibility(View.GONE);
                view.getMediaInfoView().setVisibility(View.VISIBLE);
                int duration = getMediaDuration(mediaFile) / 1000;
                view.getMediaInfoView().setText(NoteUtils.getDisplayableTime(duration, false));
                Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(videoNoteObject.getLocalPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                view.getThumbnailView().setImageBitmap(thumbNail);
                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getPlayButton().setImageResource(R.drawable.ic_play_audio);
                view.getPlayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        try {
                            Intent intent = new Intent(context, VideoPlayerActivity.class);
                            intent.putExtra("STREAMING_URL_KEY", videoNoteObject.getLocalPath());
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            showVideoPlayerMissingDialog();
                            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        } catch (Exception e) {
                            view.showSnackbarMessage("Not able to play the video.");
                            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        }

                    }
                });
            }

        } else if (videoNoteObject.getMediaUrl() != null && !videoNoteObject.getMediaUrl().isEmpty()) {
            // "#.0" always keeps one decimal place, so 800 KB shows "800.0 KB" and 2560 KB shows
            // "2.5 MB" once divided by 1024.
            DecimalFormat df = new DecimalFormat("#.0");
            double mediaSizeInKb = videoNoteObject.getMediaSize();
            double mediaSizeInMb = videoNoteObject.getMediaSize() / 1024.0;
            if (mediaSizeInMb < 1.0) {
                view.getMediaInfoView().setText(df.format(mediaSizeInKb) + " KB");
            } else {
                view.getMediaInfoView().setText(df.format(mediaSizeInMb) + " MB");
            }
            view.getPlayButton().setVisibility(View.VISIBLE);
            view.getLoadingBar().setVisibility(View.INVISIBLE);
            view.getMediaInfoView().setVisibility(View.VISIBLE);
            view.getPlayButton().setImageResource(R.drawable.ic_download_audio);
            final double mediaSize = mediaSizeInKb;
            view.getPlayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {

                    if (!NetworkUtils.isNetworkAvailable(context, true)) {
                        view.showSnackbarMessage("Unable to proceed. Check you network connection.");
                        return;
                    } else if (videoNoteObject.getMediaSize() == 0) {
                        view.showSnackbarMessage("Unable to proceed, file corrupted.");
                        return;
                    }
                    // The size in KB, as a double, is compared with getFreeSpaceMb before the
                    // download is queued.
                    if (FileUtils.getFreeSpaceMb() < mediaSize) {
                        view.showSnackbarMessage("Insufficient storage available.");
                        return;
                    }
                    FileTransferRepository fileTransferRepository = new FileTransferRepository(context);
                    boolean hasActiveDownload = fileTransferRepository.hasActiveDownload(videoNoteObject.getNote().id);
                    if (!hasActiveDownload) {
                        view.getPlayButton().setVisibility(View.GONE);
                        view.getLoadingBar().setVisibility(View.VISIBLE);
                        view.getLoadingBar().animate();
                        FileDownloadService.enqueueDownload(context, videoNoteObject.getNote());
                    }

                }
            });


        } else {
            // Without a local path or a remote URL there is nothing to play or fetch, so only the
            // spinner is hidden and no click handler is attached.
            view.getLoadingBar().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the event fields for every viewer. The positive, negative and neutral counts are shown
     * only to admins.
     */
    private void renderRsvpNote(RSVPNoteObject noteObject) {
        view.setSubtitle(noteObject.getDescription());
        view.setRsvpDate(noteObject.getStartDisplay());
        view.setRsvpDateTime(noteObject.getDateRangeText());
        view.setRsvpResponseState(noteObject.getRsvpStatus());
        if (isAdmin) {

            UoloLogger.info("NoteDetailsPresenter", "set rsvp responses");
            // this.noteObject is the same RSVP wrapper as the parameter. An attachment count of 0
            // shows "--" in place of counts that would all read zero.
            if (this.noteObject.getAttachmentCount() == 0) {
                view.setPositiveCountText("--");
                view.setNegativeCountText("--");
                view.setNeutralCountText("--");
            } else {
                view.setPositiveCountText(String.valueOf(noteObject.getPositiveCount()));
                view.setNegativeCountText(String.valueOf(noteObject.getNegativeCount()));
                view.setNeutralCountText(String.valueOf(noteObject.getNeutralCount()));
            }

        }
    }

    /**
     * The title is set and then overwritten by the content. The stats line starts as the size in
     * KB and is replaced below depending on whether a playable local file exists.
     */
    private void renderAudioNote(AudioNoteObject noteObject) {
        view.setSubtitle(noteObject.getTitle());
        view.setSubtitle(noteObject.getContent());
        // Prepares mediaPlayer as a side effect. The result decides the icon and what the audio
        // control does when tapped.
        hasLocalMedia = prepareLocalMedia();
        view.setAudioControlClickListener(mediaClickListener);
        view.setStatsSheetTitle(TextUtils.concat(String.valueOf(noteObject.getMmsize()), " KB"));
        if (!hasLocalMedia) {
            view.setIconRes(R.drawable.ic_download_audio);
            view.setStatsSheetTitle("");
            // mmsize is shown as "N KB" only when above 0. Otherwise the stats line stays empty
            // after the reset just above.
            if (note.mmsize > 0) {
                view.setStatsSheetTitle(TextUtils.concat(String.valueOf(noteObject.getMmsize()), " KB"));
            }
        } else {
            view.setIconRes(R.drawable.ic_play_audio);
            // A separate temporary player is created only to read the duration and is released at
            // once. MediaPlayer.create returns null for an unreadable file, which leaves the
            // duration at 0.
            MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(new File(noteObject.getMmpathLocal())));
            int duration = 0;
            if (mp != null) {
                duration = mp.getDuration() / 1000;
                mp.release();
            }
            view.setStatsSheetTitle(NoteUtils.getDisplayableTime(duration, false));
        }
    }

    /**
     * Shows the file icon and type label from getAuxText, then fills one of six layouts: four from
     * whether the local file exists and whether the attachment count is 0, one for a remote path
     * only, and one for no path at all.
     */
    private void renderPdfNote(final PDFNoteObject pdfNoteObject) {
        view.setSubtitle(noteObject.getContent());
        view.setDrawable(NotetypeUtils.getFileIcon(App.getInstance(), pdfNoteObject.getAuxText()));
        view.getPdfTextView().setText(NotetypeUtils.getFileTypeLabel(pdfNoteObject.getAuxText()));
        if (pdfNoteObject.getMmPathLocal() != null && !pdfNoteObject.getMmPathLocal().isEmpty()) {
            final File mediaFile = new File(pdfNoteObject.getMmPathLocal());

            if ((!mediaFile.exists() && (pdfNoteObject.getAttachmentCount() == 0))) {

                final String title = pdfNoteObject.getExtraText();
                DecimalFormat df = new DecimalFormat("#.0");
                // In the two branches with an attachment count of 0, the size is read as bytes.
                // For example 1572864 bytes is 1.5 MB and shows "1.5 MB", while 300000 bytes
                // rounds to 293 KB.
                long mediaSizeInKb = Math.round(pdfNoteObject.getMmSize() / 1024.0);       // Here, 1 kb = 1024 bytes exactly.
                double mediaSizeInMb = pdfNoteObject.getMmSize() / 1048576.0;
                view.getPdfFileNameView().setText(title);
                view.getPdfFileNameLabel().setVisibility(View.GONE);
                view.getPdfFileNameView().setVisibility(View.VISIBLE);
                view.getPdfSizeLabel().setVisibility(View.GONE);
                view.getPdfSizeView().setVisibility(View.VISIBLE);
                view.getCoverImage().setVisibility(View.VISIBLE);
                view.setPdfDownloadIconVisibility(0);
                view.getPdfDownloadIcon().setVisibility(View.GONE);
                view.getPdfLoadingSpinner().setVisibility(View.GONE);
                view.getPdfTextView().setText("404");
                view.getPdfTextView().setVisibility(View.VISIBLE);
                view.getContainer().setVisibility(View.GONE);
                view.getCoverImage().setOnClickListener(null);
                if (mediaSizeInMb < 1.0) {
                    view.getPdfSizeView().setText(mediaSizeInKb + " KB");
                } else {
                    view.getPdfSizeView().setText(df.format(mediaSizeInMb) + " MB");
                }

            } else if ((!mediaFile.exists() && (pdfNoteObject.getAttachmentCount() != 0))) {
                final String title = pdfNoteObject.getExtraText();
                DecimalFormat df = new DecimalFormat("#.0");
                // In the branches with a nonzero attachment count, the size is read as KB. For
                // example 800 shows "800 KB", and 2500 gives about 2.44 MB, which "#.0" shows as
                // "2.4 MB".
                long mediaSizeInKb = pdfNoteObject.getMmSize();
                double mediaSizeInMb = pdfNoteObject.getMmSize() / 1024.0;
                view.getPdfFileNameLabel().setVisibility(View.GONE);
                view.getPdfFileNameView().setVisibility(View.VISIBLE);
                view.getPdfSizeLabel().setVisibility(View.GONE);
                view.getPdfSizeView().setVisibility(View.VISIBLE);
                view.getCoverImage().setVisibility(View.VISIBLE);
                view.setPdfDownloadIconVisibility(0);
                view.getPdfDownloadIcon().setVisibility(View.VISIBLE);
                view.getPdfLoadingSpinner().setVisibility(View.GONE);
                view.getContainer().setVisibility(View.VISIBLE);
                view.getCoverImage().setOnClickListener(null);
                if (mediaSizeInMb < 1.0) {
                    view.getPdfSizeView().setText(mediaSizeInKb + " KB");
                } else {
                    view.getPdfSizeView().setText(df.format(mediaSizeInMb) + " MB");
                }
                view.getPdfFileNameView().setText(title);
                // The size in KB is compared with getFreeSpaceMb when the container is tapped,
                // after the network and zero-size checks.
                final long requiredSize = mediaSizeInKb;
                view.getContainer().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!NetworkUtils.isNetworkAvailable(context, true)) {
                            view.showSnackbarMessage("Unable to proceed. Check your network connection.");
                        } else if (pdfNoteObject.getMmSize() == 0) {
                            view.showSnackbarMessage("Unable to proceed, file corrupted.");
                        } else if (FileUtils.getFreeSpaceMb() < requiredSize) {
                            view.showSnackbarMessage("Insufficient storage available.");
                        } else {
                            // The task gets the note model and the spinner, and is kept in pdfTask
                            // so releasePresenter can cancel it. An empty String array is passed
                            // because the download reads the note itself.
                            pdfTask = new PDFAsyncTask(pdfNoteObject.getModel(), view.getPdfLoadingSpinner());
                            pdfTask.execute(new String[0]);
                        }
                    }

                });

            } else if ((mediaFile.exists() && (pdfNoteObject.getAttachmentCount() == 0))) {
                final String title = pdfNoteObject.getExtraText();
                DecimalFormat df = new DecimalFormat("#.0");
                long mediaSizeInKb = Math.round(pdfNoteObject.getMmSize() / 1024.0);       // Here, 1 kb = 1024 bytes exactly.
                double mediaSizeInMb = pdfNoteObject.getMmSize() / 1048576.0;
                view.getPdfFileNameLabel().setVisibility(View.GONE);
                view.getPdfFileNameView().setVisibility(View.VISIBLE);
                view.getPdfSizeLabel().setVisibility(View.GONE);
                view.getPdfSizeView().setVisibility(View.VISIBLE);
                view.getCoverImage().setVisibility(View.VISIBLE);
                view.setPdfDownloadIconVisibility(0);
                view.getPdfDownloadIcon().setVisibility(View.GONE);
                view.getPdfLoadingSpinner().setVisibility(View.GONE);
                view.getContainer().setVisibility(View.GONE);
                // Tapping the cover opens the local file in an external viewer through a content
                // URI.
                view.getCoverImage().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File targetFile = new File(mediaFile.getPath());

                        Intent target = new Intent(Intent.ACTION_VIEW);

                        // The authority is the package name plus ".provider", so it must match the
                        // FileProvider declared for the app, or getUriForFile throws.
                        Uri fileUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext()
                                        .getPackageName() + ".provider", targetFile);

                        target.setDataAndType(
                                fileUri,
                                NotetypeUtils.getFileMimeType(
                                        pdfNoteObject.getAuxText()
                                ));

                        // The read grant lets the receiving viewer open the content URI without
                        // storage permission of its own.
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(target, 0);
                        // When no installed activity handles the MIME type, the dialog offers a
                        // viewer for that file type instead of calling startActivity.
                        boolean isIntentSafe = activities.size() > 0;
                        if (isIntentSafe) {
                            context.startActivity(target);
                        } else {
                            showViewerNotFoundDialog(pdfNoteObject.getAuxText());
                        }
                    }
                });
                view.getPdfFileNameView().setText(title);
                if (mediaSizeInMb < 1.0) {
                    view.getPdfSizeView().setText(mediaSizeInKb + " KB");
                } else {
                    view.getPdfSizeView().setText(df.format(mediaSizeInMb) + " MB");
                }

            } else if ((mediaFile.exists() && (pdfNoteObject.getAttachmentCount() != 0))) {

                final String title = pdfNoteObject.getExtraText();
                DecimalFormat df = new DecimalFormat("#.0");
                long mediaSizeInKb = pdfNoteObject.getMmSize();
                double mediaSizeInMb = pdfNoteObject.getMmSize() / 1024.0;
                view.getPdfFileNameLabel().setVisibility(View.GONE);
                view.getPdfFileNameView().setVisibility(View.VISIBLE);
                view.getPdfSizeLabel().setVisibility(View.GONE);
                view.getPdfSizeView().setVisibility(View.VISIBLE);
                view.setPdfDownloadIconVisibility(0);
                view.getPdfDownloadIcon().setVisibility(View.GONE);
                view.getCoverImage().setVisibility(View.VISIBLE);
                view.getPdfLoadingSpinner().setVisibility(View.GONE);
                view.getContainer().setVisibility(View.GONE);
                if (mediaSizeInMb < 1.0) {
                    view.getPdfSizeView().setText(mediaSizeInKb + " KB");
                } else {
                    view.getPdfSizeView().setText(df.format(mediaSizeInMb) + " MB");
                }
                view.getPdfFileNameView().setText(title);
                view.getCoverImage().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File targetFile = new File(mediaFile.getPath());

                        Intent target = new Intent(Intent.ACTION_VIEW);

                        Uri fileUri = FileProvider.getUriForFile(
                                context,
                                context.getApplicationContext()
                                        .getPackageName() + ".provider", targetFile);

                        target.setDataAndType(
                                fileUri,
                                NotetypeUtils.getFileMimeType(
                                        pdfNoteObject.getAuxText()
                                ));
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(target, 0);
                        boolean isIntentSafe = activities.size() > 0;
                        if (isIntentSafe) {
                            // This variant also guards startActivity itself, so a failure after
                            // the query shows a toast instead of crashing.
                            try {
                                context.startActivity(target);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "Unable to open file.", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Toast.makeText(context, "Unable to open file.", Toast.LENGTH_LONG).show();

                            }

                        } else {
                            showViewerNotFoundDialog(pdfNoteObject.getAuxText());
                        }

                    }
                });

            }

        } else if (pdfNoteObject.getMmPath() != null && !pdfNoteObject.getMmPath().isEmpty()) {

            // Only a remote path exists, so the container becomes a download button. The size is
            // read as KB, and the same checks as above run before a PDFAsyncTask starts.
            final String title = pdfNoteObject.getExtraText();
            DecimalFormat df = new DecimalFormat("#.0");
            final long mediaSizeInKb = pdfNoteObject.getMmSize();
            double mediaSizeInMb = pdfNoteObject.getMmSize() / 1024.0;
            if (mediaSizeInMb < 1.0) {
                view.getPdfSizeView().setText(mediaSizeInKb + " KB");
            } else {
                view.getPdfSizeView().setText(df.format(mediaSizeInMb) + " MB");
            }
            view.getPdfFileNameView().setText(title);
            view.getPdfFileNameLabel().setVisibility(View.GONE);
            view.getPdfFileNameView().setVisibility(View.VISIBLE);
            view.getPdfSizeLabel().setVisibility(View.GONE);
            view.getPdfSizeView().setVisibility(View.VISIBLE);
            view.getCoverImage().setVisibility(View.VISIBLE);
            view.setPdfDownloadIconVisibility(0);
            view.getPdfDownloadIcon().setVisibility(View.VISIBLE);
            view.getPdfLoadingSpinner().setVisibility(View.GONE);
            view.getContainer().setVisibility(View.VISIBLE);
            view.getCoverImage().setOnClickListener(null);
            view.getContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtils.isNetworkAvailable(context, true)) {
                        view.showSnackbarMessage("Unable to proceed. Check you network connection.");
                    } else if (pdfNoteObject.getMmSize() == 0) {
                        view.showSnackbarMessage("Unable to proceed, file corrupted.");
                    } else if (FileUtils.getFreeSpaceMb() < mediaSizeInKb) {
                        view.showSnackbarMessage("Insufficient storage available.");
                    } else {
                        pdfTask = new PDFAsyncTask(pdfNoteObject.getModel(), view.getPdfLoadingSpinner());
                        pdfTask.execute(new String[0]);
                    }
                }
            });

        } else {
            // Neither a local nor a remote path exists, so the size and name views are hidden and
            // the label is shown with its text set to "pdf url is null.".
            view.getPdfFileNameView().setVisibility(View.GONE);
            view.getPdfSizeLabel().setVisibility(View.GONE);
            view.getPdfSizeView().setVisibility(View.GONE);
            view.setPdfDownloadIconVisibility(0);
            view.getPdfSizeLabel().setText("pdf url is null.");
            view.getPdfFileNameLabel().setVisibility(View.VISIBLE);
            view.getContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the note row and re-renders both the note and the read-user list. It does nothing
     * after releasePresenter has nulled the repository, or before loadNote set noteId.
     */
    private void reloadNote() {
        if (noteRepository != null && noteId != null) {
            note = noteRepository.getNoteById(noteId);

            // If the row is gone, note is null and this log call throws. The exception is logged
            // and reported, and the null check below skips rendering.
            try {
                UoloLogger.info("NoteDetailsPresenter", "read count in load: " + String.valueOf(note.read_count));
            } catch (Exception e) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        new Exception("This is coming from a comment " + e.toString()),

                        null

                ).toString()));
            }

            if (note != null) {
                renderNoteObject();
                loadReadUsers();
            }
        }
    }

    /**
     * Sends a stats request for this note over the web socket. lastsyncts is "-1" when the note
     * has never synced, which leads onEvent to replace read_users instead of merging into it.
     */
    private void requestReadStats() {
        if (currentUser == null) {
            return;
        }
        try {
            JSONObject jsonObject = NoteUtils.getBaseRequest(currentUser, App.getInstance());
            jsonObject.put("request", "notes_stat/v3.0");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(noteId);
            jsonObject.put("noteids", jsonArray);
            String syncTs = TextUtils.isEmpty(note.read_users_lastsync_ts) ? "-1" : note.read_users_lastsync_ts;
            jsonObject.put("lastsyncts", syncTs);
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext())
                    .onWebSocketRequest(new WebSocketRequestEvent(2, jsonObject.toString()));
        } catch (JSONException e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "JSONException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        }
    }

    /**
     * The progress status updates the shared player views without checking the note id. Only the
     * finished status is matched against this note's id.
     */
    @SuppressWarnings("unused")
    public void onEvent(VideoDownloadResponseObject videoDownloadResponseObject) {

        // status 3: download progress, status 1: download finished
        switch (videoDownloadResponseObject.getStatus()) {

            case 3: {
                view.getPlayButton().setVisibility(View.GONE);
                view.getLoadingBar().setVisibility(View.VISIBLE);
                view.getLoadingBar().animate();
                view.getLoadingBar().setProgress(videoDownloadResponseObject.getProgress());
                break;
            }

            case 1: {
                if (!TextUtils.equals(note.id, videoDownloadResponseObject.getNote().id)) {
                    break;
                }

                view.getPlayButton().setVisibility(View.VISIBLE);
                view.getLoadingBar().setVisibility(View.GONE);
                // The downloaded path is copied into this presenter's note before the size check,
                // so renderNoteObject sees the new path.
                note.mmpath_local = videoDownloadResponseObject.getNote().mmpath_local;
                File file = new File(videoDownloadResponseObject.getNote().mmpath_local);
                // The file length is rounded to KB and compared with mmsize. For example mmsize
                // 900 with a 600 KB file deletes the file, and the re-render then finds no file
                // and shows the download state again.
                long fileSizeInKb = Math.round(file.length() / 1024.0);
                UoloLogger.info("Size Test", "detail note size " + note.mmsize + " file size: " + fileSizeInKb);
                if (note.mmsize > fileSizeInKb) {
                    UoloLogger.info("Size Test", "detail note size " + note.mmsize + " file sie: " + file.length() / 1024);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                renderNoteObject();
                try {
                    noteRepository.updateNote(note);
                } catch (Exception e) {
                    UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                            App.getInstance(),

                            e,

                            null

                    ).toString()));
                }
                break;
            }
        }
    }

    /**
     * Handles replies with code 43 only. Each returned note that exists locally gets its total,
     * read list, read count, sync timestamp and any present positive, negative or neutral counts,
     * and is then saved.
     */
    @SuppressWarnings("unused")
    public void onEvent(WebSocketResponseEvent event) {
        if (event.getCode() == 43) {
            UoloLogger.info("NoteDetailsPresenter", "WebSocketResponseEvent");
            try {
                JSONObject response = new JSONObject(event.getMessage());
                response = response.getJSONObject("response");
                JSONArray notes = response.getJSONArray("data");
                for (int i = 0; i < notes.length(); i++) {
                    // This local shadows the noteObject field and is the JSON entry for one note,
                    // not the rendered wrapper.
                    JSONObject noteObject = notes.getJSONObject(i);
                    String id = noteObject.getString("id");
                    if (id == null || id.isEmpty()) {
                        continue;
                    }
                    Note note = noteRepository.getNoteById(id);
                    if (note == null) {
                        continue;
                    }
                    JSONObject stats = noteObject.getJSONObject("stats");
                    note.total_count = stats.getInt("total");
                    // With no earlier sync the reply replaces read_users as a whole. Otherwise
                    // AppNoteUtils.mergeUserDetails combines the stored and new details, and
                    // read_count becomes the merged "details" length.
                    if (TextUtils.isEmpty(note.read_users_lastsync_ts)) {
                        note.read_users = noteObject.toString();
                        note.read_count = noteObject.getJSONArray("details").length();
                    } else {
                        JSONObject mergedDetails = AppNoteUtils.mergeUserDetails(note.read_users, noteObject);
                        note.read_count = mergedDetails.getJSONArray("details").length();
                        note.read_users = mergedDetails.toString();
                    }
                    // The reply's syncts is stored for the next request's lastsyncts, so later
                    // replies are merged into the stored list.
                    note.read_users_lastsync_ts = response.getString("syncts");
                    if (stats.has("positive")) {
                        note.positive_count = stats.getInt("positive");
                    }
                    if (stats.has("negative")) {
                        note.negative_count = stats.getInt("negative");
                    }
                    if (stats.has("neutral")) {
                        note.neutral_count = stats.getInt("neutral");
                    }

                    noteRepository.updateNote(note);

                    // reloadNote is posted once for each note in the reply and runs on the
                    // handler's thread. This applies to any note id in the reply, not just the one
                    // on screen.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadNote();
                        }
                    });
                }

            } catch (JSONException e) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "JSONException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        e,

                        null

                ).toString()));
            }

        }
    }

    /**
     * Ignores a repeated choice. A new choice is shown in the view, stored on the wrapper with the
     * pinned flag and colour 3 set, saved, and followed by an update request for the channel.
     */
    private void updateRsvpResponse(int response) {

        RSVPNoteObject noteObject = (RSVPNoteObject) this.noteObject;
        int currentResponse = noteObject.getRsvpStatus();
        if (currentResponse == response) {
            return;
        }
        view.setRsvpResponseState(response);
        noteObject.setRsvpStatus(response);
        noteObject.setPinned(true);
        noteObject.setColor(3);
        noteRepository.updateNoteObject(noteObject);
        UoloWebSocketClient.getInstance((App) context.getApplicationContext())
                .onUpdateRequest(new UpdateRequestEvent(1, note.channel_id));
    }

    /**
     * Written by renderNoteObject for admins. readUsersClickListener reads both: while disabled,
     * statusMessage is shown as a snackbar instead of the list.
     */
    private boolean readUsersEnabled = false;
    private String statusMessage = "";

    /**
     * Passes the cached sentAtText and readByText together with the adapter, so the sheet shows
     * the texts from the last render.
     */
    View.OnClickListener readUsersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!readUsersEnabled) {
                view.showSnackbarMessage(statusMessage);
            } else {
                view.showReadUsers(sentAtText, readByText, readUsersAdapter);
            }
        }
    };

    @Override
    public void onRsvpResponseClick() {
        RSVPNoteObject rsvpNoteObject = (RSVPNoteObject) noteObject;
        Date date = rsvpNoteObject.getBeginTime();
        if (noteObject.getAttachmentCount() == 0) {
            view.showSnackbarMessage("Event hasn't been sent yet");
            return;
        }
        if (date == null) {
            view.showSnackbarMessage("RSVP for this event has been closed");
            return;
        }
        long diff = date.getTime() - (new Date().getTime());
        // responses close 12 hours before the event
        if (diff <= 43200000L) {
            view.showSnackbarMessage("RSVP for this event has been closed");
            return;
        }
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .adapter(
                        new RSVPOptionsAdapter(context),
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                UoloLogger.info("NoteDetailsPresenter", "i: " + String.valueOf(i));
                                // List positions map to stored statuses: the first option to 1,
                                // the second to 3 and the third to 2.
                                switch (i) {
                                    case 0:
                                        updateRsvpResponse(1);
                                        break;
                                    case 1:
                                        updateRsvpResponse(3);
                                        break;
                                    case 2:
                                        updateRsvpResponse(2);
                                        break;
                                    default:
                                        break;
                                }
                                materialDialog.dismiss();
                            }
                        }
                )
                .build();

        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        }
    }

    @Override
    public void onForwardClick() {
        stopAudioService();
        Bundle extra = new Bundle();

        extra.putString(Intent.EXTRA_SUBJECT, this.noteObject.getSubtitle());
        extra.putString(Intent.EXTRA_TEXT, this.noteObject.getContent());
        extra.putInt("notetype", this.noteObject.getReminderId());
        switch (this.noteObject.getReminderId()) {
            case 3:
                // For image notes a content URI is added only when the local file path is
                // non-empty and ImageUploaderUtils returns a URI, together with the watermark
                // flag.
                String notePath = ((ImageNoteObject) this.noteObject).getMmpathLocal();
                if (notePath != null && !notePath.isEmpty()) {
                    Uri uri = ImageUploaderUtils.getImageUri(context, new File(notePath));
                    if (uri != null) {
                        extra.putParcelable(Intent.EXTRA_STREAM, uri);
                    }
                }
                UoloLogger.info("NoteDetailsPresenter", "has wm: " + String.valueOf(((ImageNoteObject) this.noteObject).hasWatermark()));
                extra.putBoolean("haswm", ((ImageNoteObject) this.noteObject).hasWatermark());
                break;

            case 6:
                String audiofilepath = ((AudioNoteObject) this.noteObject).getMmpathLocal();
                extra.putString("mmpath_local", audiofilepath);
                break;

            case 10:
            case 7:
                String filePath = ((PDFNoteObject) this.noteObject).getMmPathLocal();
                UoloLogger.info("NoteDetailsPresenter", "FilePath :: " + filePath);
                extra.putString("mmpath_local", filePath);
                break;

            default:
                break;
        }
        // File and audio notes can be forwarded only once a local path was stored. The other types
        // are forwarded with whatever the Bundle holds.
        if (this.noteObject instanceof PDFNoteObject || this.noteObject instanceof AudioNoteObject) {
            if (extra.getString("mmpath_local") != null) {
                view.forwardNote(
                        extra,
                        this.noteObject.getReminderId()
                );
            } else {
                view.showSnackbarMessage("Please download the media first and then try again!");
            }
        } else {
            view.forwardNote(
                    extra,
                    this.noteObject.getReminderId()
            );
        }
    }

    /**
     * Shows a dialog named after the file type label. "Download Now" opens the store listing for
     * the package that NotetypeUtils maps to this extension.
     */
    public void showViewerNotFoundDialog(final String fileExtension) {


        final Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        final Typeface tfbold = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        MaterialDialog dialog = new MaterialDialog.Builder(context)

                .title(NotetypeUtils.getFileTypeLabel(fileExtension) + " Reader")
                .content("No " + NotetypeUtils.getFileTypeLabel(fileExtension) + " Viewer Found.")
                .typeface(tfbold, tf)
                .positiveText("Download Now")
                .negativeText("Later")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        openMarketApp(NotetypeUtils.getFilePackageName(fileExtension));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                })
                .build();
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        }
    }

    /**
     * Passes begin and end times in epoch milliseconds, title, description and location to the
     * view for a calendar insert, so getBeginTime and getEndTime must not be null.
     */
    @Override
    public void onScheduleClick() {
        RSVPNoteObject rsvpNoteObject = (RSVPNoteObject) noteObject;
        Bundle extra = new Bundle();
        extra.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, rsvpNoteObject.getBeginTime().getTime());
        extra.putLong(CalendarContract.EXTRA_EVENT_END_TIME, rsvpNoteObject.getEndTime().getTime());
        extra.putString(CalendarContract.Events.TITLE, rsvpNoteObject.getSubtitle());
        extra.putString(CalendarContract.Events.DESCRIPTION, rsvpNoteObject.getDescription());
        extra.putString(CalendarContract.Events.EVENT_LOCATION, rsvpNoteObject.getEventLocation());
        view.openCalendarEvent(extra);
    }

    /**
     * Only the note id is passed. The preview screen loads the note itself.
     */
    @Override
    public void onImageClick() {
        Bundle extra = new Bundle();
        extra.putString("note_id", note.id);
        view.openImagePreview(extra);
    }

    /**
     * Linear scan by user id over the current working list. syncReadUsers calls it for every
     * entry, so merging n readers costs on the order of n squared comparisons.
     */
    boolean hasReadUser(String userId) {
        for (int i = 0; i < readUsers.size(); i++) {
            if (readUsers.get(i).getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a ReadUser from the JSON entry and the local user looked up by "userid". The
     * repository is reopened if release had nulled it. Any failure, including a missing "userid",
     * returns null, and the caller skips that entry.
     */
    ReadUser parseReadUser(JSONObject readUserJsonObject) {
        if (userRepository == null) {
            UoloLogger.info("NoteDetailsPresenter", "userRepository object null");
            userRepository = new UserRepository(context);
        }
        try {
            String userId = readUserJsonObject.getString("userid");
            User user = userRepository.getUserById(userId);
            return new ReadUser(readUserJsonObject, user);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        }
        return null;
    }

    /**
     * Returns false when there is no stored path or the file is gone, and leaves any old player in
     * place in that case. Otherwise it replaces mediaPlayer with a new one for the file.
     */
    private boolean prepareLocalMedia() {
        if (TextUtils.isEmpty(note.mmpath_local)) {
            return false;
        }
        mediaFile = new File(note.mmpath_local);
        if (!mediaFile.exists()) {
            return false;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(mediaFile));
        return true;
    }

    /**
     * The seek bar's maximum is the duration in milliseconds, or 0 without a player. Playback
     * itself is started by AudioPlayerService from the "audiofilepath" extra, and progress comes
     * back through onEvent(AudioPlayerObject).
     */
    private void startAudioPlayback() {
        isPlaying = true;
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        view.getAudioSeekBar().setMax(duration);
        view.setIconRes(R.drawable.ic_pause_audio);
        context.startService(new Intent(context, AudioPlayerService.class)
                .putExtra("audiofilepath", note.mmpath_local));
    }

    /**
     * Playback is stopped by posting an AudioPlayerObject with action 2 on the bus, not by
     * stopping the service. The icon and seek bar are reset at once.
     */
    private void stopAudioPlayback() {
        UoloLogger.error("NoteDetailsPresenter", "stopMedia");
        view.setIconRes(R.drawable.ic_play_audio);
        view.getAudioSeekBar().setMax(0);

        eventBus.post(new AudioPlayerObject(2, -1));
        isPlaying = false;
    }

    /**
     * With a local file, taps toggle playback. Without one, each tap checks the network and
     * storage and then starts a MediaAsyncTask download.
     */
    View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasLocalMedia) {
                if (!isPlaying) {
                    startAudioPlayback();
                } else {
                    stopAudioPlayback();
                }
            } else {
                if (!NetworkUtils.isNetworkAvailable(context, true)) {
                    view.showSnackbarMessage("Unable to proceed. Check you network connection.");
                    return;
                }
                // Three times 1024 is added to mmsize before the comparison. For example an mmsize
                // of 500 requires 3572 from getFreeSpaceMb.
                long requiredSize = note.mmsize + 3 * 1024;
                if (FileUtils.getFreeSpaceMb() < requiredSize) {
                    view.showSnackbarMessage("Insufficient storage available.");
                    return;
                }

                UoloLogger.error("NoteDetailsPresenter", "Starting Voice Note Download..");

                if (note.mmsize > 0) {
                    view.setStatsSheetTitle(String.valueOf(note.mmsize) + " KB");
                } else {
                    view.setStatsSheetTitle("Downloading...");
                }
                // The seek bar is made indeterminate while downloading, and MediaAsyncTask turns
                // that back off on both success and failure.
                view.getAudioSeekBar().setIndeterminate(true);
                view.setAudioControlVisibility(0);
                view.setIconRes(R.drawable.downloading_icon);
                view.showSnackbarMessage("Downloading media...");
                new MediaAsyncTask(
                        note,
                        view.getAudioSeekBar()
                ).execute(new String[0]);
            }
        }

    };

    /**
     * Downloads the note's audio off the UI thread. On success it stores the path and size on the
     * presenter's note, re-renders and saves.
     */
    class MediaAsyncTask extends AsyncTask {
        String localPath = null;
        Note note;
        ProgressBar progressBar;
        long sizeKb = 0;

        MediaAsyncTask(Note note, ProgressBar progressBar) {
            this.note = note;
            this.progressBar = progressBar;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadMedia((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMediaDownloaded((String) o);
        }

        protected String downloadMedia(String... files) {
            try {
                // Downloads the presenter's current note, not the note passed to the constructor.
                // Both are the same object when started from mediaClickListener.
                localPath = new MediaDownloaderModel(context).downloadMedia(NoteDetailsPresenterImpl.this.note);
                if (TextUtils.isEmpty(localPath)) {
                    return localPath;
                }
                File file = new File(localPath);
                if (file.exists()) {
                    sizeKb = file.length() / 1024;
                }

            } catch (Exception ex) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        ex,

                        null

                ).toString()));
                // The failure UI is posted to the handler because this runs on the background
                // thread. onMediaDownloaded then also sees an empty or null path and resets the
                // icon again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.getAudioSeekBar().setIndeterminate(false);
                        if (NoteDetailsPresenterImpl.this.note.mmsize > 0) {
                            view.getAudioInfoView().setText(NoteDetailsPresenterImpl.this.note.mmsize + " KB");
                        }
                        view.setAudioControlVisibility(0);
                        view.setIconRes(R.drawable.ic_download_audio);

                        view.showSnackbarMessage("Unable to proceed. Check you network connection.");
                    }
                });
            }
            return localPath;
        }

        /**
         * Runs on the UI thread. An empty path restores the download icon and hides the file
         * spinner, then returns without touching the note.
         */
        protected void onMediaDownloaded(String localPath) {
            super.onPostExecute(localPath);
            try {
                view.getAudioSeekBar().setIndeterminate(false);
                if (TextUtils.isEmpty(localPath)) {
                    view.setIconRes(R.drawable.ic_download_audio);
                    view.setPdfSpinnerVisibility(View.GONE);
                    return;
                }

                // mmsize becomes the file length in kilobytes from File.length(). The note is updated
                // first, the view is re-rendered from it, and then it is saved.
                NoteDetailsPresenterImpl.this.note.mmpath_local = localPath;
                // Integer division cuts the size down, so a 1500-byte file gives an mmsize of 1.
                NoteDetailsPresenterImpl.this.note.mmsize = new File(localPath).length() / 1024;
                renderNoteObject();
                noteRepository.updateNote(NoteDetailsPresenterImpl.this.note);

                view.setAudioControlVisibility(0);
            } catch (Exception e) {
                UoloLogger.info("NoteDetailsPresenter", e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        e,

                        null

                ).toString()));
            }

        }
    }

    /**
     * Downloads a file note off the UI thread. It hides the download icon while running, then
     * stores the path, re-renders and saves the note.
     */
    class PDFAsyncTask extends AsyncTask {
        View progressView;
        String mediaPath = null;
        Note note;

        PDFAsyncTask(final Note note, View progressView) {
            this.note = note;
            this.progressView = progressView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // These run on the UI thread before the background work starts, so the spinner is
            // already showing when the download begins.
            view.setPdfDownloadIconVisibility(View.GONE);
            view.setPdfSpinnerVisibility(View.VISIBLE);
            view.getPdfLoadingSpinner().animate();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloadResult((String) o);
        }

        /**
         * Downloads the presenter's current note and records the path in mediaPath. An exception
         * posts a reset of the icon and a network message, and a null path is returned.
         */
        protected String downloadInBackground(String... urls) {

            try {
                mediaPath = new MediaDownloaderModel(context).downloadMedia(NoteDetailsPresenterImpl.this.note);

            } catch (Exception ex) {
                UoloLogger.info("Size Test", "Exception inside async task Catch rhere");
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        ex,

                        null

                ).toString()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UoloLogger.info("Size Test", "Exception inside async task do in back");
                        view.setPdfSpinnerVisibility(View.GONE);
                        view.setPdfDownloadIconVisibility(View.VISIBLE);
                        view.setPdfDownloadIconVisibility(0);
                        view.setAudioControlVisibility(0);
                        view.showSnackbarMessage("Unable to proceed. Check you network connection.");
                    }
                });
            }
            return mediaPath;
        }

        /**
         * An empty result shows the download icon again. Otherwise the path is stored on the
         * presenter's note, and a file smaller than mmsize is deleted before the re-render.
         */
        protected void onDownloadResult(String mediaFilePath) {
            super.onPostExecute(mediaFilePath);
            view.setPdfDownloadIconVisibility(View.GONE);
            view.setPdfSpinnerVisibility(View.GONE);

            if (TextUtils.isEmpty(mediaFilePath)) {
                view.setPdfDownloadIconVisibility(View.VISIBLE);
                view.setPdfSpinnerVisibility(View.GONE);
                return;
            }

            Note currentNote = NoteDetailsPresenterImpl.this.note;
            currentNote.mmpath_local = mediaFilePath;
            // mediaPath holds the same value as the mediaFilePath argument here, since
            // doInBackground returned it.
            File file = new File(mediaPath);
            long fileSizeInKb = Math.round(file.length() / 1024.0);
            UoloLogger.info("Size Test", "detail note size " + currentNote.mmsize + " file size: " + fileSizeInKb);
            // mmsize is compared with the rounded file size in KB. For example mmsize 2048 and a
            // 1500 KB file deletes the file, so the re-render shows the download state again.
            if (currentNote.mmsize > fileSizeInKb) {
                UoloLogger.info("Size Test", "detail note size " + currentNote.mmsize + " file sie: " + file.length() / 1024);
                if (file.exists()) {
                    file.delete();
                }
            }

            renderNoteObject();
            try {
                noteRepository.updateNote(NoteDetailsPresenterImpl.this.note);
            } catch (Exception e) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        e,

                        null

                ).toString()));
            }
        }

    }

    /**
     * Same layout as showViewerNotFoundDialog, but "Download Now" always opens the store listing
     * for one fixed video player package.
     */
    public void showVideoPlayerMissingDialog() {


        final Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        final Typeface tfbold = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        MaterialDialog dialog = new MaterialDialog.Builder(context)

                .title("Video Player")
                .content("No video player found.")
                .typeface(tfbold, tf)
                .positiveText("Download Now")
                .negativeText("Later")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        openVideoPlayerMarket();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                })
                .build();
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        }
    }


    /**
     * Tries the market scheme first. If no activity takes it, an http store page for the same
     * package is opened, and a failure there is only logged.
     */
    private void openVideoPlayerMarket() {
        Uri uri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
            try {
                context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + "com.mxtech.videoplayer.ad")
                        )
                );
            } catch (Exception ex) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        ex,

                        null

                ).toString()));
            }
        }
    }

    /**
     * Same two-step fallback as openVideoPlayerMarket, for whatever package name the caller
     * passes.
     */
    private void openMarketApp(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
            try {
                context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                        )
                );
            } catch (Exception ex) {
                UoloLogger.errorWithException("NoteDetailsPresenter", "exception", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                        App.getInstance(),

                        ex,

                        null

                ).toString()));
            }
        }
    }

    /**
     * Orders readers by display name, ignoring case through lowercasing. For example "alice" sorts
     * before "Bob". A null display name throws, which syncReadUsers catches around the sort.
     */
    private class ReadUserComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            ReadUser ob1 = (ReadUser) o1;
            ReadUser ob2 = (ReadUser) o2;
            return compareByName(ob1, ob2);
        }

        public int compareByName(ReadUser ob1, ReadUser ob2) {

            return ob1.getDisplayName().toLowerCase().compareTo(
                    ob2.getDisplayName().toLowerCase()
            );
        }
    }

    /**
     * Returns the duration in milliseconds, or 0 when the file can't be opened. The temporary
     * player is released in the finally block on every path.
     */
    private int getMediaDuration(File filePath) {


        MediaPlayer mp = null;

        int duration = 0;

        try {
            mp = MediaPlayer.create(context, Uri.fromFile(filePath));

            if (mp != null) {
                duration = mp.getDuration();
            }
        } catch (Exception e) {
            UoloLogger.errorWithException("NoteDetailsPresenter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(

                    App.getInstance(),

                    e,

                    null

            ).toString()));
        } finally {

            if (mp != null) {
                mp.release();
            }
        }
        return duration;
    }

    /**
     * Action 3 carries playback progress in milliseconds: the seek bar takes it raw and the stats
     * line shows it in seconds, so 65000 shows 65 seconds. Action 4 resets the control and formats
     * its value as it is.
     */
    @SuppressWarnings("unused")
    public void onEvent(AudioPlayerObject audioEvent) {
        int action = audioEvent.getAction();
        switch (action) {
            case 3: {
                int progress = audioEvent.getValue();
                view.setIconRes(R.drawable.ic_pause_audio);
                view.getAudioSeekBar().setProgress(progress);
                int duration = progress / 1000;
                view.setStatsSheetTitle(NoteUtils.getDisplayableTime(duration, false));
                break;
            }

            case 4: {
                view.setIconRes(R.drawable.ic_play_audio);
                view.getAudioSeekBar().setMax(0);
                view.setStatsSheetTitle(NoteUtils.getDisplayableTime(audioEvent.getValue(), false));
                break;
            }
        }
    }

    /**
     * Returns 0 before a note has been loaded, or when loading stopped early.
     */
    @Override
    public int getNoteType() {
        if (note != null) {
            return note.note_type;
        }
        return 0;
    }

    /**
     * True only when no channel row was found for the note. loadNote then adds the recipient to
     * the header.
     */
    @Override
    public boolean isForwardRestricted() {
        return this.channel == null;
    }

}
