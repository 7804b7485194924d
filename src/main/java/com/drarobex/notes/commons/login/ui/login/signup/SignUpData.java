/*
 * Holds the sign-up form values, checks them, and turns them into the JSON body for registration.
 * validateAll runs the field checks in a fixed order (name, mobile, email, password) and stops at
 * the first failure. It reports that failure as a field label plus the integer code from the
 * matching validate method, where 0 means the field passed. toJson reads the same fields and adds
 * the class order only for non-teacher roles.
 */
package com.drarobex.notes.commons.login.ui.login.signup;

import android.text.TextUtils;
import android.util.Pair;

import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpData
{
    private String email;
    private String password;
    private String mobile;
    private String name;
    private int roleId;
    /**
     * Defaults to 0 when setClassOrder is never called.
     */
    private int classOrder = 0;
    private String confirmPassword;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    /**
     * Returns (label, code) for the first failing field, or ("", 0) when every check passes. For
     * example, a name "Al" has length 2 and yields ("Name", 3), and a 60-character name yields
     * ("Name", 50).
     */
    public Pair<String, Integer> validateAll() {
        final int nvresult = validateNamePresent(name);
        final int nresult = validateMobileFormat(mobile);
        final int l = name == null ? 0 : name.length();
        if(nvresult != 0) {
            return new Pair<>("Name", nvresult);
        }
        else if(l < 3) {
            return new Pair<>("Name", 3);
        }
        else if(l > 50) {
            return new Pair<>("Name", 50);
        }
        // Only the format code 51 stops here. An empty mobile gets -1 from the format check, which
        // is ignored here, and validateMobileNumber then reports it as -1.
        if(nresult == 51) {
            return new Pair<>("Mobile Number", 51);
        }
        final int nresult2 = validateMobileNumber();
        if(nresult2 != 0) {
            return new Pair<>("Mobile Number", nresult2);
        }
        final int eresult = validateEmail();
        if(eresult != 0) {
            return new Pair<>("Email", eresult);
        }
        final int presult = validatePassword();
        if(presult != 0) {
            return new Pair<>("Password", presult);
        }
        return new Pair<>("", 0);
    }

    public int validateEmail() {
        // Email is optional. Null or empty passes, and only a non-empty value that ValidationUtils
        // rejects returns -2.
        if(email == null || email.isEmpty()) {
            return 0;
        }

        if(ValidationUtils.isValidEmail(email)) {
            return 0;
        }
        return -2;
    }

    public int validatePassword() {
        if(password == null || password.isEmpty()) {
            return -1;
        }
        // Length is checked before the confirmation, so a 4-character password reports -3 even
        // with no confirmation. A missing confirmation and a mismatch both give -2.
        if(password.length() < 6) {
            return -3;
        }
        if(confirmPassword == null || confirmPassword.isEmpty()) {
            return -2;
        }
        if(!password.equals(confirmPassword)) {
            return -2;
        }
        return 0;
    }

    /**
     * Codes are -1 for empty, -3 when the length is not exactly 10, and -2 when the text does not
     * parse as a double. The parsed value is discarded.
     */
    public int validateMobileNumber() {
        if(mobile == null || mobile.isEmpty()) {
            return -1;
        }
        if(mobile.length() != 10) {
            return -3;
        }
        try {
            Double.parseDouble(mobile);
            return 0;
        }
        catch(NumberFormatException e) {
            return -2;
        }
    }

    public int validateNamePresent(String s) {
        if(s == null || s.isEmpty()) {
            return -1;
        }
        return 0;
    }

    public int validateMobileFormat(String s) {
        // TextUtils.isEmpty treats null and "" alike, so both return -1.
        if(!TextUtils.isEmpty(s)) {
            if(!ValidationUtils.isValidMobile(s)) {
                return 51;
            }
            return 0;
        }
        return -1;
    }

    public JSONObject toJson() {
        final JSONObject data = new JSONObject();
        try {
            data.put("email", getEmail());
            data.put("pwd", getPassword());
            // The name is trimmed here, while validateAll measured the untrimmed length. lname is
            // always sent as an empty string.
            data.put("fname", getName().trim());
            data.put("lname", "");
            if (roleId != NoteUtils.ROLE_TEACHER){

                data.put("corder", classOrder);
            }
            data.put("cell", getMobile());
            data.put("roleid", getRoleId());
            return data;
        }
        catch(JSONException e) {
            // On a JSONException the error is logged and null is returned, so callers must check
            // the result for null.
            UoloLogger.errorWithException("SignUpData", "JSONException", e);
            return null;
        }
    }

    public void setClassOrder(int classOrder) {
        this.classOrder = classOrder;
    }
}
