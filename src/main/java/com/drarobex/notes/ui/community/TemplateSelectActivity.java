/*
 * Lists the templates from CommunityUtils in a RecyclerView and hands the one the user picks back
 * to the calling activity. onCreate binds views, loads typefaces, sets up the toolbar and then the
 * recycler. The adapter reports a click through TemplateItem, and the choice goes back as the
 * "template" extra with result code 12. Any options item, Up included, just finishes the activity
 * without setting a result.
 */
package com.drarobex.notes.ui.community;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.community.Template;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.TemplateAdapter;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.TypefaceUtils;

public class TemplateSelectActivity extends BaseActivity implements TemplateItem {

    private NestedScrollView scrollView;
    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView recyclerView;

    private Typeface titleTypeface, bodyTypeface, boldTypeface;

    private TemplateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UoloLogger.info("CommunityDebugCommunitySelectActivity","AskQuestionActivity Started");
        setContentView(R.layout.community_select_recycler_layout);

        bindViews();
        // Must run before setupToolbar, which applies titleTypeface to the title.
        loadTypefaces();
        setupToolbar();
        setupRecycler();
    }

    public void bindViews() {
        scrollView = (NestedScrollView)findViewById(R.id.community_nestedscrollview);
    }

    public void loadTypefaces() {
        titleTypeface = TypefaceUtils.getTypeface(this, 1);
        boldTypeface = TypefaceUtils.getTypeface(this, 5);
        bodyTypeface = TypefaceUtils.getTypeface(this, 3);
    }

    public void setupToolbar() {
        toolbar = (Toolbar)findViewById(R.id.community_toolbar);
        // The title is looked up and styled only when the layout has a toolbar; without one, no
        // support action bar is set.
        if(toolbar != null) {
            titleView = (TextView)findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            titleView.setText("Select Template");
            titleView.setTypeface(titleTypeface);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Menu Item Clicked");
        int id = item.getItemId();

        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Back Clicked " + id + " :: 2131951693");
        // Every item closes the activity whatever its id; the id is only logged.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void closeActivity(Template template) {

        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Close activity has called");
        Intent intent = new Intent();
        // The caller must read the key "template" and check result code 12, because finishing from
        // the menu sets neither.
        intent.putExtra("template", template);
        setResult(12, intent);
        finish();
    }

    public void setupRecycler() {
        recyclerView = (RecyclerView)findViewById(R.id.community_select_recyclerview);
        // The adapter gets this activity as its TemplateItem listener, so a row click arrives in
        // onTemplateSelected.
        adapter = new TemplateAdapter(getBaseContext(), this);
        adapter.addTemplates(CommunityUtils.getTemplates(getBaseContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the list does not pass its scroll deltas to a nested
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        // A pool size of 0 for view type 0 keeps no spare holders, so rows that scroll off are
        // dropped and new ones are created instead of reused.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    @Override
    public void onTemplateSelected(Template template) {
        closeActivity(template);
    }
}
