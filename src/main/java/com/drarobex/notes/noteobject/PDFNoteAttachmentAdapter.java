/*
 * Shows a list of PDFNoteObject attachments in a RecyclerView, inflating one row layout per item.
 * Each row shows an icon chosen from the item's aux text, which holds its extension. Two clicks
 * report the row position to an optional callback: the icon for selection and the remove button
 * for toggling. Only view type 1 exists: getItemViewType returns it for every position, and
 * createItemViewHolder throws for any other type.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.utils.NotetypeUtils;
import com.drarobex.notes.utils.PDFNoteAttachmentRecyclerViewCallback;

import java.util.ArrayList;
import java.util.List;

public class PDFNoteAttachmentAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Never null after construction, because a null list passed in is replaced with an empty one.
     */
    private List<PDFNoteObject> items;
    /**
     * Layout inflated for every row. It must contain the image_view and iv_remove ImageViews that
     * the ViewHolder looks up.
     */
    private int layoutId;
    private LayoutInflater inflater;
    /**
     * Optional; both click handlers do nothing while it is null.
     */
    private PDFNoteAttachmentRecyclerViewCallback callback;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindView((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public PDFNoteAttachmentAdapter(Context context, int layoutId, List<PDFNoteObject> items) {
        this.context=context;
        this.layoutId=layoutId;
        this.items=items;

        if(this.items==null)
            this.items=new ArrayList<>();

        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Accepts only type 1, matching getItemViewType; any other value throws a RuntimeException
     * that names the type.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch(viewType) {
            case 1:
                view = inflater.inflate(layoutId, parent, false);
                return new ViewHolder(view, viewType);
            default:
                throw new RuntimeException("invalid view type: "+String.valueOf(viewType));
        }
    }

    /**
     * The listeners capture the position passed in at bind time, so a click reports that index
     * until the row is bound again.
     */
    public void bindView(ViewHolder holder, final int position) {
        PDFNoteObject model = items.get(position);
        UoloLogger.info("PDFNoteAttachmentAdapter","Extension :: "+model.getAuxText());
        // The icon depends on the aux text, which PDFNoteObject sets to pdf for note type 7 and to
        // the stored extension otherwise.
        holder.imageView.setImageDrawable(NotetypeUtils.getFileIcon(App.getInstance(),model.getAuxText()));

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PDFNoteAttachmentAdapter.this.callback!=null)
                PDFNoteAttachmentAdapter.this.callback.isAttachmentSelected(position);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PDFNoteAttachmentAdapter.this.callback!=null)
                    PDFNoteAttachmentAdapter.this.callback.toggleAttachment(position);
            }
        });
    }

    /**
     * Null-checked count. Since the constructor never leaves items null, it matches getItemCount.
     */
    public int getSize(){
        return items==null?0:items.size();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Can be set after rows are bound, because the listeners read the field at click time rather
     * than capturing it.
     */
    public void setCallback(PDFNoteAttachmentRecyclerViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Looks up the two image views only for view type 1; for any other type both stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        private ImageView removeButton;

        public ViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 1:
                    imageView = (ImageView) view.findViewById(R.id.image_view);
                    removeButton =(ImageView)view.findViewById(R.id.iv_remove);
                    break;
            }
        }
    }
}
