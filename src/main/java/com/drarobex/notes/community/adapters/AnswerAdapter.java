/*
 * Shows the answers to one question in a RecyclerView, one row per Answer, and passes votes and
 * context lookups on to a ViewQuestionView. New answers arrive through addAnswers, which appends
 * only unseen answer ids, or addAnswer, which puts one at the top. bindAnswer then fills each row
 * with the composer's name, relative time, avatar, badge, like state and attachment list. Each row
 * holds its own nested attachment RecyclerView whose AttachmentViewAdapter receives this adapter
 * as its QuestionAttachmentView, so its context, activity and loading calls are answered here by
 * delegating to the question view. A tap on the like area changes the Answer object in place,
 * rebinds the row and then hands the answer to the question view.
 */
package com.drarobex.notes.community.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.circularstatusview.CircularStatusView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.ui.community.QuestionAttachmentView;
import com.drarobex.notes.ui.community.ViewQuestionView;
import com.drarobex.notes.ui.community.badge.BadgeDetailActivity;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends RecyclerView.Adapter implements QuestionAttachmentView {


    /**
     * Backing list in display order; it is only added to, at the end by addAnswers or at the front
     * by addAnswer.
     */
    private List<Answer> answers;
    private Context context;
    private ViewQuestionView questionView;
    private int selectedIndex;
    /**
     * Builds the letter-tile bitmaps and tile colors used as the avatar fallback; it is created
     * once with the community tile font size.
     */
    private LetterTileProvider letterTileProvider;

    public AnswerAdapter(Context context, ViewQuestionView fragment) {
        this.context = context;
        this.questionView = fragment;
        answers = new ArrayList<>();
        letterTileProvider = new LetterTileProvider(context, CommunityUtils.getTileFontSize(context));
    }

    /**
     * Appends the entries of list whose answer id is not already shown, keeping their order, then
     * redraws the whole list. Only answers present before the call are compared, since the inner
     * loop stops at the old size: with shown ids [a, b] and list [b, c, c], b is skipped and c is
     * appended twice. An empty list changes nothing but still triggers a full refresh.
     */
    public void addAnswers(List<Answer> list) {

        int newAnswerListSize = list.size();
        int oldAnswerListSize = answers.size();

        for (int i = 0; i < newAnswerListSize; i++) {

            Answer newAnswer = list.get(i);

            boolean newAnswerMatchesWithAnswerList = false;

            for (int j = 0; j < oldAnswerListSize; j++) {

                Answer oldAnswer = answers.get(j);

                if (oldAnswer.getAnswerId().equals(newAnswer.getAnswerId())) {
                    newAnswerMatchesWithAnswerList = true;
                    break;
                }

            }
            if (!newAnswerMatchesWithAnswerList) {
                answers.add(newAnswer);
            }

        }

        notifyDataSetChanged();

    }

    /**
     * Inserts a single answer at the top without any id check, and announces only that insertion
     * so the other rows keep their state.
     */
    public void addAnswer(Answer answer) {
        answers.add(0, answer);
        notifyItemInserted(0);
    }

    /**
     * Whatever flag arrives, this only tells the question view to stop its refresh indicator.
     */
    @Override
    public void setLoading(boolean loading) {
        questionView.setRefreshing(false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAnswer((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return answers.size();
    }

    /**
     * Ids are positions, so an item's id changes when an answer is inserted above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a row only for the same
     * position, and onCreateViewHolder ignores the type it is passed.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * These three calls satisfy QuestionAttachmentView for the nested attachment adapters by
     * asking the question view.
     */
    @Override
    public Context getContext() {
        return questionView.getContext();
    }
    @Override
    public Context getActivityContext() {
        return questionView.getActivityContext();
    }

    @Override
    public Activity getActivity() {
        return questionView.getActivity();
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_answeritem_layout, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Fills one row from answers at position, which must be a valid index. A row with no
     * attachments and empty text collapses to GONE and skips all other binding. The emptiness test
     * here does not trim, while the text frame test below does, so an answer whose text is only
     * spaces and has no attachments still shows its header but hides the text frame.
     */
    public void bindAnswer(ViewHolder holder, int position) {
        Answer answer = answers.get(position);

        if (answer.getAttachments().size() == 0 && answer.getAnswerText().isEmpty()) {
            // For Empty Answers
            holder.rootView.setVisibility(View.GONE);
        }
        else {
            holder.rootView.setVisibility(View.VISIBLE);

            holder.composerNameView.setText(answer.getComposer().getFullName());

            if (answer.getAnswerText().trim().isEmpty()) {
                holder.frameAnswer.setVisibility(View.GONE);
            } else {
                holder.frameAnswer.setVisibility(View.VISIBLE);
            }
            answer.getCaptureTime();

            holder.composedTimeView.setText(CommunityUtils.formatRelativeTime(answer.getCaptureTime()));
            holder.textView.setText(answer.getAnswerText());
            final Composer composer = answer.getComposer();
            // The letter tile is built before any network load so it can be shown both when no
            // picture path exists and when loading one fails.
            Bitmap tileBitmap = letterTileProvider.createTileBitmap(composer.getFullName(), composer.getFullName(), CommunityUtils.getCommunityTileSize(context), CommunityUtils.getCommunityTileSize(context), true);
            final Bitmap circularBitmap = new CircleTransform().transform(tileBitmap);
            // Avatar sources are tried in order: the CDN path first, then the plain picture path,
            // then the tile; empty strings count as missing. A loaded picture hides the ring view,
            // while the tile is shown with the ring colored to match the composer's tile color.
            if (composer.getProfilePicCdnPath() != null && !composer.getProfilePicCdnPath().equals("")) {

                Picasso.get().load(composer.getProfilePicCdnPath()).transform(new CircleTransform()).into(holder.avatarView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.borderView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Exception e) {
                        holder.borderView.setVisibility(View.VISIBLE);
                        holder.borderView.setPortionsColor(letterTileProvider.getTileColor(composer.getFullName()));
                        holder.avatarView.setImageBitmap(circularBitmap);

                    }
                });
            } else if (composer.getProfilePicPath() != null && !composer.getProfilePicPath().equals("")) {

                Picasso.get().load(composer.getProfilePicPath()).transform(new CircleTransform()).into(holder.avatarView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.borderView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Exception e) {
                        holder.borderView.setVisibility(View.VISIBLE);
                        holder.borderView.setPortionsColor(letterTileProvider.getTileColor(composer.getFullName()));
                        holder.avatarView.setImageBitmap(circularBitmap);
                    }
                });
            } else {
                // Cancels any load still pending for this ImageView from an earlier bind, so a
                // late Picasso result cannot replace the tile.
                Picasso.get().cancelRequest(holder.avatarView);
                holder.borderView.setVisibility(View.VISIBLE);
                holder.borderView.setPortionsColor(letterTileProvider.getTileColor(composer.getFullName()));

                holder.avatarView.setImageBitmap(circularBitmap);
            }

            // Maps the composer's badge key to an icon, label and label color. A null or unknown
            // key hides both the icon and the label, so a rebound row does not keep a badge from
            // an earlier answer.
            if (answer.getComposer().getBadges() != null) {
                switch (answer.getComposer().getBadges()) {
                    case "rookie":
                        holder.badgeIcon.setImageResource(R.drawable.ic_rookie);
                        holder.badgeNameView.setText("Rookie");
                        holder.badgeNameView.setTextColor(Color.parseColor("#00c1fb"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    case "genius":
                        holder.badgeIcon.setImageResource(R.drawable.ic_genius);
                        holder.badgeNameView.setText("Genius");
                        holder.badgeNameView.setTextColor(Color.parseColor("#e41e2d"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    case "quicklearner":
                        holder.badgeIcon.setImageResource(R.drawable.ic_quick_learner);
                        holder.badgeNameView.setText("Quick Learner");
                        holder.badgeNameView.setTextColor(Color.parseColor("#21d8af"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    case "seasonedexpert":
                        holder.badgeIcon.setImageResource(R.drawable.ic_seasoned_expert);
                        holder.badgeNameView.setText("Seasoned Expert");
                        holder.badgeNameView.setTextColor(Color.parseColor("#1185ed"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    case "skilled":
                        holder.badgeIcon.setImageResource(R.drawable.ic_skilled);
                        holder.badgeNameView.setText("Skilled");
                        holder.badgeNameView.setTextColor(Color.parseColor("#fb7400"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    case "topachiever":
                        holder.badgeIcon.setImageResource(R.drawable.ic_top_achiever);
                        holder.badgeNameView.setText("Top achiever");
                        holder.badgeNameView.setTextColor(Color.parseColor("#e8a806"));
                        holder.badgeIcon.setVisibility(View.VISIBLE);
                        holder.badgeNameView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.badgeIcon.setVisibility(View.GONE);
                        holder.badgeNameView.setVisibility(View.GONE);
                        break;

                }
            } else {
                holder.badgeIcon.setVisibility(View.GONE);
                holder.badgeNameView.setVisibility(View.GONE);
            }

            // Starting an activity from the stored context, which may not be an Activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            holder.badgeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BadgeDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });


            // Answers not marked as the user's own hide the status area.
            if (answer.isMine()) {
                answer.getStatus();
            } else {
                holder.statusLayout.setVisibility(View.GONE);
            }

            holder.bindLikeState(answer);

            // Toggles the user's upvote on the Answer model itself. From downvoted, it switches to
            // upvoted and moves one count across: up 4 and down 2 become up 5 and down 1. From
            // neutral, the upvote count rises by one; when already upvoted, the vote is removed
            // and the count drops by one. The row is then rebound so bindLikeState shows the new
            // state, and the changed answer is passed to the question view.
            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!answer.isUpvoted() && answer.isDownvoted()) {
                        answer.setDownvoted(false);
                        answer.setUpvoted(true);
                        answer.setUpvoteCount(answer.getUpvoteCount() + 1);
                        answer.setDownvoteCount(answer.getDownvoteCount() - 1);
                    } else if (!answer.isUpvoted()) {
                        answer.setUpvoted(true);
                        answer.setUpvoteCount(answer.getUpvoteCount() + 1);
                    } else {
                        answer.setUpvoted(false);
                        answer.setUpvoteCount(answer.getUpvoteCount() - 1);

                    }
                    notifyItemChanged(position);

                    questionView.upvoteAnswer(answer);
                }
            });

            holder.bindAttachments(answer);
        }
    }


    /**
     * Holds one answer row's views and its own attachment list adapter; the views are looked up
     * once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView avatarView;
        TextView composerNameView;
        TextView composedTimeView;
        TextView textView;
        ImageView statusIcon;
        ImageView likeIcon;
        TextView likeCountView;
        TextView likeCountTextView;
        RelativeLayout statusLayout;
        RelativeLayout userActionLayout;
        TextView composerInfoView;
        RecyclerView attachmentRecycler;
        AttachmentViewAdapter attachmentAdapter;
        View secondBox;
        LinearLayout likeLayout;
        View frameAnswer;
        CircularStatusView borderView;
        private Typeface typefaceRegular, typefaceMedium, typefaceBold;
        ImageView badgeIcon;
        TextView badgeNameView;
        ConstraintLayout badgeContainer;


        /**
         * rootView must be set before bindViews, because setupAttachmentList at its end finds the
         * attachment RecyclerView through rootView.
         */
        public ViewHolder(View root) {
            super(root);
            this.rootView = root;
            bindViews(root);
            initTypefaces();
        }

        public void bindViews(View root) {
            avatarView = (ImageView) root.findViewById(R.id.community_answeritem_dp);
            composerNameView = (TextView) root.findViewById(R.id.community_answeritem_composername);
            composedTimeView = (TextView) root.findViewById(R.id.community_answeritem_composedtime);
            textView = (TextView) root.findViewById(R.id.community_answeritem_text);
            badgeIcon=(ImageView)root.findViewById(R.id.iv_user_badge_icon);
            badgeNameView=(TextView)root.findViewById(R.id.tv_user_badge_name);
            badgeContainer=(ConstraintLayout)root.findViewById(R.id.cl_badge_layout_container);
            statusIcon = (ImageView) root.findViewById(R.id.community_answeritem_status);
            statusLayout = (RelativeLayout) root.findViewById(R.id.community_answeritem_status_layout);
            likeIcon = (ImageView) root.findViewById(R.id.community_answeritem_like);
            likeCountView = (TextView) root.findViewById(R.id.community_answeritem_like_count);
            likeCountTextView = (TextView) root.findViewById(R.id.community_answeritem_like_count_text);
            userActionLayout = (RelativeLayout) root.findViewById(R.id.community_answeritem_useraction_layout);
            composerInfoView = (TextView) root.findViewById(R.id.community_answeritem_composer_info);
            secondBox = root.findViewById(R.id.secondBox);
            likeLayout = (LinearLayout) root.findViewById(R.id.community_answeritem_like_layout);
            frameAnswer = root.findViewById(R.id.frameAnswer);
            borderView = (CircularStatusView) root.findViewById(R.id.iv_answer_item_border);


            setupAttachmentList();
        }

        public void initTypefaces() {
            typefaceMedium = TypefaceUtils.getTypeface(context, 1);
            typefaceBold = TypefaceUtils.getTypeface(context, 5);
            typefaceRegular = TypefaceUtils.getTypeface(context, 3);

        }

        /**
         * Shows the grey icon and count color when the answer has neither vote, and the upvoted
         * icon and color when it is upvoted. The count text is updated in every case.
         */
        public void bindLikeState(Answer answer) {
            if (!answer.isUpvoted() && !answer.isDownvoted()) {
                likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_answer_upvote_grey));
                likeCountView.setTextColor(Color.parseColor("#b0b0b0"));
                likeCountTextView.setTextColor(Color.parseColor("#b0b0b0"));

            } else if (answer.isUpvoted()) {
                likeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_answer_upvote_softblue));
                likeCountView.setTextColor(Color.parseColor("#8181cf"));
                likeCountTextView.setTextColor(Color.parseColor("#8181cf"));

            }


            // Concatenating with an empty string turns the int count into text; passing the int
            // directly would make TextView treat it as a string resource id.
            likeCountView.setText("" + answer.getUpvoteCount());
        }


        /**
         * Builds a vertical nested list that does not scroll on its own, so the outer answer list
         * scrolls the whole row. Setting the pool limit for view type 0 and the item cache size to
         * zero keeps no spare or cached attachment views for reuse.
         */
        public void setupAttachmentList() {
            attachmentRecycler = (RecyclerView) rootView.findViewById(R.id.knit_answer_item_attachmentrecycler);
            attachmentAdapter = new AttachmentViewAdapter(AnswerAdapter.this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(questionView.getActivityContext(), LinearLayoutManager.VERTICAL, false);
            attachmentRecycler.setLayoutManager(layoutManager);
            attachmentRecycler.setAdapter(attachmentAdapter);
            attachmentRecycler.setNestedScrollingEnabled(false);
            attachmentRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
            attachmentRecycler.setItemViewCacheSize(0);
        }

        /**
         * An empty attachment list hides the attachment box. The list is handed to the attachment
         * adapter in both cases.
         */
        public void bindAttachments(Answer answer) {
            UoloLogger.info("CommunityDebugAnswerAdapter", "Adding Attachments");
            List<String> list = answer.getAttachments();

            if (list.size() == 0) {
                secondBox.setVisibility(View.GONE);
            } else {
                secondBox.setVisibility(View.VISIBLE);
            }
            attachmentAdapter.setItems(list);
        }
    }


}
