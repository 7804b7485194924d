package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One fee receipt of the payment history (GET paytmpay/payment-list/{loginId}), as Gson reads it
 * from an entry of the "response" array: {"receipt_id","date","paid_amount","payment_method",
 * "uid","name","receipt_url"}.
 */
public class PaymentHistoryModel {

    @SerializedName("receipt_id")
    @Expose
    private String receiptId;

    @SerializedName("date")
    @Expose
    private String date;

    @SerializedName("paid_amount")
    @Expose
    private String paidAmount;

    @SerializedName("payment_method")
    @Expose
    private String paymentMethod;

    /**
     * The id of the student the fee was paid for.
     */
    @SerializedName("uid")
    @Expose
    private String uid;

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Where the receipt can be downloaded; null when the server has none.
     */
    @SerializedName("receipt_url")
    @Expose
    private String receiptUrl;

    public String getReceiptId() {
        return receiptId;
    }

    public String getDate() {
        return date;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }
}
