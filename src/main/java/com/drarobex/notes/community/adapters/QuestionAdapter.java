/*
 * Backs a RecyclerView list of community questions. Each row shows the composer's avatar and
 * badge, the question text, its attachments, counters, follow and reply controls, a preview of the
 * first reply, and the moderation state of the viewer's own questions. The adapter is built around
 * a CommunityHomeView, which supplies the contexts and handles the navigation, notice and
 * subscription requests raised by row taps. onCreateViewHolder inflates one layout, and ViewHolder
 * looks up its views and sets up a nested attachment list once. bindViewHolder then resets, fills
 * and wires those views from the Question at that position. Upvote taps change the Answer in
 * place, redraw the row and send the upvote through a Retrofit API that the constructor sets up,
 * while updateQuestion swaps in a changed Question by id.
 */
package com.drarobex.notes.community.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.devlomi.circularstatusview.CircularStatusView;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.models.Answer;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.community.models.Question;
import com.drarobex.notes.ui.community.CommunityHomeView;
import com.drarobex.notes.ui.community.QuestionAttachmentView;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.IWEBUtils;
import com.drarobex.notes.utils.LetterTileProvider;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class QuestionAdapter extends RecyclerView.Adapter implements QuestionAttachmentView {

    /**
     * Host screen for the list: it backs this adapter's QuestionAttachmentView methods (contexts,
     * activity, loading state) and receives every open, notice and subscription call made from row
     * taps.
     */
    private CommunityHomeView homeView;
    /**
     * Retrofit service built by initRetrofit from restAdapter; upvoteAnswer is its only caller
     * here, so the constructor must run initRetrofit before any upvote tap.
     */
    private NotesAPI api;
    private RestAdapter restAdapter;
    IWEBUtils webUtils;
    /**
     * Set from getContext(), so it holds the application instance rather than the activity; it is
     * used for drawables, for Glide loads and for building the upvote payload.
     */
    Context context;
    /**
     * The caller's list, kept by reference rather than copied, so updateQuestion writes into that
     * same list and getItemCount reads its live size.
     */
    private List<Question> questions;
    /**
     * Square target size for composer photos: one third of DisplayUtils.getMaxWidth, with integer
     * division. For example, a width of 1080 gives 360 and a width of 1081 also gives 360.
     */
    private int avatarSize;
    private LetterTileProvider letterTileProvider;
    /**
     * Optional; while null, taps on either badge area do nothing.
     */
    ClickListener clickListener;

    /**
     * The order of the steps matters: homeView is assigned before avatarSize and
     * getActivityContext() read it, and context is filled before initRetrofit, so the adapter is
     * ready for binding and upvotes once construction ends.
     */
    public QuestionAdapter(CommunityHomeView homeView, List<Question> questions){
        this.questions = questions;
        this.homeView = homeView;
        this.letterTileProvider = new LetterTileProvider(App.getInstance(), CommunityUtils.getTileFontSize(App.getInstance()));
        avatarSize = DisplayUtils.getMaxWidth(homeView.getContext())/3;
        webUtils = new IWEBUtils(getActivityContext());
        context = getContext();
        initRetrofit();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Forwards straight to the host view; the adapter keeps no loading state of its own.
        homeView.setLoading(isLoading);
    }

    @Override
    public Context getContext() {
        // Always returns the application instance, so anything built from it does not hold on to
        // the hosting activity.
        return App.getInstance();
    }

    @Override
    public android.content.Context getActivityContext() {
        // Unlike getContext, this comes from the host view, so it is the screen's own context; the
        // constructor uses it to build webUtils.
        return homeView.getViewContext();
    }

    @Override
    public Activity getActivity() {
        return homeView.getHostActivity();
    }

    /**
     * Inner rather than static, so it can reach homeView, context and the adapter itself, which it
     * hands to AttachmentViewAdapter. All child views are looked up once in bindViews; binding
     * only reads these fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        ImageView avatar;
        CircularStatusView statusBar;
        TextView username;
        TextView datetime;
        TextView community;
        TextView questionText;
        ImageView statusIcon;
        TextView composerInfo;
        LinearLayout questionLayout;
        LinearLayout answerLayout;

        CircularStatusView answerBorder;
        ImageView answerAvatar;
        TextView answerUsername;
        TextView answerText;
        TextView answerDate;
        TextView likeCount;
        TextView answerComposerInfo;
        RelativeLayout statusLayout;
        RelativeLayout answerStatusLayout;
        ImageView answerStatus;
        ImageView questionBadge;
        TextView questionBadgeName;
        LinearLayout answerBadgeLayout;
        ImageView answerBadge;
        TextView answerBadgeName;
        RelativeLayout badgeLayout;
        TextView answerCount;
        TextView viewCount;
        RelativeLayout line;
        RelativeLayout line2;
        ImageView upvoteIcon;
        TextView upvoteCount;
        LinearLayout upvoteLayout;
        RelativeLayout moreLayout;
        TextView followLabel;
        RelativeLayout followButtonLayout;
        TextView followText;
        ConstraintLayout replyFollowView;
        Button replyButton;
        RelativeLayout userActionLayout;
        TextView rejectedMsg;
        RecyclerView attachmentRecycler;
        View attachmentContainer;
        ImageView attachmentImage;
        TextView answerBody;
        AttachmentViewAdapter attachmentAdapter;
        View pointView;

        public ViewHolder(View itemView){
            super(itemView);
            this.itemView = itemView;
            bindViews(itemView);
        }

        /**
         * Only the label and the background drawable separate this from showFollow; both use the
         * same text colour.
         */
        public void showFollowing(){
            followText.setText("Following Question");
            followText.setTextColor(Color.parseColor("#ad2488"));
            followText.setBackgroundResource(R.drawable.following_question_bg);
        }

        public void showFollow(){
            followText.setText("Follow Question");
            followText.setTextColor(Color.parseColor("#ad2488"));
            followText.setBackgroundResource(R.drawable.follow_question_bg);

        }

        /**
         * Sets up a vertical nested list for the question's attachments. Nested scrolling is off,
         * so the inner list moves with the outer list instead of scrolling on its own. A pool
         * limit of zero for view type 0 and an item cache size of zero mean attachment rows of
         * that type are neither pooled nor cached, so they are built fresh each time.
         */
        public void initAttachments(){
            attachmentRecycler = (RecyclerView) itemView.findViewById(R.id.knit_question_item_attachmentrecycler);
            attachmentAdapter = new AttachmentViewAdapter(QuestionAdapter.this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(homeView.getContext(), LinearLayoutManager.VERTICAL, false);
            attachmentRecycler.setLayoutManager(layoutManager);
            attachmentRecycler.setAdapter(attachmentAdapter);
            attachmentRecycler.setNestedScrollingEnabled(false);
            attachmentRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
            attachmentRecycler.setItemViewCacheSize(0);
        }

        /**
         * An empty attachment list hides the nested list. The items are passed to the adapter in
         * both cases, so the previous question's attachments are replaced even when nothing is
         * shown.
         */
        public void bindAttachments(Question question){
            UoloLogger.info("CommunityDebugQuestionAdapter", "Adding Attachments");
            if(question.getAttachments().size() == 0){
                attachmentRecycler.setVisibility(View.GONE);
            }else{
                attachmentRecycler.setVisibility(View.VISIBLE);
            }
            attachmentAdapter.setItems(question.getAttachments());
        }

        /**
         * An upvoted answer gets the soft-blue icon and count colour, and an answer with neither
         * vote gets the grey pair. The count is turned into a String before setText, because
         * TextView.setText(int) would read a bare int as a string resource id.
         */
        public void bindAnswerUpvote(Answer answer){
            if(answer.isUpvoted() || answer.isDownvoted()){
                if(answer.isUpvoted()){
                    if(upvoteIcon == null){
                        Log.e("UPVOTE", "NULL");
                    }
                    Drawable upvoteImage = ContextCompat.getDrawable(context, R.drawable.ic_answer_upvote_softblue);
                    upvoteIcon.setImageDrawable(upvoteImage);
                    upvoteCount.setTextColor(Color.parseColor("#8181cf"));
                }
            }else{
                upvoteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_answer_upvote_grey));
                upvoteCount.setTextColor(Color.parseColor("#b0b0b0"));
            }
            upvoteCount.setText("" + answer.getUpvoteCount());
        }

        /**
         * Looks up every child view by id in the inflated row and finishes by setting up the
         * attachment list, which needs the item view but nothing else bound here.
         */
        private void bindViews(View itemView){
            questionLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_question_layout);
            avatar = (ImageView) itemView.findViewById(R.id.community_questionitem_dp);
            statusBar = (CircularStatusView)itemView.findViewById(R.id.community_questionitem_status_bar);
            username = (TextView) itemView.findViewById(R.id.community_questionitem_username);
            community = (TextView) itemView.findViewById(R.id.community_questionitem_community);
            datetime = (TextView) itemView.findViewById(R.id.community_questionitem_datetime);
            questionText = (TextView) itemView.findViewById(R.id.community_questionitem_text);
            statusIcon = (ImageView) itemView.findViewById(R.id.community_questionitem_status);
            composerInfo = (TextView) itemView.findViewById(R.id.community_questionitem_composer_info);

            answerLayout = (LinearLayout) itemView.findViewById(R.id.community_questionitem_answer_layout);
            answerAvatar = (ImageView) itemView.findViewById(R.id.community_questionitem_answer_dp);
            answerUsername = (TextView) itemView.findViewById(R.id.community_questionitem_answer_username);
            answerDate = (TextView) itemView.findViewById(R.id.community_questionitem_answer_date);
            answerText = (TextView) itemView.findViewById(R.id.community_questionitem_answer_text);
            // This id is the same one that upvoteCount uses further down, so likeCount and
            // upvoteCount point to the same TextView. Whatever text bindViewHolder writes last is
            // the text shown.
            likeCount = (TextView) itemView.findViewById(R.id.community_answeritem_like_count);
            answerStatus  = (ImageView) itemView.findViewById(R.id.community_questionitem_answer_status);
            answerComposerInfo = (TextView) itemView.findViewById(R.id.community_questionitem_answer_composer_info);
            statusLayout = (RelativeLayout) itemView.findViewById(R.id.community_questionitem_status_layout);
            answerStatusLayout = (RelativeLayout) itemView.findViewById(R.id.community_questionitem_answer_status_layout);
            line = (RelativeLayout) itemView.findViewById(R.id.line);
            line2 = (RelativeLayout) itemView.findViewById(R.id.line2);
            replyButton = (Button) itemView.findViewById(R.id.btn_reply);
            answerCount = (TextView) itemView.findViewById(R.id.community_questionitem_answer_count);
            viewCount = (TextView) itemView.findViewById(R.id.community_questionitem_view_count);
            moreLayout = (RelativeLayout) itemView.findViewById(R.id.community_question_more);
            followLabel = (TextView) itemView.findViewById(R.id.community_follow_text);
            followButtonLayout = (RelativeLayout) itemView.findViewById(R.id.community_follow_button_layout);
            followText = (TextView) itemView.findViewById(R.id.tv_follow);
            questionBadge = (ImageView) itemView.findViewById(R.id.iv_badge_question);
            answerBadge = (ImageView)itemView.findViewById(R.id.iv_badge_answer);
            questionBadgeName = (TextView) itemView.findViewById(R.id.tv_badge_name_question);
            answerBadgeName = (TextView)itemView.findViewById(R.id.tv_badge_name_answer);
            answerBadgeLayout = (LinearLayout)itemView.findViewById(R.id.ll_badge_answer);
            badgeLayout = (RelativeLayout)itemView.findViewById(R.id.rl_badge);
            rejectedMsg = (TextView)itemView.findViewById(R.id.tv_rejected_msg);
            replyFollowView = (ConstraintLayout)itemView.findViewById(R.id.cl_reply_follow_view);
            userActionLayout = (RelativeLayout)itemView.findViewById(R.id.community_questionitem_useraction_layout);

            upvoteIcon = (ImageView)itemView.findViewById(R.id.community_answeritem_like);
            upvoteCount = (TextView)itemView.findViewById(R.id.community_answeritem_like_count);
            upvoteLayout = (LinearLayout)itemView.findViewById(R.id.community_answeritem_like_layout);

            attachmentContainer = itemView.findViewById(R.id.attachmentImageContainer);
            attachmentImage = (ImageView) itemView.findViewById(R.id.attachmentImage);
            answerBody = (TextView) itemView.findViewById(R.id.txtAnswer);
            pointView = itemView.findViewById(R.id.point);
            answerBorder = (CircularStatusView) itemView.findViewById(R.id.cv_answer_border);
            initAttachments();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns the ViewHolder built by
        // buildViewHolder.
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildViewHolder(viewGroup, viewType);
    }

    /**
     * The view type is ignored, and every row uses one layout. The parent is passed so the layout
     * params resolve, while attachToRoot is false because RecyclerView attaches the row itself.
     */
    public ViewHolder buildViewHolder(ViewGroup viewGroup, int type){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.community_question_item, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Fills one row from the Question at the given position. It first resets visibility to a
     * default, then handles the composer avatar and badge, the text fields, the first-reply
     * preview, the counters, the reply limit, the owner-only moderation state and the click
     * wiring. The listeners capture this question and this position.
     */
    public void bindViewHolder(ViewHolder holder, int position){

        final Question question = getQuestion(position);

        // Default state before any branch runs: moderation text, status icon and reply/follow area
        // visible, follow layout hidden. The branches further down only change what differs from
        // this.
        holder.followButtonLayout.setVisibility(View.GONE);
        holder.answerCount.setVisibility(View.VISIBLE);
        holder.pointView.setVisibility(View.VISIBLE);
        holder.viewCount.setVisibility(View.VISIBLE);
        holder.rejectedMsg.setVisibility(View.VISIBLE);
        holder.rejectedMsg.setText("This question was rejected.");
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.replyFollowView.setVisibility(View.VISIBLE);

        try {
            // The letter tile is built before the code knows whether a photo exists. It serves as
            // the fallback when there is no photo, or when the photo fails to load.
            Bitmap letterTile = letterTileProvider.createTileBitmap(question.getComposer().getFullName(), question.getComposer().getFullName(), CommunityUtils.getCommunityTileSize(App.getInstance()), CommunityUtils.getCommunityTileSize(App.getInstance()), true);
            CircleTransform circleTransform = new CircleTransform();

            Bitmap profilePicBitmap = circleTransform.transform(letterTile);

            // A non-empty photo path goes through Picasso, cropped to a circle and resized to
            // avatarSize square. On success the coloured status ring is hidden; on error the ring
            // is shown and the letter tile is drawn instead.
            if (question.getComposer().getProfilePicPath() != null && !question.getComposer().getProfilePicPath().equals("")) {
                Picasso
                        .get()
                        .load(question.getComposer().getProfilePicPath())
                        .transform(new CircleTransform())
                        .resize(avatarSize, avatarSize)
                        .into(holder.avatar, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.statusBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.statusBar.setVisibility(View.VISIBLE);
                                holder.avatar.setImageBitmap(profilePicBitmap);
                            }
                        });
            } else {
                    // Cancelling a pending Picasso request for this ImageView keeps a photo from
                    // an earlier bind from arriving later and covering the tile. The tile is then
                    // encoded as PNG, where the quality argument has no effect, and loaded into
                    // the avatar as bytes through Glide.
                    Picasso.get().cancelRequest(holder.avatar);
                    holder.statusBar.setVisibility(View.VISIBLE);
                    holder.statusBar.setPortionsColor(letterTileProvider.getTileColor(question.getComposer().getFullName()));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    profilePicBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    Glide.with(context)
                            .asBitmap()
                            .load(bytes.toByteArray())
                            .into(holder.avatar);
            }
        }catch (Exception e){
            // Any exception during avatar setup prints its trace and returns at once. Nothing
            // after this point is bound on that pass, so badges, texts and listeners keep the
            // values they already had.
            e.printStackTrace();
            return;
        }

        // With null badges, or an unrecognised badge value, both the icon and the name are
        // hidden.
        if(question.getComposer().getBadges() != null){
            // Matching uses exact, case-sensitive strings. For example, "Rookie" or "rookie "
            // falls to the default branch and hides the badge.
            switch (question.getComposer().getBadges()){
                case "rookie":
                    holder.questionBadge.setImageResource(R.drawable.ic_rookie);
                    holder.questionBadgeName.setText("Rookie");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#00c1fb"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                case "quicklearner":
                    holder.questionBadge.setImageResource(R.drawable.ic_quick_learner);
                    holder.questionBadgeName.setText("Quick Learner");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#21d8af"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                case "seasonedexpert":
                    holder.questionBadge.setImageResource(R.drawable.ic_seasoned_expert);
                    holder.questionBadgeName.setText("Seasoned Expert");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#1185ed"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                case "genius":
                    holder.questionBadge.setImageResource(R.drawable.ic_genius);
                    holder.questionBadgeName.setText("Genius");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#e41e2d"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                case "skilled":
                    holder.questionBadge.setImageResource(R.drawable.ic_skilled);
                    holder.questionBadgeName.setText("Skilled");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#fb7400"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                case "topachiever":
                    holder.questionBadge.setImageResource(R.drawable.ic_top_achiever);
                    holder.questionBadgeName.setText("Top achiever");
                    holder.questionBadgeName.setTextColor(Color.parseColor("#e8a806"));
                    holder.questionBadge.setVisibility(View.VISIBLE);
                    holder.questionBadgeName.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.questionBadge.setVisibility(View.GONE);
                    holder.questionBadgeName.setVisibility(View.GONE);
                    break;
            }
        } else {
            holder.questionBadge.setVisibility(View.GONE);
            holder.questionBadgeName.setVisibility(View.GONE);
        }

        holder.username.setText(question.getComposer().getFullName());
        // The capture time goes through CommunityUtils.formatRelativeTime, and the question text
        // is shortened by truncateDescription before it is shown.
        holder.datetime.setText(CommunityUtils.formatRelativeTime(question.getCaptureTime()));
        // Only the first community's name is shown, even when the question belongs to more than
        // one.
        holder.community.setText(question.getFirstCommunity().name);
        holder.questionText.setText(CommunityUtils.truncateDescription(question.getQuestionText()));

        holder.questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeView.openQuestionDetails(question);
            }
        });
        // Only the first reply in the list is previewed. An empty reply list hides the whole
        // preview block.
        if(question.getReplies().size() == 0){
            holder.answerLayout.setVisibility(View.GONE);
        }else {
            holder.answerLayout.setVisibility(View.VISIBLE);
            Answer answer = question.getReplies().get(0);
            holder.bindAnswerUpvote(answer);

            final Composer answerer = answer.getComposer();

            // This is a local toggle, applied before the server call. Upvoted and downvoted turn
            // into upvoted and move one count across; for example, upvotes 3 and downvotes 1
            // become 4 and 0. Neither vote sets upvoted and adds one, and an existing upvote is
            // removed with one taken off. The row is then redrawn through notifyItemChanged, which
            // runs bindAnswerUpvote again, and the upvote is sent with the answer id.
            holder.upvoteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!answer.isUpvoted() && answer.isDownvoted()){
                        answer.setDownvoted(false);
                        answer.setUpvoted(true);
                        answer.setUpvoteCount(answer.getUpvoteCount() + 1);
                        answer.setDownvoteCount(answer.getDownvoteCount() - 1);
                    }else if(!answer.isUpvoted()){
                        answer.setUpvoted(true);
                        answer.setUpvoteCount(answer.getUpvoteCount() + 1);
                    }else{
                        answer.setUpvoted(false);
                        answer.setUpvoteCount(answer.getUpvoteCount() - 1);
                    }
                    notifyItemChanged(position);
                    upvoteAnswer(answer.getAnswerId());
                }
            });
            // The answerer's letter tile and its colour are worked out on every bind. The border
            // ring always takes the tile colour, even when a photo is shown later.
            Bitmap letterTile = letterTileProvider.createTileBitmap(answerer.getFullName(), answerer.getFullName(), CommunityUtils.getCommunityTileSize(App.getInstance()), CommunityUtils.getCommunityTileSize(App.getInstance()), true);
            CircleTransform circleTransform = new CircleTransform();

            final Bitmap profilePicBitmap = circleTransform.transform(letterTile);
            holder.answerBorder.setPortionsColor(letterTileProvider.getTileColor(answerer.getFullName()));

            if (answerer.getProfilePicPath() != null && !answerer.getProfilePicPath().equals("")) {
                if(answerer.getBadges() != null){
                    switch (answerer.getBadges()){
                        case "rookie":
                            holder.answerBadge.setImageResource(R.drawable.ic_rookie);
                            holder.answerBadgeName.setText("Rookie");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#00c1fb"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);

                            break;
                        case "quicklearner":
                            holder.answerBadge.setImageResource(R.drawable.ic_quick_learner);
                            holder.answerBadgeName.setText("Quick Learner");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#21d8af"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);
                            break;
                        case "seasonedexpert":
                            holder.answerBadge.setImageResource(R.drawable.ic_seasoned_expert);
                            holder.answerBadgeName.setText("Seasoned Expert");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#1185ed"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);
                            break;
                        case "genius":
                            holder.answerBadge.setImageResource(R.drawable.ic_genius);
                            holder.answerBadgeName.setText("Genius");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#e41e2d"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);
                            break;
                        case "skilled":
                            holder.answerBadge.setImageResource(R.drawable.ic_skilled);
                            holder.answerBadgeName.setText("Skilled");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#fb7400"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);
                            break;
                        case "topachiever":
                            holder.answerBadge.setImageResource(R.drawable.ic_top_achiever);
                            holder.answerBadgeName.setText("Top achiever");
                            holder.answerBadgeName.setTextColor(Color.parseColor("#e8a806"));
                            holder.answerBadge.setVisibility(View.VISIBLE);
                            holder.answerBadgeName.setVisibility(View.VISIBLE);
                            break;
                        default:
                            holder.answerBadge.setVisibility(View.GONE);
                            holder.answerBadgeName.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    holder.answerBadge.setVisibility(View.GONE);
                    holder.answerBadgeName.setVisibility(View.GONE);
                }
                // Unlike the composer photo, this load has no resize. Success hides the coloured
                // border, and an error puts the letter tile in place and shows the border.
                Picasso
                        .get()
                        .load(answerer.getProfilePicPath())
                        .transform(new CircleTransform())
                        .into(holder.answerAvatar, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.answerBorder.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.answerAvatar.setImageBitmap(profilePicBitmap);
                                holder.answerBorder.setVisibility(View.VISIBLE);
                            }
                        });
            }else{
                // With no photo path, any pending load for this ImageView is cancelled and the
                // tile is drawn synchronously, with no Glide round trip.
                Picasso.get().cancelRequest(holder.answerAvatar);
                holder.answerAvatar.setImageBitmap(profilePicBitmap);
                holder.answerBorder.setVisibility(View.VISIBLE);
            }
            // The preview text is cut by CommunityUtils.truncateText, which is a different helper
            // from the one used for the question text.
            holder.answerText.setText(CommunityUtils.truncateText(answer.getAnswerText()));

            int upvote = answer.getUpvoteCount();
            // The plural s is added only above one: 0 gives "0  Upvote", 1 gives "1  Upvote" and 2
            // gives "2  Upvotes". The text keeps its two spaces, and it replaces the bare number
            // that bindAnswerUpvote wrote to this same TextView.
            String pointText = upvote > 1 ? "s" : "";
            holder.likeCount.setText("" + upvote + "  Upvote"+pointText);
            holder.answerUsername.setText(answerer.getFullName());
            holder.answerDate.setText(CommunityUtils.formatRelativeTime(answer.getCaptureTime()));

            // The warning icon appears only on the viewer's own answers with status 2; tapping it
            // shows the answer's rejection message through the host. Every other answer hides the
            // status area.
            if (answer.isMine()) {
                int status = answer.getStatus();
                if (status == 2) {
                    holder.answerStatusLayout.setVisibility(View.VISIBLE);
                    holder.answerStatus.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_app_illustration_warning));
                    holder.answerStatusLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            homeView.showNotice(answer.getRejectionMessage());
                        }
                    });
                } else {
                    holder.answerStatusLayout.setVisibility(View.GONE);
                }
            } else {
                holder.answerStatusLayout.setVisibility(View.GONE);
            }
        }

        // The counter comes from getRepliesCount, not from the size of the reply list, so the
        // preview and the counter rest on separate fields. Zero shows an invitation, 1 shows "1
        // answer" and 5 shows "5 answers".
        if (question.getRepliesCount() == 0) {
            Log.e("ans count", String.valueOf(question.getRepliesCount()));
            holder.answerCount.setText("Be the first one to answer");
        } else if (question.getRepliesCount() == 1) {
            holder.answerCount.setText("1 answer");
        } else {
            holder.answerCount.setText(question.getRepliesCount() + " answers");
        }

        // View counts appear only when getViewsOn is exactly 1, and the separator dot shows and
        // hides with them. The number is formatted by formatCount, but the plural choice uses the
        // raw count, so a count of 1 reads "View" and a count of 2 reads "Views".
        if(question.getViewsOn() == 1){
            holder.viewCount.setVisibility(View.VISIBLE);
            holder.pointView.setVisibility(View.VISIBLE);
            String readText = CommunityUtils.formatCount(question.getReadCount());
            String pointText = question.getReadCount() > 1 ? "s" : "";
            holder.viewCount.setText(readText + " View" + pointText);
        }else{
            holder.viewCount.setVisibility(View.GONE);
            holder.pointView.setVisibility(View.GONE);
        }

        // Reaching or passing the reply limit disables both reply and follow and gives both the
        // disabled background. For example, a limit of 10 with 10 replies blocks replying. Below
        // the limit, the reply background is restored and the follow label follows the question's
        // notify flag.
        if (question.getRepliesCount() >= question.getReplyLimit()) {
            holder.replyButton.setEnabled(false);
            holder.replyButton.setBackgroundResource(R.drawable.disabled_reply_bg);
            holder.followText.setBackgroundResource(R.drawable.disabled_reply_bg);
            holder.followText.setEnabled(false);
        } else {
            holder.replyButton.setEnabled(true);
            holder.replyButton.setBackgroundResource(R.drawable.reply_bg);
            holder.followText.setEnabled(true);
            if(question.isNotifyEnabled()){
                holder.showFollowing();
            }else{
                holder.showFollow();
            }
        }

        // Owner-only moderation view. Status 0 shows the pending-approval text and hides the
        // counters and the reply/follow area. Status 2 shows the warning icon and the rejected
        // text, and a tap on it shows the rejection message. Any other status shows the counters
        // and the reply/follow area and hides every moderation marker.
        if (question.isMine()) {
            int status = question.getStatus();
            if(status == 0){
                holder.statusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UoloLogger.info("CommunityDebugQuestionAdapter","Non Approved status icon has clicked");
                        homeView.openQuestionDetails(question);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UoloLogger.info("CommunityDebugQuestionAdapter","Non Approved status icon has clicked");
                        homeView.openQuestionDetails(question);
                    }
                });

                holder.answerCount.setVisibility(View.GONE);
                holder.pointView.setVisibility(View.GONE);
                holder.viewCount.setVisibility(View.GONE);
                holder.rejectedMsg.setVisibility(View.VISIBLE);
                holder.rejectedMsg.setText("This question is pending approval.");
                holder.statusIcon.setVisibility(View.GONE);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.replyFollowView.setVisibility(View.GONE);
            }else if(status == 2){
                holder.statusIcon.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_app_illustration_warning));
                holder.statusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UoloLogger.info("CommunityDebugQuestionAdapter","Rejected Question status icon has clicked");
                        homeView.showNotice(question.getRejectionMessage());
                    }
                });
                holder.statusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        homeView.showNotice(question.getRejectionMessage());
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        homeView.openQuestionDetails(question);
                    }
                });

                holder.followButtonLayout.setVisibility(View.GONE);
                holder.answerCount.setVisibility(View.GONE);
                holder.pointView.setVisibility(View.GONE);
                holder.viewCount.setVisibility(View.GONE);
                holder.rejectedMsg.setVisibility(View.VISIBLE);
                holder.rejectedMsg.setText("This question was rejected.");
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.replyFollowView.setVisibility(View.GONE);
            }else{
                holder.answerCount.setVisibility(View.VISIBLE);
                holder.pointView.setVisibility(View.VISIBLE);
                holder.viewCount.setVisibility(View.VISIBLE);
                holder.rejectedMsg.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.statusLayout.setVisibility(View.GONE);
                holder.replyFollowView.setVisibility(View.VISIBLE);
                UoloLogger.info("CommunityDebugQuestionAdapter","Approved question status icon has clicked");
            }
        } else {
            // Questions that aren't the viewer's hide the status layout; the other moderation
            // views keep the state set by the reset at the top.
            holder.statusLayout.setVisibility(View.GONE);
        }

        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UoloLogger.info("CommunityDebugQuestionAdapter","Move to Write Answer Activity");
                // The reply button goes to openQuestion, while taps on the row, the user-action
                // area and the answer preview all go to openQuestionDetails.
                homeView.openQuestion(question);
            }
        });

        // A view keeps one click listener, so this one replaces any listener set on the item view
        // earlier in this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UoloLogger.info("CommunityDebugQuestionAdapter","Open View Question Activity");
                homeView.openQuestionDetails(question);
            }
        });

        holder.userActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UoloLogger.info("CommunityDebugQuestionAdapter","Open View Question Activity");
                homeView.openQuestionDetails(question);
            }
        });

        holder.answerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeView.openQuestionDetails(question);
            }
        });

        holder.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UoloLogger.info("CommunityDebugQuestionAdapter","More Button has Clicked");
                // The more button hands the whole question to the host through showQuestion; this
                // adapter shows no menu of its own.
                homeView.showQuestion(question);
            }
        });

        // The local notify flag is flipped first, and the label is redrawn from the new value.
        // Only then is the host asked to toggle the subscription by question id, so the row
        // changes before any server result comes back.
        holder.followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UoloLogger.info("CommunityDebugQuestionAdapter","Follow option has clicked");
                question.setNotifyEnabled(!question.isNotifyEnabled());
                if(question.isNotifyEnabled()){
                    holder.showFollowing();
                    holder.followText.setBackgroundResource(R.drawable.following_question_bg);
                }else{
                    holder.showFollow();
                    holder.followText.setBackgroundResource(R.drawable.follow_question_bg);
                }
                homeView.toggleSubscription(question.getQuestionId());
            }
        });

        // Attachments are bound after everything else, from the same question object.
        holder.bindAttachments(question);

        holder.badgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both badge areas fire the same argument-free callback, so the listener can't
                // tell which row or which badge was tapped.
                if(clickListener != null){
                    clickListener.onItemClick();
                }

            }
        });

        holder.answerBadgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener != null){
                    clickListener.onItemClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Scans the whole list by id with equals, so each stored question needs a non-null id. Every
     * matching position is replaced and redrawn, and a question whose id matches nothing leaves
     * the list unchanged.
     */
    public void updateQuestion(Question question){

        UoloLogger.info("CommunityDebugQuestionAdapter","Question is updating");

        for(int i = 0; i < getItemCount(); i ++){
            if(questions.get(i).getQuestionId().equals(question.getQuestionId())){

                questions.set(i, question);

                notifyItemChanged(i);
            }
        }
    }

    // Every position is its own view type, so holders are never shared between questions.
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the row slot rather than the question in
        // it.
        return position;
    }

    public Question getQuestion(int position){
        // Reads straight from the backing list; a position outside 0 to size minus 1 throws
        // IndexOutOfBoundsException, as List.get does.
        return  questions.get(position);
    }

    /**
     * Builds an OkHttp client with 15-second read and connect timeouts, wraps it in Retrofit's
     * OkClient, fixes the endpoint, and creates the NotesAPI proxy that upvoteAnswer calls.
     */
    public void initRetrofit(){
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);


        restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://api.community.example/")
                .setClient(new OkClient(okHttpClient))
                .build();

        UoloLogger.info("CommunityDebugQuestionAdapter","https://api.community.example/");

        api = restAdapter.create(NotesAPI.class);
    }

    /**
     * Takes the answer id, which the caller passes into the parameter named discussionId, and
     * builds the request body with CommunityUtils.discussionRequest using the application context.
     * The call runs asynchronously, and both its result and its error are only logged.
     */
    public void upvoteAnswer(String discussionId){
        JsonObject payload = CommunityUtils.discussionRequest(discussionId, context);
        UoloLogger.info("CommunityDebugQuestionAdapter",payload.toString());
        api.doUpvote(payload, new retrofit.Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                UoloLogger.info("CommunityDebugQuestionAdapter",jsonObject.toString());

            }

            @Override
            public void failure(RetrofitError error) {

                UoloLogger.info("CommunityDebugQuestionAdapter",error.toString());
            }
        });

    }

    public void setClickListener(ClickListener clickListener){
        // Replaces any earlier listener; passing null turns badge taps back into no-ops.
        this.clickListener = clickListener;
    }

    /**
     * A single callback with no arguments, fired from either badge area of any row.
     */
    public interface ClickListener{
        public void onItemClick();
    }
}
