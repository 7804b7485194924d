/*
 * Screen operations the presenter drives: a setter for each profile field, dialog, progress and
 * message control, launching camera, gallery and cropper, and supplying the Context and
 * SharedPreferences it needs.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drarobex.notes.ui.profile.ProfileAdapter;

public interface StudentProfileView {
    void hideSiblingList();

    Context getContext();

    void setMobile(String mobile);

    void setValidity(String validity);

    void setVerified(boolean verified);

    void closeScreen();

    void setBarcode(String barcode);

    /**
     * Receives the bare date or "--"; setDOB below receives it prefixed with "Date Of Birth : ".
     */
    void setDob(String dob);

    void setFullName(String fullName);

    void setDivisionName(String divisionName);

    void setParentName(String s);

    void setBloodGroup(String s);

    void setDOB(String s);

    /**
     * This receives the user's own address, while setSchoolAddress receives the div_info address.
     */
    void setAddress(String s);

    void loadProfilePic(String profilePicUrl);

    void setSchoolAddress(String address);

    void setCity(String city);


    /**
     * The presenter ignores the returned flag.
     */
    boolean hideDialog();

    void showEmployeeRole();

    void setClassName(String classname);

    /**
     * The presenter reads saved uids from these preferences, keyed by upper-cased user id.
     */
    SharedPreferences getPreferences();

    void launchCameraCapture();

    void launchGalleryPicker();

    void hideProgress();

    /**
     * The presenter passes URIs for the same file as both source and destination.
     */
    void openCropper(Uri sourceUri, Uri file);

    void showUploadProgress();

    void showMessage(String s);

    void showProfileUpdated();

    void setUserId(String uid);

    void setAdapter(ProfileAdapter profileAdapter);
}
