package com.drarobex.notes.ui.notelist;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.ui.creategroup.CreateGroupHost;
import com.drarobex.notes.ui.notessearch.adapters.NoteSearchChannelAdapter;
import com.drarobex.notes.ui.notessearch.adapters.NoteSearchNoteAdapter;

/**
 * The main screen as its presenter and its hosted fragments see it: routing, tabs, profile
 * picture, logout dialogs, global search and the create-group panels. BaseView's showError and
 * showProgress are called once at start with the screen name, as on the other screens.
 */
public interface NoteListView extends BaseView, CreateGroupHost {

    // start-up and routing

    void onInitFailed();

    void openLoginScreen();

    void forceLogout();

    void showWelcomeScreen();

    void onUserLoaded();

    void setupTabs(Bundle[] tabsData);

    /**
     * Subscribed groups, individual chats and the admin's contacts, in that order.
     */
    void setupAdminTabs(Bundle subscribedChannelsData, Bundle individualChannelsData, Bundle userData);

    void setJoinGroupTitle(CharSequence title);

    void onTabsReady();

    void onViewPopulated();

    void refreshTabs();

    void setFeedEnabled(boolean enabled);

    void setCommunityEnabled(boolean enabled);

    void updateUnreadCount();

    void showHint(String tab, String text);

    void setProfileImage(Drawable drawable);

    void showMessage(String message);

    void showProgressDialog(String title, String message);

    void hideProgressDialog();

    // app update

    void showUpdateDialog();

    void showUpdatePrompt();

    void openAppUpdate();

    // navigation

    void openGroupChat(Bundle displayData);

    void openChannelInfo(Bundle displayData);

    void openNoteDetails(Intent intent);

    void startCreateNote(Intent intent);

    void openCreateNoteForResult(Bundle arguments, int requestCode);

    // create group (CreateGroupFragment and GroupCreatedSuccessFragment are hosted here)

    void showCreateGroup();

    void hideCreateGroup();

    void showGroupCreated(String title, CharSequence code, boolean forced, String channelId);

    // feed tab (ContentSharing)

    void showAppBar(boolean show);

    boolean isFeedTabSelected();

    // global search

    void setupChannelSearchList();

    void setupNoteSearchList();

    void setChannelSearchAdapter(NoteSearchChannelAdapter adapter);

    void setNoteSearchAdapter(NoteSearchNoteAdapter adapter);

    /**
     * Called from timer threads as well as the main thread.
     */
    String getSearchQuery();

    void showSearchResults();

    void hideSearchResults();

    void showSearchHeaders();

    void hideSearchHeaders();

    void showMainContent();

    void hideMainContent();

    void showSearchProgress();

    void hideSearchProgress();

    void showEmptySearch();

    void hideEmptySearch();

    void showChannelResults();

    void showNoteResults();

    void showDateFilter();

    void setFromDateText(String text);

    void setToDateText(String text);

    void showDatePicker(DatePickerDialog datePickerDialog);
}
