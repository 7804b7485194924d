/*
 * Actions the rating screen forwards to its presenter.
 */
package com.drarobex.notes.ui.rate;

public interface RatePresenter {

    void init();

    void onSubmitClicked();

    void loadRating();
}
