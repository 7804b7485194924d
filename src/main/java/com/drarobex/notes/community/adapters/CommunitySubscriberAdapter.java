/*
 * Shows a list of composers in a RecyclerView, each row with a round avatar and the composer's
 * name. Callers push data through addComposers, which appends, re-sorts the whole list by
 * upper-cased full name and redraws every row. Binding picks the avatar from the CDN path, then
 * the plain picture path, and otherwise draws a letter tile from the name with the shared
 * LetterTileProvider. Each ViewHolder is an inner class, so it reads the adapter's context to load
 * its typefaces.
 */
package com.drarobex.notes.community.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommunitySubscriberAdapter extends RecyclerView.Adapter<CommunitySubscriberAdapter.ViewHolder> {

    /**
     * Kept for tile sizing in onBindViewHolder and for typeface lookup in each ViewHolder.
     */
    private Context context;

    // list of composers
    List<Composer> composers;
    /**
     * Created once per adapter with the community tile font size and reused for every row that has
     * no picture.
     */
    private LetterTileProvider letterTileProvider;

    public CommunitySubscriberAdapter(Context context) {
        this.context = context;
        composers = new ArrayList<>();
        letterTileProvider = new LetterTileProvider(context, CommunityUtils.getTileFontSize(context));
    }

    /**
     * Appends without removing duplicates, then sorts the combined list, so new composers land
     * among the old ones rather than at the end. Every composer needs a non-null full name, since
     * the comparator calls toUpperCase on it. Example: "bob" and "Alice" compare as "BOB" and
     * "ALICE", so Alice comes first.
     */
    public void addComposers(List<Composer> composerList) {
        composers.addAll(composerList);
        Collections.sort(composers, new Comparator<Composer>() {
            @Override
            public int compare(Composer o1, Composer o2) {
                return compareByName(o1, o2);
            }

            public int compareByName(Composer composer1, Composer composer2) {
                return composer1.getFullName().toUpperCase().compareTo(composer2.getFullName().toUpperCase());
            }
        });
        // A full refresh is needed because sorting can move any existing row, not just the
        // appended ones.
        notifyDataSetChanged();
    }

    /**
     * Creating view holder method
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_subscriber_item_layout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Binding view holder method
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Avatar source below: a non-empty CDN path wins, then a non-empty plain path, else a
        // letter tile; an empty string counts the same as null.
        Composer composer = composers.get(position);
        //dp setup
        if (composer.getProfilePicCdnPath() != null && !composer.getProfilePicCdnPath().equals("")) {
            Picasso.get().load(composer.getProfilePicCdnPath())
                    .into(holder.avatarView);
        } else if (composer.getProfilePicPath() != null && !composer.getProfilePicPath().equals("")) {
            Picasso.get().load(composer.getProfilePicPath())
                    .into(holder.avatarView);
        } else {
            // Cancels any Picasso load still pending for this recycled view, so a picture meant
            // for an earlier composer cannot overwrite the tile set below.
            Picasso.get().cancelRequest(holder.avatarView);
            // The full name serves as both the tile text and its key, and the tile is square,
            // using the community tile size for width and height.
            Bitmap letterBitmap = letterTileProvider.createTileBitmap(composer.getFullName(), composer.getFullName(), CommunityUtils.getCommunityTileSize(context), CommunityUtils.getCommunityTileSize(context), true);
            holder.avatarView.setImageBitmap(letterBitmap);
        }
        //name setup
        holder.nameView.setText(composer.getFullName());
    }

    @Override
    public int getItemCount() {
        return composers.size();
    }

    /**
     * view holder class
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private View rootView;

        private CircularImageView avatarView;
        private TextView nameView;

        private Typeface lightTypeface;
        private Typeface mediumTypeface;
        private Typeface boldTypeface;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatarView = (CircularImageView) rootView.findViewById(R.id.community_subscriber_dp);
            nameView = (TextView) rootView.findViewById(R.id.community_subscriber_name);
            initTypefaces();
        }

        /**
         * Typefaces are fetched by TypefaceUtils style number once per holder rather than on every
         * bind; the bold one is applied to the name.
         */
        private void initTypefaces() {
            // fetch and initialize the typefaces for this object
            lightTypeface = TypefaceUtils.getTypeface(context, 1);
            boldTypeface = TypefaceUtils.getTypeface(context, 5);
            mediumTypeface = TypefaceUtils.getTypeface(context, 3);

            nameView.setTypeface(boldTypeface);
        }

    }
}
