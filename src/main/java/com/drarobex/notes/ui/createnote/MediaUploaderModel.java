package com.drarobex.notes.ui.createnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Prepares pictures for upload (EXIF orientation, bounded decoding, JPEG files under
 * Constants.imagesDir) and sends to the app server what cannot travel over the web socket: a note
 * with its attachment (compose_note_attachment/v3.0), a new profile picture (edit_user/v3.0) and
 * a new group picture (update_group/v3.0).
 * <p>
 * Each upload is a multipart POST to https://app.notesapp.example/notesv3/operate with the form
 * parts request, version, user_id, login_id, token, requestid, deviceuniqid and data (the whole
 * request as JSON text, shaped as the web socket request of the same name) plus, when there is a
 * local file to send, the part "file". The server answers with the same JSON it would send over
 * the web socket ({"request","success","response_code","requestid","response":{...}}).
 */
public class MediaUploaderModel {

    private static final String TAG = "MediaUploaderModel";
    private static final String SERVER_URL = "https://app.notesapp.example";
    private static final String REQUEST_NOTE_ATTACHMENT = "compose_note_attachment/v3.0";
    /**
     * Longest side of an image decoded by decodeScaledBitmap, as for images picked from the
     * gallery.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    private UploadApi uploadApi;

    /**
     * The multipart form post the uploads go through.
     */
    interface UploadApi {
        @POST("/notesv3/operate")
        void upload(@Body MultipartTypedOutput body, Callback<JsonObject> callback);
    }

    public MediaUploaderModel() {
    }

