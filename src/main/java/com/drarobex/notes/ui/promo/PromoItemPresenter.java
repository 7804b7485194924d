/*
 * Contract the item screen uses to drive loading, cleanup and its two button actions.
 */
package com.drarobex.notes.ui.promo;

import android.os.Bundle;

public interface PromoItemPresenter {
    void loadItem(Bundle args);
    void release();
    void openMap();
    void openRedeem();
}
