package com.drarobex.notes.ui.channel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.BaseView;

/**
 * View side of the channel screen, driven by ChannelPresenter.
 */
public interface ChannelView extends BaseView {

    void hideFab();

    void showFab();

    void openSettings();

    void hideEmpty();

    void hideLoading();

    /**
     * Hides the note input bar for users who may not send.
     */
    void hideNoteInput();

    /**
     * Puts text into the note input.
     */
    void setQuickNoteText(CharSequence title);

    /**
     * Shows or hides the selection bar.
     */
    void setVisible(boolean visible);

    /**
     * Dismisses the create-note hint.
     */
    void dismissHint();

    void showLoadMore();

    void hideNoNetwork();

    void setEmptyState(boolean show, CharSequence text);

    void showNoNetwork();

    void finishView();

    void setEnabled(boolean enabled);

    void showMessage(CharSequence message);

    void scrollToTop();

    void showDialog(MaterialDialog dialog);

    void dismissDialog();

    void setTitle(CharSequence title);

    /**
     * saveState, saveScroll and saveSelection each write into the Bundle they are given. The
     * matching restore methods take a Bundle back, so whatever one writes, its partner must read.
     */
    void saveState(Bundle outState);

    void setSubtitle(CharSequence subtitle);

    void setHeader(CharSequence title, CharSequence subtitle);

    String getChannelName();

    ImageView getHeaderImage();

    void setInfo(String title, String message);

    void setTabAt(String notes, int i);

    void setChannelId(long channelId);

    void setTitleResource(int channelName);

    void saveScroll(Bundle outState);

    void setAdapter(RecyclerView.Adapter adapter);

    void setEmptyText(CharSequence userName);

    void setTitleAndSubtitle(CharSequence pastWeek, CharSequence channels);

    /**
     * Returns the Activity hosting this view, for calls that need an Activity rather than the view
     * itself.
     */
    Activity getHostActivity();

    /**
     * Takes the RecyclerViewScrollListener that drives paging as the list scrolls.
     */
    void addScrollListener(RecyclerViewScrollListener scrollListener);

    void saveSelection(Bundle savedInstanceState);

    void setError(boolean show, CharSequence text);

    void showToast(String s);

    void showRetry();

    void showStatusDialog(boolean show, CharSequence title, CharSequence text);

    void restoreState(Bundle savedInstanceState);

    void restoreScroll(Bundle savedInstanceState);

    void restoreSelection(Bundle savedInstanceState);

    void setRefreshing(boolean refresh);

    void showProgress();

    void showEmpty();

    void showResult(boolean showImage, int imageId, String message);
}
