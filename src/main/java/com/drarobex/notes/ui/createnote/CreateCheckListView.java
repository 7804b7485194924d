/*
 * Screen-side checklist contract that accepts loaded items one line each.
 */
package com.drarobex.notes.ui.createnote;

public interface CreateCheckListView extends CreateNoteView {

    void addCheckItem(CharSequence itemText);
}
