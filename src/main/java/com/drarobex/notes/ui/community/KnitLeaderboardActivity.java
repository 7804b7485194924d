/*
 * Shows the leaderboard screen and acts as the view for KnitLeaderPresenterImpl. onCreate binds
 * the views in a fixed order, then creates the presenter, which requests leaders at once. The
 * presenter then switches the screen among the loading, content, offline and server-error layouts
 * through the show methods. The retry button and the EventBus events received between onStart and
 * onStop call presenter.refresh, which resends only a leaders request that has not yet succeeded.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.LeaderAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.Leader;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class KnitLeaderboardActivity extends BaseActivity implements KnitLeaderboardView {

    //Event Bus Registration
    protected EventBus eventBus;
    //Presenter
    private KnitLeaderboardPresenter presenter;
    //TypeFaces
    private Typeface typefaceBody, typefaceMedium, typefaceBold;
    private Toolbar toolbar;
    private LinearLayout contentLayout;
    private TextView rankText, userText, pointsText, levelText;
    private RecyclerView leaderRecycler;
    private LeaderAdapter adapter;
    //Layout Id
    private int layoutId = R.layout.community_leaderboard;
    //Progress Bar
    private RelativeLayout progressLayout;
    //NoInternetLayout
    private RelativeLayout noInternetLayout;
    //No Internet TextView
    private TextView offlineMessage;
    //Server Error Layout
    private RelativeLayout serverErrorLayout;
    //Error Message
    private TextView serverErrorMessage;
    //Retry Button
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typefaces are created before any view takes them. The offline and server-error layouts
        // are bound before initPresenter, because loadLeaders calls showLoading at once and that
        // method touches all four layouts.
        initTypefaces();
        initViews();
        initToolbar();
        initRecycler();
        initOfflineViews();
        initServerErrorViews();
        initPresenter();
    }

    private void initViews() {

        // setContentView must come first, since every later findViewById in onCreate reads this
        // layout.
        setContentView(layoutId);
        contentLayout = (LinearLayout) findViewById(com.veldeto.smartparent.R.id.content_layout);
        rankText = (TextView) findViewById(R.id.leaderboard_rank_text);
        userText = (TextView) findViewById(R.id.leaderboard_user_text);
        pointsText = (TextView) findViewById(R.id.leaderboard_points_text);
        levelText = (TextView) findViewById(R.id.leaderboard_level_text);
        rankText.setTypeface(typefaceBold);
        userText.setTypeface(typefaceBold);
        pointsText.setTypeface(typefaceBold);
        levelText.setTypeface(typefaceBold);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
    }

    /**
     * Must run before initViews, whose header labels read typefaceBold.
     */
    public void initTypefaces() {
        typefaceBody = TypefaceUtils.getTypeface(this, 1);
        typefaceBold = TypefaceUtils.getTypeface(this, 5);
        typefaceMedium = TypefaceUtils.getTypeface(this, 3);
    }
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.community_toolbar);
        // The title and the up arrow are set only when the layout contains a community_toolbar.
        if (toolbar != null) {
            TextView textView = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            textView.setText("LeaderBoard");
            textView.setTypeface(typefaceBody);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initRecycler() {
        leaderRecycler = (RecyclerView) findViewById(R.id.leaderboard_recycler);
        adapter = new LeaderAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        leaderRecycler.setLayoutManager(layoutManager);
        leaderRecycler.setAdapter(adapter);
        // Pooling for view type 0 and the item view cache are both set to zero, so rows of that
        // type are created anew as they scroll in rather than reused.
        leaderRecycler.setNestedScrollingEnabled(false);
        leaderRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
        leaderRecycler.setItemViewCacheSize(0);
    }

    /**
     * refresh, called from the retry button and from events, needs presenter to be set; onCreate
     * runs this before onStart and before any click can arrive.
     */
    public void initPresenter(){
        presenter=new KnitLeaderPresenterImpl(this);
        presenter.loadLeaders();
    }

    public void initOfflineViews(){
        noInternetLayout=(RelativeLayout)findViewById(R.id.nointernet_layout);
        offlineMessage=(TextView)findViewById(R.id.offline_message);
        offlineMessage.setTypeface(typefaceBold);
    }

    public void initServerErrorViews(){
        serverErrorLayout=(RelativeLayout)findViewById(R.id.server_error_layout);
        serverErrorMessage=(TextView)findViewById(R.id.server_error_message);
        retryButton=(Button)findViewById(R.id.server_retry_button);
        serverErrorMessage.setTypeface(typefaceBold);
        retryButton.setTypeface(typefaceBold);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content layout is shown first. If no leaders request is pending, refresh
                // sends nothing and the screen stays on content; otherwise the new request
                // switches it to loading.
                showContentOnRetry();
                presenter.refresh();
            }
        });
    }

    /**
     * Each show method sets all four layouts so that exactly one is visible; this one hides the
     * content while a request is in flight.
     */
    public void showLoading(){
        progressLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    public void showContent(){
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    public void showOffline(){
        contentLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * showContent, showContentOnline and showContentOnRetry set identical visibilities; they
     * differ only in which caller uses them.
     */
    public void showContentOnline(){
        noInternetLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    public void showServerError(){
        contentLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.VISIBLE);
        noInternetLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    public void showContentOnRetry(){
        contentLayout.setVisibility(View.VISIBLE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * The switch has no cases, so any menu item, including the toolbar's up arrow, finishes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UoloLogger.info("CommunityDebugLeaderBoardActivity","Menu Item Clicked");
        switch (item.getItemId()) {
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLeaders(List<Leader> leaders) {
        // Leaders are passed to the adapter's addLeaders on each 200 reply.
        adapter.addLeaders(leaders);
    }

    /**
     * Returns the activity itself, which the presenter uses to build the request; getAppContext
     * returns the application context for the connectivity check.
     */
    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    //Registering EventBus
    @Override
    protected void onStart() {
        // Registering in onStart and unregistering in onStop limit event delivery to the time the
        // activity is started.
        super.onStart();
        UoloLogger.info("CommunityDebugLeaderBoardActivity","registering eventbus");
        registerEventBus();
    }

    //Unregister EventBus
    @Override
    protected void onStop() {
        UoloLogger.info("CommunityDebugLeaderBoardActivity","unregistering eventbus");
        unregisterEventBus();
        super.onStop();
    }

    //Register EventBus
    public void registerEventBus() {
        // The default bus is fetched once and kept; the isRegistered check stops a repeated
        // onStart from registering twice.
        if (eventBus == null) {
            UoloLogger.info("CommunityDebugLeaderBoardActivity","intiating eventbus");
            eventBus = EventBus.getDefault();
        }
        if (!eventBus.isRegistered(this)) {
            UoloLogger.info("CommunityDebugLeaderBoardActivity","registering eventbus");
            eventBus.register(this);
        }
    }

    //Unregister EventBus
    public void unregisterEventBus() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * EventBus calls onEvent on the posting thread, so the handling is posted to the UI thread.
     * Code 2 retries pending requests, code 0 sets result 100 and closes the screen, and other
     * codes are ignored.
     */
    public void onEvent(final CommunityEvent event) {
        UoloLogger.info("CommunityDebugLeaderBoardActivity","CommunityEvent is posted");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(event.getCode()==2){
                    presenter.refresh();
                }else if(event.getCode()==0){
                    setResult(100);
                    finish();
                }
            }
        });
    }

    /**
     * Runs on the posting thread. Connectivity states 2 or 3 show the content and retry any
     * pending request; other states do nothing.
     */
    public void onEvent(NetworkConnectivityEvent event){
        UoloLogger.info("CommunityDebugLeaderBoardActivity","Event Network is posted");
        if(event.getConnectivityState()==2||event.getConnectivityState()==3){
            showContentOnline();
            presenter.refresh();
        }
    }
}
