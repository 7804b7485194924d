/*
 * Shows a channel's media notes as a grid of thumbnails. Notes of type 3 are loaded as bitmaps
 * from their local file, notes of type 8 show a video frame with a play icon and a duration label,
 * and any other type leaves the cell blank. The owner passes in the list through setNotes, and
 * each bind first clears the reused holder, then fills it and sets a click listener. A click asks
 * for storage write permission through Dexter. Once it is granted, an image opens PreviewActivity
 * by note id and a video goes to an external player through a FileProvider URI.
 */
package com.drarobex.notes.ui.channel;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.imageviewer.PreviewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("CastToConcreteClass")
class ImageMediaAdapter extends RecyclerView.Adapter<ImageMediaAdapter.ViewHolder> {

    /**
     * Null until setNotes runs; getItemCount reports null as zero items, so no bind reaches it
     * before a list arrives.
     */
    public List<Note> notes;
    /**
     * Starts as fitCenter. Each image bind stores back the result of override(width, height), so
     * after an image bind the field carries that image's size.
     */
    private RequestOptions requestOptions;
    private Activity activity;
    /**
     * A third of the screen width in pixels, used only as the comparison size in the small-image
     * log check; on a 1080 px wide screen it is 360.
     */
    private int itemSize;

    ImageMediaAdapter(Activity activity) {
        requestOptions = new RequestOptions();
        requestOptions = requestOptions.fitCenter();

        this.activity = activity;
        itemSize = DisplayUtils.getScreenWidth(activity) / 3;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating with attachToRoot false lets RecyclerView attach the cell itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_media_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindMediaItem(holder, position);
    }

