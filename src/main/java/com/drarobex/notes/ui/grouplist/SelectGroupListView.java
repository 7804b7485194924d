/*
 * Calls a presenter makes on its screen: supplying a Context, showing the loaded list, setting the
 * title, showing toasts, and reporting the chosen ids and names or a back or finish request.
 */
package com.drarobex.notes.ui.grouplist;

import android.content.Context;

import com.drarobex.notes.commons.database.model.Channel;

import java.util.ArrayList;
import java.util.List;

public interface SelectGroupListView {

    Context getContext();

    void showChannels(List<Channel> channels);

    void setTitle(CharSequence title);

    void onBackRequested();

    void onGroupsSelected(ArrayList<String> selectedChannelIds, ArrayList<String> selectedChannelNames);

    void showToast(CharSequence message);

    void onFinishRequested();

}
