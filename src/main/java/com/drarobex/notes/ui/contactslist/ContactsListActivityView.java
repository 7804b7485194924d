/*
 * Declares one callback through which an implementer processes a Bundle of extras.
 */
package com.drarobex.notes.ui.contactslist;

import android.os.Bundle;

public interface ContactsListActivityView {

    void processExtras(Bundle extras);
}
