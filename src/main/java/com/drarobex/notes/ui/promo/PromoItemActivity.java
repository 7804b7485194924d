/*
 * Shows one promo note on a collapsing-toolbar screen and hosts a redeem form in an overlay
 * container. onCreate builds every view first, then creates PromoItemPresenterImpl and passes it
 * the intent extras. The presenter calls straight back into getHeaderImage, setToolbarTitle and
 * setDescription, or into showError, which closes the screen. The directions and offer buttons
 * forward to the presenter, which answers through showRedeemForm. The redeem fragment reports back
 * through the PromoRedeemActivityView callbacks, and the container's visibility decides whether
 * Back closes the form or the activity.
 */
package com.drarobex.notes.ui.promo;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.ui.promo.redeem.PromoRedeemActivityView;
import com.drarobex.notes.ui.promo.redeem.PromoRedeemFragment;
import com.drarobex.notes.utils.TypefaceUtils;

public class PromoItemActivity extends BaseActivity implements PromoItemView, PromoRedeemActivityView {

    /**
     * Assigned in onCreate and released in onDestroy; the click listeners rely on it being set,
     * which holds because they can only fire after onCreate has returned.
     */
    private PromoItemPresenter presenter;

    /**
     * Loaded before initViews, because initViews applies them to the headers, the body text and
     * both buttons.
     */
    private Typeface headerTypeface, bodyTypeface;

    private CoordinatorLayout rootLayout;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;

    private TextView addressHeader, addressText,
            descriptionHeader, descriptionText,
            scheduleHeader, scheduleDateText, scheduleTimeText, scheduleImageText,
            offerHeader, offerText;

    private Button directionsButton;
    private Button offerButton;

    private FrameLayout fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerTypeface = TypefaceUtils.getTypeface(this, 1);
        bodyTypeface = TypefaceUtils.getTypeface(this, 5);

