package com.drarobex.notes.ui.tagfilter;

import android.os.Bundle;

/**
 * Presenter for the tag filter screen. getNoteCount is 0 until the list is built.
 */
public interface TagFilterPresenter {

    void start(Bundle savedInstanceState);

    int getNoteCount();

    String getTag();

    /**
     * Drops the list's event subscription when the screen goes.
     */
    void release();
}
