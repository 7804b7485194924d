/*
 * The calls the tag filter presenter makes on its screen: showing the layout and list, replacing
 * notes, retitling, and ending on bad input, plus the intent values and host activity it needs.
 */
package com.drarobex.notes.ui.tagfilter;

import android.app.Activity;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;

import java.util.ArrayList;

public interface TagFilterView extends BaseView{

    void showLayout(int layoutId);

    void showNoteList(NoteObjectRecycleAdapter adapter);

    void updateNotes(NoteObjectRecycleAdapter adapter, ArrayList<NoteObjectInterface> notes);

    void showErrorAndFinish();

    void setTagTitle(String tag);

    Activity getHostActivity();

    String getChannelId();

    String getTag();
}
