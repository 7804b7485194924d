/*
 * Shows another user's profile: name, avatar banner and the groups the viewer shares with that
 * user. onCreate inflates the layout, binds the views and attaches an empty channel list, then
 * hands the intent extras to the presenter. The presenter fills the header at once and later posts
 * the shared channels to showChannels from a background load. Lifecycle calls are passed on to the
 * presenter, and a load failure shows a message and ends the screen.
 */
package com.drarobex.notes.ui.userprofile;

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
import com.drarobex.notes.utils.TypefaceUtils;
import com.drarobex.notes.views.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class UserProfileActivity extends BaseActivity implements UserProfileView {


    private TextView nameTextView, groupsCountTextView, groupsWithTextView;
    private ImageView backgroundImageView;

    private Typeface regularTypeface, boldTypeface;

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private NoteChannelRecyclerAdapter channelAdapter;

    private UserProfilePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_profile_layout_new);

        regularTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 1);
        boldTypeface = TypefaceUtils.getTypeface(getApplicationContext(), 5);

        nameTextView = (TextView) findViewById(R.id.name_textview);
        groupsCountTextView = (TextView) findViewById(R.id.groups_count_textview);
        backgroundImageView = (ImageView) findViewById(R.id.profile_background_imageview);
        groupsWithTextView = (TextView) findViewById(R.id.groups_with_textview);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_list);

        recyclerView.setLayoutManager(new CustomLinearLayoutManager(this));

        // The adapter starts empty and is filled only by showChannels, with latest-note previews
        // turned off.
        channelAdapter = new NoteChannelRecyclerAdapter(this, R.layout.note_channel_object_layout,
                null, null);
        channelAdapter.setShowLatestNote(false);

        recyclerView.setAdapter(channelAdapter);

        presenter = new UserProfilePresenterImpl(this);
        // The extras may be null, in which case the presenter reports a load error and the
        // activity finishes.
        presenter.loadProfile(getIntent().getExtras());

        setupToolbar();

    }

    private void setupToolbar(){

        toolbar = (Toolbar) findViewById(com.veldeto.smartparent.R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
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
        // The presenter releases its database access before the adapter's channel list is cleared.
        presenter.destroyView();
        if(channelAdapter != null) {
            channelAdapter.clearChannels();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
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
    public ImageView getBackgroundImage() {
        return backgroundImageView;
    }

    @Override
    public void setBackground(BitmapDrawable background) {
        // Used only when the user has no picture URL; otherwise Picasso loads into
        // getBackgroundImage.
        getBackgroundImage().setImageDrawable(background);
    }

    @Override
    public void showChannels(List<Channel> channels) {

        // Channels are sorted by name, ignoring case and surrounding spaces, and the set keeps
        // only the first channel for each such name. For example, "Math ", "math" and "Art" become
        // "Art" and "Math ".
        TreeSet<Channel> set = new TreeSet<Channel>(new Comparator<Channel>() {
            @Override
            public int compare(Channel o1, Channel o2) {
                String m1 = o1.name.toLowerCase().trim();
                String m2 = o2.name.toLowerCase().trim();
                return m1.compareTo(m2);
            }
        });
        // A null list leaves the set empty, so the adapter gets an empty list rather than null.
        if (channels != null) {
            set.addAll(channels);
        }
        List<Channel> mChannels= new ArrayList<Channel>(set);
        channelAdapter.setChannels(mChannels);
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoadError() {
        // Called from loadProfile when the extras are missing or the user is unknown.
        Toast.makeText(this, "Unable to load user profile", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public Context getHostContext() {
        // The presenter uses this for repositories, resources and the letter tile.
        return this;
    }

}
