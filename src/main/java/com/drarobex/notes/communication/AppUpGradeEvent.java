/*
 * Wraps a single version code, set at construction and read back through its getter.
 */
package com.drarobex.notes.communication;

public class AppUpGradeEvent {
    private int versionCode;

    public AppUpGradeEvent(int versionCode) {
        this.versionCode = versionCode;
    }


    public int getVersionCode() {
        return versionCode;
    }
}
