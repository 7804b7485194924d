/*
 * Loads a user profile for the view. It reads both user ids from the extras, looks up the profile
 * user, and draws the avatar and name on the calling thread, then finds the shared channels on a
 * background thread. A Handler made in loadProfile carries the channel result and the picture load
 * back to that thread. destroyView and loadChannels share the destroyed flag and the channel
 * repository under the presenter's lock.
 */
package com.drarobex.notes.ui.userprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.veldeto.smartparent.R;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.utils.LetterTileProvider;

import java.util.List;

public class UserProfilePresenterImpl implements UserProfilePresenter {

    private UserProfileView view;
    private String userId, profileUserId;

    private UserRepository userRepository;
    private User profileUser;
    private ChannelRepository channelRepository;
    private boolean destroyed;

    private Handler handler;

    int screenWidth, tileSize;



    public UserProfilePresenterImpl(UserProfileView view) {
        this.view = view;
        screenWidth = DisplayUtils.getMaxWidth(this.view.getHostContext());
        tileSize = screenWidth / 6;
    }

    @Override
    public void loadProfile(Bundle bundle){

        // The Handler is created before the bundle check, so it belongs to the calling thread,
        // which is the main thread when called from onCreate. Posts from the loader thread then
        // run there.
        handler = new Handler();

        if(bundle == null){
            view.showLoadError();
            return;
        }

        userId = bundle.getString("user_id", null);
        profileUserId = bundle.getString("profile_user_id", null);

        // Both ids are required, and a missing or empty one ends the screen through showLoadError.
        if(userId == null || userId.isEmpty() || profileUserId == null || profileUserId.isEmpty()){
            view.showLoadError();
            return;
        }

        userRepository = new UserRepository(view.getHostContext());
        // The lookup runs on the calling thread, and a null result means an unknown user, which
        // also ends the screen.
        profileUser = userRepository.getUserById(profileUserId);

        if(profileUser == null){
            view.showLoadError();
            return;
        }

        showAvatar();
        view.setName(profileUser.fname + " " + profileUser.lname);
        view.setGroupsWith("Groups you share with " + profileUser.fname);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadChannels();
            }
        }).start();
    }

    @Override
    public void resumeView(){

    }

    @Override
    public void pauseView(){

    }

    @Override
    public void destroyView(){
        if(userRepository != null){
            userRepository.resetDatabase();
        }

        // Under the lock, only one side releases the channel repository: this method if
        // loadChannels stored it first, or loadChannels itself if the flag was set first.
        synchronized (this){
            destroyed = true;
            if(channelRepository != null){
                channelRepository.releaseDatabase();
            }
        }
    }

    private void showAvatar(){

        Context context = view.getHostContext();

        int tileForegroundFontSizePixels = context.getResources().getDimensionPixelSize(R.dimen
                .profile_banner_tile_font_size);

        int tileSizePixels = context.getResources().getDimensionPixelSize(R.dimen
                .profile_banner_tile_size);

        LetterTileProvider letterTileProvider = new LetterTileProvider(context,
                tileForegroundFontSizePixels);

        // The letter tile is drawn from the full name, using the banner tile size for both width
        // and height.
        Bitmap tileBitMap = letterTileProvider.createTileBitmap(profileUser.fname + " " + profileUser
                .lname, profileUser.fname + " " + profileUser
                .lname, tileSizePixels, tileSizePixels, true);

        final BitmapDrawable tileDrawable = new BitmapDrawable(context.getResources(), tileBitMap);

        // When there is a picture URL, Picasso loads it into the banner and shows the tile while
        // loading and on failure. Without a URL, the tile is set directly.
        if(!TextUtils.isEmpty(profileUser.profile_pic_url)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(profileUser.profile_pic_url).placeholder(tileDrawable).error(tileDrawable).into(view
                            .getBackgroundImage());
                }
            });
        }
        else {
            view.setBackground(tileDrawable);
        }
    }

    private void loadChannels(){
        ChannelRepository repository = new ChannelRepository(view.getHostContext());
        synchronized (this){
            if(destroyed){
                repository.releaseDatabase();
                return;
            }
            channelRepository = repository;
        }
        final List<Channel> channels = channelRepository.getCommonChannels(userId, profileUserId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null result counts as zero, and the count is padded with one space on each
                // side, so 3 channels give " 3 ".
                int channelCount = 0;
                if(channels != null){
                    channelCount = channels.size();
                }
                view.setGroupsCount(" " + channelCount + " ");
                view.showChannels(channels);
            }
        });
    }
}
