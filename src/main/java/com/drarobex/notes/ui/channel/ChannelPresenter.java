/*
 * Declares what a channel screen's controller offers: lifecycle hooks, loading and paging of
 * notes, deletion and selection, date and tag filtering, feature flags, and the click and
 * swipe-to-refresh listeners a view attaches. Only signatures are declared, so call order and
 * shared state are left to implementations.
 */
package com.drarobex.notes.ui.channel;

import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;

public interface ChannelPresenter {

    void restoreState(Bundle savedInstanceState);

    void stop();

    void reload();

    void refresh();

    void cleanupDeletedNotes();

    void loadNextPage();

    void deleteAllNotes();

    void deleteSelectedNotes();

    boolean isVideosEnabled();

    boolean isVoiceChatEnabled();

    boolean isPdfAttachmentEnabled();

    int getItemCount();

    void confirmDeleteSelected();

    /**
     * Takes the date both as text and as a Calendar, and the signature does not fix which of the
     * two drives the filter.
     */
    void filterByDate(String dateStr, Calendar calendar);

    void setSelectedTags(ArrayList<String> selectedTags);

    View.OnClickListener getOnClickListener();

    SwipeRefreshLayout.OnRefreshListener getOnRefreshListener();

    void setTitle(String channelName);

    String getUserId();

    void showUpvoteFtue();

    String getChannelId();

    void pause();

    void onDestroy();

    void stopAudio();

    void clearSelection();

    void onResume();

    void onPause();
}
