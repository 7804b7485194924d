/*
 * Hosts the date-range note search screen as the passive view of a presenter. onCreate sets the
 * layout and hands control to NotesSearchByDatePresenterImpl, which calls back into the init
 * methods here to look up the toolbar, search box, date rows, result list and empty-state text.
 * User input is forwarded to the presenter: text edits, taps on the from and to rows, and dates
 * chosen in the picker. The presenter then queries notes and switches between the list and the
 * warning through the show and hide methods. The init methods must run before the setters and
 * show/hide methods, because they fill the view fields those methods use.
 */
package com.drarobex.notes.ui.notessearch;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.veldeto.smartparent.utils.DateUtils;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.utils.SpaceItemDecoration;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.Date;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class NotesSearchByDateActivity extends BaseActivity implements NotesSearchByDateActivityView {

    /**
     * Assigned in onCreate before presenter.onCreate runs, because the init methods it triggers
     * read typefaces through this field.
     */
    private NotesSearchByDatePresenter presenter;

    private Toolbar toolbar;
    private TextView titleView;
    private EditText searchBox;

    private LinearLayout fromLayout;
    private LinearLayout toLayout;

    private TextView fromLabel;
    private TextView fromText;

    private TextView toLabel;
    private TextView toText;

    private RecyclerView recyclerView;
    /**
     * Set on the first attachAdapter call, so the decoration and animator setup runs only once for
     * each activity instance.
     */
    private boolean recyclerViewSetUp;
    private TextView noNotesWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notes_search_by_date);

        // The presenter is built before its onCreate is called; its constructor creates the
        // adapter from this activity.
        presenter = new NotesSearchByDatePresenterImpl(this);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public void initToolbar() {
        toolbar = (Toolbar) this.findViewById(R.id.notes_toolbar);
        titleView = (TextView) this.findViewById(R.id.notes_toolbar_title);
        titleView.setTypeface(presenter.getTitleTypeface());
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar returns the toolbar's action bar here because setSupportActionBar
        // was called just before with the layout's toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void initSearchViews() {
        searchBox = (EditText) this.findViewById(R.id.notes_search_box);
        searchBox.setTypeface(presenter.getTextTypeface());
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every character change, so each keystroke starts a new background
                // search in the presenter.
                presenter.onSearchTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fromLayout = (LinearLayout) this.findViewById(R.id.notes_daterange_fromlayout);
        fromLabel = (TextView) this.findViewById(R.id.notes_daterange_fromlable);
        fromText = (TextView) this.findViewById(R.id.notes_daterange_fromtext);

        toLayout = (LinearLayout) this.findViewById(R.id.notes_daterange_tolayout);
        toLabel = (TextView) this.findViewById(R.id.notes_daterange_tolable);
        toText = (TextView) this.findViewById(R.id.notes_daterange_totext);

        fromText.setTypeface(presenter.getTextTypeface());
        toText.setTypeface(presenter.getTextTypeface());
        fromLabel.setTypeface(presenter.getTitleTypeface());
        toLabel.setTypeface(presenter.getTitleTypeface());

        // A tap anywhere on the from or to row, not only on its text, opens the picker for that
        // end of the range.
        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onFromDateClicked();
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onToDateClicked();
            }
        });
    }

    @Override
    public void showDatePicker(DatePickerDialog.OnDateSetListener listener, Date date) {
        // DatePickerDialog counts months from 0, so the month from DateUtils.getMonth is lowered
        // by one; year and day are passed unchanged. The chosen date goes to the presenter's
        // listener.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                    listener, DateUtils.getYear(date), DateUtils.getMonth(date) - 1, DateUtils.getDay(date));
        datePickerDialog.show();
    }

    @Override
    public void setFromDateText(String dateText) {
        fromText.setText(dateText);
    }

    @Override
    public void setToDateText(String dateText) {
        toText.setText(dateText);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes this screen whatever the default up navigation did; the super result is
        // still returned to the framework.
        boolean result = super.onSupportNavigateUp();
        finish();
        return result;
    }

    @Override
    public void initRecyclerView() {
        recyclerView = (RecyclerView) this.findViewById(R.id.notes_searched_recycler);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        UoloLogger.info("NotesSearchByDateActivity", "layout manager added");
        // The list starts GONE; attachAdapter shows it when an adapter is attached.
        recyclerView.setVisibility(View.GONE); // hide the RecyclerView
    }

    @Override
    public void attachAdapter(NoteObjectRecycleAdapter adapter) {
        // Each pass through the setup branch adds another SpaceItemDecoration and animator, so it
        // must run only once.
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE); // show the RecyclerView
        }
        if (!recyclerViewSetUp) {
            recyclerViewSetUp = true;

            // separator_height comes from another module's R class and is converted to whole
            // pixels for the gap between list items.
            int space = getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.separator_height);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));
            UoloLogger.info("NotesSearchByDateActivity", "itemdecoration added");

            // Setting animations to recycler view
            recyclerView.setItemAnimator(new FadeInDownAnimator());
            // All four animation kinds run for 700 ms.
            recyclerView.getItemAnimator().setAddDuration(700);
            recyclerView.getItemAnimator().setRemoveDuration(700);
            recyclerView.getItemAnimator().setMoveDuration(700);
            recyclerView.getItemAnimator().setChangeDuration(700);

            // When the adapter reports an animator state change, change animations are turned off
            // if the current animator is a SimpleItemAnimator.
            adapter.setAnimatorDisableListener(new NoteObjectRecycleAdapter.ItemAnimatorDisableListener() {
                @Override
                public void onAnimatorStateChanged(boolean isEnable) {
                    RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                    if (itemAnimator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                    }
                }
            });
        }

        // The adapter is set on every call, including calls that skip the setup block, so a later
        // adapter replaces the old one without adding more decorations.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void showMaterialDialog(MaterialDialog dialog) {
        // Any exception from show is logged and reported to Crashlytics instead of propagating to
        // the caller.
        try {
            dialog.show();
        }catch (Exception e){
            UoloLogger.errorWithException("NotesSearchByDateActivity", "exception in dialog box", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "Exception in dialog box").toString()));
        }
    }

    @Override
    public void initNoNotesWarning() {
        noNotesWarning = (TextView) this.findViewById(R.id.notes_warning_textview_for_nonotes);
    }

    @Override
    public void showNoNotesWarning() {
        // The typeface is applied each time the warning is shown, because initNoNotesWarning only
        // looks the view up.
        noNotesWarning.setTypeface(presenter.getTitleTypeface());
        noNotesWarning.setVisibility(View.VISIBLE); // show the view
    }

    @Override
    public void hideNoNotesWarning() {
        noNotesWarning.setVisibility(View.GONE); // hide the view
    }

    @Override
    public void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRecyclerView() {
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public String getSearchText() {
        // Called from the presenter's query worker thread, and returns the box's text at the
        // moment the query starts.
        return searchBox.getText().toString();
    }

    @Override
    public void showMessage(String s) {}

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // The adapter is released before the activity is torn down; getAdapter returns the adapter
        // the presenter built in its constructor.
        presenter.getAdapter().release();
        super.onDestroy();
    }
}
