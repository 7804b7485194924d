/*
 * Shows the notes of one channel that carry a given tag. The channel id and tag come from the
 * launching intent, and the presenter drives the screen. onCreate loads the fonts and starts the
 * presenter, which either ends the screen or calls showLayout and then, after a background load,
 * showNoteList with a built adapter. Tapping another tag leads to setTagTitle and updateNotes.
 * Calls that touch views are wrapped in runOnUiThread because the presenter may make them off the
 * main thread.
 */
package com.drarobex.notes.ui.tagfilter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.noteobject.NoteObjectRecycleAdapter;
import com.drarobex.notes.utils.SpaceItemDecoration;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.OvershootInRightAnimator;

public class TagFilterActivity extends BaseActivity implements TagFilterView {

    private TagFilterPresenter presenter;

    private Toolbar toolbar;
    private TextView titleTextView, foundNotesTextView;
    private Typeface regularTypeface, boldTypeface;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both typefaces are loaded before the presenter starts, because start calls showLayout,
        // which applies them to the title and count label at once.
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");

        presenter = new TagFilterPresenterImpl(this, this);
        presenter.start(savedInstanceState);
    }

    @Override
    public void showLayout(final int layout) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setupToolbar reads presenter.getTag(), so the tag must already be stored, which
                // start does before it shows the layout.
                setContentView(layout);
                setupToolbar();
                foundNotesTextView = (TextView) findViewById(R.id.found_notes_textview);
                foundNotesTextView.setTypeface(regularTypeface);
            }
        });
    }

    @Override
    public void showErrorAndFinish() {
        // Reached from start during onCreate when the channel id or tag extra is missing or empty,
        // before any layout is set.
        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void setupToolbar(){

        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        titleTextView = (TextView) toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
        titleTextView.setTypeface(boldTypeface);

        titleTextView.setText("Filter by \"" + presenter.getTag() + "\"");

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The up arrow is handled in onOptionsItemSelected, and the empty title leaves the text to
        // the custom title view.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("");
    }

    @Override
    public void showNoteList(final NoteObjectRecycleAdapter adapter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView = (RecyclerView) findViewById(R.id.recycler_list);

                int separatorHeight = getResources().getDimensionPixelSize(com.veldeto.smartparent.R.dimen.separator_height);
                recyclerView.addItemDecoration(new SpaceItemDecoration(separatorHeight));

                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(TagFilterActivity.this);
                recyclerView.setLayoutManager(layoutManager);

                OvershootInRightAnimator animator = new OvershootInRightAnimator();
                recyclerView.setItemAnimator(animator);
                // New rows animate in over 700 ms, and removals, moves and changes take 300 ms.
                recyclerView.getItemAnimator().setAddDuration(700);
                recyclerView.getItemAnimator().setRemoveDuration(300);
                recyclerView.getItemAnimator().setMoveDuration(300);
                recyclerView.getItemAnimator().setChangeDuration(300);

                recyclerView.setAdapter(adapter);

                // Once the adapter is attached, every row from position 0 is reported as inserted,
                // so the item animator can play its add animation on them.
                adapter.notifyItemRangeInserted(0, adapter.getItemCount());
                // The count comes from the presenter, which asks the adapter. The presenter stores
                // the adapter before calling this method, so the zero fallback does not apply
                // here.
                foundNotesTextView.setText("Found " + String.valueOf(presenter.getNoteCount()) + " Notes");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts like the back button, and the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTagTitle(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleTextView.setText("Filter By \"" + tag +"\"");
            }
        });
    }

    @Override
    public void updateNotes(final NoteObjectRecycleAdapter adapter, final ArrayList<NoteObjectInterface> notes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.syncPendingNotes();
                adapter.updateNotes(notes);
                // the header row is not counted
                foundNotesTextView.setText("Found " + String.valueOf(adapter.getItemCount() - 1) + " Notes");
            }
        });
    }

    @Override
    public String getChannelId() {
        // Returns null when the extra is absent, and the presenter then ends the screen, as it
        // does for an empty value.
        return getIntent().getStringExtra("channel_id");
    }

    @Override
    public String getTag() {
        return getIntent().getStringExtra("tag");
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        // The presenter releases the adapter before the activity runs its own teardown.
        presenter.release();
        super.onDestroy();
    }

    /**
     * Called once at start, after the screen hit; the screen fills itself as its data loads.
     */
    @Override
    public void showProgress() {
    }
}
