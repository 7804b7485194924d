/*
 * Plain carrier for login data, with public fields and matching getters. LoginDetails copies part
 * of it into a stored row.
 */
package com.drarobex.notes.commons.database.loginmodel;

/**
 * userRole, displayName and permissions are not among the fields the LoginDetails constructor
 * copies, so they are not persisted by it.
 */
public class LoginDetailsDto {
    public String loginId;
    public String token;
    public String deviceUniqueId;
    public int userRole;
    public String username;
    public String displayName;
    public String[] permissions;
    public int loggingAllowed;
    public int voiceNoteDuration;
    public int pdfMaxSize;

    public int getVoiceNoteDuration() {
        return voiceNoteDuration;
    }

    public int getPdfMaxSize() {
        return pdfMaxSize;
    }

    public int getLoggingAllowed() {
        return loggingAllowed;
    }

    public String getUsername() {
        return username;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public int getUserRole() {
        return userRole;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the array itself, so changes made by a caller are seen by this object.
     */
    public String[] getPermissions() {
        return permissions;
    }
}
