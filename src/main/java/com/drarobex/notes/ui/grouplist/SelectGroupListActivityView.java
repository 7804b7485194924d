/*
 * Host-activity callbacks for returning the chosen ids and names, going back, or finishing.
 */
package com.drarobex.notes.ui.grouplist;

import java.util.ArrayList;

public interface SelectGroupListActivityView {
    void onGroupsSelected(ArrayList<String> channelIds, ArrayList<String> channelNames);

    void onBackRequested();

    void onFinishRequested();
}
