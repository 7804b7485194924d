/*
 * Reads image URLs from the launching intent, drops null entries, and closes at once when none
 * remain; otherwise it fills a ViewPager with one zoomable view per URL. Page changes drive the
 * toolbar counter. The adapter reads the same items list as the activity, so the list must be
 * filled before the adapter is set. Each page loads its image through Picasso and shows the
 * default image while loading and on failure.
 */
package com.drarobex.notes.utils;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.BaseActivity;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.views.photozoom.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of images given by URL (extra "items", an ArrayList of strings), opened on
 * the image at extra "selection". Images can be swiped through and zoomed; the toolbar shows
 * "n of m".
 */
public class GalleryView extends BaseActivity {

    private static final String TAG = "GalleryView";

    /**
     * Filled once in onCreate and not changed afterwards; both the counter text and the adapter's
     * page count read its size.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Assigned only after the early exit for an empty list, so showCounter must not run before
     * that point.
     */
    private TextView counterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_view);

        // Any serializable List is accepted, and each element is turned into a string with
        // toString, so non-string items arrive as their text form.
        Object extra = getIntent().getSerializableExtra("items");
        if (extra instanceof List) {
            for (Object item : (List<?>) extra) {
                if (item != null) {
                    items.add(item.toString());
                }
            }
        }
        // finish only schedules the close; the return is what keeps the rest of the setup from
        // running on an empty list.
        if (items.isEmpty()) {
            UoloLogger.error(TAG, "no images to show");
            finish();
            return;
        }
        int selection = getIntent().getIntExtra("selection", 0);
        // An out-of-range start falls back to the first image: selection 5 with three items shows
        // image 1.
        if (selection < 0 || selection >= items.size()) {
            selection = 0;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is cleared so that only the counter text appears in the toolbar.
        getSupportActionBar().setTitle("");
        counterView = (TextView) findViewById(R.id.gallery_counter_textview);

        ViewPager viewPager = (ViewPager) findViewById(R.id.gallery_viewpager);
        viewPager.setAdapter(new GalleryAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCounter(position);
            }
        });
        // false jumps to the page without the slide animation. The counter is then set directly,
        // because moving to the page the pager already shows, such as page 0, fires no
        // onPageSelected.
        viewPager.setCurrentItem(selection, false);
        showCounter(selection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the gallery instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCounter(int position) {
        // position is zero-based, so page 0 of 3 reads "1 of 3".
        counterView.setText((position + 1) + " of " + items.size());
    }

    private class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the whole
            // test.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page gets a fresh view, which destroyItem removes from the container again once
            // the pager drops that page.
            PhotoView photoView = new PhotoView(GalleryView.this);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.get().load(items.get(position))
                    .placeholder(R.drawable.img_default)
                    .error(R.drawable.img_default)
                    .into(photoView);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
