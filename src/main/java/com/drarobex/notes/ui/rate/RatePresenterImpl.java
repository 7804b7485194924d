/*
 * Holds the rating logic behind RateView. init obtains the shared RateAppUtils and creates the
 * star adapter; it must run before loadRating or any star tap, which both use them. loadRating
 * reads the stored rating and pushes it to the adapter and view, while a star tap shows and saves
 * the new rating. currentRating, set whenever the icon is shown, decides what the submit button
 * leads to.
 */
package com.drarobex.notes.ui.rate;

import android.content.Context;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.utils.RateAppUtils;

import java.util.Date;

public class RatePresenterImpl implements RatePresenter {
    private final long reminderIntervalMillis = 3L * 24 * 60 * 60 * 1000;
    private final int ratingIcon1Res = R.drawable.ic_rate_1;
    private final int ratingIcon2Res = R.drawable.ic_rate_2;
    private final int ratingIcon3Res = R.drawable.ic_rate_3;
    private final int ratingIcon4Res = R.drawable.ic_rate_4;
    private final int ratingIcon5Res = R.drawable.ic_rate_5;
    private Context context;
    private RateView view;
    private RateAdapter adapter;
    private RateAppUtils appUtils;
    Date lastRatedDate;
    private int savedRating;
    private long ratingTimestamp;
    private int currentRating;

    public RatePresenterImpl(Context context, RateView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void init() {
        appUtils = RateAppUtils.getInstance();
        // If no shared instance exists yet, one is created from this context.
        if (appUtils == null) {
            appUtils = RateAppUtils.initialize(context);
        }
        adapter = new RateAdapter(context) {
            @Override
            public void onStarClicked(int rating) {
                onRatingSelected(rating + 1);// ratings start from 1, so increase by 1
            }
        };
    }

    @Override
    public void onSubmitClicked() {
        // Ratings of 3 or below ask for contact options and 4 and up for the review dialog; 0,
        // meaning nothing rated yet, falls in the first group.
        if (currentRating <= 3) {
            view.showContactOptions();
        }
        if (currentRating > 3) {
            view.showReviewDialog();
        }
    }

    @Override
    public void loadRating() {
        savedRating = appUtils.getUserRating();
        ratingTimestamp = appUtils.getResponseTime();
        view.setStarAdapter(adapter);
        // Stored ratings run 1 to 5 but the adapter takes a zero-based index: a saved 4 becomes 3,
        // and 0 becomes -1 so no star is yellow.
        adapter.setSelectedRating(savedRating - 1);
        adapter.notifyDataSetChanged();
        showRatingIcon(savedRating);
        showRatingMessage(savedRating);
    }

    private void showRatingMessage(int rating) {

        if (rating > 0) {
            this.view.setRateInfo("Thanks for the response. Would you like to change your rating?");

        } else {
            this.view.setRateInfo("How would you rate your experience with Notes Plus?");

        }
    }

    private void showRatingIcon(int rating) {
        currentRating = rating;
        // Zero or less means no rating and is sent as -1 so the view hides the emoticon; anything
        // above 4 uses the fifth icon.
        if (rating <= 0) {
            view.showRating(-1, rating);
        } else if (rating == 1) {
            view.showRating(ratingIcon1Res, rating);
        } else if (rating == 2) {
            view.showRating(ratingIcon2Res, rating);
        } else if (rating == 3) {
            view.showRating(ratingIcon3Res, rating);
        } else if (rating == 4) {
            view.showRating(ratingIcon4Res, rating);
        } else {
            view.showRating(ratingIcon5Res, rating);
        }
    }

    /**
     * Tapping the third star gives position 2, so rating 3 here and index 2 in the adapter; the
     * rating is saved with the current time.
     */
    private void onRatingSelected(int rating) {
        adapter.setSelectedRating(rating - 1);
        adapter.notifyDataSetChanged();
        lastRatedDate = new Date();
        showRatingIcon(rating);
        showRatingMessage(rating);
        appUtils.saveRating(rating, lastRatedDate);
        savedRating = rating;
    }
}
