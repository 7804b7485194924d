/*
 * Defines the presenter calls the activity uses: login state, pager fragments, drawer profiles,
 * user switching by resolved id, resume refresh and release.
 */
package com.veldeto.smartparent.smartparent;

import androidx.fragment.app.Fragment;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.List;
import java.util.Vector;

public interface SmartParentPresenter {

    void onResume();

    boolean isLoggedIn();

    Vector<Fragment> getFragments();

    List<IProfile> getAccountProfiles();

    String resolveUserId(String getTag);

    void setCurrentUserId(String getTag);

    void reloadProfile();

    void release();
}
