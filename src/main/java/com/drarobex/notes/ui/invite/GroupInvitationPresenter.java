/*
 * Declares the invitation presenter: start takes the launch extras, then there is one method per
 * invite or copy button.
 */
package com.drarobex.notes.ui.invite;

import android.os.Bundle;

public interface GroupInvitationPresenter {

    void start(Bundle extras);

    void inviteViaWhatsApp();

    void inviteViaEmail();

    void inviteViaSms();

    void shareInvite();

    void copyGroupCode();

    void copyInstructions();
}
