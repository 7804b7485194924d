/*
 * Extends Stats with average and top score; Gson writes the inherited counters too when
 * Quiz.processQuiz serializes it.
 */
package com.drarobex.notes.commons.database.model.quiz;

public class QuizStats extends Stats {

    private int avgscore;
    private int topscore;

    public int getTopscore() {
        return topscore;
    }

    public void setTopscore(int topscore) {
        this.topscore = topscore;
    }

    public int getAvgscore() {
        return avgscore;
    }

    public void setAvgscore(int avgscore) {
        this.avgscore = avgscore;
    }

}
