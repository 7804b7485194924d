/*
 * Shows a list of users as avatar items, with one selected position that gets its own layout and a
 * cyan circle background. Each avatar comes from the user's profile_pic_url, loaded through
 * Picasso with a circle transform. While it loads, or when there is no URL, the item shows the
 * user's local bitmap or a generated letter tile. Clicking an unselected item hands the user, the
 * old position and the new position to the ClickCallback, then records the new selection.
 */
package com.drarobex.notes.ui.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.List;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    /**
     * Stays null until setUsers is called, and getItemCount reports 0 while it is null.
     */
    private List<User> users;
    private Context context;
    private LetterTileProvider letterTileProvider;
    private int tileSize;
    private int tileFontSize;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first row counts as selected. It drives both getItemViewType and the
     * bound background, and only the click handler changes it.
     */
    private int selectedPosition = 0;
    private ClickCallback clickCallback;
    int screenWidth;
    int itemWidth;

    public interface ClickCallback {
        void onUserClicked(User user, int previousPosition, int currentPosition);
    }

    public ProfileAdapter(Context context) {
        super();
        this.context = context;

        this.inflater = LayoutInflater.from(context);
        // The same size is used for the width and the height of the generated letter tile.
        this.tileSize = context.getResources().getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        this.tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        this.letterTileProvider = new com.drarobex.notes.utils.LetterTileProvider(context, tileFontSize);

        this.screenWidth = DisplayUtils.getMaxWidth(context);
        this.itemWidth = screenWidth/6;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        // Type 1 comes from getItemViewType for the selected position and gets the selected layout
        // and holder class.
        if(viewType == 1) {
            View v = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.profile_adapter_item_selected_layout, parent, false);
            vh = new SelectedViewHolder(v);
        } else {
            View v = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.profile_adapter_item_layout, parent, false);
            vh = new ViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = users.get(position);

        // A null entry skips binding entirely.
        if (user != null) {

            // Prefers the user's local bitmap. Otherwise it builds a square letter tile from the
            // first and last names joined by a space, for example "Ann Lee".
            Bitmap placeholderBitmap = user.localBitmap != null ? user.localBitmap : letterTileProvider.createTileBitmap(user.fname + " " + user.lname,
                    user.fname + " " + user.lname, tileSize, tileSize, true);

            if(selectedPosition == position) {
                holder.itemView.setBackgroundResource(com.drarobex.dave.baba.vidyalaya.R.drawable.circle_cyan);
            } else {
                holder.itemView.setBackground(null);
            }

            // The placeholder doubles as the error image, so a failed download still shows the
            // local bitmap or tile.
            if (!TextUtils.isEmpty(user.profile_pic_url)) {
                BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), placeholderBitmap);
                Picasso.get()
                        .load(user.profile_pic_url)
                        .placeholder(placeholder)
                        .transform(new CircleTransform())
                        .error(placeholder)
                        .into(holder.displayPicture);
            } else {
                // Cancels any earlier Picasso load into this recycled view, so it cannot later
                // replace the tile set below.
                Picasso.get().cancelRequest(holder.displayPicture);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), placeholderBitmap);
                holder.displayPicture.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    // 1 marks the selected item, 2 any other item
    @Override
    public int getItemViewType(int position) {
        if(position == selectedPosition) {
            return 1;
        }
        return 2;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected CircularImageView displayPicture;

        public ViewHolder(View view) {
            super(view);

            this.displayPicture = (CircularImageView) view.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.display_picture_imageview);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns a negative value when the holder is not bound to a position, which
                    // the position >= 0 check filters out. Clicking the selected item does
                    // nothing.
                    int position = getAdapterPosition();
                    if(selectedPosition == position) {
                        return;
                    }
                    if(users != null
                            && users.size() > position
                            && position >= 0
                            && clickCallback != null) {
                        // Runs before selectedPosition is overwritten, so the callback receives
                        // the old selection as previousPosition. With no callback set, the
                        // selection does not change.
                        clickCallback.onUserClicked(users.get(position), selectedPosition, position);
                        selectedPosition = position;
                    }
                }
            });
        }
    }

    /**
     * Adds nothing to ViewHolder and only pairs with the selected layout created for view type 1.
     */
    public class SelectedViewHolder extends ViewHolder {

        public SelectedViewHolder(View view) {
            super(view);
        }
    }

    public void onUserSelected(User user) {

    }
}
