/*
 * Note presenter contract plus loading checklist items from a saved Bundle.
 */
package com.drarobex.notes.ui.createnote;

import android.os.Bundle;

public interface CreateCheckListPresenter extends CreateNotePresenter {
    boolean loadCheckItems(Bundle data);
}
