/*
 * Callbacks a view offers for showing contacts and errors and for exposing its Context and
 * Activity. ContactsListActivity implements them and leaves the range, progress, restore and
 * item-change methods empty.
 */
package com.drarobex.notes.ui.contactslist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface ContactsListView {

    void notifyItemChanged(int titleRes);

    void showRange(int start, int size);

    void restoreState(Bundle state);

    void showContacts(List<ContactItem> contacts);

    void showError();

    void notifyRangeRemoved(int offeset, int total);

    void hideProgress();

    Activity getHostActivity();

    Context getContext();
}
