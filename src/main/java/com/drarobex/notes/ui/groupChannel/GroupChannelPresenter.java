package com.drarobex.notes.ui.groupChannel;

import android.os.Bundle;

/**
 * Presenter of the screen that sends one note to several picked contacts: the notes list,
 * sending the typed text to every recipient, composer arguments, refresh and deleting selected
 * notes. Implemented by GroupChannelPresenterImpl.
 */
public interface GroupChannelPresenter {
    void initialize(Bundle arguments);
    void closeRepositories();
    boolean isVoiceChatEnabled();
    boolean isVideosEnabled();
    boolean isPdfAttachmentEnabled();
    void resume();
    void pause();
    void registerEventBus();
    void unregisterEventBus();
    /**
     * Makes the next reloadNotes call skip its reload.
     */
    void clearResumeFlag();
    void sendMessage();
    void refreshNotes();
    /**
     * Extras for the composers started from this screen (channel, user, recipients).
     */
    Bundle createArguments();
    void addNoteById(String id);
    void reloadNotes();
    void clearSelection();
    void confirmDelete();
    void deleteSelectedNotes();
}
