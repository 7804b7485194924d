package com.drarobex.notes.ui.joingroup;

import android.os.Bundle;

/**
 * Screen contract for joining a group by code and opening the joined channel.
 */
public interface JoinGroupActivityView {

    /**
     * fetches group code
     *
     * @return group code string
     */
    String getGroupCode();

    /**
     * navigate to group chat activity
     */
    void navigateToChannel(Bundle args, int requestCode);


    /** show hide create group hide tooltip **/

    void hideCreateGroup();
    void hideTooltip();

    void showErrorAndExit();

}
