/*
 * Collects the images for an image note and turns each one into a Note on send. Images come from a
 * shared Uri or Uri list, a file path, an in-memory bitmap or a saved-state bundle, are decoded on
 * worker threads, optionally watermarked, and kept as ImageNoteObject entries in imageObjects,
 * capped at 10. Workers post each list change through handler, where the list and attachment
 * adapter are updated and loadPreview shows the newest image. selectedPosition marks the previewed
 * entry, and the caption typed in the description field is copied into it whenever the preview
 * moves, state is captured or the note is sent. initialize must run first, because it creates the
 * adapter and uploader and fixes the watermark settings that createNote copies into every Note.
 */
package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.MediaUploaderEvent;
import com.drarobex.notes.noteobject.ImageNoteAttachmentAdapter;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageNoteAttachmentRecyclerViewCallback;
import com.drarobex.notes.utils.ImageUploaderUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends the general note presenter with the image list, the preview and the watermark state. It
 * relies on inherited fields such as user, channelId, noteRepository and eventBus.
 */
public class CreateImageNotePresenterImpl extends CreateNotePresenterImpl implements CreateImageNotePresenter {
    private static final String TAG = "CreateImageNotePresenterImpl";

    /**
     * Index of the image shown in the preview, or -1 when none is shown. loadPreview writes the
     * current description into this entry before it moves to another image.
     */
    private int selectedPosition = -1;
    private MediaUploaderModel mediaUploader;
    private ImageNoteAttachmentAdapter attachmentAdapter;
    /**
     * The same list object is handed to the attachment adapter in initialize, and each change to
     * it here is followed by an adapter notify call. releaseRepositories sets it to null.
     */
    private List<ImageNoteObject> imageObjects;
    private CreateImageNoteView imageNoteView;
    /**
     * Decides whether newly added images get the watermark text drawn on them. hasWatermark is
     * what createNote copies into Note.has_watermark.
     */
    private boolean watermarkEnabled = false;
    private boolean hasWatermark = false;
    private String watermarkText = "";
    private Channel channel;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that builds the
     * presenter. Worker threads hand list and adapter changes back through it.
     */
    private Handler handler;
    private final Context context;

    public CreateImageNotePresenterImpl(CreateNoteView view, Context context) {
        super(view, context);
        this.context = context;
        // The view passed in must also implement CreateImageNoteView, or this cast throws
        // ClassCastException.
        this.imageNoteView = (CreateImageNoteView) view;
        imageObjects = new ArrayList<>();
        handler = new Handler();
    }

