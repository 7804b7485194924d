/*
 * Shows a channel's media in two tabs, images and videos first and documents second, each a
 * fragment in a ViewPager. The channel id arrives as the "channel_id" intent extra. The fragments
 * pull their lists through getImages and getDocuments, which query NoteRepository by that id at
 * call time. onCreate must run initViews before building the pager, since that is where the pager
 * and tab views are found.
 */
package com.drarobex.notes.ui.channel;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

@SuppressWarnings("TypeMayBeWeakened")
public class MediaGalleryActivity extends BaseActivity implements DocumentMediaFragment.SelectDocumentListener, ImageMediaFragment.SelectImageListener {

    List<Fragment> fragments;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private String channelId;
    private NoteRepository noteRepository;
    private MediaPagerAdapter pagerAdapter;
    List<Note> images, documents;
    int offscreenPageLimit;

    /**
     * The fragment list exists before onCreate, so onCreate can fill it and hand the same list to
     * the pager adapter.
     */
    public MediaGalleryActivity(){
        fragments = new Vector<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);
        // Null when the extra is absent, and the repository queries then receive null.
        channelId = getIntent().getStringExtra("channel_id");
        noteRepository = new NoteRepository(this);
        initViews();

        // This order fixes the tabs: index 0 is images and videos and index 1 is documents,
        // matching the titles set below.
        fragments.add(Fragment.instantiate(this, ImageMediaFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, DocumentMediaFragment.class.getName()));

        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates one tab per page from the adapter's page titles.
        // MediaPagerAdapter supplies none, so each title comes from this loop, which must run
        // after that call.
        for (int i = 0; i < Objects.requireNonNull(viewPager.getAdapter()).getCount(); i++) {
            switch (i) {
                case 0:

                    Objects.requireNonNull(tabLayout.getTabAt(i)).setText("Images & Videos");
                    break;
                case 1:
                    Objects.requireNonNull(tabLayout.getTabAt(i)).setText("Docs");
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // With two pages the limit is 1, which keeps the neighbouring page alive, so both
        // fragments stay in memory while swiping; a single page also gets 1.
        offscreenPageLimit = (pagerAdapter.getCount() > 1) ? pagerAdapter.getCount() - 1 : 1;
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
    }

    /**
     * Gets the images
     *
     * @return a list of images
     */
    public List<Note> getImages() {
        // On the main thread, runOnUiThread runs the query at once, so the fresh list is returned.
        // From any other thread the query is only posted, and the previous value, possibly null,
        // comes back.
        loadImages();
        return images;
    }

    /**
     * gets documents
     *
     * @return list of documents
     */
    public List<Note> getDocuments() {
        loadDocuments();
        return documents;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the gallery. True is returned for every item, so no menu item is passed on to
        // other handlers.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    void loadImages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noteRepository == null)
                    noteRepository = new NoteRepository(MediaGalleryActivity.this);
                images = noteRepository.getMediaNotes(channelId);
            }
        });
    }

    void loadDocuments() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noteRepository == null)
                    noteRepository = new NoteRepository(MediaGalleryActivity.this);
                documents = noteRepository.getDocumentNotes(channelId);
            }
        });
    }

    void initViews() {
        setTitle("");
        toolbar = findViewById(com.veldeto.smartparent.R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbarTitle = findViewById(com.veldeto.smartparent.R.id.toolbar_title_textview);

        tabLayout = findViewById(com.veldeto.smartparent.R.id.media_tabs);
        viewPager = findViewById(R.id.vp_fragment_container);
        // setSupportActionBar must run before getSupportActionBar, which returns null until an
        // action bar is set.
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
}
