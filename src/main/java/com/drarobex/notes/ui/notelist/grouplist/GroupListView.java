package com.drarobex.notes.ui.notelist.grouplist;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.github.mrengineer13.snackbar.SnackBar;
import com.drarobex.notes.commons.database.model.Channel;

import java.util.List;

/**
 * The channel list (Inbox or Chats tab) as its presenter sees it. Some names are historical: the
 * comment on each says what it does.
 */
public interface GroupListView {

    /**
     * The hosting activity, null while the list is detached.
     */
    Context getContext();

    void showChannels(List<Channel> channels);

    /**
     * Highlights the row of the channel with this id.
     */
    void highlightChannel(String id);

    /**
     * Keeps the channel ids in the list's arguments (key channelIds) for a later reload.
     */
    void storeChannelIds(Bundle state);

    int getUnreadCount();

    /**
     * Undo message for devices before API 26; the listener undoes the removal.
     */
    void showSnackBar(String message, SnackBar.OnMessageClickListener clickListener, String uid);

    /**
     * Undo message for API 26 and up; the listener undoes the removal.
     */
    void showUndoSnackBar(String message, View.OnClickListener clickListener, String uid);

    /**
     * The user confirmed removing this channel from the list (swipe): asks the presenter to exit
     * the group, with undo.
     */
    void confirmExitGroup(Channel channel);

    /**
     * Puts the last removed row back.
     */
    void undoDelete();

    /**
     * The removal was not undone: the group with this id is exited for good.
     */
    void removeGroup(String id);
}
