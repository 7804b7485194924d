/*
 * Supplies the ViewPager with fragments built ahead of time. getItem returns the list entry at
 * that position instead of creating one, and the page count is the list's size. The list is held
 * by reference, so changes the activity makes to it show up in getCount.
 */
package com.drarobex.notes.ui.channel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class MediaPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public MediaPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
