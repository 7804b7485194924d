/*
 * Keeps the attachments picked for a reply and shows each one as a row with an icon, a title, a
 * cancel button and a tap action. An item whose getSize() is 1 is handled as a local image:
 * Picasso loads it into the row, and a tap opens KnitPreviewImageActivity. Any other item gets an
 * icon chosen from the extension held in getThumbnailUrl(), and a tap hands the file to an outside
 * viewer through a FileProvider URI. addAttachment keeps at most one image in the list, and the
 * AskQuestionView passed in supplies every context the adapter uses.
 */
package com.drarobex.notes.community.adapters;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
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

public class AttachmentReplyAdapter extends RecyclerView.Adapter<AttachmentReplyAdapter.ViewHolder> {

    /**
     * Backing list with the newest item first, because addAttachment inserts at index 0. getItems
     * exposes this same list object.
     */
    private List<AttachmentItem> items;
    private AskQuestionView questionView;

    public AttachmentReplyAdapter(AskQuestionView questionView) {
        this.questionView = questionView;
        items = new ArrayList<>();
    }

    /**
     * Inserts at the top and keeps at most one image. Here getThumbnailUrl() holds the extension
     * and must be non-null. Example: with items [png, pdf], adding a jpg removes the png at index
     * 0, leaving [pdf], then inserts to give [jpg, pdf]. A non-image item never removes anything,
     * so several documents, even the same one twice, can sit side by side.
     */
    public void addAttachment(AttachmentItem item) {
        String type = item.getThumbnailUrl();
        //We have only one image at any point of time
        if (type.equalsIgnoreCase("jpg") ||
                type.equalsIgnoreCase("jpeg") ||
                type.equalsIgnoreCase("gif") ||
                type.equalsIgnoreCase("png")) {

            // Stops at the first image found, since the rule above allows at most one.
            for (int index = 0; index < items.size(); index++) {
                String existingType = items.get(index).getThumbnailUrl();
                if (existingType.equalsIgnoreCase("jpg") ||
                        existingType.equalsIgnoreCase("jpeg") ||
                        existingType.equalsIgnoreCase("gif") ||
                        existingType.equalsIgnoreCase("png")) {
                    items.remove(index); //Trying to remove the existing attachment image
                    notifyItemRemoved(index);
                    break;
                }
            }
        }
        items.add(0, item);
        // A full refresh follows because the insert at 0 shifts every position after the earlier
        // removal notice.
        notifyDataSetChanged();
    }

