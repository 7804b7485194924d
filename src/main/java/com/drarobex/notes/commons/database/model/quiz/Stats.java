/*
 * Holds two integer counters, correctanswerscount and attemptedCount, both zero until set;
 * Question keeps one, and QuizStats adds score fields on top.
 */
package com.drarobex.notes.commons.database.model.quiz;

public class Stats {

    private int correctanswerscount;
    private int attemptedCount;

    public int getCorrectanswerscount() {
        return correctanswerscount;
    }

    public void setCorrectanswerscount(int correctanswerscount) {
        this.correctanswerscount = correctanswerscount;
    }

    public int getAttemptedCount() {
        return attemptedCount;
    }

    public void setAttemptedCount(int attemptedCount) {
        this.attemptedCount = attemptedCount;
    }

}
