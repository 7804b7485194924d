/*
 * Runs the date-range note search. It keeps the current from and to dates, reads the channel id,
 * channel name and user id from the launching intent, and on creation drives the view's setup in a
 * fixed order. Each change to a date or to the search text starts a background query through
 * NoteRepository, converts the notes into list objects and posts them to the main thread. There, a
 * generation counter keeps only the newest query's results. The adapter it builds is shared with
 * NotesSearchRecyclerCallback, which handles actions on listed notes.
 */
package com.drarobex.notes.ui.notessearch;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.DatePicker;

import com.veldeto.smartparent.utils.DateUtils;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesSearchByDatePresenterImpl implements NotesSearchByDatePresenter {

    private NotesSearchByDateActivityView view;

    private String channelId;
    private String channelName;
    private String userId;
    private Handler handler;

    /**
     * Written on the main thread by the picker listeners and read by the query worker threads,
     * hence volatile.
     */
    private volatile Date fromDate;
    private volatile Date toDate;
    /**
     * Raised on each loadNotesAsync call. Each worker captures it when it starts and compares it
     * again on the main thread before showing results.
     */
    private volatile int queryGeneration;

    private NoteRepository repository;
    private NoteObjectRecycleAdapter adapter;

    public NotesSearchByDatePresenterImpl(NotesSearchByDateActivityView view) {
        this.view = view;

        // The default range covers the 30 days up to now.
        toDate = new Date();
        fromDate = DateUtils.subtractDays(new Date(), 30);

        // Created on the constructing thread, the main thread here, so posted results run on the
        // thread that may touch views.
        handler = new Handler();

        // The adapter starts empty and is filled by showResults; the callback receives this
        // presenter for ids and adapter lookups.
        adapter = new NoteObjectRecycleAdapter(new ArrayList<NoteObjectInterface>(), view.getActivity(), view.getViewContext());
        adapter.setCallback(new NotesSearchRecyclerCallback(view, this));

        repository = new NoteRepository(App.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The ids must be read before the first query, and the search box and date
        // labels must exist before updateDateLabels and the query read them. The warning view must
        // also be found before results can toggle it.
        readIntentExtras();
        initToolbar();
        initSearchViews();
        updateDateLabels();
        initRecyclerView();
        initNoNotesWarning();
        loadNotesAsync();
    }

    private void initNoNotesWarning(){
        view.initNoNotesWarning(); // find view by id
    }

    private void readIntentExtras() {
        channelId = view.getActivity().getIntent().getStringExtra("channel_id");
        channelName = view.getActivity().getIntent().getStringExtra("channel_name");
        userId = view.getActivity().getIntent().getStringExtra("user_id");
    }

    private void updateDateLabels() {
        view.setFromDateText(DateUtils.formatDate(fromDate, "EEEE\nMMM dd, yyyy"));
        view.setToDateText(DateUtils.formatDate(toDate, "EEEE\nMMM dd, yyyy"));
    }

    private void initToolbar() {
        view.initToolbar();
    }

    private void initSearchViews() {
        view.initSearchViews();
    }

    private void initRecyclerView() {
        view.initRecyclerView(); // find RV from layout
        // attachAdapter also makes the list visible, so the empty list is shown before the first
        // query returns.
        view.attachAdapter(adapter);
    }

    @Override
    public void onFromDateClicked() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear comes from the picker counting from 0 and is passed to
                // DateUtils.createDate unchanged.
                setFromDate(DateUtils.createDate(year, monthOfYear, dayOfMonth));
            }
        };
        view.showDatePicker(listener, fromDate);
    }

    public void setFromDate(Date date) {
        fromDate = date;
        updateDateLabels();
        loadNotesAsync();
    }

    @Override
    public void onToDateClicked() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setToDate(DateUtils.createDate(year, monthOfYear, dayOfMonth));
            }
        };
        view.showDatePicker(listener, toDate);
    }

    public void setToDate(Date date) {
        toDate = date;
        updateDateLabels();
        loadNotesAsync();
    }

    @Override
    public void onSearchTextChanged() {
        loadNotesAsync();
    }

    @Override
    public Typeface getTitleTypeface() {
        return TypefaceUtils.getTypeface(App.getInstance(), 1);
    }

    @Override
    public Typeface getTextTypeface() {
        return TypefaceUtils.getTypeface(App.getInstance(), 5);
    }

    /**
     * Every call starts its own thread; results of queries started before the latest call are
     * not shown.
     */
    private void loadNotesAsync() {
        // Raised on the main thread before the worker starts, so a worker already running sees a
        // newer value when its result is posted. For example, query A captures 1 and a keystroke
        // raises the counter to 2; A's post finds 1 != 2 and is dropped, while B captures 2 and is
        // shown.
        queryGeneration++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                queryNotes();
            }
        }).start();
    }

    private void queryNotes() {
        final int generation = queryGeneration;
        // Reads the channel id, the search box text and both dates as they are when this worker
        // runs; the repository call blocks only this worker thread.
        List<Note> notes = repository.searchNotesInRange(channelId, view.getSearchText(), fromDate, toDate);
        final List<NoteObjectInterface> results = new ArrayList<>();

        // Each Note becomes a display object through AppNoteUtils, in the order the repository
        // returned them.
        for (int i=0; i<notes.size(); i++) {
            results.add(AppNoteUtils.createNoteObject(App.getInstance(), notes.get(i)));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stale results are discarded only here, after their query and conversion have
                // already run.
                if (generation == queryGeneration) {
                    showResults(results);
                }
            }
        });
    }

    private void showResults(List<NoteObjectInterface> results) {
        // On an empty result the adapter is left unchanged and only hidden, so its old items stay
        // until a later non-empty result replaces them.
        if (results.isEmpty()) {
            // show no notes warning
            view.hideRecyclerView();
            view.showNoNotesWarning();
        } else {
            //hide no notes warning
            view.hideNoNotesWarning();
            view.showRecyclerView();
            // The cast holds because queryNotes builds the list as an ArrayList.
            adapter.updateNotes((ArrayList<NoteObjectInterface>) results);
        }
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public NoteObjectRecycleAdapter getAdapter() {
        return adapter;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
