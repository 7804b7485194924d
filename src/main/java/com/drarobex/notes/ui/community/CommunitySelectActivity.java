/*
 * Lets the user pick one of the locally stored communities and returns it to the caller with
 * result code 11, under the "community" extra. onCreate inflates the layout and then prepares the
 * scroll view, fonts, toolbar and list in that order. The adapter reports taps through the
 * CommunityItem callback that this activity implements. Any options item, including the toolbar's
 * up arrow, finishes the screen without setting a result.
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
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.CommunityAdapter;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.TypefaceUtils;

public class CommunitySelectActivity extends BaseActivity implements CommunityItem {
    private Typeface fontMedium;
    private Typeface fontBold;
    private Typeface fontRegular;
    private NestedScrollView scrollView;
    private Toolbar toolbar;
    private TextView titleView;
    private RecyclerView recyclerView;
    private CommunityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "AskQuestionActivity Started");
        this.setContentView(R.layout.community_select_recycler_layout);
        this.bindScrollView();
        this.loadTypefaces();
        this.setupToolbar();
        this.setupRecyclerView();
    }

    /**
     * Every menu item closes the screen; the item id is only logged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Menu Item Clicked");
        int id = item.getItemId();
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Back Clicked " + id + " :: 2131951693");
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Taps on a community in the adapter arrive here and end the screen with that community as the
     * result.
     */
    @Override
    public void onCommunitySelected(Community community) {
        this.closeActivity(community);
    }

    public void bindScrollView() {
        this.scrollView = (NestedScrollView)this.findViewById(R.id.community_nestedscrollview);
    }

    public void loadTypefaces() {
        this.fontRegular = TypefaceUtils.getTypeface(this, 1);
        this.fontBold = TypefaceUtils.getTypeface(this, 5);
        this.fontMedium = TypefaceUtils.getTypeface(this, 3);
    }

    /**
     * The title view is looked up by an id from a different R class, and the toolbar is set up
     * only when the layout contains it. Enabling the up arrow sends its taps to
     * onOptionsItemSelected, which finishes the activity.
     */
    public void setupToolbar() {
        this.toolbar = (Toolbar)this.findViewById(R.id.community_toolbar);
        if(this.toolbar != null) {
            this.titleView = (TextView)this.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            this.titleView.setText("Select Community");
            this.toolbar.setBackgroundColor(-1);
            this.toolbar.setNavigationIcon(R.drawable.ic_back_new_grey);
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * The caller must check for result code 11 to read the "community" extra;
     * CommunityViewActivity reads the same key with getParcelableExtra.
     */
    public void closeActivity(Community community) {
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "Close activity has called");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("community", community);
        this.setResult(11, resultIntent);
        this.finish();
    }

    /**
     * The communities are read once, at creation, from CommunityUtils.getCommunities, so anything
     * stored while the screen is open is not shown.
     */
    public void setupRecyclerView() {
        this.recyclerView = (RecyclerView)this.findViewById(R.id.community_select_recyclerview);
        UoloLogger.info("CommunityDebugCommunitySelectActivity", "sss");
        this.adapter = new CommunityAdapter(this.getBaseContext(), this);
        this.adapter.addCommunities(CommunityUtils.getCommunities(this.getBaseContext()));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        // Turning off the list's own nested scrolling leaves scrolling to the enclosing
        // NestedScrollView.
        this.recyclerView.setNestedScrollingEnabled(false);
        // A pool size of zero for view type 0 means rows of that type are not kept for reuse after
        // they scroll away.
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }
}
