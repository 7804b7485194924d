/*
 * Operations the create-group screen calls on its presenter.
 */
package com.drarobex.notes.ui.creategroup;

public interface CreateGroupPresenter {
    void createGroup();
    boolean checkPendingRequest();
    void release();
    void pause();
    void resume();
}
