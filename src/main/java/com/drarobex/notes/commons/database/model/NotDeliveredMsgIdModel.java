/*
 * Gson model holding one message id, read from the JSON key "id".
 */
package com.drarobex.notes.commons.database.model;

import com.google.gson.annotations.SerializedName;

public class NotDeliveredMsgIdModel {
    /**
     * The annotation maps JSON "id" to this field, so Gson matches on "id", not on messageId.
     */
    @SerializedName("id")
    private String messageId;

    public String getId() {
        return messageId;
    }

    public void setId(String Id) {
        this.messageId = Id;
    }
}
