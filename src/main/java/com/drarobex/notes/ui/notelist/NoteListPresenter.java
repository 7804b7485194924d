package com.drarobex.notes.ui.notelist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.user.UserObject;

/**
 * Presenter of the main screen.
 */
public interface NoteListPresenter {

    /**
     * Initialises with the launch extras (user_id, tilename, local_note_clicked) and starts loading
     * the user.
     */
    void initFromExtras(Bundle savedInstanceState);

    /**
     * True when the screen was opened for the Knit (community) tab.
     */
    boolean isOpenedForKnitTab();

    /**
     * Refreshes the channel lists, registers for events and checks for app updates.
     */
    void registerAndRefresh();

    /**
     * Unregisters from events and releases the user database.
     */
    void releaseResources();

    /**
     * Unregisters from events.
     */
    void unregisterEvents();

    /**
     * Full name of the logged-in user.
     */
    String getUserFullName();

    /**
     * Id of the logged-in user.
     */
    String getLoggedInUserId();

    boolean isUserAdmin();

    void showTabHint(String tab);

    Drawable getProfileDrawable();

    int getSmartParentFlag();

    int getPaymentsFlag();

    /**
     * Forces a logout through the view.
     */
    void forceLogout();

    /**
     * Reloads the user and the profile picture.
     */
    void reloadUserAndAvatar();

    /**
     * Logs out through the server.
     */
    void logoutViaServer();

    /**
     * Logs out locally, without a server call.
     */
    void logoutLocally();

    /**
     * The user accepted the update prompt.
     */
    void onUpdateAccepted();

    /**
     * The user declined the update prompt.
     */
    void onUpdateDeclined();

    /**
     * Highlights the channel named by the intent's channel_id.
     */
    void handleIntent(Intent intent);

    /**
     * A group was created: shows the group-created panel.
     */
    void onGroupCreated(Channel channel);

    /**
     * Result of a group creation or join (channel_id, success).
     */
    void handleGroupCreateResult(Intent intent);

    /**
     * Adds the individual channels listed in channel_ids and refreshes the lists.
     */
    void addIndividualChannels(Intent intent);

    /**
     * Refreshes the channel lists (the first call after start is skipped).
     */
    void refreshChannelLists();

    /**
     * Opens the composer for note type 1, 3, 4 or 7 (admins only).
     */
    void openComposer(int position);

    /**
     * Result of a group screen that reports a deleted or exited group (channel_id).
     */
    void handleGroupRemovedResult(Intent intent);

    UserObject getUser();

    boolean isJoinGroupEnabled();

    /**
     * The user's isclientadmin value.
     */
    boolean isClientAdmin();

    /**
     * True when the create-group module is on.
     */
    boolean isCreateGroupEnabledForUser();

    /**
     * Reloads the user and refreshes the tabs when the smart-parent or payments flags changed.
     */
    void refreshFeatureFlags();

    /**
     * Opens the channel with the given id for result 91 (after a group was created).
     */
    void openChannelForResult(String query);

    /**
     * Story id from the launch extras.
     */
    String getStoryId();

    /**
     * Story url from the launch extras.
     */
    String getStoryUrl();

    /**
     * Notification id from the launch extras, -1 when absent.
     */
    int getNotificationId();

    /**
     * Exits the group with the given channel id.
     */
    void exitGroup(String channelId);

    /**
     * Sends the pending note deletions and cleans up the local notes.
     */
    void sendPendingDeletions();

    /**
     * Marks every note read and sends the read receipts.
     */
    void markAllReadAndSync();

    /**
     * Sets up the search result lists and their adapters.
     */
    void setupSearchLists();

    /**
     * Runs the global search for the given text.
     */
    void runSearch(String sortBy);

    /**
     * Shows the search date filter.
     */
    void showSearchDateFilter();

    /**
     * Opens the picker for the search's start date.
     */
    void pickFromDate();

    /**
     * Opens the picker for the search's end date.
     */
    void pickToDate();

    String getQuery();

    /**
     * Resets the search dates to the default window.
     */
    void resetSearchDates();
}
