/*
 * Supplies the onboarding pager with a fixed number of pages, each a new SplashParallaxFragment
 * built for its position.
 */
package com.drarobex.notes.ui.splashscreen;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class SplashPagerAdapter extends FragmentStatePagerAdapter {

    private int pageCount;

    public SplashPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return SplashParallaxFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Returning null gives the pager no saved adapter state to restore, so pages are rebuilt
     * through getItem.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
