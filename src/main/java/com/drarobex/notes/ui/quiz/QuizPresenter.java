package com.drarobex.notes.ui.quiz;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Presenter for the quiz screen, driven by the activity passed to attachView.
 */
public interface QuizPresenter {
    void attachView(AppCompatActivity quizScreen);

    void start();

    void goToQuestion(int discrete);

    void pause();

    void destroy();
}
