/*
 * Feeds the strip of numbered question circles on the quiz screen. The list is the quiz's own
 * question list, so rebinding an item reads its current selection. After each question change, the
 * presenter calls setSelectedPosition and refreshItem to redraw the old and the new highlight.
 * Tapping a circle reports its position back through QuestionClickListener.
 */
package com.drarobex.notes.ui.quiz;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.quiz.Question;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.List;

public class QuizQuestionsAdapter extends RecyclerView.Adapter {
    List<Question> questions = new ArrayList<>();
    QuestionClickListener questionClickListener;
    /**
     * -1 until a question is selected, so no item starts highlighted.
     */
    private int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindQuestion((QuizQuestionsAdapter.ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQuestionHolder(parent, viewType);
    }

    public QuizQuestionsAdapter(QuestionClickListener questionClickListener) {
        this.questionClickListener = questionClickListener;
    }

    /**
     * Notifies only the item that was highlighted before; the caller has to refresh the new one.
     */
    public void setSelectedPosition(int selectedPosition) {
        int temp = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        notifyItemChanged(temp);
    }

    public QuizQuestionsAdapter.ViewHolder createQuestionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_layout, parent, false);
        return new QuizQuestionsAdapter.ViewHolder(view);
    }

    public void bindQuestion(final QuizQuestionsAdapter.ViewHolder holder, final int position) {

        Log.d("QuizQuestionsAdapter", "onBindViewHolder:  Doing Correct");
        holder.questionNumber.setText(String.valueOf(position + 1));
        UoloLogger.info("QuizQuestionsAdapter", "item status :: " + selectedPosition + " " + questions.get(position).getSelectedoption());
        // The current question gets the filled circle with white text whether or not it is
        // answered; other questions get the outlined circle, with soft-blue text while unanswered
        // and light gray once answered.
        if (selectedPosition == position && questions.get(position).getSelectedoption() != -1) {
            holder.backGround.setBackground(App.getInstance().getResources().getDrawable(R.drawable.solid_circle_light_blue));
            holder.questionNumber.setTextColor(App.getInstance().getResources().getColor(com.drarobex.notes.commons.R.color.white));
        } else if (selectedPosition == position && questions.get(position).getSelectedoption() == -1) {
            holder.backGround.setBackground(App.getInstance().getResources().getDrawable(R.drawable.solid_circle_light_blue));
            holder.questionNumber.setTextColor(App.getInstance().getResources().getColor(com.drarobex.notes.commons.R.color.white));
        } else {
            if (questions.get(position).getSelectedoption() == -1) {
                UoloLogger.info("QuizQuestionsAdapter", "green");
                holder.backGround.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.circle_holo_purple_stroke_bg));
                holder.questionNumber.setTextColor(App.getInstance().getResources().getColor(R.color.soft_blue));
            } else {
                UoloLogger.info("QuizQuestionsAdapter", "green");
                holder.backGround.setBackgroundDrawable(App.getInstance().getResources().getDrawable(R.drawable.circle_holo_purple_stroke_bg));
                holder.questionNumber.setTextColor(Color.LTGRAY);
            }
        }
        // The click reports the position captured when the item was bound.
        holder.backGround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                questionClickListener.onQuestionClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (questions == null) return 0;
        return questions.size();
    }

    public void setQuestions(List<Question> questions) {
        // Stores the caller's list itself rather than a copy, so later changes to its questions
        // show on the next rebind.
        this.questions = questions;
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public interface QuestionClickListener {
        void onQuestionClicked(int i);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.question_root)
        LinearLayout backGround;

        @BindView(R.id.question_number)
        TextView questionNumber;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