    @Override
    public void initialize(Bundle savedInstanceState) {

        ChannelRepository channelRepo;

        // A null bundle ends the screen at once, so the setup below runs only when a saved state
        // is supplied.
        if (savedInstanceState == null) {
            imageNoteView.finishNote();
            return;
        }

        // Runs before anything below reads inherited fields such as titleEditText, hasChannel,
        // channelId, userObject and user.
        super.initialize(savedInstanceState);

        // If titleEditText is null, the NullPointerException is caught and logged, and setup goes
        // on without the click listener.
        try {
            titleEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleEditText.requestFocus();
                    openTopLayout();
                }
            });
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "titleEditText is null").toString()));
        }

        // The adapter is built on imageObjects itself, so later list changes only need a notify
        // call rather than a new adapter.
        attachmentAdapter = new ImageNoteAttachmentAdapter(context, com.drarobex.dave.baba.vidyalaya.R.layout.image_note_attachment_object_layout, imageObjects);
        attachmentAdapter.setCallback(new AttachmentRecyclerViewCallback());
        imageNoteView.setAttachmentAdapter(attachmentAdapter);

        mediaUploader = new MediaUploaderModel();

        imageNoteView.removeAttachment();

        channelRepo = new ChannelRepository(context);

        // With an explicit channel id, a missing channel ends the screen, and a channel of type 2
        // marks the note as an individual chat. Without one, the first channel of userObject is
        // used.
        if (true == hasChannel) {
            channel = channelRepo.getChannelById(channelId);
            if (channel == null) {
                imageNoteView.finishNote();
                return;
            }
            if (channel.type == 2) {
                isIndividualChat = true;
            }
        } else {
            if (null == userObject) {
                imageNoteView.finishNote();
                return;
            }

            // If the user has no channels, channel stays null, and the watermark fields keep their
            // defaults of off and empty text.
            ArrayList<String> ids = userObject.getAllChannelList();
            if (!ids.isEmpty()) {
                channel = channelRepo.getChannelById(ids.get(0));
            }
        }

        // Watermark rule: a group channel uses its own flag and text, and an individual chat uses
        // the user's wmtext_individual. A null or empty text turns watermarking off. hasWatermark
        // equals watermarkEnabled, unless a shared image already has a watermark: that image gets
        // no second one, and hasWatermark is set. It is stamped on every Note built later.
        if (channel != null) {
            if (channel.type != 2) {
                watermarkEnabled = channel.watermark_enabled;
                hasWatermark = watermarkEnabled;
                watermarkText = channel.watermark_text;
            } else {
                if (user == null || user.wmtext_individual == null || user.wmtext_individual.length() == 0) {
                    watermarkEnabled = false;
                    hasWatermark = watermarkEnabled;
                    watermarkText = "";
                } else {
                    watermarkEnabled = true;
                    hasWatermark = watermarkEnabled;
                    watermarkText = user.wmtext_individual;
                }
            }
        }

        UoloLogger.info(TAG, "Watermark :" + watermarkText);

        // Only the two share actions load images here. A null or other action leaves the list
        // empty until the camera or picker adds something.
        String action = imageNoteView.getIntentAction();
        if ((action != null)) {
            if (action.equals(Intent.ACTION_SEND)) {
                Uri value = imageNoteView.getImageUri();
                if (value != null) {
                    // Worked cases: with watermarking on and no extra, addWatermark is true and
                    // hasWatermark true. With the extra present, addWatermark is false and
                    // hasWatermark true whatever the channel says. With watermarking off and no
                    // extra, both are false.
                    boolean addWatermark = false;
                    boolean imageHasWatermark = hasWatermark;
                    boolean hasWmExtra = imageNoteView.hasWatermarkExtra();
                    if (hasWmExtra) {
                        imageHasWatermark = true;
                    } else {
                        addWatermark = watermarkEnabled;
                    }

                    UoloLogger.info(TAG, "has wm extra: " + hasWmExtra);
                    UoloLogger.info(TAG, "hasWatermark: " + imageHasWatermark);
                    UoloLogger.info(TAG, "addWatermark: " + addWatermark);

                    hasWatermark = imageHasWatermark;
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(value);

                    loadImagesFromUris(uris, addWatermark);
                }
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> attachments = imageNoteView.getAttachmentUris();
                if (attachments != null) {
                    // Multiple shares do not check the watermark extra, so every image is
                    // watermarked when the channel enables it, and hasWatermark keeps the channel
                    // value.
                    loadImagesFromUris(attachments, watermarkEnabled);
                }
            }
        }
    }

    @Override
    public void releaseRepositories() {
        if (null != imageObjects && !imageObjects.isEmpty()) {
            Bitmap bm;

            for (ImageNoteObject imageObject : imageObjects) {
                bm = imageObject.getBitmap();
                if (null != bm) {
                    if (!bm.isRecycled()) {
                        Log.e("RECYCLE BITMAP", "14");
                    }
                }
            }

            // deleteImageFiles checks for null, so it still returns quietly after the list has
            // been nulled here.
            imageObjects.clear();
            imageObjects = null;
        }
        super.releaseRepositories();
    }

    @Override
    public void showDiscardDialog() {
        // With nothing attached there is nothing to lose, so the message is cleared without asking
        // for confirmation.
        if (imageObjects.isEmpty()) {
            imageNoteView.clearMessage();
            return;
        }
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Discard");
        dialog.setDescription("Are you sure you want to discard this note?");
        dialog.setPositiveButton("Keep Note", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Discard deletes the backing file of every attachment before clearing the message. Keep
        // only closes the dialog.
        dialog.setNegativeButton("Discard", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteImageFiles();
                imageNoteView.clearMessage();
            }
        });
        imageNoteView.showCustomDialog(dialog);
    }

    @Override
    public void clearAttachment() {
        // Opens the camera unless 10 images are already attached. captureImage,
        // loadImagesFromUris, addBitmap and restoreState hold to the same limit of 10.
        if (imageObjects.size() >= 10) {
            imageNoteView.showMessage("Only 10 images can be attached");
            return;
        }

        imageNoteView.openCamera();
    }

    @Override
    public void captureImage() {
        // Opens the attachment picker under the same cap of 10.
        if (imageObjects.size() >= 10) {
            imageNoteView.showMessage("Only 10 images can be attached");
            return;
        }

        imageNoteView.showAttachmentPicker();
    }

    /**
     * Builds an entry without adding it to the list, so it can run on a worker thread. The entry
     * is later re-created through addImageWithId on the handler thread.
     */
    private ImageNoteObject createImageObject(Bitmap bitmap, String filename) {
        Note note;
        ImageNoteObject imageObject;

        note = createNote(null);
        note.mmpath_local = filename;

        imageObject = new ImageNoteObject(context, note);
        imageObject.setBitmap(bitmap);

        return imageObject;
    }

    /**
     * Every caller reaches this method through handler.post, which keeps the list change and the
     * adapter notification on the same thread.
     */
    private void addImageWithId(Bitmap bitmap, String filename, String folderName) {
        Note note;
        ImageNoteObject imageObject;

        // A non-null folderName becomes the note's local_id and id. A null one makes createNote
        // use the current time in milliseconds instead.
        note = createNote(folderName);
        note.mmpath_local = filename;

        imageObject = new ImageNoteObject(context, note);
        imageObject.setBitmap(bitmap);
        // Resolution is stored as "width,height", for example "1024,768".
        imageObject.setBitmapResolution(bitmap.getWidth() + "," + bitmap.getHeight());

        imageObjects.add(imageObject);

        try {
            // At the cap of 10, the last adapter position is reported as changed rather than
            // inserted. An IndexOutOfBoundsException from the adapter falls back to a full
            // refresh.
            if ((imageObjects.size() >= 10)) {
                UoloLogger.info(TAG, "notify item changed");
                attachmentAdapter.notifyItemChanged(attachmentAdapter.countItems()-1);
            } else {
                UoloLogger.info(TAG, "notify item inserted");
                attachmentAdapter.notifyItemInserted(attachmentAdapter.countItems()-1);
            }
        } catch (IndexOutOfBoundsException e) {
            UoloLogger.errorWithException(TAG, "IndexOutOfBoundsException", e);
            attachmentAdapter.notifyDataSetChanged();
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void addImage(Bitmap bitmap, String filename) {
        addImageWithId(bitmap, filename, null);
    }

    @Override
    public void attachImagePath(final String path) {
        // Decoding and watermarking run on a worker thread, and the list change is posted to the
        // handler. With watermarking on, the watermarked bitmap overwrites the file at path. Errors such as running out
        // of memory end the screen with a result instead of only being logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null decode result only shows a message. The list is left as it was.
                    final Bitmap bitmap = mediaUploader.decodeScaledBitmap(path);
                    if (bitmap == null) {
                        imageNoteView.showMessage("Something went wrong, Please try again");
                        return;
                    }

                    if (watermarkEnabled) {
                        ImageUploaderUtils.addWatermarkText(bitmap, watermarkText, boldTypeface);
                        UoloLogger.info(TAG, "w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
                        ImageUploaderUtils.saveBitmapToFile(bitmap, path, true);
                    } else {
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setUnderlineText(false);
                        canvas.drawText(" ", 0, 1, 0, 0, paint);
                        UoloLogger.info(TAG, "w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
                    }

                    // Only the list change and the preview are posted. The decode and the file
                    // rewrite have already finished on the worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addImage(bitmap, path);
                            loadPreview(imageObjects.size() - 1);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions are only logged, so the user sees no image and no message.
                    UoloLogger.errorWithException(TAG, "exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                } catch (Error e) {
                    imageNoteView.finishWithResult(0, 0, "");
                    UoloLogger.error(TAG, "" + e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }
        }).start();
    }

    /**
     * Returns true as soon as the worker starts, not when the images are loaded. It returns false
     * only for a null list or an already full list, and loaded images appear later through the
     * handler.
     */
    public boolean loadImagesFromUris(final ArrayList<Uri> uris, final boolean addWatermark) {
        if (uris == null) {
            UoloLogger.error(TAG, "null clipdata");
            imageNoteView.showMessage("Unable To Load Images");
            return false;
        }

        if (imageObjects.size() >= 10) {
            imageNoteView.showMessage("Only 10 Images can be attached");
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                int idx;
                int orientation;
                Uri uri;
                String filename;
                FileInputStream fis;
                FileDescriptor fd;

                final List<ImageNoteObject> list = new ArrayList<>();

                for (idx = 0; idx < uris.size(); ++idx) {
                    // The cap counts the images already attached plus those loaded in this batch.
                    // For example, with 7 attached and 5 URIs, three are loaded, and the fourth
                    // pass shows the message and stops. URIs that fail to decode do not count
                    // toward the cap.
                    if ((imageObjects.size() + list.size()) >= 10) {
                        imageNoteView.showMessage("Only 10 Images can be attached");
                        break;
                    }

                    uri = uris.get(idx);
                    // The EXIF orientation is read separately from the stream and handed to the
                    // decoder, along with a 1024 by 1024 bound.
                    orientation = MediaUploaderModel.getExifOrientation(context, uri);

                    fd = null;
                    fis = null;
                    try {
                        // Any failure here, including a stream that is not a FileInputStream, is
                        // logged and leaves fd null.
                        fis = (FileInputStream) context.getContentResolver().openInputStream(uri);
                        if (fis != null) {
                            fd = fis.getFD();
                        }
                    } catch (Exception e) {
                        UoloLogger.errorWithException(TAG, "Exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }
                    bitmap = DisplayUtils.decodeBitmapFromFileDescriptor(fd, orientation, 1024, 1024, true);
                    // The stream is closed only after decoding, because the decoder reads through
                    // its file descriptor.
                    FileUtils.closeQuietly(fis);

                    if (bitmap != null) {
                        if (addWatermark) {
                            UoloLogger.info(TAG, "Watermark text: " + watermarkText);
                            bitmap = ImageUploaderUtils.addWatermarkText(bitmap, watermarkText, boldTypeface);
                        }

                        try {
                            // The possibly watermarked bitmap is written to a new file, and that
                            // path becomes the entry's mmpath_local.
                            filename = mediaUploader.saveBitmap(bitmap, false, true);

                            ImageNoteObject imageObject = createImageObject(bitmap, filename);
                            imageObject.setBitmapResolution(bitmap.getWidth() + "," + bitmap.getHeight());

                            list.add(imageObject);

                            UoloLogger.info(TAG, "new note added: " + imageObject.getFolderName());
                        } catch (FileNotFoundException e) {
                            UoloLogger.errorWithException(TAG, "FileNotFoundException", e);
                            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                            imageNoteView.showMessage("Unable to access the selected image");
                        }
                    } else {
                        imageNoteView.showMessage("Unable to access the selected image");
                    }
                }

                // When nothing loaded, nothing is posted and the current preview stays as it is.
                if (list.isEmpty()) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageNoteObject imageObject;

                        // Each entry is rebuilt through addImageWithId on the handler thread, so
                        // every insert gets its own adapter notification and keeps the same note
                        // id.
                        for (int idx = 0; idx < list.size(); ++idx) {
                            imageObject = list.get(idx);
                            addImageWithId(imageObject.getBitmap(), imageObject.getMmpathLocal(), imageObject.getFolderName());
                        }

                        if (!imageObjects.isEmpty()) {
                            loadPreview(imageObjects.size() - 1);
                        }
                    }
                });
            }
        }).start();

        return true;
    }

    @Override
    public boolean addBitmap(final Bitmap bitmap) {
        String filename;

        if (imageObjects.size() >= 10) {
            return false;
        }

        if (bitmap != null) {
            if (watermarkEnabled) {
                ImageUploaderUtils.addWatermarkText(bitmap, watermarkText, boldTypeface);
            }

            try {
                filename = mediaUploader.saveBitmap(bitmap, false, false);

                UoloLogger.info(TAG, "filename: " + filename);

                final String finalFilename = filename;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addImage(bitmap, finalFilename);
                        loadPreview(imageObjects.size() - 1);
                    }
                });

                return true;
            } catch (FileNotFoundException e) {
                UoloLogger.errorWithException(TAG, "FIleNotFoundException", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                imageNoteView.showMessage("Unable to access the selected image");
                return false;
            }
        } else {
            UoloLogger.info(TAG, "scaledBitmap is null  ");
            imageNoteView.showMessage("Unable to access the selected image");
            return false;
        }
    }

    @Override
    public void saveImage() {
        if (imageObjects.isEmpty()) {
            return;
        }

        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText("Remove Image");
        dialog.setDescription("Are you sure you want to remove this image?");
        dialog.setPositiveButton("Keep", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Remove", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                removeImage(selectedPosition);
            }
        });
        imageNoteView.showCustomDialog(dialog);
    }

    @Override
    public boolean hasNoImages() {
        return imageObjects.isEmpty();
    }

    @Override
    public Bundle captureState(Bundle outState) {
        UoloLogger.info(TAG, "onSaveInstanceState");
        if (selectedPosition != -1 && selectedPosition < imageObjects.size()) {
            imageObjects.get(selectedPosition).setMessage(imageNoteView.getDescription());
        }

        ArrayList<String> filenames = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        ImageNoteObject imageObject;

        // filenames and captions are built in the same order, so index i of each list belongs to
        // the same image.
        for (int idx = 0; idx < imageObjects.size(); ++idx) {
            imageObject = imageObjects.get(idx);
            UoloLogger.info(TAG, "retain filename: " + imageObject.getMmpathLocal());
            filenames.add(imageObject.getMmpathLocal());
            captions.add(imageObject.getContent());
        }

        outState.putStringArrayList("saved_images", filenames);
        outState.putStringArrayList("captions", captions);
        outState.putString("tags", getTagsString());
        outState.putString("title", imageNoteView.getNoteTitle());

        return outState;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        final ArrayList<String> savedImages = savedInstanceState.getStringArrayList("saved_images");
        final ArrayList<String> captions = savedInstanceState.getStringArrayList("captions");
        // The saved title is passed to setMessageText, and the title field is set empty.
        final String title = savedInstanceState.getString("title", "");
        String tags = savedInstanceState.getString("tags", "");

        imageNoteView.setMessageText(title);
        imageNoteView.setNoteTitle("");

        // An empty tags string splits into one empty element, which is also passed to addTag.
        String[] tmp = tags.split(",");
        for (String tag : tmp) {
            addTag(tag);
        }

        if (savedImages != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String filename;
                    Bitmap bitmap;
                    ImageNoteObject imageObject;
                    final List<ImageNoteObject> list = new ArrayList<>();

                    for (int idx = 0; idx < savedImages.size(); ++idx) {
                        filename = savedImages.get(idx);

                        // Files that fail to decode are skipped. captions is still read by the
                        // original index idx, so each caption stays with its own file.
                        bitmap = mediaUploader.decodeScaledBitmap(filename);

                        if (bitmap == null) {
                            UoloLogger.error(TAG, "bitmap is null. filename: " + filename);
                        } else {
                            imageObject = createImageObject(bitmap, filename);
                            imageObject.setBitmapResolution(bitmap.getWidth() + "," + bitmap.getHeight());

                            if (captions != null && idx < captions.size()) {
                                imageObject.setMessage(captions.get(idx));
                            }

                            list.add(imageObject);

                            // This check runs after each add, so restoring stops once the attached
                            // and restored images reach 10 in total.
                            if ((imageObjects.size() + list.size()) >= 10) {
                                break;
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The whole batch is added at once, so a single full refresh replaces
                            // per-item notifications.
                            imageObjects.addAll(list);
                            attachmentAdapter.notifyDataSetChanged();

                            if (!imageObjects.isEmpty()) {
                                loadPreview(imageObjects.size() - 1);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Deletes every attachment's backing file but leaves the list intact. Its caller clears the
     * message afterwards.
     */
    private void deleteImageFiles() {
        if (null == imageObjects || imageObjects.isEmpty()) {
            return;
        }

        File file;
        String filename;

        for (ImageNoteObject imageObject : imageObjects) {
            filename = imageObject.getMmpathLocal();

            if (filename != null) {
                file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * An out-of-range position, including -1, is logged and ignored. A valid one removes the entry
     * and deletes its file.
     */
    private void removeImage(int position) {
        File file;
        String filename;

        if (imageObjects.size() > position && position >= 0) {
            final ImageNoteObject attachmentObject = imageObjects.remove(position);

            filename = attachmentObject.getMmpathLocal();

            if (filename != null) {
                file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            UoloLogger.error(TAG, "invalid position - " + String.valueOf(position) + ". size is - " + String.valueOf(imageObjects.size()));
            return;
        }

        try {
            // The item-removed notification runs at once, and a full refresh is also posted so the
            // adapter re-reads the shortened list.
            attachmentAdapter.notifyItemRemoved(position);
        } catch (IndexOutOfBoundsException e) {
            UoloLogger.errorWithException(TAG, "IndexOutOfBoundsException", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                attachmentAdapter.notifyDataSetChanged();
            }
        });

        if (imageObjects.isEmpty()) {
            selectedPosition = -1;
            imageNoteView.hidePreview();
            return;
        }

        // Reset before loadPreview, so the caption of the removed image is not written into
        // whichever entry now holds the old index.
        selectedPosition = -1;

        // The preview moves to the image now at the same index, or to the one before it when the
        // last image was removed. For example, removing index 2 of 3 shows index 1.
        if (imageObjects.size() > position) {
            loadPreview(position);
        } else {
            loadPreview(position - 1);
        }
    }

    private void loadPreview(int position) {

        // Rejects indexes outside the list before selectedPosition is touched.
        if (imageObjects.size() <= position || position < 0) {
            UoloLogger.error(TAG, "invalid position - " + String.valueOf(position) + ". size is - " + String.valueOf(imageObjects.size()));
            return;
        }

        // keep the caption typed for the previously shown image
        if (selectedPosition != -1) {
            imageObjects.get(selectedPosition).setMessage(imageNoteView.getDescription());
        }

        selectedPosition = position;

        final ImageNoteObject imageObject = imageObjects.get(position);
        int width, height;

        // Both bounds use the screen width, so the decode bound is square. For example, a
        // 1080-pixel-wide screen gives 540 by 540.
        width = DisplayUtils.getScreenWidth(context) / 2;
        height = DisplayUtils.getScreenWidth(context) / 2;

        AsyncTask<String, String, Bitmap> attachmentFetcher = new AsyncTask<String, String, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return decodeInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected Bitmap decodeInBackground(String... params) {
                UoloLogger.info(TAG, "doing in background");
                // params holds the path, then the width, then the height as strings, matching the
                // execute call below.
                return DisplayUtils.decodeSampledBitmapFromFile(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
            }

            protected void showBitmap(Bitmap bitmap) {
                UoloLogger.info(TAG, "doing in onPostExecute");
                // The image and its caption are shown together once the decode finishes on the UI
                // thread.
                imageNoteView.showImage(bitmap, imageObject.getContent());
            }
        };

        attachmentFetcher.execute(imageObject.getMmpathLocal(), String.valueOf(width), String.valueOf(height));
    }

    private Note createNote(String folderName) {
        String id;
        Note note;

        if (null == folderName) {
            // Without a folder name, the id is the current time in milliseconds, and local_id and
            // id are set to the same value.
            id = String.valueOf(new Date().getTime());
        } else {
            id = folderName;
        }

        note = new Note();
        note.local_id = id;
        note.id = note.local_id;
        note.composer_id = composerId;
        note.message = "";
        note.title = "";
        // Tags and has_watermark are captured when the entry is created. sendNote later overwrites
        // tags, title and channel_id.
        note.tags = getTagsString();
        note.mtype = 1;
        note.mmtype = 2;
        note.mmsize = 0L;
        note.note_type = 3;
        note.src = 1;
        note.state = 0;
        note.capture_ts = new Date();
        note.recipient_id = "";
        note.channel_id = channelId;
        note.systemCreatedBy = user.id;
        note.systemCreatedAt = note.capture_ts;
        note.has_watermark = hasWatermark;

        return note;
    }

    @Override
    public void sendNote() {
        UoloLogger.info(TAG, "save it locally only");
        imageNoteView.saveDraft();

        // A scheduled note is never shared to Facebook, even when sharing was turned on.
        if(scheduleCalendar != null){
            facebookSharingEnabled = false;
            UoloLogger.info(TAG,"Facebook Sharing disabled");
        }

        if (imageObjects.isEmpty()) {
            imageNoteView.showMessage("No Image attached");
            return;
        }

        // Group notes need at least one recipient. An individual chat skips this check.
        if (!isIndividualChat) {
            String recipients = getRecipients();
            UoloLogger.info(TAG, "recipients: " + recipients);

            if (null == recipients || recipients.isEmpty()) {
                UoloLogger.error(TAG, "null recipients");
                imageNoteView.showMessage("Please select at least 1 group");
                return;
            }
        }

        if (selectedPosition != -1 && selectedPosition < imageObjects.size()) {
            imageObjects.get(selectedPosition).setMessage(imageNoteView.getDescription());
        }

        String title = imageNoteView.getNoteTitle();

        ArrayList<String> ids = new ArrayList<>();

        // Recipients come as a comma-separated string, and each id is trimmed and passed to
        // ensureIndividualChannel. For example, "a, b" passes "a" and "b".
        String[] mArray = getRecipients().split(",");
        for(int i = 0; i < mArray.length; i++){
            ensureIndividualChannel(mArray[i].trim());
        }

        Note note;
        for (int i = 0; i < imageObjects.size(); ++i) {
            note = imageObjects.get(i).getNote();
            note.tags = getTagsString();
            note.title = title;

            // Group notes carry the recipient string as channel_id. Individual chats carry it as
            // recipient_id, with mtype 2 and an empty channel_id.
            if (!isIndividualChat) {
                note.channel_id = getRecipients();
            } else {
                note.channel_id = "";
                note.recipient_id = getRecipients();
                note.mtype = 2;
            }

            note.read_status = 1;

            UoloLogger.info(TAG, "isFacebooksharingEnabled : " + facebookSharingEnabled);
            if (facebookSharingEnabled) {
                note.fb_share_status = 1;
                UoloLogger.info(TAG, "fb_share_status : " + note.fb_share_status);
            }

            UoloLogger.info(TAG, "note id p: " + note.id);

            // Scheduling sets state and schedulestate to 1 and copies the calendar time into
            // schedulets.
            if(scheduleCalendar != null){
                note.state = 1;
                note.schedulestate = 1;
                note.schedulets = scheduleCalendar.getTime();
            }

            // For an individual chat, channel_id is "userId,recipients" only while the note is
            // inserted, then reset to empty before the event is posted. For example, user "u1" and
            // recipient "u2" are stored as "u1,u2".
            if (isIndividualChat) {
                note.channel_id = userId + "," + getRecipients();
                noteRepository.insertNote(note);
                note.channel_id = "";
            } else {
                noteRepository.insertNote(note);
            }

            eventBus.post(new MediaUploaderEvent(note, 1));

            if (facebookSharingEnabled) {
                requestFacebookPublish(note);
            }

            ids.add(note.id);
            UoloLogger.info(TAG, "note id: " + note.id);
        }

        UoloLogger.info(TAG, "note_type = " + String.valueOf(imageNoteView.getMode()));
        // When allContacts is set, a toast is shown and showScheduleResult is called. Otherwise
        // the view gets the ids of the inserted notes, with -1 for an unscheduled note or 0 for a
        // scheduled one.
        if (this.allContacts != null) {
            Toast.makeText(context, "Your Image Note has been sent to all selected contacts.", Toast.LENGTH_LONG).show();
            imageNoteView.showScheduleResult(200, 1, getRecipients());
        } else {
            imageNoteView.setAttachments(scheduleCalendar == null? -1: 0, 1, ids);
        }
    }

    @Override
    public boolean isScheduleLocked() {
        return isIndividualChat;
    }

    @Override
    public void ensureIndividualChannel(String id) {
        ChannelRepository channelRepo;
        UserRepository userRepo;

        channelRepo = new ChannelRepository(context);
        userRepo = new UserRepository(context);

        this.channel = channelRepo.getChannelById(id);

        if (null == this.channel) {
            User recipientUser = userRepo.getUserById(id);

            // Without a current user, no channel can be built, so the method stops and leaves
            // this.channel null.
            if (this.user == null) {
                return;
            }

            this.channel = NoteUtils.createIndividualChannel(this.user, recipientUser);
            if (null == this.channel) {
                return;
            }

            if (!channelRepo.existsChannel(this.channel.id)) {
                channelRepo.addChannel(this.channel);
            }
        }
    }

    /**
     * Routes adapter gestures back to the presenter: a long press previews the item, and removal
     * deletes it and its file without the confirmation dialog.
     */
    private class AttachmentRecyclerViewCallback implements ImageNoteAttachmentRecyclerViewCallback {

        @Override
        public boolean onAttachmentLongClicked(int position) {
            loadPreview(position);
            return true;
        }

        @Override
        public void onAttachmentRemoved(int position) {
            removeImage(position);
        }
    }
}
