/*
 * Receives a community's member list, or an error message with a numeric code, from its presenter.
 */
package com.drarobex.notes.ui.community;

import com.drarobex.notes.community.models.Composer;

import java.util.List;

public interface CommunityViewView {

    public void showMembers(List<Composer> users);

    public void showError(String error,int code);

}
