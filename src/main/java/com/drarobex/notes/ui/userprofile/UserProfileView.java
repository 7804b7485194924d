/*
 * The calls the profile presenter makes on its screen to fill the name, shared-group text and
 * count, banner image and channel list, or to end on a load error.
 */
package com.drarobex.notes.ui.userprofile;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.drarobex.notes.commons.database.model.Channel;

import java.util.List;

public interface UserProfileView {
    void setGroupsCount(CharSequence charSequence);

    void setName(CharSequence charSequence);

    Context getHostContext();

    void setGroupsWith(CharSequence charSequence);

    ImageView getBackgroundImage();

    void setBackground(BitmapDrawable tileDrawable);

    void showChannels(List<Channel> channels);

    void showLoadError();
}
