/*
 * Loads the members of a community, given by id, for the community view.
 */
package com.drarobex.notes.ui.community;

public interface CommunityViewPresenter {
    void loadSubscribers(String communityId);
}
