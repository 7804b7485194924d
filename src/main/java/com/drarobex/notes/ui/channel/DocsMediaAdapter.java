/*
 * Shows a list of document notes, each row with a type icon and a file name, and opens the tapped
 * file in another app. The notes come from setNotes, which redraws every row, and
 * onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder. A tap first
 * requests write-storage permission through Dexter. When it is granted, the file is shared through
 * a FileProvider URI with a read grant, and if no app can view it a dialog offers the Play Store.
 * When it is denied, a snackbar links to the app's settings screen.
 */
package com.drarobex.notes.ui.channel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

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
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.NotetypeUtils;

import java.io.File;
import java.util.List;

class DocsMediaAdapter extends RecyclerView.Adapter {

    /**
     * Host used for the permission request, the FileProvider authority, dialogs and starting
     * viewer or store activities; row taps do nothing while it is null.
     */
    private Activity activity;
    /**
     * Null until setNotes is called; getItemCount treats null as empty, while bindHolder expects a
     * list to be present.
     */
    public List<Note> notes;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place rows are built, and it always
        // builds this adapter's ViewHolder.
        bindHolder((DocsMediaAdapter.ViewHolder)holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    DocsMediaAdapter(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    public ViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so that RecyclerView adds the row itself while still
        // using the parent's layout params.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.doc_media_item, parent, false);

        return new DocsMediaAdapter.ViewHolder(view);
    }

    public void bindHolder(@NonNull final ViewHolder holder, int position) {

        Note note = notes.get(position);
        // mmpath_local is the on-device path; File's constructor throws NullPointerException if it
        // is null.
        final File file = new File(note.mmpath_local);

        // Reads the same note again by position, so this equals note.file_name.
        final String fileName = notes.get(position).file_name;

        // When the local file is missing, the row's icon, name and click listener are cleared.
        if (file.exists()) {

            holder.icon.setImageDrawable(
                    NotetypeUtils.getFileIcon(App.getInstance(), note.extension_type));
            holder.nameView.setText(fileName);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the activity before use, since Dexter, FileProvider and startActivity
                    // below all need it.
                    if (activity != null) {
                        Dexter.withActivity(activity)
                                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        // permission is granted
                                        File file = new File(note.mmpath_local);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The authority is the package name plus ".provider", so a
                                        // package a.b gives a.b.provider; getUriForFile throws if
                                        // no FileProvider with that authority covers the file's
                                        // path.
                                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                                        intent.setDataAndType(fileUri, NotetypeUtils.getFileMimeType(note.extension_type));
                                        // Without this flag the receiving viewer could not read
                                        // the content URI.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        PackageManager packageManager = activity.getPackageManager();
                                        // Looks for at least one app that can handle the intent
                                        // before starting it, so a missing viewer leads to the
                                        // download dialog instead of an ActivityNotFoundException.
                                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                                        boolean isIntentSafe = activities.size() > 0;
                                        if (isIntentSafe) {
                                            try {
                                                // Any failure while starting the viewer is logged
                                                // locally and to Crashlytics instead of crashing the
                                                // app.
                                                activity.startActivity(intent);
                                            } catch (Exception e) {
                                                UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e);
                                                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                            }
                                        } else {
                                            showNoViewerDialog(note.extension_type);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        // The indefinite snackbar stays on screen until the user
                                        // acts on it or it is dismissed.
                                        Snackbar.make(holder.itemView, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE)
                                                .setAction("Settings", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Build intent that displays the App settings screen.
                                                        Intent intent = new Intent();
                                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        Uri uri = Uri.fromParts("package",
                                                                activity.getPackageName(), null);
                                                        intent.setData(uri);
                                                        // Opens this app's details page in system settings,
                                                        // where the permission can be granted by hand; the
                                                        // activity receives the result under request code
                                                        // 1000.
                                                        activity.startActivityForResult(intent, 1000);
                                                    }
                                                }).show();
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        // Continues straight to the system prompt without showing
                                        // any rationale first.
                                        token.continuePermissionRequest();
                                    }
                                }).check();
                    }
                }
            });

        } else {
            // Clearing all three keeps a recycled row from showing the previous note's icon and
            // name or opening its file.
            holder.icon.setImageDrawable(null);
            holder.nameView.setText(null);
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Stores the given list reference as is and redraws all rows, so later changes to that list
     * show only after another notify.
     */
    void setNotes(List<Note> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }


    /**
     * Builds the title and message from the type label; for example, a label of "PDF" gives "PDF
     * Reader" and "No PDF Viewer Found.".
     */
    private void showNoViewerDialog(final String extension_type) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitleText(NotetypeUtils.getFileTypeLabel(extension_type) + " Reader");
        dialog.setDescription("No " + NotetypeUtils.getFileTypeLabel(extension_type) + " Viewer Found.");
        dialog.setPositiveButton("Download Now", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Dismisses first, then opens the store page for the package NotetypeUtils gives
                // for this file type.
                openPlayStore(NotetypeUtils.getFilePackageName(extension_type));
            }
        });
        dialog.setNegativeButton("Later", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        // Showing the dialog can throw, so the exception is logged instead of being passed up.
        try {
            dialog.show();
        }catch (Exception e) {
            UoloLogger.errorWithException("ImageMediaAdapter","Exception in dialog box", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    private void openPlayStore(String packageName) {
        // Tries the market scheme first; if no store app handles it, the catch retries with the
        // web store URL, and a failure there is only logged.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(goToMarket);
        } catch (Exception e) {
            UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e2) {
                UoloLogger.errorWithException("ImageMediaAdapter", "Exception", e2);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e2, null).toString()));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero before setNotes is called, so the list draws empty instead of failing.
        return (notes == null)?0:notes.size();
    }


    /**
     * Holds the icon and name views, looked up once for each inflated row and reused on every
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_doc_type_image);

            nameView= itemView.findViewById(R.id.text_doc_name);

        }
    }
}
