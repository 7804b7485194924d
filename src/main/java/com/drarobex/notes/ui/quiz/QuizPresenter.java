package com.drarobex.notes.ui.quiz;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Presenter for the quiz screen, driven by QuizActivity.
 */
public interface QuizPresenter {
    void onBackPressed(AppCompatActivity quizScreen);

    void showNextQuestion();

    void submitQuiz(int discrete);

    void showPreviousQuestion();

    void destroy();
}
