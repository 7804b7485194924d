/*
 * Host-activity callback that PromoListFragment uses to open a chosen promo from its id bundle.
 */
package com.drarobex.notes.ui.promo;

import android.os.Bundle;

public interface PromoListActivityView {
    void openPromo(Bundle args);
}
