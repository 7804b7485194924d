/*
 * Binds promo note objects to RecyclerView rows that show a title and a description, and reports
 * taps on a row's read-more view through ItemCallback. The item list is replaced through setItems
 * and read by getItemCount, getItem and bindItem. Callers must notify the RecyclerView after
 * replacing it. Image dimensions are computed once in the constructor and halved on devices that
 * YearClass rates below 2011.
 */
package com.drarobex.notes.ui.promo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.device.yearclass.YearClass;
import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.ImageNoteObject;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.List;

public class PromosAdapter extends RecyclerView.Adapter
{

    private Context context;
    /**
     * May be null; getItemCount and getItem both treat null as an empty list.
     */
    private List<NoteObjectInterface> notes;

    private LayoutInflater inflater;

    private Typeface bodyTypeface, titleTypeface;

    /**
     * Read from dimension resources and halved on low-end devices using integer division; for
     * example, a width of 301 px becomes 150.
     */
    private int imageWidth, imageHeight;

    private ItemCallback itemCallback;

    public PromosAdapter(Context context, List<NoteObjectInterface> notes) {
        this.context = context;
        this.notes = notes;
        bodyTypeface = TypefaceUtils.getTypeface(this.context, 5);
        titleTypeface = TypefaceUtils.getTypeface(this.context, 1);
        inflater = LayoutInflater.from(this.context);

        Resources res = context.getResources();
        imageWidth = res.getDimensionPixelSize(R.dimen.image_note_image_width);
        imageHeight = res.getDimensionPixelSize(R.dimen.image_note_image_height);
        // YearClass rates the device by performance year, and anything below CLASS_2011 counts as
        // low end.
        boolean isLowEndDevice = YearClass.get(context) < YearClass.CLASS_2011;
        if (isLowEndDevice) {
            imageWidth = imageWidth / 2;
            imageHeight = imageHeight / 2;
        }
    }

    /**
     * The second parameter is the view type passed on by onCreateViewHolder, not a position; there
     * is a single row layout.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int position) {
        View view = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.promo_item_layout, parent, false);
        return new ViewHolder(view);
    }

    public void bindItem(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so this index is within the list.
        NoteObjectInterface noi = notes.get(position);

        String title = noi.getSubtitle();
        // A null or empty title hides the view rather than leaving text from a recycled row, and
        // the view becomes VISIBLE again when a later item has a title.
        if (title != null && !title.isEmpty()) {
            holder.titleView.setText(title);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }

        String description = noi.getContent();
        // Same rule as the title: a missing description hides the view, and a recycled row shows
        // it again when it has text.
        if (description != null && !description.isEmpty()) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        if (noi.getReminderId() == 3) {
            ImageNoteObject imn = (ImageNoteObject) noi;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageView;
        protected TextView titleView;
        protected TextView readMoreView;
        protected TextView descriptionView;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.promo_imageview);
            titleView = (TextView) view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.promo_titleview);
            descriptionView = (TextView) view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.promo_descriptionview);
            readMoreView = (TextView) view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.promo_readmoreview);

            // All three text views use the body typeface.
            titleView.setTypeface(bodyTypeface);
            descriptionView.setTypeface(bodyTypeface);
            readMoreView.setTypeface(bodyTypeface);

            // Only the read-more view is clickable, so taps elsewhere on the row are not reported.
            readMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemCallback != null) {
                        // getAdapterPosition can be -1 while the row is being changed, and getItem
                        // maps that to null.
                        itemCallback.onItemClicked(ViewHolder.this.getAdapterPosition());
                    }
                }
            });

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter shows nothing before setItems.
        return (null != notes ? notes.size() : 0);
    }

    //Helpers
    public void setItems(List<NoteObjectInterface> promos) {
        // Only swaps the reference; the caller must notify the RecyclerView, as
        // PromoListFragment.showPromos does.
        this.notes = promos;
    }

    public void release() {

    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public NoteObjectInterface getItem(int position) {
        // Out-of-range positions, including -1, return null instead of throwing.
        if (position < 0 || position >= getItemCount() || notes == null) {
            return null;
        }

        return notes.get(position);
    }

    public interface ItemCallback {
        void onItemClicked(int position);
    }
}
