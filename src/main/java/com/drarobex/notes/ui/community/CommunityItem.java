/*
 * Callback through which a community list reports the community the user picked.
 */
package com.drarobex.notes.ui.community;

import com.drarobex.notes.commons.database.model.community.Community;

public interface CommunityItem {
    void onCommunitySelected(Community community);
}
