/*
 * Feeds a leaderboard list in which each row shows a leader's rank, name, points and title.
 * addLeaders appends the given leaders in the order received, with no sorting or duplicate check,
 * and refreshes the whole list. Each ViewHolder finds its views and sets fonts once through the
 * KnitLeaderboardView's app context, and bind fills the text every time the holder is reused.
 */
package com.drarobex.notes.community.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.community.models.Leader;
import com.drarobex.notes.ui.community.KnitLeaderboardView;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

public class LeaderAdapter extends RecyclerView.Adapter<LeaderAdapter.ViewHolder> {

    private List<Leader> leaders;

    /**
     * Supplies the app context used for typeface lookup in each ViewHolder.
     */
    private KnitLeaderboardView leaderboardView;

    public LeaderAdapter(KnitLeaderboardView leaderboardView) {
        this.leaderboardView = leaderboardView;
        this.leaders = new ArrayList<>();
    }

    /**
     * The rank shown comes from each Leader itself, not from its position in this list, so the
     * caller decides both order and numbering.
     */
    public void addLeaders(List<Leader> leaders) {
        this.leaders.addAll(leaders);
        notifyDataSetChanged();
    }

    /**
     * Creating view holder method
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_leaderboard_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Binding view holder method
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Leader leader = leaders.get(position);
        holder.bind(leader);
    }

    @Override
    public int getItemCount() {
        return leaders.size();
    }

    /**
     * view holder class
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        private Typeface lightTypeface;
        private Typeface mediumTypeface;
        private Typeface boldTypeface;

        private TextView rankView;
        private TextView nameView;
        private TextView pointsView;
        private TextView titleView;
        private ImageView avatarView;

        /**
         * Fonts are set here rather than in bind, so a recycled holder keeps them without repeated
         * lookups.
         */
        public ViewHolder(View v) {
            super(v);

            rootView = v;
            rankView = (TextView) rootView.findViewById(R.id.lbitem_rank_text);
            nameView = (TextView) rootView.findViewById(R.id.lbitem_name);
            pointsView = (TextView) rootView.findViewById(R.id.lbitem_points);
            titleView = (TextView) rootView.findViewById(R.id.lbitem_title);
            avatarView = (ImageView) rootView.findViewById(R.id.lbitem_dp);

            initTypefaces();
            rankView.setTypeface(boldTypeface);
            nameView.setTypeface(lightTypeface);
            pointsView.setTypeface(boldTypeface);
            titleView.setTypeface(boldTypeface);
        }

        /**
         * Must run before the setTypeface calls in the constructor, which read these fields.
         */
        public void initTypefaces() {
            lightTypeface = TypefaceUtils.getTypeface(leaderboardView.getAppContext(), 1);
            boldTypeface = TypefaceUtils.getTypeface(leaderboardView.getAppContext(), 5);
            mediumTypeface = TypefaceUtils.getTypeface(leaderboardView.getAppContext(), 3);
        }

        /**
         * Rank and points are concatenated with an empty string because TextView.setText(int)
         * would treat a bare int as a string resource id; rank 3 becomes the text "3".
         */
        public void bind(Leader leader) {
            rankView.setText("" + leader.getRank());
            nameView.setText(leader.getName());
            pointsView.setText("" + leader.getPoints());
            titleView.setText(leader.getTitle());
        }

    }
}
