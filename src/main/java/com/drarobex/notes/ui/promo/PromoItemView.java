/*
 * Callbacks PromoItemPresenterImpl uses to fill and control the item screen; getViewContext
 * supplies the context for data access, resources and intents.
 */
package com.drarobex.notes.ui.promo;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

public interface PromoItemView {
    void showError();

    ImageView getHeaderImage();
    void setToolbarTitle(CharSequence title);

    void setDescription(CharSequence description);

    Context getViewContext();

    void showSnackbar(CharSequence message);

    void showRedeemForm(Bundle args);
}
