/*
 * Presenter contract for the contacts list. The activity calls loadFromExtras and then
 * loadContacts on creation, and detachView on destroy.
 */
package com.drarobex.notes.ui.contactslist;

import android.os.Bundle;

import java.util.List;

public interface ContactsListPresenter {
    void loadContacts();

    void onItemMoved(int fromPosition, int toPosition);

    void detachView();

    void filterContacts(List<String> listIds, String type);

    void loadFromExtras(Bundle extras);
}
