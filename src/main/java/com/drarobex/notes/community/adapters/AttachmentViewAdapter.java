/*
 * Shows the attachments of a question from a list of paths, turning each path into an Attachment
 * through CommunityUtils at bind time. Image attachments (attachtype 1) are previewed straight
 * from relpath with Picasso and open in GalleryView; other types show an icon for their extension.
 * Each row is then put in one of two states by whether the file at localpath exists. In the
 * download state, a tap checks storage permission and fetches relpath to a local destination. In
 * the open state, a tap shows the file in KnitPreviewImageActivity or an outside viewer. A
 * finished download saves the new localpath through AttachmentRepository and switches the row to
 * the open state.
 */
package com.drarobex.notes.community.adapters;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.AttachmentRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Attachment;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.community.KnitPreviewImageActivity;
import com.drarobex.notes.ui.community.QuestionAttachmentView;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.GalleryView;
import com.drarobex.notes.utils.KnitAttachmentUtils;
import com.drarobex.notes.utils.NotetypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentViewAdapter extends RecyclerView.Adapter<AttachmentViewAdapter.ViewHolder> {

    private QuestionAttachmentView attachmentView;
    /**
     * Paths owned by this adapter. setItems copies into it, so later changes to the caller's list
     * are not seen.
     */
    private List<String> paths;

    public AttachmentViewAdapter(QuestionAttachmentView attachmentView) {
        this.attachmentView = attachmentView;
        paths = new ArrayList<>();
    }

    /**
     * Replaces the content. A null list simply empties the adapter.
     */
    public void setItems(List<String> paths) {
        this.paths.clear();
        if (paths != null)
            this.paths.addAll(paths);
        notifyDataSetChanged();
    }


    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_doc_attachment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The Attachment is rebuilt from the path on each bind, and startDownload writes a new
        // localpath into this object.
        final String path = paths.get(position);
        final Attachment attachment = CommunityUtils.getAttachment(attachmentView.getContext(), path);
        // Every visibility is reset before branching because holders are recycled between image
        // rows and document rows.
        holder.previewImage.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.GONE);
        holder.attachmentText.setVisibility(View.VISIBLE);
        holder.attachmentImage.setVisibility(View.VISIBLE);
        // Image rows hide the icon and title and show the full preview. contentLayout stays
        // hidden, so only the preview can be tapped.
        if (attachment.attachtype == 1) {
            //Its an image
            holder.attachmentImage.setVisibility(View.GONE);
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.attachmentImage.setImageDrawable(attachmentView.getContext().getResources().getDrawable(R.drawable.img_default));
            // The preview loads from relpath, not localpath, so it appears even before a download.
            Picasso.get().load(attachment.relpath)
                    .placeholder(attachmentView.getActivityContext().getResources().getDrawable(R.drawable.img_default))
                    .into(holder.previewImage);
            holder.attachmentText.setVisibility(View.GONE);
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The gallery receives a one-item list with selection 0.
                        // FLAG_ACTIVITY_NEW_TASK is set because the start uses getContext(), which
                        // need not be an activity context.
                        ArrayList<String> items = new ArrayList<String>();
                        items.add(attachment.relpath);
                        Intent intent = new Intent(attachmentView.getContext(), GalleryView.class);
                        intent.putExtra("items", items);
                        intent.putExtra("selection", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        attachmentView.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Document icons are matched on ext case-insensitively: pdf, then doc or docx, and
            // anything else gets a generic icon.
            holder.contentLayout.setVisibility(View.VISIBLE);
            String type = attachment.ext;
            Log.e("EXTENSION",type);
            if (type.equalsIgnoreCase("pdf")) {
                holder.attachmentImage.setImageDrawable(attachmentView.getContext().getResources().getDrawable(R.drawable.icon_doc_pdf));
            } else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") ) {
                holder.attachmentImage.setImageDrawable(attachmentView.getContext().getResources().getDrawable(R.drawable.icon_doc_word));
            } else {
                holder.attachmentImage.setImageDrawable(attachmentView.getContext().getResources().getDrawable(R.drawable.icon_doc_file));
            }

        }
        holder.attachmentText.setText(attachment.name);
        // The row state depends only on whether the file at localpath is present. A record whose
        // file has been deleted falls back to the download state.
        if (!KnitAttachmentUtils.fileExists(attachment.localpath)) {
            holder.setupDownload(attachment);

        } else {
            holder.setupOpen(attachment);
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }


    /**
     * Each row shows at most one of the download, progress and error layouts. setupDownload,
     * showProgress, showError and setupOpen switch between them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        View contentLayout;
        View errorLayout;
        View progressLayout;
        View downloadLayout;
        ImageView attachmentImage;
        TextView attachmentText;
        ImageView previewImage;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            contentLayout = itemView.findViewById(R.id.knit_attachment_contentlayout);
            errorLayout = itemView.findViewById(R.id.knit_attachment_error_layout);
            progressLayout = itemView.findViewById(R.id.knit_attachment_progresslayout);
            downloadLayout = itemView.findViewById(R.id.knit_attachment_downloadlayout);
            attachmentImage = (ImageView) itemView.findViewById(R.id.knit_attachment_imageview);
            previewImage = (ImageView) itemView.findViewById(R.id.contentImage);
            attachmentText = (TextView) itemView.findViewById(R.id.knit_attachment_textview);
        }

        /**
         * Clears any open tap left from an earlier bind, since a recycled holder may have been in
         * the open state, and then shows only the download layout.
         */
        public void setupDownload(final Attachment attachment) {
            rootView.setOnClickListener(null);
            downloadLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Dexter checks WRITE_EXTERNAL_STORAGE on each tap. The download starts only
                    // when permission is granted, so nothing is fetched while it is missing.
                    Dexter.withActivity(attachmentView.getActivity())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    if (response.getPermissionName().equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        startDownload(attachment);
                                    }
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // On denial, a Snackbar stays on screen until dismissed. Its
                                    // Settings action opens this app's details page via
                                    // startActivityForResult with request code 1000.
                                    Snackbar snackbar = Snackbar.make(v, R.string.storage_permission, Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", attachmentView.getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            attachmentView.getActivity().startActivityForResult(intent, 1000);
                                        }
                                    });
                                    snackbar.show();
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    // The permission request goes on without showing an
                                    // explanation first.
                                    token.continuePermissionRequest();
                                }
                            }).check();

                }
            });
        }


        /**
         * Hides the download and error layouts while the transfer runs. The onProgress callback
         * below leaves this view unchanged.
         */
        public void showProgress() {
            downloadLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }

        public void showError() {
            downloadLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }

        /**
         * Hides all three state layouts and makes the whole row tappable.
         */
        public void setupOpen(final Attachment attachment) {
            downloadLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UoloLogger.info("AttachmentViewAdapter", "Hiding all layouts and adding click listener");
                    // Downloaded images open in KnitPreviewImageActivity from localpath.
                    // setLoading(false) on the attachment view runs before either activity start.
                    if (attachment.attachtype == 1) {
                        Intent intent = new Intent(attachmentView.getActivityContext(), KnitPreviewImageActivity.class);
                        intent.putExtra("path", attachment.localpath);
                        attachmentView.setLoading(false);
                        attachmentView.getActivityContext().startActivity(intent);
                    } else {
                        File file = new File(attachment.localpath);
                        // Documents launch with a FileProvider content URI under the package name
                        // plus ".provider", a MIME type taken from ext, and read permission for
                        // the viewer.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            intent.setDataAndType(
                                    FileProvider.getUriForFile(App.getInstance(), App.getInstance().getApplicationContext().getPackageName() + ".provider", file),
                                    NotetypeUtils.getFileMimeType(attachment.ext));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            List<ResolveInfo> list = App.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                            // When no activity resolves, a dialog offers a viewer from the store
                            // instead of starting the intent.
                            if (list.size() > 0) {
                                try {
                                    attachmentView.setLoading(false);
                                    attachmentView.getActivityContext().startActivity(intent);
                                } catch (Exception ex) {
                                    UoloLogger.errorWithException("AttachmentViewAdapter", "Exception", ex);
                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));

                                }
                            } else {
                                showOpenFailureDialog(attachment.ext);
                            }
                        }
                        catch (Exception ex){
                            // Reached when building the URI or the MIME type throws; the user sees
                            // a short toast.
                            Toast.makeText(App.getInstance(), "Unable to open file", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        /**
         * Title and text come from KnitAttachmentUtils.getTypeName(extension). "Download" closes
         * the dialog before opening the store page for the package mapped to the extension, and
         * "Later" only closes it.
         */
        public void showOpenFailureDialog(final String extension){
            final CustomDialog dialog = new CustomDialog(attachmentView.getActivityContext());
            dialog.setTitleText(KnitAttachmentUtils.getTypeName(extension)+" Reader");
            dialog.setDescription("No "+KnitAttachmentUtils.getTypeName(extension) + " Viewer Found.");
            dialog.setPositiveButton("Download", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openInMarket(KnitAttachmentUtils.getAppPackageName(extension));
                }
            });
            dialog.setNegativeButton("Later", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // A failed show is logged and reported instead of crashing the tap.
            try{
                dialog.show();
            }catch (Exception ex){
                UoloLogger.errorWithException("AttachmentViewAdapter", "Exception in dialog box", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
            }
        }


        /**
         * Fetches relpath to a local file and moves the row through the progress state to either
         * the open state or the error state.
         */
        public void startDownload(final Attachment attachment) {
            UoloLogger.info("AttachmentViewAdapter", "adding download listener");
            // A new manager is made for each download and released in both the completion and the
            // failure callback.
            final ThinDownloadManager downloadManager = new ThinDownloadManager(4);
            // The bound path is captured now so the callbacks can tell whether this holder still
            // shows the same attachment. Example: a download starts on row 3 for path A, then the
            // holder is recycled to row 7 with path B. On completion paths.get(7) is B, which does
            // not equal A, so row 7 is left alone.
            final int startPosition = getAdapterPosition();
            final String boundPath = startPosition != RecyclerView.NO_POSITION ? paths.get(startPosition) : null;
            Uri downloadUri = Uri.parse(attachment.relpath);
            // localpath is set to the destination built from the name before the request starts.
            // The in-memory attachment therefore points at the new file even if the download later
            // fails.
            attachment.localpath = KnitAttachmentUtils.getDestinationPath(attachment.name);
            Uri destinationUri = Uri.parse(attachment.localpath);
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                    .setRetryPolicy(new DefaultRetryPolicy())
                    .setDestinationURI(destinationUri)
                    .setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadListener(new DownloadStatusListener() {
                        @Override
                        public void onDownloadComplete(int id) {
                            UoloLogger.debug("AttachmentViewAdapter", attachment.relpath + "downloaded");
                            // The updated localpath is saved first, then this row switches to the
                            // open state if it still shows the same item.
                            new AttachmentRepository(attachmentView.getContext()).update(attachment);
                            downloadManager.release();
                            int pos = getAdapterPosition();
                            // All four checks are needed. A null path or NO_POSITION means the
                            // holder is detached, and the size test stops paths.get from throwing
                            // if setItems has shrunk the list.
                            if (boundPath != null && pos != RecyclerView.NO_POSITION && pos < paths.size() && boundPath.equals(paths.get(pos))) {
                                setupOpen(attachment);
                            }
                        }

                        @Override
                        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                            UoloLogger.debug("AttachmentViewAdapter", attachment.relpath + " failed Errorcode :: " + errorCode + " " + "ErrorMessage :: " + errorMessage);
                            downloadManager.release();
                            // The error layout replaces the progress layout if the row still shows
                            // the same item. This method sets no retry listener on it.
                            int pos = getAdapterPosition();
                            if (boundPath != null && pos != RecyclerView.NO_POSITION && pos < paths.size() && boundPath.equals(paths.get(pos))) {
                                showError();
                            }

                        }

                        @Override
                        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                        }
                    });

            // The progress layout is shown before the request is queued, which hides the download
            // layout so it cannot be tapped again while the transfer runs.
            showProgress();
            downloadManager.add(downloadRequest);
        }

        /**
         * Tries the market: scheme first, then the web store URL if no app handles it. A second
         * failure is only logged.
         */
        private void openInMarket(String appPackageName) {
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                attachmentView.getActivityContext().startActivity(goToMarket);
            } catch (Exception e) {
                UoloLogger.errorWithException("AttachmentViewAdapter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                try {
                    attachmentView.getActivityContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception ex) {
                    UoloLogger.errorWithException("AttachmentViewAdapter", "Exception", ex);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
                }
            }

        }
    }


}