    /**
     * position must be a current index, or List.remove throws IndexOutOfBoundsException. The
     * cancel button meets this by passing getAdapterPosition().
     */
    public void removeAttachment(int position){
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns the live list, not a copy, so a caller that edits it must notify the adapter itself.
     */
    public List<AttachmentItem> getItems() {
        return items;
    }


    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_reply_doc_attatchment, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Defers to the base class, so every row uses the one layout inflated in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final AttachmentItem item = items.get(position);
        // Images load from the local file at getUrl(). The default drawable is set first so a
        // recycled row does not show the previous row's picture while Picasso works.
        if (item.getSize() == 1) {
            //Its an image
            File file = new File(item.getUrl());
            holder.attachmentImage.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.img_default));
            Picasso.get().load(file)
                    .placeholder(questionView.getActivityContext().getResources().getDrawable(R.drawable.img_default))
                    .into(holder.attachmentImage);
        } else {
            // Document icons are chosen by a case-insensitive match: pdf, then doc or docx, and
            // every other extension gets the generic file icon.
            String type = item.getThumbnailUrl();
            if (type.equalsIgnoreCase("pdf")) {
                holder.attachmentImage.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_pdf));
            } else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") ) {
                holder.attachmentImage.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_word));
            } else {
                holder.attachmentImage.setImageDrawable(questionView.getContext().getResources().getDrawable(R.drawable.icon_doc_file));
            }

        }
        holder.attachmentText.setText(item.getTitle());
        // The tap listener is rebound on each bind so it always acts on this row's item.
        holder.bindItemClick(item);
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed to onBindViewHolder goes stale once earlier rows are
                // removed, so the live position is read at click time. NO_POSITION means the row
                // is already gone, and the click is ignored.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    removeAttachment(current);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Holds the row views. As an inner class it reaches questionView for its contexts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        View contentLayout;
        ImageView attachmentImage;
        TextView attachmentText;
        Typeface typefaceSmall;
        Typeface typefaceMedium;
        Typeface typefaceLarge;
        View cancelButton;


        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // Typefaces are loaded once per holder. typefaceSmall and typefaceLarge are passed to
            // the no-viewer dialog.
            loadTypefaces();
            contentLayout = itemView.findViewById(R.id.contentlayout);
            attachmentImage = (ImageView) itemView.findViewById(R.id.knit_attachment_imageview);
            attachmentText = (TextView) itemView.findViewById(R.id.knit_attachment_textview);
            cancelButton = itemView.findViewById(R.id.btnCancelAttachment);
        }

        public void loadTypefaces() {
            typefaceSmall = TypefaceUtils.getTypeface(questionView.getContext(), 1);
            typefaceLarge = TypefaceUtils.getTypeface(questionView.getContext(), 5);
            typefaceMedium = TypefaceUtils.getTypeface(questionView.getContext(), 3);
        }

        /**
         * Sets the tap action for the content area. The cancel button is wired separately in
         * onBindViewHolder.
         */
        public void bindItemClick(final AttachmentItem item) {

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getSize() == 1) {
                        Intent intent = new Intent(questionView.getActivityContext(), KnitPreviewImageActivity.class);
                        intent.putExtra("path", item.getUrl());
                        questionView.getActivityContext().startActivity(intent);
                    } else {
                        // Non-images open through ACTION_VIEW on a content URI. Its authority is
                        // the package name plus ".provider", its type is the MIME type looked up
                        // from the extension, and read permission is granted to the receiving app.
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        File file = new File(item.getUrl());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            intent.setDataAndType(
                                    FileProvider.getUriForFile(App.getInstance(), App.getInstance().getApplicationContext().getPackageName() + ".provider", file),
                                    NotetypeUtils.getFileMimeType(item.getThumbnailUrl()));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The intent is started only when some activity can take it. An empty
                            // list leads to a dialog offering a store link instead.
                            List<ResolveInfo> list = App.getInstance().getPackageManager().queryIntentActivities(intent, 0);
                            if (list.size() > 0) {
                                try {
                                    questionView.getActivityContext().startActivity(intent);
                                } catch (Exception ex) {
                                    UoloLogger.errorWithException("AttachmentAdapter", "Exception", ex);
                                    // A failure to start the viewer is logged and sent to
                                    // Crashlytics, and the tap does nothing visible.
                                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));

                                }
                            } else {
                               showOpenFailureDialog(item.getThumbnailUrl());
                            }
                        }catch (Exception ex){
                            // Reached when building the URI or MIME type throws, for example when
                            // FileProvider rejects a file outside its configured paths.
                            Toast.makeText(App.getInstance(), "Unable to open file", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }

        /**
         * Offers to install a viewer for the extension. Title and text use the type name from
         * KnitAttachmentUtils, and "Download Now" opens the store page for the package it maps the
         * extension to.
         */
        public void showOpenFailureDialog(final String extension){
            final MaterialDialog dialog = new MaterialDialog.Builder(questionView.getActivityContext())
                    .title(KnitAttachmentUtils.getTypeName(extension)+" Reader")
                    .content("No "+KnitAttachmentUtils.getTypeName(extension) + " Viewer Found.")
                    .typeface(typefaceSmall,typefaceLarge)
                    .positiveText("Download Now")
                    .negativeText("Later")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            openInMarket(KnitAttachmentUtils.getAppPackageName(extension));
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                        }
                    })
                    .build();

            // A failed show is logged and reported instead of letting the tap crash.
            try{
                dialog.show();
            }catch (Exception ex){
                UoloLogger.errorWithException("AttachmentAdapter", "Exception in dialog box", ex);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
            }
        }

        /**
         * Tries the market: scheme first. If no app handles it, the web store page is tried, and a
         * second failure is only logged.
         */
        private void openInMarket(String appPackageName) {
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                questionView.getActivityContext().startActivity(goToMarket);
            } catch (Exception e) {
                UoloLogger.errorWithException("AttachmentAdapter", "Exception", e);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));

                try {
                    questionView.getActivityContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (Exception ex) {
                    UoloLogger.errorWithException("AttachmentAdapter", "Exception", ex);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
                }
            }

        }
    }


}
