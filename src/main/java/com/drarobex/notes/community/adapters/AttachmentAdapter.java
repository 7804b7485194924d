/*
 * Lists the files a user has attached while asking a question, shows a thumbnail or document icon
 * and a name for each, and lets the user open or remove them. addAttachment puts each new item at
 * the front and, for image extensions, first drops one earlier image item; removeAttachment
 * deletes by position; both redraw the whole list. Throughout, an item's getThumbnailUrl() is read
 * as its file extension, and getSize() == 1 marks a local image. Tapping a row opens an image in
 * an in-app preview and any other file through an external viewer, offering the store when no
 * viewer is installed.
 */
package com.drarobex.notes.community.adapters;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.AttachmentItem;
import com.drarobex.notes.ui.community.AskQuestionView;
import com.drarobex.notes.ui.community.KnitPreviewImageActivity;
import com.drarobex.notes.utils.KnitAttachmentUtils;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.TypefaceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {

    /**
     * Live list returned by getAttachments, so callers see, and can change, the same items shown
     * here.
     */
    private List<AttachmentItem> attachments;
    private AskQuestionView questionView;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public AttachmentAdapter(AskQuestionView askQuestionView) {
        questionView = askQuestionView;
        attachments = new ArrayList<>();
    }

    /**
     * If the new item has an image extension (jpg, jpeg, gif or png, in any case), the first
     * earlier item with one of those extensions is removed before the new one goes to the front.
     * With [pdf, png] and a new jpg, png is removed and the list becomes [jpg, pdf]; with [pdf]
     * and a new docx, it becomes [docx, pdf]. The final full refresh redraws every row after the
     * single removal notice.
     */
    public void addAttachment(AttachmentItem item) {
        String type = item.getThumbnailUrl();
        if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("gif") || type.equalsIgnoreCase("png")) {
            for (int i = 0; i < attachments.size(); i++) {
                String type2 = attachments.get(i).getThumbnailUrl();
                if (type2.equalsIgnoreCase("jpg") || type2.equalsIgnoreCase("jpeg") || type2.equalsIgnoreCase("gif") || type2.equalsIgnoreCase("png")) {
                    attachments.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }
        attachments.add(0, item);
        notifyDataSetChanged();
    }

    /**
     * Logs the index and deletes that item; an index outside the list throws.
     */
    public void removeAttachment(int position) {
        Log.e("REMOVE AT", position + "");
        attachments.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<AttachmentItem> getAttachments() {

        return attachments;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_ask_a_question_doc_attatchment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Items flagged as local images are loaded by Picasso from their file path, with the default
     * image as placeholder. Other items get a fixed icon chosen by extension: one for pdf, one for
     * doc or docx, and a generic file icon for anything else.
     */
    public void bindViewHolder(ViewHolder holder, final int position) {
        AttachmentItem item = attachments.get(position);

        if (item.getSize() == 1) {
            File imageFile = new File(item.getUrl());
            // Setting the default drawable first clears any thumbnail left by the item this holder
            // showed before, before Picasso starts.
            holder.thumbnailView.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.img_default));
            Picasso.get().load(imageFile).placeholder(questionView.getActivityContext().getResources().getDrawable(R.drawable.img_default)).into(holder.thumbnailView);
        } else {
            String type = item.getThumbnailUrl();
            if (type.equalsIgnoreCase("pdf")) {
                holder.thumbnailView.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_pdf));
            } else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
                holder.thumbnailView.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_word));
            } else {
                holder.thumbnailView.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_file));
            }

        }
        holder.nameView.setText(item.getTitle());

        holder.setupClickListener(item);
        // position is captured at bind time; it stays correct because every change to the list
        // calls notifyDataSetChanged, which rebinds every row with its current position.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAttachment(position);
            }
        });

    }


    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View contentLayout;
        ImageView thumbnailView;
        TextView nameView;
        View cancelButton;
        Typeface typefaceRegular, typefaceMedium, typefaceBold;
        View rootView;

        public ViewHolder(View root) {
            super(root);
            this.rootView = root;
            initTypefaces();
            contentLayout = root.findViewById(R.id.contentlayout);
            thumbnailView = (ImageView) root.findViewById(R.id.knit_attachment_imageview);
            nameView = (TextView) root.findViewById(R.id.knit_attachment_textview);
            cancelButton = root.findViewById(R.id.btnCancelAttachment);
        }

        /**
         * The numbers passed to TypefaceUtils choose the styles; typefaceBold and typefaceMedium
         * are handed to the dialog builder in showOpenFailedDialog.
         */
        public void initTypefaces() {
            typefaceBold = TypefaceUtils.getTypeface(questionView.getContext(), 1);
            typefaceMedium = TypefaceUtils.getTypeface(questionView.getContext(), 5);
            typefaceRegular = TypefaceUtils.getTypeface(questionView.getContext(), 3);

        }


        /**
         * Image items open in KnitPreviewImageActivity with the file path as the "path" extra.
         * Other files are shared through the app's FileProvider, whose authority is the package
         * name plus ".provider", with a MIME type derived from the extension and read permission
         * granted to the receiving app.
         */
        public void setupClickListener(final AttachmentItem item) {
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening a file
                    if (item.getSize() == 1) {
                        // If it is an image (local)
                        Intent intent = new Intent(questionView.getActivityContext(), KnitPreviewImageActivity.class);
                        intent.putExtra("path", item.getUrl());
                        questionView.getActivityContext().startActivity(intent);
                    } else {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        File file = new File(item.getUrl());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            Uri uri = FileProvider.getUriForFile(App.getInstance(), App.getInstance().getApplicationContext().getPackageName() + ".provider", file);
                            i.setDataAndType(uri, NotetypeUtils.getFileMimeType(item.getThumbnailUrl()));
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Asking the package manager first means a missing viewer leads to the
                            // store dialog instead of a failed start; a start that still throws is
                            // only logged and reported.
                            List<ResolveInfo> apps = App.getInstance().getPackageManager().queryIntentActivities(i, 0);

                            if (apps.size() > 0) {
                                try {
                                    questionView.getActivityContext().startActivity(i);

                                } catch (Exception e) {

                                    UoloLogger.errorWithException("AttachmentAdapter", "Exception", e);

                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                                }

                            } else {
                                showOpenFailedDialog(item.getThumbnailUrl());
                            }

                        } catch (Exception e) {

                            // getUriForFile throws when the file lies outside the provider's
                            // configured paths; that and any other failure in this block end in a
                            // short toast.
                            Toast.makeText(App.getInstance(), "Unable to open file", Toast.LENGTH_SHORT).show();
                        }


                    }

                }
            });
        }

        /**
         * Names the file type in the title and message. The positive button sends the user to the
         * store page of the package that KnitAttachmentUtils gives for this type, and the negative
         * button just closes the dialog.
         */
        public void showOpenFailedDialog(String type) {

            MaterialDialog dialog = new MaterialDialog.Builder(questionView.getActivityContext())
                    .title(KnitAttachmentUtils.getTypeName(type) + " Reader")
                    .content("No " + KnitAttachmentUtils.getTypeName(type) + " Viewer Found.")
                    .typeface(typefaceBold, typefaceMedium)
                    .positiveText("Download Now")
                    .negativeText("Later")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            openInStore(KnitAttachmentUtils.getAppPackageName(type));

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                        }

                    }).build();
            // A failure to show the dialog is logged and reported rather than thrown to the click
            // handler.
            try {
                dialog.show();
            } catch (Exception e) {

                UoloLogger.errorWithException("AttachmentAdapter", "Exception in dialog box", e);

                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }
        }

        /**
         * Tries the store app's market link first. If no activity handles it, the exception is
         * logged and the same package is opened through the store's web page; a second failure is
         * only logged.
         */
        private void openInStore(String packageName) {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                questionView.getActivityContext().startActivity(goToMarket);
            } catch (Exception e) {

                UoloLogger.errorWithException("AttachmentAdapter", "Exception", e);

                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                try {
                    questionView.getActivityContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } catch (Exception e1) {

                    UoloLogger.errorWithException("AttachmentAdapter", "Exception", e1);

                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e1, null).toString()));

                }
            }
        }
    }
}
