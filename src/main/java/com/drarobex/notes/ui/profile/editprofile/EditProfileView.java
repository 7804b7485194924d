package com.drarobex.notes.ui.profile.editprofile;

/**
 * The screen contract the presenter drives. getters return the current input text, and setters
 * fill it.
 */
public interface EditProfileView {

    /* view specific interface to get mobile1 input */
    public String getMobile1();

    /* view specific interface to set mobile1 input */
    public void setMobile1(CharSequence mobile);

    /* view specific interface to get mobile2 input */
    public String getMobile2();

    /* view specific interface to set mobile2 input */
    public void setMobile2(CharSequence mobile);

    /**
     * Shown by the host activity, and only when the fragment has a listener.
     */
    public void showMessage(String message);

    /* set the current progress state for the progress button */
    public void setProgressState(int progressState);

    /**
     * Sent once the new numbers are stored locally.
     */
    public void notifyProfileSaved();

    /**
     * Sent when no usable user id or stored user exists.
     */
    public void notifyUserNotFound();

    public void hidePrimaryContactLayout();
}
