/*
 * Holds each module's success state with a failure counter, plus separate maps of config and
 * session flags. setModuleState is the only method that writes two maps, and it updates both under
 * one lock.
 */
package com.drarobex.notes.attendance.platform.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide flags and counters keyed by module name. Reads and writes are synchronized.
 * Unknown modules read as false.
 */
public class ModuleStateHelper {

    private static Map<String, Boolean> moduleStates = new HashMap<>();
    private static Map<String, Integer> failureCounts = new HashMap<>();
    private static Map<String, Boolean> configFlags = new HashMap<>();
    private static Map<String, Boolean> sessionFlags = new HashMap<>();

    /**
     * Success resets the counter to 0, and each failure adds one, except that a module's first
     * failure records 0. Example: three failures in a row from no entry give 0, 1, 2.
     */
    public static synchronized void setModuleState(String module, boolean success) {
        moduleStates.put(module, success);
        if (success) {
            failureCounts.put(module, 0);
        } else {
            Integer currentCount = failureCounts.get(module);
            failureCounts.put(module, currentCount == null ? 0 : currentCount + 1);
        }
    }

    /**
     * A null isOn is stored as it is and reads back as false through isConfigFlag.
     */
    public static synchronized void setConfigFlag(String module, Boolean isOn) {
        configFlags.put(module, isOn);
    }

    public static synchronized boolean isConfigFlag(String module) {
        Boolean status = configFlags.get(module);
        return status != null ? status : false;
    }

    public static synchronized boolean isModuleEnabled(String module) {
        Boolean state = moduleStates.get(module);
        return state != null ? state : false;
    }

    public static synchronized boolean isSessionFlag(String module) {
        Boolean status = sessionFlags.get(module);
        return status != null ? status : false;
    }

    public static synchronized void setSessionFlag(String module, boolean status) {
        sessionFlags.put(module, status);
    }
}
