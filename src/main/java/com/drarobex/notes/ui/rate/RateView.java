/*
 * Callbacks the rating presenter uses to update the star grid, emoticon and buttons, info text and
 * review dialog.
 */
package com.drarobex.notes.ui.rate;

import android.widget.BaseAdapter;

import com.drarobex.notes.BaseView;

public interface RateView extends BaseView {
    void showRating(int res, int rating);

    void setStarAdapter(BaseAdapter adapter);

    void setRateInfo(CharSequence info);

    void showReviewDialog();

    void showContactOptions();
}
