/*
 * Shows a community user's profile and serves as the view for KnitProfilePresenterImpl. onCreate
 * binds all the views, then creates the presenter with this activity as its view and asks it to
 * load the profile. showProfile fills the screen from a JSON object, and the state methods switch
 * among the loading, content, offline and server-error layouts. The retry button, community event
 * code 2 and connectivity states 2 or 3 all call presenter.refresh while the activity is started.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.ui.community.common.CircleTransform;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

public class KnitProfileActivity extends BaseActivity implements KnitProfileView {

    //Event Bus Registration
    protected EventBus eventBus;
    //Presenter
    private KnitProfilePresenter presenter;
    //Layout Id
    private int layoutId = R.layout.community_user_profile;

    private Toolbar toolbar;
    //Typefaces
    private Typeface typefaceBody,typefaceMedium,typefaceBold;

    //Layouts
    private RelativeLayout progressLayout;

    /**
     * Created in initViews; showProfile uses it to draw a letter avatar when the profile has no
     * picture path.
     */
    private LetterTileProvider letterTileProvider;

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

    //Profile views
    private LinearLayout contentLayout;
    private ImageView profileImage;
    private TextView nameText,levelTitle,levelText,pointsTitle,pointsText,statsTitle,questionsTitle,questionsText,answersTitle,answersText;
    private TextView upvotesTitle,upvotesText,rejectionsTitle,rejectionsText;
    private ImageView levelImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Typefaces and views are bound before initPresenter, so any view method reached from
        // loadProfile finds its fields already set.
        initTypefaces();
        initViews();
        initToolbar();
        initOfflineViews();
        initServerErrorViews();
        initPresenter();
    }

    private void initViews() {
        // setContentView comes first because every findViewById below reads this layout.
        setContentView(layoutId);
        progressLayout=(RelativeLayout)findViewById(R.id.progress_layout);
        // Built from the application instance with the community tile font size.
        letterTileProvider = new LetterTileProvider(App.getInstance(),CommunityUtils.getTileFontSize(App.getInstance()));

        contentLayout=(LinearLayout)findViewById(com.veldeto.smartparent.R.id.content_layout);
        profileImage=(ImageView)findViewById(R.id.knit_user_profile_img);
        nameText=(TextView)findViewById(R.id.knit_user_profilename);
        levelTitle=(TextView)findViewById(R.id.knit_profile_leveltitle);
        levelText=(TextView)findViewById(R.id.knit_profile_leveltext);
        levelImage=(ImageView)findViewById(R.id.knit_profile_levelimg);
        pointsTitle=(TextView)findViewById(R.id.knit_profile_pointstitle);
        pointsText=(TextView)findViewById(R.id.knit_profile_pointstext);
        statsTitle=(TextView)findViewById(R.id.knit_profile_statstitle);
        questionsTitle=(TextView)findViewById(R.id.knit_profile_questionstitle);
        questionsText=(TextView)findViewById(R.id.knit_profile_questionstext);
        answersTitle=(TextView)findViewById(R.id.knit_profile_answerstitle);
        answersText=(TextView)findViewById(R.id.knit_profile_answerstext);
        upvotesTitle=(TextView)findViewById(R.id.knit_profile_upvotestitle);
        upvotesText=(TextView)findViewById(R.id.knit_profile_upvotestext);
        rejectionsTitle=(TextView)findViewById(R.id.knit_profile_rejectionstitle);
        rejectionsText=(TextView)findViewById(R.id.knit_profile_rejectionstext);
        // Typefaces are applied here, so initTypefaces must have run first; otherwise null
        // typefaces would be applied.
        nameText.setTypeface(typefaceBody);
        levelTitle.setTypeface(typefaceBold);
        levelText.setTypeface(typefaceBody);
        pointsTitle.setTypeface(typefaceBold);
        pointsText.setTypeface(typefaceBody);
        statsTitle.setTypeface(typefaceBody);
        questionsTitle.setTypeface(typefaceBold);
        questionsText.setTypeface(typefaceBold);
        answersTitle.setTypeface(typefaceBold);
        answersText.setTypeface(typefaceBold);
        upvotesTitle.setTypeface(typefaceBold);
        upvotesText.setTypeface(typefaceBold);
        rejectionsTitle.setTypeface(typefaceBold);
        rejectionsText.setTypeface(typefaceBold);

    }

    public void initTypefaces() {
        typefaceBody = TypefaceUtils.getTypeface(this, 1);
        typefaceBold = TypefaceUtils.getTypeface(this, 5);
        typefaceMedium = TypefaceUtils.getTypeface(this, 3);
    }
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.community_toolbar);
        // The title and the up arrow are configured only when the layout contains a
        // community_toolbar.
        if (toolbar != null) {
            TextView textView = (TextView) findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            textView.setText("Profile");
            textView.setTypeface(typefaceBody);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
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
                // Hides the server-error layout at once instead of waiting for the presenter's
                // next state change.
                showContentOnRetry();
                presenter.refresh();
            }
        });
    }

    /**
     * loadProfile is the first request. refresh, used by the retry button and by events, needs
     * presenter to be set, and onCreate sets it before onStart and before any click.
     */
    public void initPresenter(){
        presenter=new KnitProfilePresenterImpl(this);
        presenter.loadProfile();
    }

    @Override
    public void showProfile(JsonObject o) {
        // Each key read here must be present with a non-null value; Gson's get returns null for a
        // missing key, so the getAs call would throw.
        String profileImagePathCdn = o.get("profilepicpathcdn").getAsString();
        // The picture source is profilepicpathcdn first, then profilepicpath when that is empty;
        // TextUtils.isEmpty also treats null as empty.
        if(TextUtils.isEmpty(profileImagePathCdn)){
            profileImagePathCdn=o.get("profilepicpath").getAsString();
        }
        String displayName = o.get("fname").getAsString();

        if(TextUtils.isEmpty(profileImagePathCdn)){
            // With no picture path, a square tile of the community tile size is drawn from
            // displayName and cropped to a circle, the same crop that Picasso applies to loaded
            // pictures.
            Bitmap bitmap = letterTileProvider.createTileBitmap(displayName, displayName,CommunityUtils.getCommunityTileSize(App.getInstance()),CommunityUtils.getCommunityTileSize(App.getInstance()),true);
            Bitmap croppedBitmap=new CircleTransform().transform(bitmap);
            profileImage.setImageBitmap(croppedBitmap);
        }else{
            // Picasso loads the picture asynchronously and applies the circle crop before setting
            // it on profileImage.
            Picasso.get().load(profileImagePathCdn).transform(new CircleTransform()).into(profileImage);
        }
        // The name shown is fname, the same text the letter tile is built from.
        nameText.setText(displayName);
        levelText.setText(o.get("title").getAsString());
        pointsText.setText(o.get("points").getAsString());
        // titlevalue is read as an int and mapped to a badge drawable by CommunityUtils.
        levelImage.setImageDrawable(CommunityUtils.getLevelBadge(App.getInstance(), o.get("titlevalue").getAsInt()));
        answersText.setText(o.get("answers").getAsString());
        questionsText.setText(o.get("questions").getAsString());
        upvotesText.setText(o.get("upvotes").getAsString());
        // The counts are shown as strings taken straight from the JSON, with no formatting.
        rejectionsText.setText(o.get("rejected").getAsString());
    }

    /**
     * The empty switch means any menu item, including the up arrow, finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UoloLogger.info("CommunityDebugLeaderBoardActivity","Menu Item Clicked");
        switch (item.getItemId()) {
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each state method sets all four layouts, leaving exactly one visible; hideLoading,
     * showContentOnline and showContentOnRetry all set the same content state.
     */
    public void showLoading(){
        progressLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    public void showNetworkError(){
        contentLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Called when connectivity returns, before refresh, so the offline layout is cleared at once.
     */
    public void showContentOnline(){
        noInternetLayout.setVisibility(View.GONE);
        serverErrorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void showServerError() {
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
     * Returns the application context, while getContext returns the activity itself; they cannot
     * be swapped where an activity context is required.
     */
    @Override
    public Context getViewContext() {
        return getApplicationContext();
    }

    //Registering EventBus
    @Override
    protected void onStart() {
        // Events arrive only between onStart and onStop, with registration done through
        // registerEventBus.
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
        // The default bus is cached on first use, and isRegistered prevents a double registration
        // on a repeated onStart.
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
     * Posted to the UI thread because EventBus calls onEvent on the posting thread. Code 2 asks
     * the presenter to refresh, code 0 sets result 100 and finishes, and other codes are ignored.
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
     * Runs on the posting thread. Connectivity states 2 or 3 show the content and call refresh;
     * any other state does nothing.
     */
    public void onEvent(NetworkConnectivityEvent event){
        UoloLogger.info("CommunityDebugLeaderBoardActivity","Event Network is posted");
        if(event.getConnectivityState()==2||event.getConnectivityState()==3){
            showContentOnline();
            presenter.refresh();
        }
    }

    /**
     * Returns the activity itself, unlike getViewContext.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
