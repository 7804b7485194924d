/*
 * Contract the quiz screen implements so quiz logic can drive it: showing each question and its
 * image, the option and question lists, remaining-time text, the submit and previous controls,
 * progress and toasts, the unanswered warning and the final result.
 */
package com.drarobex.notes.ui.quiz;

import android.os.Bundle;
import android.widget.ImageView;

public interface QuizView {
    void setOptionsAdapter(QuizOptionsAdapter adapter);

    void setQuestionsAdapter(QuizQuestionsAdapter adapter);

    void showQuestion(String text, int chapterId);

    void setPreviousHidden(boolean hidden);

    ImageView getQuestionImageView();

    void showTimeLeft(String message);

    void setSubmitEnabled(boolean enabled);

    void closeAfterSurvey();

    void setQuestionTitle(String text);


    void showQuizResult(Bundle bundle, boolean TestCompleted);

    String getNoteId();

    void showProgress();

    void hideProgress();

    void showSubmittingToast();

    void closeQuiz();

    void showUnansweredWarning();
}
