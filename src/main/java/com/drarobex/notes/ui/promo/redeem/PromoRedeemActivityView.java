package com.drarobex.notes.ui.promo.redeem;

/**
 * The promo screen that hosts the redeem form, as the form reports to it.
 */
public interface PromoRedeemActivityView {

    /**
     * The form was sent; the host hides the keyboard.
     */
    void onRedeemStarted();

    void onPromoRedeemed();

    void onPromoFailed();

    /**
     * The user closed the form without sending it.
     */
    void hideRedeemForm();
}