    /**
     * Other note types, and notes whose local file does not exist, leave the holder cleared.
     */
    @SuppressWarnings("CyclicClassDependency")
    public void bindMediaItem(@NonNull ViewHolder holder, int position) {
        // The note is held in a final local, so the click listeners below act on the note bound
        // here, not on whatever the holder shows later.
        final Note note = notes.get(position);
        // Holders are reused, so the Glide clear, the listener reset and the hidden video views
        // come first. Without them a cell could keep the previous note's bitmap, click action or
        // duration label.
        Glide.with(activity).clear(holder.imageView);
        holder.itemView.setOnClickListener(null);
        holder.videoIcon.setVisibility(View.GONE);
        holder.videoTime.setVisibility(View.GONE);
        if (notes.get(position).note_type == 3) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.videoTime.setVisibility(View.GONE);
            final File file = new File(note.mmpath_local);
            if (file.exists()) {

                // bitmap_resolution holds "width,height" and a third of each is requested.
                // "1920,1080" gives an override of 640 by 360, and an empty or null value gives 0
                // by 0.
                int width = getWidth(note.bitmap_resolution) / 3;
                int height = getHeight(note.bitmap_resolution) / 3;
                UoloLogger.info("ImageMediaAdapter", "Loading Resolution W & H: " + note.bitmap_resolution);
                UoloLogger.info("ImageMediaAdapter", "Loading Resolution : " + width + "," + height);

                // This check only logs; the load below runs with the same width and height whether
                // it matches or not. With itemSize 360, a 300 by 200 override matches.
                if ((width == 0 && height == 0) || (width < itemSize && height < itemSize)) {
                    UoloLogger.info("ImageMediaAdapter", "bitmap W | H : zero ");
                }
                requestOptions = requestOptions.override(width, height);
                // The placeholder shows while the bitmap decodes and the error drawable shows if
                // decoding fails; Glide ties the request to the activity's lifecycle.
                Glide.with(activity)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .apply(requestOptions)
                        .error(com.drarobex.notes.commons.R.drawable.ic_error_new)
                        .placeholder(R.drawable.ic_placeholder_new)
                        .load(file)
                        .into(holder.imageView);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Permission is checked on every click. Dexter calls back one of the three
                        // listener methods below, so navigation happens only inside
                        // onPermissionGranted.
                        Dexter.withActivity(activity)
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        // Without an id nothing is opened, and the click only logs
                                        // an error.
                                        if (note.id != null && !note.id.isEmpty()) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("note_id", note.id);
                                            openPreview(bundle);
                                        } else {
                                            UoloLogger.error("ImageMediaAdapter", "note id is not present");
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        // Denial leaves an indefinite snackbar whose Settings
                                        // action opens this app's system details page, where the
                                        // permission can be granted by hand. Request code 1000 is
                                        // what the activity receives in onActivityResult.
                                        Snackbar snackbar = Snackbar
                                                .make(holder.itemView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                                                .setAction("Settings", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                                        activity.startActivityForResult(intent, 1000);
                                                    }
                                                });
                                        snackbar.show();
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        // Continuing the request without a custom explanation lets
                                        // the system permission dialog appear again.
                                        token.continuePermissionRequest();
                                    }
                                })
                                .check();
                    }
                });
            }
        } else if (notes.get(position).note_type == 8) {
            // If the video file is missing, the cell stays as it was cleared above.
            final File file = new File(note.mmpath_local);
            if (file.exists()) {

                // getVideoDuration returns 0 when the player cannot be created, so the label then
                // reads 00:00.
                int videoLength = getVideoDuration(file);
                int seconds = videoLength / 1000;

                // Formatting the duration as a date in UTC makes the time-zone offset zero, so
                // 125000 ms renders as "02:05". Durations of an hour or more add hours, so
                // 3725000 ms renders as "1:02:05".
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                simpleDateFormat.setTimeZone(timeZone);
                String strVideoTime = seconds >= 3600
                        ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
                        : simpleDateFormat.format(new Date(videoLength));

                // A frame decoded from the video file serves as the thumbnail, with a black
                // drawable if Glide cannot decode it. The shared requestOptions are not applied
                // here.
                Glide.with(activity).load(file).error(R.drawable.black_screen).into(holder.imageView);
                holder.videoTime.setText(strVideoTime);
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.videoTime.setVisibility(View.VISIBLE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            Dexter.withActivity(activity)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @SuppressWarnings("TooBroadScope")
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {

                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                                // FileProvider wraps the local path as a content URI
                                                // under the authority packageName + ".provider",
                                                // which must match a provider declared in the
                                                // manifest. If the file lies outside the provider's
                                                // configured paths, getUriForFile throws
                                                // IllegalArgumentException, and the general catch
                                                // handles it.
                                                Uri videoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(note.mmpath_local));
                                                intent.setDataAndType(videoUri, "video/*");
                                                // The read grant lets the receiving player open the
                                                // content URI without storage permission of its own.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                activity.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                Snackbar.make(holder.itemView, "Not able to play the video.", Snackbar.LENGTH_INDEFINITE).show();
                                                UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e);
                                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                            } catch (Exception e) {
                                                Snackbar.make(holder.itemView, "Not able to play the video.", Snackbar.LENGTH_INDEFINITE).show();
                                                UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e);
                                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                            }
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            Snackbar snackbar = Snackbar
                                                    .make(holder.itemView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                                                    .setAction("Settings", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                                            activity.startActivityForResult(intent, 1000);
                                                        }
                                                    });
                                            snackbar.show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    })
                                    .check();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens a MediaPlayer on the file only to read its length in milliseconds. MediaPlayer.create
     * returns null when it cannot prepare the file, so getDuration then throws, the catch logs it,
     * and 0 is returned. The finally block releases any player that was created, on success and on
     * failure alike.
     */
    private int getVideoDuration(File file) {
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(file));
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        } finally {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        return 0;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        recycleItem(holder);
    }

    /**
     * Calls the base Adapter's recycle hook and logs. It does no cleanup of its own, since
     * bindMediaItem resets the holder on each bind.
     */
    public void recycleItem(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        Log.d("ImageMediaAdapter", "onViewRecycled: ");
    }

    /**
     * Starts PreviewActivity from the activity passed to the constructor, with the given extras;
     * the image click passes note_id.
     */
    public void openPreview(Bundle bundle) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Reads the part before the first comma, so "1920,1080" yields 1920. Empty or null yields 0,
     * and text that is not a number throws NumberFormatException.
     */
    private int getWidth(String res) {
        return TextUtils.isEmpty(res) ? 0 : Integer.parseInt(res.split(",")[0]);
    }

    /**
     * Reads the part after the first comma, so "1920,1080" yields 1080. A non-empty value without
     * a comma throws ArrayIndexOutOfBoundsException.
     */
    private int getHeight(String res) {
        return TextUtils.isEmpty(res) ? 0 : Integer.parseInt(res.split(",")[1]);
    }


    /**
     * Keeps the given list by reference and redraws every cell; passing null empties the grid
     * through getItemCount.
     */
    void setNotes(List<Note> images) {
        notes = images;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return notes == null ? 0 : notes.size();
    }


    /**
     * Looks up the thumbnail, the play icon and the duration label once when the cell is created,
     * so binds only update them.
     */
    @SuppressWarnings({"AnonymouslyImplementedInnerClass", "MissingJavadocMethod", "CallToDeprecatedMethod"})
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView, videoIcon;
        private TextView videoTime;

        ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.iv_media_image);
            videoIcon = (ImageView) view.findViewById(R.id.iv_video_ic);
            videoTime = (TextView) view.findViewById(R.id.tv_video_time);
        }
    }
}
