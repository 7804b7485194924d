/*
 * Actions the list screen sends to its presenter; the implementations need start to run before
 * select, deselect or confirm.
 */
package com.drarobex.notes.ui.grouplist;

import android.os.Bundle;

public interface SelectGroupListPresenter {
    void start(Bundle extras);
    void stop();
    void select(String channelId);
    void deselect(String channelId);
    void onBackPressed();
    void confirm();
}
