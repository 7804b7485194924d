/*
 * Callbacks PromoListPresenterImpl uses: a context for the repository, the loaded list or the
 * empty state, and opening a chosen promo.
 */
package com.drarobex.notes.ui.promo;

import android.content.Context;
import android.os.Bundle;

import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;

import java.util.List;

public interface PromoListView {
    Context getContext();
    void showPromos(List<NoteObjectInterface> promos);
    void showEmpty();
    void openPromo(Bundle bundle);
}
