package com.drarobex.notes.ui.notelist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.user.UserObject;

/**
 * Presenter of the main screen. Several names do not say what the method does; the comment on
 * each one does. Methods named after lifecycle callbacks are not lifecycle hooks and must not be
 * called from the activity's callbacks of the same name.
 */
public interface NoteListPresenter {

    /**
     * Initialises with the launch extras (user_id, tilename, local_note_clicked) and starts loading
     * the user.
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * True when the screen was opened for the Knit (community) tab.
     */
    boolean isSyncing();

    /**
     * Refreshes the channel lists, registers for events and checks for app updates.
     */
    void reload();

    /**
     * Unregisters from events and releases the user database.
     */
    void clearSelection();

    /**
     * Unregisters from events.
     */
    void showEmptyState();

    /**
     * Full name of the logged-in user.
     */
    String getCategoryName();

    /**
     * Id of the logged-in user.
     */
    String getChannelName();

    boolean isUserAdmin();

    void showTabHint(String tab);

    Drawable getProfileDrawable();

    int getSmartParentFlag();

    int getPaymentsFlag();

    /**
     * Forces a logout through the view.
     */
    void refreshList();

    /**
     * Reloads the user and the profile picture.
     */
    void showProgress();

    /**
     * Logs out through the server.
     */
    void hideProgress();

    /**
     * Logs out locally, without a server call.
     */
    void onLoadMore();

    /**
     * The user accepted the update prompt.
     */
    void onRefreshRequested();

    /**
     * The user declined the update prompt.
     */
    void onError();

    /**
     * Highlights the channel named by the intent's channel_id.
     */
    void handleIntent(Intent intent);

    /**
     * A group was created: shows the group-created panel.
     */
    void selectChannel(Channel channel);

    /**
     * Result of a group creation or join (channel_id, success).
     */
    void handleNewIntent(Intent intent);

    /**
     * Adds the individual channels listed in channel_ids and refreshes the lists.
     */
    void handleShare(Intent intent);

    /**
     * Refreshes the channel lists (the first call after start is skipped).
     */
    void openCreateNote();

    /**
     * Opens the composer for note type 1, 3, 4 or 7 (admins only).
     */
    void setPosition(int position);

    /**
     * Result of a group screen that reports a deleted or exited group (channel_id).
     */
    void handleResult(Intent intent);

    UserObject getUser();

    boolean isJoinGroupEnabled();

    /**
     * The user's isclientadmin value.
     */
    boolean isLoggedIn();

    /**
     * True when the create-group module is on.
     */
    boolean hasMore();

    /**
     * Reloads the user and refreshes the tabs when the smart-parent or payments flags changed.
     */
    void onAttach();

    /**
     * Opens the channel with the given id for result 91 (after a group was created).
     */
    void setSearchQuery(String query);

    /**
     * Story id from the launch extras.
     */
    String getTitle();

    /**
     * Story url from the launch extras.
     */
    String getSubtitle();

    /**
     * Notification id from the launch extras, -1 when absent.
     */
    int getCount();

    /**
     * Exits the group with the given channel id.
     */
    void selectCategory(String channelId);

    /**
     * Sends the pending note deletions and cleans up the local notes.
     */
    void onDetach();

    /**
     * Marks every note read and sends the read receipts.
     */
    void onViewReady();

    /**
     * Sets up the search result lists and their adapters.
     */
    void onPause();

    /**
     * Runs the global search for the given text.
     */
    void setSortOrder(String sortBy);

    /**
     * Shows the search date filter.
     */
    void onStop();

    /**
     * Opens the picker for the search's start date.
     */
    void onStart();

    /**
     * Opens the picker for the search's end date.
     */
    void onResume();

    String getQuery();

    /**
     * Resets the search dates to the default window.
     */
    void onDestroy();
}
