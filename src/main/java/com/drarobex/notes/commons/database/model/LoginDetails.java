/*
 * ORMLite entity for the logindetails table, built from a LoginDetailsDto. The DTO constructor
 * copies login id, device id, token, username, the logging flag, voice note duration and PDF size
 * limit. It copies no role, display name or permissions. The key is caller-assigned, not
 * generated.
 */
package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drarobex.notes.commons.database.loginmodel.LoginDetailsDto;

@DatabaseTable(tableName = "logindetails")
public class LoginDetails {

    /**
     * String constants kept with this entity; the class itself does not use them.
     */
    public static final String LOGIN_ID = "login_id";
    public static final String DEVICE_UNIQUE_ID = "deviceuniqid";
    public static final String TOKEN = "token";
    public static final String USER_NAME = "usernamev3";
    public static final String LOGGING = "loggingallowed";

    /**
     * id = true without generation; the DTO constructor leaves it at 0, so callers must set it
     * when they need distinct rows.
     */
    @DatabaseField(id = true)
    public long id;

    @DatabaseField
    public String loginid;

    @DatabaseField
    public String deviceuniqid;

    @DatabaseField
    public String token;

    @DatabaseField
    public String username;

    @DatabaseField
    public int loggingallowed;

    @DatabaseField
    public int voicenoteduration;

    @DatabaseField
    public int pdfmaxsize;

    /**
     * Reads the DTO through its getters, so a null DTO throws NullPointerException.
     */
    public LoginDetails (LoginDetailsDto loginDetailsDto){
        loginid = loginDetailsDto.getLoginId();
        deviceuniqid = loginDetailsDto.getDeviceUniqueId();
        token = loginDetailsDto.getToken();
        username = loginDetailsDto.getUsername();
        loggingallowed = loginDetailsDto.getLoggingAllowed();
        voicenoteduration = loginDetailsDto.getVoiceNoteDuration();
        pdfmaxsize = loginDetailsDto.getPdfMaxSize();
    }
    /**
     * No-argument constructor for ORMLite when it loads rows.
     */
    public LoginDetails() {
    }
}
