package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * The upvote control under a note: a thumb and the number of upvotes. On someone else's note a
 * tap votes or takes the vote back and reports it through the ClickCallback, which updates the
 * note and the count. On the user's own note the count is only shown; a tap explains it.
 */
public class UpvoteView extends LinearLayout {

    private static final String TAG = "UpvoteView";

    private ImageView iconView;
    private TextView countView;
    private boolean voted = false;
    private int votes = 0;
    private String noteId;
    private boolean ownNote = false;
    private ClickCallback clickCallback;

    /**
     * What the note row does when the vote changes. votes is the count before this tap.
     */
    public interface ClickCallback {
        void onVoteChanged(Object clicked, boolean voted, int votes);

        void showMessage(String message);
    }

    public UpvoteView(Context context) {
        super(context);
        init(context);
    }

    public UpvoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpvoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        iconView = new ImageView(context);
        iconView.setContentDescription("Upvote");
        addView(iconView, new LayoutParams(size, size));
        countView = new TextView(context);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        countView.setPadding(size / 3, 0, 0, 0);
        addView(countView);
        showState();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapped();
            }
        });
    }

    private void onTapped() {
        if (ownNote) {
            if (clickCallback != null) {
                clickCallback.showMessage(votes == 1 ? "1 person upvoted your note"
                        : votes + " people upvoted your note");
            }
            return;
        }
        int votesBefore = votes;
        voted = !voted;
        showState();
        UoloLogger.info(TAG, "vote on " + noteId + ": " + voted);
        if (clickCallback != null) {
            clickCallback.onVoteChanged(this, voted, votesBefore);
        }
    }

    private void showState() {
        iconView.setImageResource(voted ? R.drawable.ic_answer_upvote_softblue : R.drawable.ic_answer_upvote_grey);
        countView.setTextColor(voted ? Color.parseColor("#8181cf") : Color.parseColor("#9E9E9E"));
        countView.setText(String.valueOf(votes));
    }

    public void setVoted(boolean voted) {
        this.voted = voted;
        showState();
    }

    public void setVotes(int votes) {
        this.votes = Math.max(votes, 0);
        showState();
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    /**
     * The row passes whether the note is the user's own; one cannot vote on one's own note.
     */
    public void setUpVoteViewClickable(boolean ownNote) {
        this.ownNote = ownNote;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }
}
