/*
 * Presenter for the chat list. It reuses GroupListPresenterImpl, starts with a pending update
 * flagged and subscribes itself to the event bus on register. It routes GroupListEvent types 5, 2
 * and 4 to reloading the given channels, a refresh, or showing a message for a group, and reports
 * itself as indie.
 */
package com.drarobex.notes.ui.notelist.grouplist;

import com.drarobex.notes.commons.utils.UoloLogger;

public class ChatListPresenterImpl extends GroupListPresenterImpl {
    protected boolean chatMode = true;

    public ChatListPresenterImpl(GroupListView groupListView) {
        super(groupListView);
        // Set after the parent constructor so this value overrides whatever it assigned.
        hasPendingUpdate = true;
    }

    @Override
    public void register() {
        UoloLogger.info("ChatListPresenterImpl", "register for eventbus");
        eventBus.register(this);
    }

    @Override
    public void unregister() {
        eventBus.unregister(this);
    }
    @Override
    public void onEventMainThread(GroupListEvent event) {
        // Any other event type is ignored by this presenter.
        switch (event.getType()) {
            case 5:
                reloadChannels(event.getChannelIds());
                break;
            case 2:
                onRefreshRequested();
                break;
            case 4:
                showMessage(event.getGroupId());
                break;
        }

    }
    @Override
    protected boolean isIndie() {
        return true;
    }
}
