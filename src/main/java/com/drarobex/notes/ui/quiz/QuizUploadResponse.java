/*
 * Plain holder for the fields of a quiz upload result: each setter stores its argument unchanged
 * and each getter returns it, with no checks or derived values. Fields never set read as 0, 0L or
 * null. success and response_code are plain ints, so any meaning of particular values lives in the
 * code that reads them.
 */
package com.drarobex.notes.ui.quiz;

public class QuizUploadResponse {
    private int correctanswercount;
    private String request;
    private int success;
    private String requestid;
    private long lastupdatedserverat;
    private int response_code;

    public long getLastupdatedserverat() {
        return lastupdatedserverat;
    }

    public void setLastupdatedserverat(long lastupdatedserverat) {
        this.lastupdatedserverat = lastupdatedserverat;
    }


    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getRequestid() {
        return requestid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }

    public int getResponse_code() {
        return response_code;
    }

    public void setResponse_code(int response_code) {
        this.response_code = response_code;
    }

    public int getCorrectanswercount() {
        return correctanswercount;
    }

    public void setCorrectanswercount(int correctanswercount) {
        this.correctanswercount = correctanswercount;
    }
}