        setContentView(R.layout.activity_promo_item_layout);

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootview);

        // Must follow setContentView, since it looks views up in the inflated layout; the
        // collapsingToolbar it finds is what setToolbarTitle writes to.
        initToolbar();

        headerImage = (ImageView) findViewById(R.id.header);

        initViews();

        // The presenter is created last because loadItem fills the header image, title and
        // description synchronously, so every view field must already be assigned.
        presenter = new PromoItemPresenterImpl(this);
        presenter.loadItem(getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter close its NoteRepository; onCreate has no early return, so presenter
        // is set here.
        presenter.release();
    }

    //Initialization functions
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow, whose clicks arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    }
    private void initViews() {
        //Initialize TextViews
        addressHeader = (TextView) findViewById(R.id.address_header);
        descriptionHeader = (TextView) findViewById(R.id.description_header);
        scheduleHeader = (TextView) findViewById(R.id.scehdule_header);
        offerHeader = (TextView) findViewById(R.id.offer_header);

        addressHeader.setTypeface(headerTypeface);
        descriptionHeader.setTypeface(headerTypeface);
        scheduleHeader.setTypeface(headerTypeface);
        offerHeader.setTypeface(headerTypeface);

        addressText = (TextView) findViewById(R.id.address_textview);
        descriptionText = (TextView) findViewById(R.id.description_textview);
        scheduleDateText = (TextView) findViewById(R.id.schedule_date_textview);
        scheduleTimeText = (TextView) findViewById(R.id.schedule_date_time_textview);
        scheduleImageText = (TextView) findViewById(R.id.schedule_image_textview);
        offerText = (TextView) findViewById(R.id.offer_textview);

        addressText.setTypeface(bodyTypeface);
        descriptionText.setTypeface(bodyTypeface);
        scheduleDateText.setTypeface(bodyTypeface);
        scheduleTimeText.setTypeface(bodyTypeface);
        scheduleImageText.setTypeface(bodyTypeface);
        offerText.setTypeface(bodyTypeface);

        //Initialize Buttons
        directionsButton = (Button) findViewById(R.id.directions_button);
        offerButton = (Button) findViewById(R.id.offer_button);

        directionsButton.setTypeface(headerTypeface);
        offerButton.setTypeface(headerTypeface);

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openMap();
            }
        });
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openRedeem();
            }
        });

        fragmentContainer = (FrameLayout) findViewById(com.veldeto.smartparent.R.id.fragment_container);
        // The overlay consumes taps, so while the redeem form is open they do not reach the
        // buttons and text underneath.
        fragmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Eat all clicks
            }
        });
    }

    //Activity events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it closes an open redeem form instead of leaving
            // the screen.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // A visible container means the redeem form is open, and Back then only hides the form.
        if (fragmentContainer.getVisibility() == View.VISIBLE) {
            hideRedeemForm();
        } else {
            super.onBackPressed();
        }
    }

    //PromoItemView Interface
    @Override
    public void showError() {
        // Called by the presenter for missing arguments or a missing note; finish follows the
        // toast, so the screen never stays up half filled.
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public ImageView getHeaderImage() {
        // The presenter loads the header picture directly into this view.
        return headerImage;
    }

    @Override
    public void setToolbarTitle(CharSequence title) {
        // Receives the presenter's spanned subtitle, which is set on the collapsing toolbar rather
        // than on the ActionBar.
        collapsingToolbar.setTitle(title);
    }

    @Override
    public void setDescription(CharSequence description) {
        descriptionText.setText(description);
    }

    @Override
    public void showSnackbar(CharSequence message) {
        // Anchored to the CoordinatorLayout root; used for presenter messages and for the redeem
        // results.
        Snackbar bar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT);
        bar.show();
    }

    /**
     * The container is made visible before the transaction, and hideRedeemForm and onBackPressed
     * treat that visibility as the flag that the form is open; args carries the user_id and
     * note_id built by the presenter's openRedeem.
     */
    @Override
    public void showRedeemForm(Bundle args) {

        //Show the fragment container
        fragmentContainer.setVisibility(View.VISIBLE);

        PromoRedeemFragment fragment = PromoRedeemFragment.newInstance();
        fragment.setArguments(args);

        // Slide transitions exist only from API 21, so on older devices the form appears without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setEnterTransition(new Slide(Gravity.TOP));
            fragment.setExitTransition(new Slide(Gravity.BOTTOM));
        }

        try {
            // The tag "promo_fragment" is what hideRedeemForm looks up. commitAllowingStateLoss
            // lets the commit run even after the state has been saved. If the transaction fails,
            // the error is logged and reported, and the container stays visible.
            getFragmentManager().beginTransaction()
                    .replace(com.veldeto.smartparent.R.id.fragment_container, fragment, "promo_fragment")
                    .commitAllowingStateLoss();
        }catch (Exception e){
            UoloLogger.errorWithException("PromoItemActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

    }

    //PromoRedeemActivityView Interface
    public void hideRedeemForm(){
        // Nothing happens when no tagged redeem fragment exists, for example when the form was
        // never opened or its removal has already run.
        Fragment fragment = getFragmentManager().findFragmentByTag("promo_fragment");
        if(fragment == null){
            return;
        }
        if(!(fragment instanceof PromoRedeemFragment)){
            return;
        }

        try {
            // Removes the redeem fragment, which plays its bottom Slide exit on API 21 and above,
            // and adds an untagged empty Fragment in its place, so a later lookup by tag finds
            // nothing.
            getFragmentManager().beginTransaction()
                    .remove(fragment)
                    .add(com.veldeto.smartparent.R.id.fragment_container, new Fragment())
                    .commitAllowingStateLoss();
        }catch (Exception e){
            UoloLogger.errorWithException("PromoItemActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
        // The container is hidden 400 ms later, after the exit transition has had time to run; the
        // Handler uses the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentContainer.setVisibility(View.GONE);

            }
        }, 400L);

    }

    @Override
    public void onPromoFailed() {
        // The form is closed first, so the snackbar shows on the activity root rather than on the
        // fragment being removed.
        hideRedeemForm();
        showSnackbar("Something went wrong!");
    }

    @Override
    public void onPromoRedeemed() {
        // Same order as onPromoFailed: the form is closed, then the result is announced on the
        // activity root.
        hideRedeemForm();
        showSnackbar("Offer Sent!");
    }

    @Override
    public void onRedeemStarted() {
        // Hides the keyboard when redemption starts, so it does not stay up over the form.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden and only
        // an error is logged.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }else{
            UoloLogger.error("PromoItemActivity", "focusedview is null");
        }
    }

    //General
    @Override
    public Context getViewContext() {
        // The presenter uses this context for the repository, resources, typefaces and
        // startActivity.
        return this;
    }
}
