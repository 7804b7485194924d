package com.drarobex.notes.ui.joingroup;

import android.os.Bundle;

/**
 * Presenter of the join-group screen: joins a group by its code (`join_group` over the socket),
 * watches the request for a timeout and shows the first-run create-group hint. Implemented by
 * JoinGroupPresenterImpl.
 */
public interface JoinGroupPresenter {
    void start(Bundle args);
    void registerBus();
    void unregisterBus();
    void joinGroup();
    void destroy();
    void onResume();
    void onPause();
    /**
     * True when no join request is waiting or the waiting one has passed its timeout (it is then
     * sent again); false while a request is still within its time.
     */
    boolean checkTimeout();
    void onHelpDismissed();
}
