/*
 * Holds one server request's id, request type, raw message and retry bookkeeping, built either
 * from a stored ServerRequest row or from a JSON message string. After construction only the
 * message and last-try time can change; the try count has no setter.
 */
package com.drarobex.notes.commons.database.utils;

import com.drarobex.notes.commons.database.model.ServerRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model to hold requestID, tries and request type
 */
public class RequestObject {
    private String requestId;
    private String request;
    private String message;
    private int numTries = 0;
    private Date lastTryTime;

    /**
     * Copies every field from the stored row, so the retry count and last-try time carry over.
     */
    public RequestObject(ServerRequest serverRequest) {
        this.requestId = serverRequest.id;
        this.request = serverRequest.request;
        this.message = serverRequest.message;
        this.numTries = serverRequest.numTries;
        this.lastTryTime = serverRequest.lastTryTS;
    }

    /**
     * Keeps the raw JSON text as the message and reads requestid, then request, from it. On a
     * parse error or a missing key the stack trace is printed and unread fields stay null. For
     * this constructor numTries stays 0 and lastTryTime stays null.
     */
    public RequestObject(String desc) {
        this.message = desc;
        try {
            JSONObject obj = new JSONObject(message);
            requestId = obj.getString("requestid");
            request = obj.getString("request");
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    public Date getLastTryTime() {
        return lastTryTime;
    }

    public void setLastTryTime(Date lastTryTime) {
        this.lastTryTime = lastTryTime;
    }

    public int getNumTries() {
        return numTries;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequest() {
        return request;
    }
}
