/*
 * Shows one app's details (image, title, rating, user count, tags, short and long descriptions)
 * and opens the app's link from a floating button. onCreate inflates the layout, looks up each
 * view and then hands the intent extras to the presenter. The presenter calls back into the show
 * methods below, so the views must be found before loadDetails runs. The toolbar's up arrow closes
 * the screen.
 */
package com.drarobex.notes.ui.appstore;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.ui.appstore.taglib.TagContainerLayout;

import java.util.List;

public class AppDetailsActivity extends AppCompatActivity implements AppDetailsView{

    private FloatingActionButton fab;
    private AppDetailsPresenter presenter;


    private ImageView appImage;
    private TextView shortDescView;
    private TextView longDescView;
    private AppBarLayout appBar;
    private TextView starRatingView;
    private Toolbar toolbar;
    private TextView noOfUsersView;
    private TagContainerLayout tagContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_details);
        Bundle bundle = getIntent().getExtras();
        // The presenter gets the application context, not this activity, so openLink has to start
        // its browser intent with FLAG_ACTIVITY_NEW_TASK.
        presenter = new AppDetailsPresenterImpl(this,getApplicationContext());
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        setSupportActionBar(toolbar);
        // This shows the up arrow, whose android.R.id.home click is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // A click is passed on to the presenter, which opens the link it stored during
        // loadDetails.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openLink();
            }
        });
        appImage = (ImageView) findViewById(R.id.app_image);
        shortDescView = (TextView) findViewById(R.id.app_short_desc);
        longDescView = (TextView) findViewById(R.id.app_long_desc);
        noOfUsersView = (TextView) findViewById(R.id.no_of_users_value);
        starRatingView = (TextView) findViewById(R.id.star_rating_value);
        tagContainer = (TagContainerLayout) findViewById(R.id.tag_container_layout);
        // This must come last, because the presenter writes into the views straight away. The
        // bundle is the launch intent's extras and is passed on without a check.
        presenter.loadDetails(bundle);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow finishes this activity and returns to whatever screen is below it,
            // instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void showImage(String url) {
        // Glide loads the image asynchronously into appImage. Because it uses the application
        // context, the request follows the application's lifecycle rather than this activity's.
        Glide.with(getApplicationContext()).load(url)
                .into(appImage);
    }

    @Override
    public void showTitle(String title) {
        // Appending "" means a null title shows as the text "null" instead of being passed as
        // null.
        getSupportActionBar().setTitle(title+"");
    }

    @Override
    public void showNoOfUsers(String noOfUsers) {
        noOfUsersView.setText(noOfUsers+"");
    }

    @Override
    public void showStarRating(String rating) {
        starRatingView.setText(rating+"");
    }

    @Override
    public void showShortDesc(String shortDesc) {
        shortDescView.setText(shortDesc+"");
    }

    @Override
    public void showLongDesc(String longDesc) {
        longDescView.setText(longDesc+"");
    }

    @Override
    public void showTags(List<String> tags) {
        // The tag list is handed over as given, and may be null if the extras had no tags.
        tagContainer.setTags(tags);
    }
}
