/*
 * Contract for loading the promo list, releasing its resources and turning a tapped note into an
 * open request.
 */
package com.drarobex.notes.ui.promo;

import android.os.Bundle;

import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;

public interface PromoListPresenter {
    void loadPromos(Bundle args);
    void release();

    void onPromoClicked(NoteObjectInterface note);
}
