/*
 * Defines the screen operations the date-search presenter drives: one-time view lookups,
 * visibility switches for the result list and the empty warning, date label setters, and launchers
 * for intents, dialogs and the date picker. The init methods fill the views the other methods use,
 * so they are called first.
 */
package com.drarobex.notes.ui.notessearch;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;

import java.util.Date;

public interface NotesSearchByDateActivityView {

    void initToolbar();

    void initSearchViews();

    void initRecyclerView();

    void initNoNotesWarning();

    void showNoNotesWarning();

    void hideNoNotesWarning();

    void showRecyclerView();

    void hideRecyclerView();

    /**
     * Activity context
     *
     * @return android.content.Context
     */
    Context getViewContext();

    BaseActivity getActivity();

    String getSearchText();

    void setFromDateText(String text);

    void setToDateText(String text);

    void launchIntent(Intent intent);

    void attachAdapter(NoteObjectRecycleAdapter adapter);

    void showMessage(String msg);

    void showMaterialDialog(MaterialDialog dialog);

    void showDatePicker(DatePickerDialog.OnDateSetListener listener, Date date);

}
