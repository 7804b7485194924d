/*
 * Shows one community taken from the "community" extra: a header with a letter tile, name,
 * creation time and member label, and a subscriber list loaded through CommunityViewPresenterImpl,
 * which answers with showMembers or showError. All setup runs in onStart, so the layout is
 * inflated and every view is rebound each time the activity starts or a refresh event arrives.
 * onStart registers with the default EventBus and onStop unregisters. A 502 error tries to refresh
 * the session and opens login if that fails; other codes show a retry area whose button reloads
 * the subscribers. CommunityEvent code 2 rebuilds the screen, and code 0 closes it with result
 * 100.
 */
package com.drarobex.notes.ui.community;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeto.smartparent.utils.CircularImageView;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.community.Community;
import com.drarobex.notes.commons.login.ui.login.LoginMainActivity;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.community.adapters.CommunitySubscriberAdapter;
import com.drarobex.notes.community.events.CommunityEvent;
import com.drarobex.notes.community.models.Composer;
import com.drarobex.notes.utils.AppNoteUtils;
import com.drarobex.notes.utils.CommunityUtils;
import com.drarobex.notes.utils.LetterTileProvider;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CommunityViewActivity extends BaseActivity implements CommunityViewView {
    /**
     * Set lazily to the default bus and kept across stop and start, so registration can be checked
     * against the same instance.
     */
    protected EventBus eventBus;
    private Typeface fontMedium;
    private Typeface fontBold;
    private Typeface fontRegular;
    private CoordinatorLayout coordinatorLayout;
    private NestedScrollView scrollView;
    private RelativeLayout progressLayout;
    private LinearLayout retryLayout;
    private RelativeLayout retryProgressLayout;
    private TextView retryMessageView;
    private Button retryButton;
    private Toolbar toolbar;
    private TextView titleView;
    private Community community;
    private LetterTileProvider letterTileProvider;
    private CircularImageView displayPicture;
    private TextView nameView;
    private TextView createdAtView;
    private TextView subscribersCountView;
    private RecyclerView subscribersRecycler;
    private CommunitySubscriberAdapter subscriberAdapter;
    private CommunityViewPresenter presenter;
    private boolean isLoading = false;

    /**
     * Only calls super; the layout is built in onStart instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters: bindViews creates the presenter and finds progressLayout before hiding
     * it, fonts are loaded before the toolbar and header use them, the retry views exist before
     * any load can call showError, and the community extra is read before populateHeader and
     * loadSubscribers use it.
     */
    @Override
    public void onStart() {
        super.onStart();
        NoteUtils.sendScreenHit("Knit ViewCommunity Activity");
        this.registerEventBus();
        this.setContentView(R.layout.community_view_community_layout);
        this.bindViews();
        this.setupTypefaces();
        this.setupToolbar();
        this.setupSubscribers();
        this.setupRetryViews();
        this.readCommunityExtra();
        this.populateHeader();
        this.loadSubscribers();
    }

    /**
     * A new presenter is created on every onStart, with this activity passed as both the context
     * and the view.
     */
    public void bindViews() {
        this.coordinatorLayout = (CoordinatorLayout)this.findViewById(R.id.community_coordinator_layout);
        this.scrollView = (NestedScrollView)this.findViewById(R.id.community_nestedscrollview);
        this.progressLayout = (RelativeLayout)this.findViewById(R.id.progress_layout);
        this.presenter = new CommunityViewPresenterImpl(this, this);
        this.setProgressVisibility(8);
    }

    public void setupTypefaces() {
        this.fontRegular = TypefaceUtils.getTypeface(this, 1);
        this.fontBold = TypefaceUtils.getTypeface(this, 5);
        this.fontMedium = TypefaceUtils.getTypeface(this, 3);
        // The tile provider's font size comes from CommunityUtils and is used for the header's
        // letter tile.
        this.letterTileProvider = new LetterTileProvider(this.getBaseContext(), CommunityUtils.getTileFontSize(this.getBaseContext()));
    }

    /**
     * Only when the toolbar exists does this set the title and its font; the navigation click
     * listener set here only logs.
     */
    public void setupToolbar() {
        this.toolbar = (Toolbar)this.findViewById(R.id.community_toolbar);
        if(this.toolbar != null) {
            this.titleView = (TextView)this.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);
            this.titleView.setText("Community");
            this.titleView.setTypeface(this.fontRegular);
            this.toolbar.setNavigationIcon(com.drarobex.notes.commons.R.drawable.md_nav_back);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UoloLogger.info("CommunityDebugCommunityViewActivity", "Back Button Clicked");
                }
            });
            this.setSupportActionBar(this.toolbar);
        }

    }

    /**
     * Uses the same list settings as the community picker: the enclosing scroll view scrolls, and
     * view type 0 rows are not pooled.
     */
    public void setupSubscribers() {
        this.subscribersRecycler = (RecyclerView)this.findViewById(R.id.community_subscribers_recycler_view);
        this.subscriberAdapter = new CommunitySubscriberAdapter(this.getBaseContext());
        this.subscribersRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.subscribersRecycler.setAdapter(this.subscriberAdapter);
        this.subscribersRecycler.setNestedScrollingEnabled(false);
        this.subscribersRecycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    /**
     * community is null if the intent has no Parcelable under "community"; populateHeader and
     * loadSubscribers dereference it, so callers must supply it.
     */
    public void readCommunityExtra() {
        this.community = (Community)this.getIntent().getParcelableExtra("community");
    }

    /**
     * The tile is square, using the same CommunityUtils size for both width and height, and is
     * built from the community name passed twice. The member label set here is replaced by a plain
     * count once showMembers runs.
     */
    public void populateHeader() {
        this.displayPicture = (CircularImageView)this.findViewById(R.id.community_display_picture_imageview);
        this.nameView = (TextView)this.findViewById(R.id.community_name_textview);
        this.createdAtView = (TextView)this.findViewById(R.id.community_created_at_view);
        this.subscribersCountView = (TextView)this.findViewById(R.id.community_subscribers_count_view);
        this.nameView.setTypeface(this.fontRegular);
        this.createdAtView.setTypeface(this.fontBold);
        this.subscribersCountView.setTypeface(this.fontRegular);
        Bitmap tileBitmap = this.letterTileProvider.createTileBitmap(this.community.name, this.community.name, CommunityUtils.getCommunityTileSize(this.getBaseContext()), CommunityUtils.getCommunityTileSize(this.getBaseContext()), true);
        this.displayPicture.setImageBitmap(tileBitmap);
        this.nameView.setText(this.community.name);
        this.createdAtView.setText(CommunityUtils.formatCreatedAt(this.community.systemCreatedAt));
        this.subscribersCountView.setText(CommunityUtils.getMembersLabel(this.community));
    }

    /**
     * The retry area starts hidden and becomes visible only through showError.
     */
    public void setupRetryViews() {
        this.retryLayout = (LinearLayout)this.findViewById(R.id.community_retrymessage_layout);
        this.retryProgressLayout = (RelativeLayout)this.findViewById(R.id.community_retryprogress_layout);
        this.retryMessageView = (TextView)this.findViewById(R.id.community_retrymessage);
        this.retryButton = (Button)this.findViewById(R.id.community_retrybutton);
        this.retryLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both the retry message and its progress indicator; called when members arrive.
     */
    public void hideRetry() {
        this.retryLayout.setVisibility(View.INVISIBLE);
        this.retryProgressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 502 never shows the retry area; it tries to refresh the session and opens login if that
     * fails. For other codes the retry button hides the message, shows progress and reloads
     * subscribers.
     */
    @Override
    public void showError(String message, final int code) {
        if(code == 502) {
            UoloLogger.info("CommunityDebugCommunityViewActivity", "Not authorized");
            if(!AppNoteUtils.refreshSession()) {
                this.redirectToLogin();
            }
        } else {
            this.retryLayout.setVisibility(View.VISIBLE);
            this.retryProgressLayout.setVisibility(View.INVISIBLE);
            this.retryMessageView.setText(message);
            // The listener is replaced on every error so that it reacts to the latest code; 404,
            // 401 and any other code all reload the subscribers.
            this.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommunityViewActivity.this.retryLayout.setVisibility(View.INVISIBLE);
                    CommunityViewActivity.this.retryProgressLayout.setVisibility(View.VISIBLE);
                    switch(code) {
                        case 404:
                            CommunityViewActivity.this.loadSubscribers();
                            break;
                        case 502:
                            UoloLogger.info("CommunityDebugCommunityViewActivity", "Not authorized");
                            if(!AppNoteUtils.refreshSession()) {
                                CommunityViewActivity.this.redirectToLogin();
                            }
                            break;
                        case 401:
                        default:
                            CommunityViewActivity.this.loadSubscribers();
                    }

                }
            });
        }

    }

    /**
     * Posts to a Handler on the calling thread's looper with a 310 ms delay, then opens login and
     * finishes this screen so that back does not return to it.
     */
    public void redirectToLogin() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CommunityViewActivity.this, LoginMainActivity.class);
                CommunityViewActivity.this.startActivity(intent);
                CommunityViewActivity.this.finish();
            }
        }, 310L);
    }

    /**
     * Takes an Android View visibility constant and applies it to the full-screen progress layout.
     */
    public void setProgressVisibility(int visibility) {
        this.progressLayout.setVisibility(visibility);
    }

    /**
     * Returning true tells the support action bar that up navigation has been handled after the
     * back press.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        UoloLogger.info("CommunityDebugCommunityViewActivity", "Back Button Clicked");
        return true;
    }

    /**
     * Results come back through showMembers or showError on this activity.
     */
    public void loadSubscribers() {
        this.presenter.loadSubscribers(this.community.id);
    }

    /**
     * Replaces the member label with a count formatted from the list size, for example
     * formatMemberCount(12) for 12 members, and hides any retry area before the adapter receives
     * the members.
     */
    @Override
    public void showMembers(List<Composer> members) {
        this.isLoading = false;
        this.hideRetry();
        this.subscribersCountView.setText(CommunityUtils.formatMemberCount(members.size()));
        this.subscriberAdapter.addComposers(members);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UoloLogger.info("CommunityDebugCommunityViewActivity", "unregistering eventbus");
        this.unregisterEventBus();
    }

    /**
     * The isRegistered check is needed because onStart can run again while still registered (a
     * refresh event reruns it), and registering the same subscriber twice with greenrobot EventBus
     * throws.
     */
    public void registerEventBus() {
        if(this.eventBus == null) {
            UoloLogger.info("CommunityDebugCommunityViewActivity", "intiating eventbus");
            this.eventBus = EventBus.getDefault();
        }

        if(!this.eventBus.isRegistered(this)) {
            UoloLogger.info("CommunityDebugCommunityViewActivity", "registering eventbus");
            this.eventBus.register(this);
        }

    }

    /**
     * Guarded because the bus is set only in registerEventBus.
     */
    public void unregisterEventBus() {
        if(this.eventBus != null) {
            this.eventBus.unregister(this);
        }

    }

    /**
     * EventBus delivers onEvent on the posting thread by default, so the handling is moved to the
     * UI thread. Code 2 reruns onStart, which rebuilds the views and reloads the subscribers; code
     * 0 sets result 100 and finishes; other codes are ignored. The catch covers only posting the
     * runnable.
     */
    public void onEvent(final CommunityEvent event) {
        try {
            UoloLogger.info("CommunityDebugCommunityViewActivity", "CommunityEvent is posted");
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(event.getCode() == 2) {
                        UoloLogger.info("CommunityDebugCommunityViewActivity", "CommunityEvent Refresh event");
                        CommunityViewActivity.this.onStart();
                    } else if(event.getCode() == 0) {
                        CommunityViewActivity.this.setResult(100);
                        CommunityViewActivity.this.finish();
                    }

                }
            });
        } catch (Exception exception) {
            UoloLogger.info("CommunityDebugCommunityViewActivity", exception.toString());
        }

    }
}