    private UploadApi getApi() {
        if (uploadApi == null) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(SERVER_URL)
                    .build();
            uploadApi = adapter.create(UploadApi.class);
        }
        return uploadApi;
    }

    /**
     * The EXIF orientation of the image behind uri (content: or file:), or
     * ExifInterface.ORIENTATION_NORMAL when it has none or cannot be read.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        if (context == null || uri == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            ExifInterface exif = new ExifInterface(inputStream);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            UoloLogger.error(TAG, "no orientation for " + uri + ": " + e);
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Decodes the image behind the descriptor scaled down to about reqWidth x reqHeight and turned
     * upright by its EXIF orientation. Returns null when the descriptor is null or the image cannot
     * be decoded.
     */
    public Bitmap decodeBitmapFromDescriptor(FileDescriptor fileDescriptor, int orientation, int reqWidth, int reqHeight) {
        if (fileDescriptor == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = DisplayUtils.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            return DisplayUtils.rotateBitmap(bitmap, orientation);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "decodeBitmapFromDescriptor", e);
        } catch (OutOfMemoryError e) {
            UoloLogger.error(TAG, "decodeBitmapFromDescriptor: " + e);
        }
        return null;
    }

    /**
     * Decodes the image file at path scaled down to at most 1024 px a side and turned upright by
     * its EXIF orientation. The bitmap is mutable, so a watermark can be drawn on it. Returns null
     * when the file cannot be decoded.
     */
    public Bitmap decodeScaledBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                UoloLogger.error(TAG, "not an image: " + path);
                return null;
            }
            options.inSampleSize = DisplayUtils.calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
            options.inJustDecodeBounds = false;
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                UoloLogger.error(TAG, "no orientation for " + path + ": " + e);
            }
            Bitmap rotated = DisplayUtils.rotateBitmap(bitmap, orientation);
            return rotated.isMutable() ? rotated : rotated.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "decodeScaledBitmap", e);
        } catch (OutOfMemoryError e) {
            UoloLogger.error(TAG, "decodeScaledBitmap: " + e);
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG (quality 90 when reduceQuality, else 100) into a new file, in the
     * app's cache when useCacheDir, else in Constants.imagesDir, and returns its path. Returns null
     * for a null bitmap.
     */
    public String saveBitmap(Bitmap bitmap, boolean useCacheDir, boolean reduceQuality) throws FileNotFoundException {
        if (bitmap == null) {
            return null;
        }
        if (!useCacheDir) {
            File folder = new File(Constants.imagesDir);
            if (!folder.exists() && !folder.mkdirs()) {
                throw new FileNotFoundException("cannot create " + Constants.imagesDir);
            }
        }
        File file = ImageUploaderUtils.createImageFile(App.getInstance(), useCacheDir, Constants.imagesDir, "IMG_");
        if (file == null) {
            throw new FileNotFoundException("no image file could be created");
        }
        FileOutputStream out = new FileOutputStream(file);
        boolean written;
        try {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, reduceQuality ? 90 : 100, out);
            out.close();
        } catch (IOException e) {
            UoloLogger.error(TAG, "saveBitmap: " + e);
            written = false;
        } finally {
            FileUtils.closeQuietly(out);
        }
        if (!written) {
            file.delete();
            throw new FileNotFoundException("cannot write " + file.getAbsolutePath());
        }
        return file.getAbsolutePath();
    }

    /**
     * Sends the note to the server with its attachment: the local file (mmpath_local) is sent
     * along unless the note already carries the URL of an uploaded copy (fileUrl). The reply goes
     * to callback.onNoteSuccess, a failure to callback.onError, both with the note id.
     */
    public void uploadNoteAttachment(final Note note, final User user, final UploaderCallback callback) throws JSONException {
        Context context = App.getInstance();
        JSONObject request = NoteUtils.getBaseRequest(user, note, context);
        request.put(NoteUtils.JSON_REQUEST, REQUEST_NOTE_ATTACHMENT);
        request.put(NoteUtils.JSON_COMPOSER_ID, note.composer_id);
        request.put("note", NoteUtils.getNoteRequestData(note));

        File file = null;
        if (TextUtils.isEmpty(note.fileUrl) && !TextUtils.isEmpty(note.mmpath_local)) {
            file = new File(note.mmpath_local);
            if (!file.exists()) {
                UoloLogger.error(TAG, "attachment missing: " + note.mmpath_local);
                file = null;
            }
        }
        UoloLogger.info(TAG, "uploading note " + note.id + (file == null ? " without file" : " with " + file.getName()));

        final String noteId = note.id;
        getApi().upload(buildBody(request, file), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject response, Response rawResponse) {
                if (callback == null) {
                    return;
                }
                if (response == null) {
                    callback.onError(new IOException("empty reply"), noteId);
                    return;
                }
                callback.onNoteSuccess(response, noteId, user, note);
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.error(TAG, "note upload failed: " + error);
                if (callback != null) {
                    callback.onError(error, noteId);
                }
            }
        });
    }

    /**
     * Sends a new profile picture of editedUser, asked by user (the user itself or a parent). The
     * reply ({"response":{"profilepicpath":url}}) goes to callback.onSuccess.
     */
    public void uploadPersonEdit(User user, User editedUser, File file, UploaderCallback callback) {
        String requestType = NoteUtils.JSON_EDIT_USER;
        try {
            JSONObject request = NoteUtils.getBaseRequest(user, App.getInstance());
            request.put(NoteUtils.JSON_REQUEST, requestType);
            request.put(NoteUtils.JSON_USER_EDIT_ID, editedUser == null ? user.id : editedUser.id);
            uploadPicture(request, file, requestType, callback);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "uploadPersonEdit", e);
            if (callback != null) {
                callback.onError(e, requestType);
            }
        }
    }

    /**
     * Sends a new picture of the group. The reply ({"response":{"group":{"profilepicpath":url}}})
     * goes to callback.onSuccess.
     */
    public void uploadGroupUpdate(Channel channel, User user, File file, UploaderCallback callback) {
        String requestType = NoteUtils.REQUEST_UPDATE_GROUP;
        try {
            JSONObject request = NoteUtils.getBaseRequest(user, App.getInstance());
            request.put(NoteUtils.JSON_REQUEST, requestType);
            request.put(NoteUtils.JSON_GROUP_ID, channel.id);
            uploadPicture(request, file, requestType, callback);
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "uploadGroupUpdate", e);
            if (callback != null) {
                callback.onError(e, requestType);
            }
        }
    }

    private void uploadPicture(JSONObject request, File file, final String requestType, final UploaderCallback callback) {
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("no picture to upload");
        }
        getApi().upload(buildBody(request, file), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject response, Response rawResponse) {
                if (callback == null) {
                    return;
                }
                if (response == null) {
                    callback.onError(new IOException("empty reply"), requestType);
                    return;
                }
                callback.onSuccess(response, requestType);
            }

            @Override
            public void failure(RetrofitError error) {
                UoloLogger.error(TAG, requestType + " upload failed: " + error);
                if (callback != null) {
                    callback.onError(error, requestType);
                }
            }
        });
    }

    private MultipartTypedOutput buildBody(JSONObject request, File file) {
        MultipartTypedOutput body = new MultipartTypedOutput();
        String[] fields = {NoteUtils.JSON_REQUEST, NoteUtils.JSON_VERSION, NoteUtils.JSON_USER_ID, NoteUtils.JSON_LOGIN_ID,
                NoteUtils.JSON_TOKEN, NoteUtils.JSON_REQUEST_ID, NoteUtils.JSON_DEVICE_UNIQUE_ID};
        for (String field : fields) {
            String value = request.optString(field, "");
            body.addPart(field, new TypedString(value));
        }
        body.addPart(NoteUtils.JSON_DATA, new TypedString(request.toString()));
        if (file != null) {
            body.addPart("file", new TypedFile(getMimeType(file), file));
        }
        return body;
    }

    private static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType == null ? "application/octet-stream" : mimeType;
    }
}
