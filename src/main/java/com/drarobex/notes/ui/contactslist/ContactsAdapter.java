/*
 * RecyclerView adapter that draws ContactItem rows in two layouts chosen by each item's type: type
 * 1 inflates a contact row with avatar and name, type 2 a header row with a text view and a
 * loading bar. Only contact rows are filled in on bind. The avatar comes from the user's profile
 * picture through Picasso, with a stored bitmap or a generated letter tile as the placeholder and
 * error image. The item list is held by reference, and setItems does not notify the RecyclerView.
 */
package com.drarobex.notes.ui.contactslist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    private Context context;
    private Typeface typeface;
    private List<ContactItem> items;
    private LayoutInflater inflater;
    private ClickCallback clickCallback;
    private LetterTileProvider letterTileProvider;
    private int tileSize, tileFontSize;
    int screenWidth, itemWidth;

    public ContactsAdapter(Context context, List<ContactItem> items) {
        super();
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.typeface = TypefaceUtils.getTypeface(this.context, 5);
        // Tile size and font size are read once from dimens; tileSize is both the width and the
        // height of the letter tile built in bindItemViewHolder.
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);

        screenWidth = DisplayUtils.getMaxWidth(context);
        // itemWidth is a sixth of the width from DisplayUtils.getMaxWidth; for example, 1080 px
        // gives 180 px.
        itemWidth = screenWidth / 6;
    }

    /**
     * Common base so one adapter type can return both row kinds; it adds no views of its own.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public class ContactViewHolder extends ViewHolder {
        protected ImageView avatarView;
        protected TextView nameView;

        public ContactViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_imageview);
            nameView = view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.nameView);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickCallback != null) {
                        // getAdapterPosition is read at click time, so the callback gets the row's
                        // current position even after inserts or removals above it.
                        clickCallback.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public class HeaderInfoViewHolder extends ViewHolder {
        protected TextView headerView;
        public ProgressBar loadingBar;

        public HeaderInfoViewHolder(View view) {
            super(view);
            headerView = view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.header_info_view);
            loadingBar = view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.progress_bar_contacts_loading);
        }
    }

    public interface ClickCallback {
        void onItemClick(int pos);
    }

    /**
     * viewType is the ContactItem type from getItemViewType; any value other than 1 or 2 throws,
     * which ContactItem's constructor already rules out.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View contactView = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.contacts_item_layout, parent,
                        false);
                return new ContactViewHolder(contactView);

            case 2:
                View headerInfoView = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.contacts_item_header_info_layout, parent,
                        false);
                return new HeaderInfoViewHolder(headerInfoView);

            default:
                throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    /**
     * Only contact rows get data bound. Header rows keep their inflated content, and a contact row
     * with a null user is cleared.
     */
    public void bindItemViewHolder(ViewHolder viewHolder, int position) {

        if (viewHolder instanceof ContactViewHolder) {
            ContactViewHolder contactHolder = (ContactViewHolder) viewHolder;
            // position indexes items directly, so items must be the same list the RecyclerView was
            // last notified about.
            User user = items.get(position).user;
            if (user != null) {
                contactHolder.nameView.setText(user.fname + " " + user.lname);
                Bitmap localBitmap = user.localBitmap;
                // Without a stored bitmap, a square letter tile of tileSize is drawn from the full
                // name; this bitmap backs both the placeholder and the error image below.
                if (localBitmap == null) {
                    localBitmap = letterTileProvider.createTileBitmap(user.fname + " " + user.lname, user.fname + " " + user.lname, tileSize, tileSize, false);
                }
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), localBitmap);
                // With a picture URL, Picasso shows the tile while loading, crops the result with
                // CircleTransform and falls back to the tile if the load fails.
                if (!TextUtils.isEmpty(user.profile_pic_url)) {
                    Picasso.get().load(user.profile_pic_url)
                            .placeholder(bitmapDrawable)
                            .transform(new CircleTransform())
                            .error(bitmapDrawable)
                            .into(contactHolder.avatarView);
                } else {
                    // Cancelling first keeps a load started while this recycled holder showed
                    // another user from replacing the tile later.
                    Picasso.get().cancelRequest(contactHolder.avatarView);
                    contactHolder.avatarView.setImageDrawable(bitmapDrawable);
                }
            } else {
                // The pending load is cancelled too, so a recycled row keeps nothing from the
                // contact it showed before.
                Picasso.get().cancelRequest(contactHolder.avatarView);
                contactHolder.avatarView.setImageDrawable(null);
                contactHolder.nameView.setText("");
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        bindItemViewHolder(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so getItemViewType and binding are never asked for a
        // position then.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * The list is swapped by reference with no notify call, so the caller must notify the
     * RecyclerView afterwards.
     */
    public void setItems(List<ContactItem> items) {
        this.items = items;
    }

    public void reset() {

    }
}
