/*
 * Holds the response to a payment request in eight package-private strings: paymentlink, txnid,
 * commentsfield, feeamount, feetax, txnidfield, createdts and divname. Every field except
 * createdts has a getter and setter here. createdts has no accessor in this class, so only code in
 * the same package can set or read it directly. Every field is null until it is set.
 */
package com.drarobex.notes.paymentgateway;

public class PaymentRequestResponse {
    String paymentlink;
    String txnid;
    String commentsfield;
    String feeamount;
    String feetax;
    String txnidfield;

    public String getFeeamount() {
        return feeamount;
    }

    public String getCommentsfield() {
        return commentsfield;
    }

    public void setCommentsfield(String commentsfield) {
        this.commentsfield = commentsfield;
    }

    public void setFeeamount(String feeamount) {
        this.feeamount = feeamount;
    }

    public String getFeetax() {
        return feetax;
    }

    public void setFeetax(String feetax) {
        this.feetax = feetax;
    }

    public String getTxnidfield() {
        return txnidfield;
    }

    public void setTxnidfield(String txnidfield) {
        this.txnidfield = txnidfield;
    }

    public String getDivname() {
        return divname;
    }

    public void setDivname(String divname) {
        this.divname = divname;
    }

    /**
     * Declared after the accessors and, unlike the other fields, has no getter or setter.
     */
    String createdts;
    String divname;

    @Override
    public String toString() {
        // Prints six fields, including createdts, but leaves out feeamount and feetax.
        return "PaymentRequestResponse [paymentlink=" + paymentlink + "," +
                "txnid=" + txnid +
                "," + "divname=" + divname + "," + "commentsfield=" + commentsfield +
                "," + "txnidfield=" + txnidfield + "," +
                "createdts=" + createdts +
                 "]";
    }

    public String getPaymentlink() {
        return paymentlink;
    }

    public void setPaymentlink(String paymentlink) {
        this.paymentlink = paymentlink;
    }

    public String getTxnid() {
        return txnid;
    }

    public void setTxnid(String txnid) {
        this.txnid = txnid;
    }
}
