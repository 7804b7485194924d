/*
 * Declares the presenter that the search screen forwards lifecycle and input events to, and from
 * which it reads typefaces, intent ids and the shared note adapter.
 */
package com.drarobex.notes.ui.notessearch;

import android.graphics.Typeface;
import android.os.Bundle;

import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;

public interface NotesSearchByDatePresenter {

    void onCreate(Bundle savedInstanceState);

    void onFromDateClicked();

    void onToDateClicked();

    void onSearchTextChanged();

    String getChannelId();

    String getChannelName();

    String getUserId();

    NoteObjectRecycleAdapter getAdapter();

    Typeface getTitleTypeface();

    Typeface getTextTypeface();

}
