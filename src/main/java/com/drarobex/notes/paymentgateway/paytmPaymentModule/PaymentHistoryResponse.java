/*
 * Holds the parsed payment history reply, mapping the JSON response array to a list of records,
 * which is null when that key is absent.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentHistoryResponse {

    @SerializedName("response")
    @Expose
    private List<PaymentHistoryModel> records;

    public List<PaymentHistoryModel> getRecords() {
        return records;
    }
}
