package com.drarobex.notes.commons.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Format checks for what users type in (login names, e-mail addresses, mobile numbers) and for
 * numeric strings that are about to be parsed. A null or empty value is never valid.
 */
public class ValidationUtils {

    /**
     * A phone number as typed: an optional '+' and 10 to 13 digits (a leading 0 or a country
     * code is allowed).
     */
    private static final Pattern MOBILE = Pattern.compile("\\+?\\d{10,13}");

    /**
     * A 10-digit mobile number that does not start with 0.
     */
    private static final Pattern MOBILE_NUMBER = Pattern.compile("[1-9]\\d{9}");

    /**
     * True when Integer.parseInt accepts the whole string, so Integer.valueOf can follow safely:
     * "42" and "-7" are numeric, " 42", "4.2" and "abc" are not.
     */
    public static boolean isNumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidMobile(String mobile) {
        return !TextUtils.isEmpty(mobile) && MOBILE.matcher(mobile.trim()).matches();
    }

    public static boolean isValidMobileNumber(String mobile) {
        return !TextUtils.isEmpty(mobile) && MOBILE_NUMBER.matcher(mobile.trim()).matches();
    }
}
