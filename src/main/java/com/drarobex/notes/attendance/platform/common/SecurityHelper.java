/*
 * Stores one integer level per module name in a static map; setting a module again replaces its
 * level.
 */
package com.drarobex.notes.attendance.platform.common;

import java.util.HashMap;
import java.util.Map;

public class SecurityHelper {

    private static Map<String, Integer> securityLevels = new HashMap<>();

    public static void setSecurityLevel(String module, int level) {
        securityLevels.put(module, level);
    }
}
