/*
 * ORMLite entity for the paymentdetails table, one row per payment. Each row holds amount, fee and
 * tax values, payer contact fields, a link, a currency and a status string. Rows get a generated
 * long id.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "paymentdetails")
public class PaymentDetails {
    /**
     * Assigned by the database on insert; a new object holds 0 until then.
     */
    @DatabaseField(generatedId = true)
    public long id;

    /**
     * Money values such as amount, feeAmount and feeTax are stored as strings, so sums need
     * parsing first.
     */
    @DatabaseField
    public String amount;

    @DatabaseField
    public String transaction_id;

    @DatabaseField
    public String user_id;

    @DatabaseField
    public String discount_code;

    @DatabaseField
    public String comments;

    @DatabaseField
    public String feeAmount;

    @DatabaseField
    public String feeTax;

    @DatabaseField
    public String buyer_phone;

    @DatabaseField
    public String emailid;

    @DatabaseField
    public String payment_link;

    @DatabaseField
    public String currency;

    /**
     * No dataType given, so ORMLite's default Date mapping applies.
     */
    @DatabaseField
    public Date created_at;

    @DatabaseField
    public String success_state;

    /**
     * Payment id from the provider, kept apart from transaction_id.
     */
    @DatabaseField
    public String instamojo_payment_id;

    @DatabaseField
    public int statusCode;

    @DatabaseField
    public String childId;

    @DatabaseField
    public String schoolName;

    @DatabaseField
    public String paid_for_child;

}
