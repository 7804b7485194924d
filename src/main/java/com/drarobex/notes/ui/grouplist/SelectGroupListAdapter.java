/*
 * Binds a list of channels to rows showing a name, a tick icon and a circular avatar. Binding a
 * row reports that row's selection state to the SelectCallback. A row click flips the channel's
 * selected flag and rebinds every row, so the callback is how selection reaches the presenter.
 * Avatars use a letter tile drawn once per channel and cached on it, replaced by the profile
 * picture when Picasso loads one. Type 3 channels show a fixed loudspeaker image.
 */
package com.drarobex.notes.ui.grouplist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.circularstatusview.CircularStatusView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.List;

public class SelectGroupListAdapter extends RecyclerView.Adapter<SelectGroupListAdapter.ViewHolder> {
    /**
     * May be null until setChannels is called; getItemCount then reports zero.
     */
    private List<Channel> channels;
    private Context context;
    private LayoutInflater inflater;
    int previousIndex = 0;

    private SelectCallback callback;
    public String mode = null;

    private LetterTileProvider letterTileProvider;
    private Typeface nameTypeface;
    private Typeface hintTypeface;
    private int tileSize;
    private int tileFontSize;
    int highlightIndex = -1;

    public SelectGroupListAdapter(Context context, List<Channel> contacts) {
        this.context = context;
        channels = contacts;
        nameTypeface = TypefaceUtils.getTypeface(this.context, 9);
        hintTypeface = TypefaceUtils.getTypeface(this.context, 5);
        inflater = LayoutInflater.from(this.context);
        Resources res = this.context.getResources();
        // Tiles are square at tileSize pixels, and the provider draws their letters at
        // tileFontSize with the name typeface.
        tileSize = res.getDimensionPixelOffset(R.dimen.channel_object_tile_size);
        tileFontSize = res.getDimensionPixelSize(R.dimen.channel_object_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize, nameTypeface);
    }

    @Override
    public SelectGroupListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(com.drarobex.dave.baba.vidyalaya.R.layout.select_group_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Channel channel = channels.get(position);

        //Set name on the view holder
        holder.nameView.setText(channel.name);

        //Set tag on selected icon view
        holder.selectedIconView.setTag(position);

        //Set selected icon to visible if selected
        if (channel.isSelected()) {
            holder.selectedIconView.setVisibility(View.VISIBLE);
            // The callback runs on every bind, not only on clicks, so a row reports its state each
            // time it is shown. The presenters' select ignores ids they already hold, so repeated
            // reports do no harm.
            if (callback != null) callback.onSelected(channel.id);
        } else {
            if (callback != null) callback.onDeselected(channel.id);
            holder.selectedIconView.setVisibility(View.GONE);
        }
        holder.avatarView.setSelected(channel.selected);


        if (channel.type == 3) {
            //Channels of type 3 get the loudspeaker drawable
            Picasso.get().cancelRequest(holder.avatarView);
            holder.avatarView.setImageResource(com.drarobex.dave.baba.vidyalaya.R.drawable.ic_loudspeaker);
        } else {
            Bitmap createdTileBitmap = channel.getProfilePicture();
            if (createdTileBitmap == null) {
                //If the channel has no bitmap yet, create a letter tile bitmap and keep it on the channel
                createdTileBitmap = letterTileProvider.createTileBitmap(channel.name, channel.name, tileSize, tileSize, true);
                channel.setProfilePicture(createdTileBitmap);
            }

            //Set the tileBitmap as default drawable until the bitmap for the profile_pic_url is loaded by Picasso
            final BitmapDrawable tileDrawable = new BitmapDrawable(context.getResources(), createdTileBitmap);

            // The tile serves as both placeholder and error image, so a failed load simply leaves
            // the tile showing.
            if (!TextUtils.isEmpty(channel.profile_pic_url)) {
                Picasso.get()
                        .load(channel.profile_pic_url)
                        .placeholder(tileDrawable)
                        .error(tileDrawable)
                        .into(holder.avatarView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                //If profile pic is not loaded, do nothing. The tileDrawable is already set as placeholder
                            }
                        });
            } else {
                // Without a URL, a pending load from the view's previous row is cancelled before
                // the tile is set, so it cannot replace the tile later.
                Picasso.get().cancelRequest(holder.avatarView);
                holder.avatarView.setImageDrawable(tileDrawable);
            }


        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggling the model rather than the views and then rebinding all rows makes
                // onBindViewHolder both redraw the tick and report the change through the
                // callback.
                channel.setSelected(!channel.isSelected());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Does not notify the adapter; the caller must call notifyDataSetChanged after replacing the
     * list.
     */
    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected CircularImageView avatarView;
        private CircularStatusView borderView;
        private ImageView selectedIconView;


        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.name_textview);
            avatarView = (CircularImageView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.imageview);
            selectedIconView = (ImageView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.iv_selected_view);
            borderView = (CircularStatusView) itemView.findViewById(com.drarobex.dave.baba.vidyalaya.R.id.image_border_view);
        }
    }

    /**
     * Without a callback, binds and clicks still update the rows but nothing is reported.
     */
    public void setSelectCallback(SelectCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives the id of each row as it is bound, according to whether that row is selected.
     */
    public interface SelectCallback {
        void onSelected(String contactId);

        void onDeselected(String contactId);
    }

    public void releaseResources() {
    }
}
