package com.drarobex.notes.ui.individualchannel;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Presenter of the one-to-one chat: loads the conversation's notes, sends a quick text note,
 * refresh and older notes, selection with copy and delete, and the other user's profile.
 * Implemented by IndividualChannelPresenterImpl.
 */
public interface IndividualChannelPresenter {
    /**
     * Sets the chat up from the intent extras (user_id, channel_id); without them the screen
     * closes.
     */
    void onCreate(Bundle bundle);
    void onDestroy();
    void onResume();
    void onPause();
    void onStart();
    void onStop();
    boolean isVoiceChatEnabled();
    boolean isVideosEnabled();
    boolean isPdfAttachmentEnabled();
    void refreshAdapter();
    /**
     * Lets the next reloadNotes call reload again.
     */
    void resetReloadFlag();
    void onSendClicked();
    void onRefresh();
    void loadMoreNotes();
    String getUserId();
    String getChannelId();
    void insertNoteById(String noteId);
    void insertNotesByIds(ArrayList<String> noteIds);
    void reloadNotes();
    void onProfileClicked();
    void clearSelection();
    void confirmDeleteSelected();
    void confirmDeleteAll();
    void deleteSelectedNotes();
    void deleteAllNotes();
    void copySelectedMessage();
}
