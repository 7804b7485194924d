/*
 * Lists communities to choose from, each row showing the name beside a circular letter tile with a
 * ring in the tile's colour. A tap passes that row's Community to the CommunityItem listener given
 * to the constructor. The list only grows, through addCommunities.
 */
package com.drarobex.notes.community.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.circularstatusview.CircularStatusView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.community.CommunityItem;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

public class CommunityAdapter extends RecyclerView.Adapter<CommunityAdapter.ViewHolder> {

    private List<Community> communities;
    private Context context;
    private CommunityItem listener;
    /**
     * One tile provider is shared by all rows, built with the font size from CommunityUtils.
     */
    private LetterTileProvider letterTiles;

    public CommunityAdapter(Context context, CommunityItem listener) {
        this.context = context;
        this.listener = listener;
        communities = new ArrayList<>();
        letterTiles = new LetterTileProvider(context, CommunityUtils.getTileFontSize(context));
    }

    /**
     * Appends after the rows already shown, with no duplicate check, then redraws all rows. The
     * log reports the size of this batch, not the total.
     */
    public void addCommunities(List<Community> communities) {
        this.communities.addAll(communities);
        UoloLogger.info("Community", "Communities Size : " + communities.size());
        notifyDataSetChanged();
    }


    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.community_select_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Community community = communities.get(position);
        holder.nameText.setText(community.name);
        // The name serves both as the tile text and as its key. The tile is square, with the side
        // length from getCommunityTileSize. A new bitmap is drawn and cropped to a circle on each
        // bind.
        Bitmap bitmap = letterTiles.createTileBitmap(community.name, community.name, CommunityUtils.getCommunityTileSize(context), CommunityUtils.getCommunityTileSize(context), true);
        CircleTransform circleTransform = new CircleTransform();
        Bitmap bitmap1 = circleTransform.transform(bitmap);
        holder.avatarImage.setImageBitmap(bitmap1);
        // getTileColor is keyed by the same name, so the ring colour matches the tile.
        holder.borderView.setPortionsColor(letterTiles.getTileColor(community.name));
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The community captured at bind time is passed, so a recycled row sends its
                // current item.
                listener.onCommunitySelected(community);
            }
        });
    }

    @Override
    public int getItemCount() {
        return communities.size();
    }


    /**
     * Typefaces are loaded once per holder from the adapter's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout rootLayout;
        ImageView avatarImage;
        TextView nameText;
        private Typeface typefaceSmall;
        private Typeface typefaceMedium;
        private Typeface typefaceLarge;

        CircularStatusView borderView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootLayout = (ConstraintLayout) itemView.findViewById(R.id.community_item_rootlayout);
            nameText = (TextView) itemView.findViewById(R.id.community_item_text);
            avatarImage = (ImageView) itemView.findViewById(R.id.community_item_dp);
            borderView = (CircularStatusView) itemView.findViewById(R.id.border_view);
            loadTypefaces();
        }

        private void loadTypefaces() {
            typefaceSmall = TypefaceUtils.getTypeface(context, 1);
            typefaceLarge = TypefaceUtils.getTypeface(context, 5);
            typefaceMedium = TypefaceUtils.getTypeface(context, 3);
        }
    }


}
