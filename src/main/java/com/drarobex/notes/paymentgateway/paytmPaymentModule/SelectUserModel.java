/*
 * Holds one selectable row: the name shown, the user id passed on to payment, and a selected flag
 * that StudentListAdapter clears in its constructor and sets on tap.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

public class SelectUserModel {
    private String displayName;
    private  String userId;
    private  Boolean selected;
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
