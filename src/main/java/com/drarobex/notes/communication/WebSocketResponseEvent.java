/*
 * Carries a code and message from a socket response, plus an optional map from a string key to a
 * pair of a string set and an integer. The two-argument constructor leaves the map null.
 */
package com.drarobex.notes.communication;

import androidx.core.util.Pair;

import java.util.HashMap;
import java.util.Set;

public class WebSocketResponseEvent {

    private int code;
    private String message;
    private HashMap<String, Pair<Set<String>, Integer>> resultMap;

    public WebSocketResponseEvent(int code, String message) {
        this.message = message;
        this.code = code;
    }

    /**
     * The map parameter is a raw HashMap, so its entries are not checked against the field's
     * generic type. A map of the wrong shape fails only when its values are read as pairs.
     */
    public WebSocketResponseEvent(int code, String message, HashMap resultMap) {
        this.message = message;
        this.code = code;
        this.resultMap = resultMap;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public HashMap<String, Pair<Set<String>, Integer>> getResultMap() {
        return resultMap;
    }
}
