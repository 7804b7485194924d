/*
 * Lets the user rate the app with one to five stars and act on the rating. The activity only holds
 * views and renders what RatePresenterImpl asks for: onCreate creates the presenter and calls
 * init, finds the views and hides the emoticon and all three buttons. onResume asks the presenter
 * to load the saved rating, which installs the star adapter and calls back into showRating and
 * setRateInfo. A rating of three or below reveals the call and email buttons; a higher one reveals
 * submit, whose click leads through the presenter to the review dialog and the store listing.
 */
package com.drarobex.notes.ui.rate;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.utils.UoloLogger;

public class RateActivity extends BaseActivity implements RateView {

    private RatePresenter presenter;
    private GridView starsGrid;
    private ImageView emoticonView;
    private TextView rateInfoTextView;
    private Toolbar toolbar;
    private TextView toolbarTitleView;
    private Typeface typeface;
    private TextView callUsButton;
    private TextView emailUsButton;
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us_layout);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        setupToolbar();

        presenter = new RatePresenterImpl(this.getApplicationContext(), this);
        // init only sets up the presenter's own helpers and adapter; the callbacks that touch
        // starsGrid and the other fields come from loadRating in onResume, after the lookups below
        // have run.
        presenter.init();

        starsGrid = (GridView) findViewById(R.id.gridview_stars);
        emoticonView = (ImageView) findViewById(R.id.imageview_emoticon);
        emoticonView.setVisibility(View.GONE);
        rateInfoTextView = (TextView) findViewById(R.id.textview_rate_info);
        submitButton = (TextView) findViewById(R.id.tv_submit_btn);
        callUsButton = (TextView) findViewById(R.id.tv_call_us);
        emailUsButton = (TextView) findViewById(R.id.tv_email_us);
        // All three buttons start hidden; showRating reveals one group once a rating exists.
        emailUsButton.setVisibility(View.GONE);
        callUsButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onSubmitClicked();
            }
        });
        callUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSupport();
            }
        });
        emailUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadRating();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        // An empty title keeps the action bar from showing the activity label on the toolbar.
        toolbar.setTitle("");
        toolbarTitleView = (TextView) toolbar.findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_new_grey);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setStarAdapter(BaseAdapter adapter) {
        starsGrid.setAdapter(adapter);
    }

    @Override
    public void showContactOptions() {

    }

    /**
     * iconIndex goes to setImageResource, so it holds a drawable id, or -1 when there is no rating
     * yet; then only the emoticon is hidden and the buttons keep their current visibility.
     * Otherwise ratings 1 to 3 show call and email and hide submit, and 4 or 5 do the reverse.
     */
    @Override
    public void showRating(int iconIndex, int rating) {
        if (iconIndex == -1) {
            emoticonView.setVisibility(View.GONE);
        } else {
            if (emoticonView.getVisibility() != View.VISIBLE) {
                emoticonView.setVisibility(View.VISIBLE);
            }
            emoticonView.setImageResource(iconIndex);

            if (rating <= 3) {
                emailUsButton.setVisibility(View.VISIBLE);
                callUsButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
            } else {
                emailUsButton.setVisibility(View.GONE);
                callUsButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showReviewDialog() {
        // The button listeners below capture this local dialog so each can dismiss it before
        // opening the store or finishing.
        CustomDialog dialog = new CustomDialog(RateActivity.this);
        dialog.setTitleText("Review Us");
        dialog.setDescription("Thanks for the amazing response. How would you like to write a quick review about Notes on PlayStore?");
        dialog.setPositiveButton("Write Review", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openStoreListing();
            }
        });
        dialog.setNegativeButton("No, Thanks", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                closeScreen();
            }
        });
        // Not cancelable, so the user has to pick one of the two buttons.
        dialog.setCancelable(false);
        // A failure to show the dialog is logged locally and to Crashlytics instead of crashing
        // the screen.
        try {
            dialog.show();
        } catch (Exception e) {
            UoloLogger.errorWithException("RateActivity", "exception", e);
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public void setRateInfo(CharSequence info) {
        rateInfoTextView.setText(info);
    }

    private void closeScreen() {
        finish();
    }

    private void callSupport() {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:5550100199"));
        startActivity(callIntent);
    }

    private void sendFeedbackEmail() {
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String sdkNumber = Build.VERSION.RELEASE;
        String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);

        // ACTION_SENDTO with a mailto URI limits the choice to email apps and fills in the
        // recipient.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                "support@notesplus.example", null));
        // The body is written as HTML and turned into styled text by Html.fromHtml, so the device
        // details appear under a bold heading on separate lines.
        StringBuffer sb = new StringBuffer();
        sb.append("<b>Device info :-</b><br>");
        sb.append("Android SDK version : " + sdkVersion + "<br>");
        sb.append("Device : " + device + "<br>");
        sb.append("Device model : " + model + "<br>");
        sb.append("OS version : " + sdkNumber + "<br>");
        sb.append("<p>");
        sb.append("<b>How can we help you? ");
        sb.append("</b></p>");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on NotesPlus "
                + "0.2.30.2");
        // The chooser lets the user pick an email app each time.
        startActivity(Intent.createChooser(emailIntent, "Feedback"));
    }

    private void openStoreListing() {
        // If no app can open the link, startActivity throws ActivityNotFoundException, which this
        // catch logs instead of letting it crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/notesplus"));
            startActivity(intent);
        } catch (Exception e) {
            UoloLogger.info("RateActivity", e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }
}
