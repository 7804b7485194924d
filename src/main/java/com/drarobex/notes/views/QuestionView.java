package com.drarobex.notes.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The "I have a question" control under a note. On someone else's note a tap raises or withdraws
 * the reader's question and reports it through the OnClickCallback. On the user's own note it
 * shows how many readers have a question; a tap says so.
 */
public class QuestionView extends LinearLayout {

    private TextView markView;
    private TextView countView;
    private boolean questioned = false;
    private int questionedCount = 0;
    private boolean ownNote = false;
    private OnClickCallback clickCallback;

    /**
     * What the note row does when the question is raised (flag true) or withdrawn.
     */
    public interface OnClickCallback {
        void onQuestionChanged(boolean flag, int currentIndex);

        void showMessage(String message);
    }

    public QuestionView(Context context) {
        super(context);
        init(context);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        markView = new TextView(context);
        markView.setText("?");
        markView.setGravity(Gravity.CENTER);
        markView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(markView, new LayoutParams(size, size));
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
                clickCallback.showMessage(questionedCount == 1 ? "1 person has a question on your note"
                        : questionedCount + " people have a question on your note");
            }
            return;
        }
        questioned = !questioned;
        showState();
        if (clickCallback != null) {
            clickCallback.onQuestionChanged(questioned, questionedCount);
        }
    }

    private void showState() {
        int color = questioned ? Color.parseColor("#8181cf") : Color.parseColor("#9E9E9E");
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), color);
        markView.setBackground(circle);
        markView.setTextColor(color);
        countView.setTextColor(color);
        countView.setText(ownNote ? String.valueOf(questionedCount) : (questioned ? "Asked" : "Ask"));
    }

    public void setQuestioned(boolean questioned) {
        this.questioned = questioned;
        showState();
    }

    public void setQuestionedCount(int questionedCount) {
        this.questionedCount = Math.max(questionedCount, 0);
        showState();
    }

    /**
     * The row passes whether the note is the user's own; one cannot question one's own note.
     */
    public void setQuestionViewClickable(boolean ownNote) {
        this.ownNote = ownNote;
        showState();
    }

    public void setClickCallback(OnClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }
}
