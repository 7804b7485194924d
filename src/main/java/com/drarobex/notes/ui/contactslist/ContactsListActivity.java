/*
 * Shows a list of contacts that a presenter loads. onCreate sets up the toolbar and gives the
 * RecyclerView an adapter with no items yet. It then creates the presenter with this activity as
 * its view, passes it the intent extras and asks it to load contacts. The presenter answers
 * through showContacts, which replaces the adapter items, or through showError, which shows a
 * toast and closes the screen after a delay. onDestroy detaches the presenter and then resets the
 * adapter.
 */
package com.drarobex.notes.ui.contactslist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.List;

public class ContactsListActivity extends BaseActivity implements ContactsListView {

    private ContactsAdapter adapter;
    private RecyclerView recyclerView;
    private ContactsListPresenter presenter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_layout);

        // setupToolbar reads this field, so the toolbar must be found before setupToolbar is
        // called.
        toolbar = findViewById(com.veldeto.smartparent.R.id.toolbar);
        setupToolbar();

        recyclerView = findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));

        // The adapter starts with a null list, and its rows arrive later through showContacts.
        adapter = new ContactsAdapter(this, null);

        recyclerView.setAdapter(adapter);

        presenter = new ContactsListPresenterImpl(this);
        // The extras go to the presenter before loadContacts is called. getExtras returns null
        // when the intent carries no extras.
        presenter.loadFromExtras(getIntent().getExtras());
        // registers for the contact changes (ContactsEvent, synced groups) until detachView
        presenter.loadContacts();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the counterpart of the loadContacts call in onCreate. The adapter is reset only
        // after the presenter has been detached.
        presenter.detachView();
        adapter.reset();
    }

    @Override
    public void showContacts(final List<ContactItem> result) {
        // Each result replaces the whole item list, and notifyDataSetChanged then redraws every
        // row instead of only the rows that changed.
        adapter.setItems(result);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError() {
        // A Handler made without a Looper uses the calling thread's Looper, so showError must be
        // called on a thread that has one. After 1000 ms the toast appears and the activity
        // finishes.
        Handler uiHandler = new Handler();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ContactsListActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                finish();
            }
        }, 1000);
    }

    @Override
    public Context getContext() {
        return ContactsListActivity.this;
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * This does nothing here, and neither do hideProgress, notifyRangeRemoved, showRange and
     * restoreState below.
     */
    @Override
    public void notifyItemChanged(int resId) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow that setupToolbar enables, and a tap on it is handled
        // like a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void notifyRangeRemoved(int offeset, int total) {

    }

    @Override
    public void showRange(int offeset, int total) {

    }

    @Override
    public void restoreState(Bundle state) {

    }

    /**
     * The custom title TextView gets the typeface, and the action bar title is set to an empty
     * string so that only that TextView shows a title.
     */
    private void setupToolbar() {
        final TextView titleTextView = this.toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        final Typeface typeface = TypefaceUtils.getTypeface(this, 1);
        titleTextView.setTypeface(typeface);
        setSupportActionBar(this.toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
