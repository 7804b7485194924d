/*
 * Callbacks through which the history presenter reports records, failure or emptiness.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

public interface PaymentHistoryView {

    void showHistory(PaymentHistoryResponse response);

    void showError();

    void showEmptyState();
}
