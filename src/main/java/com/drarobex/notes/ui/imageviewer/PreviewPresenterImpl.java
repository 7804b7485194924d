/*
 * Loads a note by the id in the intent extras on a worker thread, then fills the view with the
 * composer's name and the group name. For note type 3 it builds an ImageNoteObject and has Glide
 * draw the image into the view's PhotoView on the UI thread. The stored note and image object then
 * supply getTitle, getImageUri and hasWatermark for sharing. The loading and releasePending flags,
 * guarded by this object's monitor, defer a release called during a load until the worker thread's
 * finally block.
 */
package com.drarobex.notes.ui.imageviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.R;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.utils.ImageUploaderUtils;

import java.io.File;

public class PreviewPresenterImpl implements PreviewPresenter {

    String tag;

    private ImageNoteObject imageNoteObject;
    private PreviewView view;
    private Note note;
    private NoteRepository noteRepository;
    private UserRepository userRepository;
    private ChannelRepository channelRepository;
    private Context context;
    /**
     * Both flags are read and written only inside synchronized blocks on this presenter.
     */
    private boolean loading;
    private boolean releasePending;

    public PreviewPresenterImpl(PreviewView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void load(Bundle extras) {
        tag = this.getClass().getSimpleName();

        // With no extras nothing is loaded, and the screen closes after a delay.
        if (extras == null) {
            view.finishWithDelay();
            return;
        }


        view.showError("Preview Image Activity");
        view.showProgress();

        String noteId = extras.getString("note_id");
        if (noteId == null) {
            view.finishWithDelay();
            return;
        }

        this.loadNote(noteId);

    }

    private void loadNote(final String noteId) {

        synchronized (this) {
            // Set before the thread starts, so a release that arrives right after load is already
            // deferred.
            loading = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                // Repositories are kept in fields so that release can close whichever ones this
                // load created.
                noteRepository = new NoteRepository(context);
                if(noteId == null){return;}

                note = noteRepository.getNoteById(noteId);

                // An id with no stored note closes the screen.
                if (note == null) {
                    view.finishWithDelay();
                    return;
                }

                String composerId = note.composer_id;
                if (composerId != null) {
                    userRepository = new UserRepository(context);
                    User user = userRepository.getUserById(composerId);
                    if (user != null) {
                        // Shows the user's first and last name joined by one space, and shows
                        // nothing if the user is not found.
                        view.setComposerText(user.fname + " " + user.lname);
                    }

                }

                try {
                    // Notes with mtype 2 get an empty group name, which hides the group line in
                    // the activity.
                    if (note.mtype == 2) {
                        view.setGroupName("");

                    } else {
                        String channelId = note.channel_id;
                        if (channelId != null) {
                            channelRepository = new ChannelRepository(context);
                            Channel channel = channelRepository.getChannelById(channelId);

                            if (channel != null) {
                                view.setGroupName(channel.name);
                            }

                        }
                    }
                } catch (Exception e) {
                    // A failed channel lookup is logged and reported, and loading continues.
                    UoloLogger.errorWithException(tag, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }

                // If note_type cannot be read, the load ends without an image, and the finally
                // block still runs.
                int noteType;
                try {
                    noteType = note.note_type;
                } catch (Exception e) {
                    UoloLogger.errorWithException(tag, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    return;
                }

                switch (noteType) {


                    // Only note type 3 produces an image, and other types leave the photo view
                    // empty.
                    case 3:
                        imageNoteObject = new ImageNoteObject(context, note);
                        DisplayUtils.getScreenHeight(context);
                        DisplayUtils.getScreenWidth(context);


                        try {
                            ((PreviewActivity) context).runOnUiThread(() -> showImage());
                        } catch (Error err) {
                            UoloLogger.errorWithThrowable(tag, "", err);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), err, null).toString()));
                        } catch (Exception e) {
                            UoloLogger.errorWithException(tag, "", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                        }


                        break;

                    default:

                        break;

                }
                } finally {
                    // Runs on every exit path, including the early returns, so a deferred release
                    // runs exactly once, on this worker thread.
                    boolean pending;
                    synchronized (PreviewPresenterImpl.this) {
                        loading = false;
                        pending = releasePending;
                        releasePending = false;
                    }
                    if (pending) {
                        release();
                    }
                }
            }

            private void showImage() {
                // The check is on the local path, while Glide loads getMmpath, showing a
                // placeholder while it loads and an error drawable if it fails.
                if (imageNoteObject == null || imageNoteObject.getMmpathLocal() == null || imageNoteObject.getMmpathLocal().isEmpty()) {
                    ((AppCompatActivity)context).finish();
                } else {
                    Glide.with(context).asBitmap()


                            .placeholder(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_placeholder_new)

                            .error(R.drawable.ic_error_new)
                            .load(imageNoteObject.getMmpath()).into(view.getPhotoView());
                }
            }
        }).start();

    }

    /**
     * The local path is the file that getImageUri turns into a shareable Uri.
     */
    public String getImagePath() {
        if (imageNoteObject != null) {
            return imageNoteObject.getMmpathLocal();
        } else {
            return null;
        }
    }

    @Override
    public String getTitle() {
        if (note != null) {
            return note.title;
        }
        return "";
    }

    @Override
    public Uri getImageUri() {
        if (getImagePath() != null) {
            return ImageUploaderUtils.getImageUri(context, new File(getImagePath()));
        } else {
            return null;
        }
    }

    @Override
    public boolean hasWatermark() {
        // Stays false until a type-3 note has built its image object.
        return imageNoteObject != null && imageNoteObject.hasWatermark();
    }

    @Override
    public void release() {
        synchronized (this) {
            // A release during a load only sets the flag, and the worker's finally block calls
            // release again once loading is false.
            if (loading) {
                releasePending = true;
                return;
            }
        }
        // Each repository is closed only if the load got far enough to create it.
        if (userRepository != null) {
            userRepository.resetDatabase();
        }

        if (channelRepository != null) {
            channelRepository.releaseDatabase();
        }

        if (noteRepository != null) {
            noteRepository.close();
        }
        // Cleared so getImageUri returns null and getTitle returns "" afterwards, once any load
        // has finished.
        imageNoteObject = null;
        note = null;
    }
}
