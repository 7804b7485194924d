/*
 * Shows a profile screen with a name, a group count, a "groups with" label, a background image and
 * a channel list. onCreate builds the views, typefaces and a channel adapter that hides
 * latest-note previews, then passes the intent extras to a UserProfilePresenterImpl. That
 * presenter fills the screen through the UserProfileView methods implemented here. Resume, pause
 * and destroy are forwarded to the presenter, destroy also empties the adapter, and a load failure
 * shows a toast and finishes the activity.
 */
package com.drarobex.notes.ui.groupChannel;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.notechannel.NoteChannelRecyclerAdapter;
import com.drarobex.notes.ui.userprofile.UserProfilePresenter;
import com.drarobex.notes.ui.userprofile.UserProfilePresenterImpl;
import com.drarobex.notes.ui.userprofile.UserProfileView;
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.List;

public class GroupProfileActivity extends BaseActivity implements UserProfileView {
    private NoteChannelRecyclerAdapter channelAdapter;
    private RecyclerView recyclerView;
    private UserProfilePresenter presenter;
    private Toolbar toolbar;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    private TextView nameTextView;
    private TextView groupsCountTextView;
    private TextView groupsWithTextView;
    private ImageView profileBackgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile_layout);

        // The name uses the regular typeface and both counter labels use the bold one.
        regularTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        boldTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 5);
        nameTextView = (TextView) findViewById(R.id.name_textview);
        groupsCountTextView = (TextView) findViewById(R.id.groups_count_textview);
        profileBackgroundView = (ImageView) findViewById(R.id.profile_background_imageview);
        groupsWithTextView = (TextView) findViewById(R.id.groups_with_textview);

        nameTextView.setTypeface(regularTypeface);
        groupsCountTextView.setTypeface(boldTypeface);
        groupsWithTextView.setTypeface(boldTypeface);


        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);

        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));
        channelAdapter = new NoteChannelRecyclerAdapter(this, R.layout.note_channel_object_layout, null, null);
        // Channel rows show no latest-note preview on this screen.
        channelAdapter.setShowLatestNote(false);
        recyclerView.setAdapter(channelAdapter);

        presenter = new UserProfilePresenterImpl(this);
        // Loading starts before the toolbar is set up; the presenter writes to the views already
        // found above.
        presenter.loadProfile(getIntent().getExtras());

        setupToolbar();
    }

    private void setupToolbar() {
        // The toolbar id comes from the com.veldeto.smartparent R class, while the layout uses
        // this module's R.
        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        // The title is left empty so the name appears only in the body text view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // Enables the Up arrow, which onOptionsItemSelected handles as a back press.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resumeView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pauseView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is torn down first, then the adapter's channels are cleared if the adapter
        // was created.
        presenter.destroyView();

        if (channelAdapter != null) {
            channelAdapter.clearChannels();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            // Up behaves like back, and returning true stops further handling of the item.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void setGroupsCount(CharSequence text) {
        groupsCountTextView.setText(text);
    }

    @Override
    public void setName(CharSequence text) {
        nameTextView.setText(text);
    }

    @Override
    public void setGroupsWith(CharSequence text) {
        groupsWithTextView.setText(text);
    }

    @Override
    public Context getHostContext() {
        return this;
    }

    /**
     * The body is empty, so a drawable passed here is not shown; the presenter can reach the
     * background view through getBackgroundImage.
     */
    @Override
    public void setBackground(BitmapDrawable drawable) {

    }

    @Override
    public ImageView getBackgroundImage() {
        return profileBackgroundView;
    }

    @Override
    public void showChannels(List<Channel> channels) {
        // Replaces the whole list and redraws every row.
        channelAdapter.setChannels(channels);
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoadError() {
        Toast.makeText(this, "Unable to load user profile", Toast.LENGTH_SHORT).show();
        // A failed load closes the screen right after the toast.
        finish();
    }
}
