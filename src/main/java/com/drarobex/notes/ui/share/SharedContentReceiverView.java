/*
 * Operations the share presenter needs from its screen: showing the layout, channel list and empty
 * state, reading user id and mime type from the incoming intent, and moving to login or an editor.
 */
package com.drarobex.notes.ui.share;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;

public interface SharedContentReceiverView extends BaseView {
    void showLayout(int resLayoutId);

    void launchShareEditor(Channel channel, int noteType);

    boolean setChannelAdapter(NoteChannelRecyclerAdapter channelAdapter);

    String getLoggedInUserId();

    void redirectToLogin();

    String getMimeType();

    void showEmptyState();
}
