package com.drarobex.notes.ui.quiz;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Presenter for the quiz screen, driven by QuizActivity.
 */
public interface QuizPresenter {
    void onBackPressed(AppCompatActivity activity);

    void showNextQuestion();

    void submitQuiz(int type);

    void showPreviousQuestion();

    void destroy();
}
