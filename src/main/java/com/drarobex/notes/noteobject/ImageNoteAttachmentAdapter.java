/*
 * A RecyclerView adapter that shows image note objects as attachment thumbnails, all with the
 * single view type 1, inflated from the layout id given to the constructor. Each bound row shows
 * the object's bitmap and passes image clicks and remove-button clicks, with the row's position,
 * to an optional callback. A null list is replaced by an empty one in the constructor.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.utils.ImageNoteAttachmentRecyclerViewCallback;

import java.util.ArrayList;
import java.util.List;

public class ImageNoteAttachmentAdapter extends RecyclerView.Adapter {

    private List<ImageNoteObject> items;
    private Context context;
    private int layoutResId;
    private LayoutInflater inflater;
    private ImageNoteAttachmentRecyclerViewCallback callback;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this class's ViewHolder.
        ViewHolder holder1 = (ViewHolder) holder;
        bindViewHolder(holder1, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ImageNoteAttachmentAdapter(Context context, int layoutResId, List<ImageNoteObject> items)
    {
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;

        if (this.items == null) {
            this.items = new ArrayList<ImageNoteObject>();
        }

        // The inflater is taken once from the given context and reused for every row.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v;

        if (viewType == 1) {
            v = inflater.inflate(layoutResId, parent, false);
        } else {
            // getItemViewType returns 1 for every position, so any other type reaching this point
            // throws.
            throw new RuntimeException("invalid view type: " + viewType);
        }

        return new ViewHolder(v, viewType);
    }

    public void bindViewHolder(final ViewHolder holder, final int position) {

        // The listeners below report the position passed to this bind, so the callback gets the
        // index this row had when it was last bound.
        ImageNoteObject object = items.get(position);
        Bitmap bitmap = object.getBitmap();

        // With a null bitmap the image, the image click and the remove button click are cleared.
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
            // A plain click on the image is reported through onAttachmentLongClicked.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onAttachmentLongClicked(position);
                    }
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        callback.onAttachmentRemoved(position);
                    }
                }
            });
        } else {
            // Holders are reused, so clearing keeps a row from showing the previous item's image
            // or firing its listeners.
            holder.imageView.setImageBitmap(null);
            holder.imageView.setOnClickListener(null);
            holder.removeButton.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gives the same result as getItemCount, since the constructor never leaves items null.
     */
    public int countItems() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public void setCallback(ImageNoteAttachmentRecyclerViewCallback callback) {
        this.callback = callback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        private ImageView removeButton;

        /**
         * Views are looked up only for type 1. The layout must contain image_view and iv_remove,
         * or the fields are null and binding throws NullPointerException.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 1) {
                imageView = (ImageView) itemView.findViewById(R.id.image_view);
                removeButton = (ImageView) itemView.findViewById(R.id.iv_remove);
            }
        }
    }
}
