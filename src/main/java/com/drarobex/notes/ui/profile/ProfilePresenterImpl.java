/*
 * Drives the profile screen: restoreState loads the signed-in account from the repository, fills
 * the view, and lists the users in the child reference list in the background. A new profile
 * picture passes through a chain of calls. onCameraChosen or onGalleryChosen opens a picker after
 * a short delay, then onCameraResult or onGalleryResult produces a file path and asks the view to
 * crop it, then onCropResult uploads that file, and saveProfilePicUrl stores the returned URL.
 * shareLocation throttles requests, asks the user to turn on GPS when no usable provider exists,
 * and otherwise posts a request event whose reply is handled in onEventMainThread. The resumed
 * flag and the pending flags hold back the dialogs from refresh and saveAuthToken until onResume.
 * restoreState must run first, because it creates the handler, event bus, repository and uploader
 * that most later calls use.
 */
package com.drarobex.notes.ui.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldeto.smartparent.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.LoginDetailsRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.LocationServiceRequestEvent;
import com.drarobex.notes.communication.LocationServiceResponseEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.utils.FileUtils;
import com.drarobex.notes.utils.ImageUploaderUtils;
import com.drarobex.notes.utils.LetterTileProvider;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Presenter for the profile screen. currentUser is the account loaded from the saved "user_id".
 * profileUser is whichever user is being shown; it starts as the same object, but showUser and
 * restoreSavedState can switch it. Uploads pass both users. The presenter is handed to UserObject as its
 * ServerFetchRequest.
 */
public class ProfilePresenterImpl implements ProfilePresenter, ServerFetchRequest {

    private final String currentUserIdKey = "current_user_id";
    private final String profileImagePathKey = "profile_image_path";

    private Context context;
    private ProfileView view;
    private UserRepository userRepository;
    private User currentUser;
    private UserObject userObject;
    private EventBus eventBus;
    /**
     * Path of the image file being edited. onCameraResult sets it from the "filename" extra and
     * the gallery worker sets it from saveBitmap; uploadProfileImage and saveProfilePicUrl read
     * it.
     */
    private String profileImagePath;
    private MediaUploaderModel mediaUploaderModel;
    /**
     * Holds a strong reference to the Target built in loadAvatar. Picasso keeps targets only
     * weakly, so without this field the target could be collected before the download finishes.
     */
    private Target avatarTarget;

    private LetterTileProvider letterTileProvider;
    /**
     * Width and height in pixels of the letter tile that loadAvatar uses when the user has no
     * cached bitmap.
     */
    private int tileSize;
    private int tileFontSize;
    private Typeface boldTypeface;
    private Typeface regularTypeface;

    private Handler handler;

    /**
     * Time of the last posted location request. shareLocation ignores new requests for 30 seconds after
     * it.
     */
    private Date lastLocationShareTime;
    private LocationManager locationManager;
    /**
     * While this is true, refresh and saveAuthToken store their UI work in the pending flags instead
     * of calling the view. The constructor and markPaused set it, and onResume clears it and then
     * replays whatever was stored.
     */
    private boolean resumed;
    /**
     * Set by refresh while deferred; onResume then shows the profile-updated dialog and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set by saveAuthToken while deferred; onResume then shows the password-changed message and
     * clears it.
     */
    private boolean pendingDismiss;
    /**
     * Taken from the "user_id" argument. refresh and saveAuthToken reload the account by this id,
     * so they work on the signed-in account even after showUser has switched profileUser.
     */
    private String userId;
    private User profileUser;

    /**
     * Starts false and is set to true by restoreState or refresh when
     * NoteUtils.isSmartParentEnabled reports it for currentUser.
     */
    private boolean smartParentEnabled = false;

    /**
     * Set at the end of restoreState. It stays 0 if restoreState closed early, which makes the
     * decode bound in onGalleryResult 0.
     */
    int screenWidth;

    /**
     * Only stores the context and view; restoreState does all loading. resumed starts true, so
     * refresh or saveAuthToken calls made before the first onResume are deferred.
     */
    public ProfilePresenterImpl(Context context, ProfileView view) {
        this.context = context;
        this.view = view;

        resumed = true;
        pendingRefresh = false;
        pendingDismiss = false;
    }

    /**
     * Any missing piece (no bundle, no "user_id", no stored user) closes the view and returns
     * early. userObject, mediaUploaderModel and letterTileProvider then stay null.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        // The Handler binds to the looper of the thread calling restoreState, and the worker in
        // onGalleryResult posts its view calls through it. It is created before the early-return
        // checks, so the delayed page changes still have a handler.
        handler = new Handler();
        // Registering here is what lets onEventMainThread receive location replies; release
        // unregisters and onResume registers again.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        if (savedInstanceState == null) {
            view.close();
            return;
        }

        // saveState stores the shown user under "current_user_id", and only restoreSavedState reads that
        // key. This method always starts from "user_id".
        userId = savedInstanceState.getString("user_id");
        if (userId == null) {
            view.close();
            return;
        }
        userRepository = new UserRepository(context);
        if (userRepository == null) {
            view.close();
            return;
        }

        currentUser = userRepository.getUserById(userId);
        // Both fields point at the same User until showUser or restoreSavedState replaces profileUser.
        profileUser = currentUser;

        if (currentUser == null) {
            view.close();
            return;
        }
        if (NoteUtils.isSmartParentEnabled(currentUser)) {
            smartParentEnabled = true;
        }
        // UserObject gets this presenter as its ServerFetchRequest, so its fetch events come back
        // through onFetchEvent.
        userObject = new UserObject(currentUser, userId, this);

        UoloLogger.info("ProfilePresenter", "mobile2 " + currentUser.mobile2);
        view.setMobile1(userObject.getMobile1());
        UoloLogger.info("ProfilePresenter", "Setting mobile2");
        view.setMobileNumber(userObject.getMobile2());
        // The username here comes from NoteUtils with the context, while refresh takes it from
        // userObject.
        view.setUsername(NoteUtils.getUserName(context));
        view.setSmartParentEnabled(smartParentEnabled);

        mediaUploaderModel = new MediaUploaderModel();
        // getDimensionPixelOffset truncates to an int, while getDimensionPixelSize on the next
        // line rounds and keeps at least one pixel for a non-zero size.
        tileSize = context.getResources().getDimensionPixelOffset(R.dimen.profile_tile_size);
        tileFontSize = context.getResources().getDimensionPixelSize(R.dimen.profile_tile_font_size);
        letterTileProvider = new LetterTileProvider(context, tileFontSize);
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");

        // The repository lookup runs on an io thread and the result arrives on the main thread,
        // where the view may be touched.
        if (!userObject.getChildReferenceList().isEmpty()) {
            fetchUsers(userObject.getChildReferenceList())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<User>>() {
                        @Override
                        public void call(List<User> users) {
                            onUsersLoaded(users);
                        }

                        public void onUsersLoaded(List<User> users) {
                            if (users != null) {
                                // The signed-in user goes in at index 0, so with two fetched
                                // children the list reads current, child1, child2. A null result
                                // is passed on as null.
                                users.add(0, currentUser);
                            }
                            view.showUserList(users);
                        }
                    });
        } else {
            // With no child references the view receives null, the same value it gets when the
            // fetch returns null.
            view.showUserList((List<User>) null);
        }

        showUserName(profileUser);
        // Set last, so an early return leaves it 0; with a width of 1080, onGalleryResult decodes
        // to at most 540 by 540.
        screenWidth = DisplayUtils.getMaxWidth(context);
    }

    /**
     * Shows the name as "fname lname" together with the avatar; every change of profileUser goes
     * through here.
     */
    private void showUserName(User user) {
        view.setDisplayName(user.fname + " " + user.lname);
        loadAvatar(user);
    }

    /**
     * Puts the presenter back into the deferring state it has right after construction.
     */
    @Override
    public void markPaused() {
        resumed = true;
    }

    @Override
    public void onResume() {
        // Because the flag is cleared first, later refresh or saveAuthToken calls go straight to the
        // view.
        resumed = false;
        // The isRegistered check matters because EventBus throws when an already registered
        // subscriber registers again; after release it is false and registration resumes.
        if (eventBus != null && !eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        if (pendingRefresh) {
            view.showProfileUpdatedDialog();
            pendingRefresh = false;
        }

        if (pendingDismiss) {
            view.showPasswordChanged();
            pendingDismiss = false;
        }
    }

    /**
     * Stops event delivery and removes any single GPS update still pending from
     * requestLocationUpdate.
     */
    @Override
    public void release() {
        // eventBus and locationManager stay null until restoreState or shareLocation creates them, hence
        // the checks.
        if (eventBus != null) {
            eventBus.unregister(this);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public String getProfileUsername() {
        // userObject is null before restoreState reaches it, or if restoreState closed early, so
        // this returns null then.
        if (userObject != null) {
            return userObject.getUsername();
        } else {
            return null;
        }
    }

    /**
     * Writes the new token to three places: the stored user record, LoginDetailsRepository and
     * NoteUtils. It then sends a request to the web socket client.
     */
    @Override
    public void saveAuthToken(String authtoken) {
        // Reloads by userId instead of using currentUser, so the token is written onto the latest
        // stored record.
        User user = userRepository.getUserById(userId);

        if (user != null) {
            UoloLogger.info("ProfilePresenter", "update user : " + user.username + " " + user.mobile1 + " " + user.id);

            user.authtoken = authtoken;
            userRepository.updateUser(user);

            LoginDetailsRepository repository = new LoginDetailsRepository(context);
            repository.updateToken(authtoken);
            NoteUtils.updateToken(context, authtoken);
            if (context != null)
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(3, ""));

            if (resumed) {
                pendingDismiss = true;
            } else {
                view.showPasswordChanged();
            }
        } else {
            // With no stored user nothing is written and nothing is deferred; the message appears
            // at once.
            view.showMessage("Something went wrong");
        }
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Works in order: throttle, then look for an enabled coarse provider that reports speed, then
     * either prompt for GPS, skip because a recent fix exists, or post a request.
     */
    @Override
    public void shareLocation() {
        Date now = new Date();
        UoloLogger.info("ProfilePresenter", "onShareLocationClicked");
        // Ignore repeated share requests within 30 seconds
        if ((lastLocationShareTime != null) && (now.getTime() - lastLocationShareTime.getTime() < 1000 * 30)) {
            // With the last post 20 000 ms ago, 20 000 < 30 000 and this message shows. The time
            // is not updated here, so the window still counts from the last posted request.
            view.showMessage("Location already shared");
            return;
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        Criteria c = new Criteria();
        c.setSpeedRequired(true);
        c.setAccuracy(Criteria.ACCURACY_COARSE);

        // With enabledOnly true this returns an enabled provider or null.
        String provider = locationManager.getBestProvider(c, true);
        // The passive provider only receives fixes that other requests produce, so it counts as
        // having no provider.
        if (provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            view.showMessage("Please enable Location Sharing");

            MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                    .title("Enable GPS")
                    .content("Notes requires GPS to be enabled to share location. Enable GPS?")
                    .negativeText("No")
                    .positiveText("Enable GPS")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            super.onPositive(materialDialog);
                            requestGpsEnable();
                        }
                    })
                    .build();
            // Not cancelable, so the dialog closes only through one of its buttons.
            materialDialog.setCancelable(false);
            view.showDialog(materialDialog);
            return;
        } else {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                UoloLogger.info("ProfilePresenter", "last known location: " + location.toString());
                // A fix younger than 60 000 ms ends the method without posting or setting the
                // time; a fix 45 s old returns here, one 90 s old falls through.
                if (now.getTime() - location.getTime() < 1000 * 60) {
                    UoloLogger.info("ProfilePresenter", "Location is valid.");
                    UoloLogger.info("ProfilePresenter", "last known location: " + location.toString());
                    return;
                }
            }
            view.showMessage("Getting location");
            UoloLogger.info("ProfilePresenter", "posting event to service for location");
            // Replies, if any, arrive as LocationServiceResponseEvent in onEventMainThread.
            eventBus.post(new LocationServiceRequestEvent(1));
            // Set only after a post, so neither the prompt path nor the recent-fix path starts the
            // 30-second window.
            lastLocationShareTime = new Date();
        }
    }

    /**
     * Opens the settings screen and at the same time asks for one GPS update, so the listener
     * learns when the user turns GPS on.
     */
    private void requestGpsEnable() {
        view.openLocationSettings();
        requestLocationUpdate();
    }

    private void requestLocationUpdate() {
        // locationManager is non-null here, because this path is reached only from the dialog that
        // shareLocation builds after assigning it. With a null Looper, callbacks run on the calling
        // thread's looper.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Only onProviderEnabled acts. It runs shareLocation again once a provider comes on, and then
     * removes itself.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            UoloLogger.info("ProfilePresenter", "provider enabled");
            ProfilePresenterImpl.this.shareLocation();
            // shareLocation runs before removal; the prompt path never set lastLocationShareTime,
            // so this retry passes the throttle.
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
        }
    };

    /**
     * Reloads currentUser by userId and repaints the contact fields from a new UserObject. The
     * dialog is shown or deferred before the reload, so it stays queued even if the user is gone
     * and the view closes.
     */
    @Override
    public void refresh() {
        if (resumed) {
            pendingRefresh = true;
        } else {
            view.showProfileUpdatedDialog();
        }
        // Only currentUser is replaced, so a different user chosen through showUser stays as
        // profileUser.
        currentUser = userRepository.getUserById(userId);

        if (currentUser == null) {
            view.close();
            return;
        }

        userObject = new UserObject(currentUser, userId, this);
        if (NoteUtils.isSmartParentEnabled(currentUser)) {
            smartParentEnabled = true;
        }

        // The name comes from userObject.getFullName here, while showUserName builds it from fname
        // and lname.
        view.setDisplayName(userObject.getFullName());
        view.setMobile1(userObject.getMobile1());
        view.setMobileNumber(userObject.getMobile2());
        view.setUsername(userObject.getUsername());
        view.setSmartParentEnabled(smartParentEnabled);

        // This is the same socket request that saveAuthToken and saveProfilePicUrl send after user
        // data changes.
        UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(3, ""));

    }

    @Override
    public void onCameraChosen() {
        view.dismissOpenFragment();
        // The 300 ms delay lets the keyboard hide before the page switches. onGalleryChosen does the
        // same.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.openCameraCapture();
            }
        }, 300);

    }

    @Override
    public void onGalleryChosen() {
        view.dismissOpenFragment();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.openGalleryPicker();
            }
        }, 300);
    }

    @Override
    public void onRemoveChosen() {
        // Only dismisses the open fragment; no picture state changes.
        view.dismissOpenFragment();
    }

    @Override
    public void onCameraResult(Intent intent) {
        // The same path is given as both crop source and crop output, so the crop overwrites the
        // captured file in place.
        profileImagePath = intent.getStringExtra("filename");
        if (profileImagePath != null && !profileImagePath.isEmpty()) {
            Uri imageUri = Uri.fromFile(new File(profileImagePath));
            Uri outputUri = Uri.fromFile(new File(profileImagePath));
            view.startCrop(imageUri, outputUri);
        } else {
            UoloLogger.error("ProfilePresenter", "file is empty");
            view.showMessage("Something went wrong. Please try again");
        }
    }

    /**
     * Decodes the picked image on a new thread to a bitmap bounded by size x size. It saves the
     * bitmap as a new file, then asks the view through handler to crop that file in place.
     */
    @Override
    public void onGalleryResult(Intent intent) {
        final Uri imageUri = intent.getData();
        if (imageUri == null) {
            view.showMessage("Something went wrong. Please try again");
            UoloLogger.error("ProfilePresenter", "null uri");
            return;
        }

        final int size = screenWidth / 2;
        // The EXIF orientation is read on the calling thread before the worker starts and is
        // passed to the decoder.
        final int exifOrientation = MediaUploaderModel.getExifOrientation(context, imageUri);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                FileInputStream inputStream = null;

                try {
                    FileDescriptor fd = null;
                    // A failure to open the stream is only logged. Decoding then runs with a null
                    // descriptor, and anything it throws reaches the outer catches.
                    try {
                        inputStream = (FileInputStream) context.getContentResolver().openInputStream(imageUri);
                        fd = inputStream.getFD();
                    } catch (Exception e) {
                        UoloLogger.errorWithException("ProfilePresenter", "Exception", e);
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }
                    bitmap = mediaUploaderModel.decodeBitmapFromDescriptor(fd, exifOrientation, size, size);
                    // profileImagePath is written from this worker, and onCropResult later uploads
                    // it on the main thread.
                    profileImagePath = mediaUploaderModel.saveBitmap(bitmap, false, true);

                    if (profileImagePath != null && !profileImagePath.isEmpty()) {
                        final Uri sourceUri = Uri.fromFile(new File(profileImagePath));
                        final Uri outputUri = Uri.fromFile(new File(profileImagePath));
                        UoloLogger.info("ProfilePresenter", "uri: " + sourceUri.toString());
                        // View calls are posted to handler, so they run on the thread that created
                        // it in restoreState rather than on this worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.startCrop(sourceUri, outputUri);
                            }
                        });
                    } else {
                        UoloLogger.error("ProfilePresenter", "filepath not present");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.showMessage("Something went wrong. Please try again");
                            }
                        });
                        return;
                    }
                } catch (FileNotFoundException e) {
                    UoloLogger.errorWithException("ProfilePresenter", "FileNotFoundException", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showMessage("Something went wrong. Please try again");
                        }
                    });
                } catch (Exception e) {
                    UoloLogger.errorWithException("ProfilePresenter", "Exception", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showMessage("Something went wrong. Please try again");
                        }
                    });
                } finally {
                    // Runs on every exit from the try, including the early return after a missing
                    // file path.
                    FileUtils.closeQuietly(inputStream);
                }

                // Only the saved file is used from here on, so the decoded bitmap is freed.
                if (bitmap != null) {
                    Log.e("RECYCLE BITMAP", "15");
                    bitmap.recycle();

                }
            }

        }).start();

    }

    @Override
    public void onCropResult(Intent intent) {
        // The returned URI is only checked for null. The upload reads profileImagePath, which is
        // the same file because crop source and output share the path.
        final Uri imageUri = Crop.getOutput(intent);
        UoloLogger.info("ProfilePresenter", "crop uri: " + imageUri);
        if (imageUri == null) {
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        // The network is checked before the progress indicator appears, so a failed check leaves
        // no progress shown.
        if (!NetworkUtils.isNetworkAvailable(context, true)) {
            view.showMessage("Unable to connect. Please check your network connection.");
            return;
        }
        view.showUploadProgress();
        uploadProfileImage();
    }

    @Override
    public void saveState(Bundle outState) {
        // restoreSavedState restores this path after recreation; without it, the upload would stop at the
        // null check in uploadProfileImage.
        if (profileImagePath != null) {
            outState.putString(profileImagePathKey, profileImagePath);
        }
        // Saves the id of the shown user, not userId, so a user switched in by showUser survives
        // recreation.
        if (profileUser != null)
            outState.putString(currentUserIdKey, profileUser.id);
    }

    /**
     * Needs userRepository from restoreState, so it must run after it; otherwise only the image
     * path is restored. An unknown id leaves profileUser unchanged.
     */
    @Override
    public void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            profileImagePath = savedInstanceState.getString(profileImagePathKey, null);
            String currentUserId = savedInstanceState.getString(currentUserIdKey, null);
            if (currentUserId != null && userRepository != null) {
                User user = userRepository.getUserById(currentUserId);
                if (user != null) {
                    profileUser = user;
                    showUserName(profileUser);
                }
            }
        }
    }

    private void uploadProfileImage() {
        if (currentUser == null || profileUser == null || profileImagePath == null || mediaUploaderModel == null) {
            UoloLogger.error("ProfilePresenter", "null variables encountered");
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        // Passes both users and the file to uploadPersonEdit; the callbacks may run after the
        // screen changes and touch view directly.
        mediaUploaderModel.uploadPersonEdit(currentUser, profileUser, new File(profileImagePath), new UploaderCallback() {

            @Override
            public void onNoteSuccess(JsonObject jsonObject, String message, User currentUser, Note noteObject) {
            }

            @Override
            public void onSuccess(JsonObject response, String message) {
                UoloLogger.info("ProfilePresenter", "on Success");
                try {
                    // Expects a response shaped like {"response": {"profilepicpath": "..."}}. A
                    // missing key or wrong type throws, and the catch below hides progress and
                    // shows an error.
                    String profilePicUrl = response.get("response").getAsJsonObject().get("profilepicpath").getAsString();
                    UoloLogger.info("ProfilePresenter", "profile path: " + profilePicUrl);
                    saveProfilePicUrl(profilePicUrl);
                } catch (Exception e) {
                    UoloLogger.errorWithException("ProfilePresenter", "Exception", e);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    view.hideUploadProgress();
                    view.showMessage("Unable to upload image. Please try again in a while");
                }
            }

            @Override
            public void onError(Exception e, String message) {
                UoloLogger.errorWithException("ProfilePresenter", "onError", e);
                view.hideUploadProgress();
                view.showMessage("Unable to upload image. Please try again in a while.");
            }
        });
    }

    /**
     * Stores both the local path and the server URL on profileUser. Because the local path is now
     * non-empty, loadAvatar takes the local-file branch instead of downloading.
     */
    private void saveProfilePicUrl(String profilePicUrl) {
        if (profileUser == null) {
            UoloLogger.error("ProfilePresenter", "current user is null");
            view.showMessage("Unable to upload the image. Please try again later");
            return;
        }
        profileUser.profile_pic_local_path = profileImagePath;
        profileUser.profile_pic_url = profilePicUrl;
        UoloLogger.info("ProfilePresenter", "update profile pic url");
        UoloLogger.info("ProfilePresenter", profileUser.mobile1 + " " + profileUser.mobile2 + " " + profileUser.username + " " + profileUser.id);
        userRepository.updateProfilePic(profileUser);
        if (context != null)
            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(3, ""));
        // The view gets the updated user, then the header is redrawn from the new local file, and
        // setProfileResult runs last after progress is hidden.
        view.showUser(profileUser);
        showUserName(profileUser);
        view.hideUploadProgress();
        view.setProfileResult();
    }

    /**
     * EventBus calls this on the main thread because of its method name. Codes 2 and 3 show a
     * message, and any other code is ignored.
     */
    public void onEventMainThread(LocationServiceResponseEvent event) {
        switch (event.getResponseCode()) {
            case 2:
                view.showMessage("Location Shared successfully");
                break;
            case 3:
                view.showMessage("GPS Service not found on the device");
                break;
        }
    }

    /**
     * Builds a fallback drawable from the cached bitmap or a letter tile of the name, then picks a
     * source. A URL is downloaded only when no local path exists, an existing local file comes
     * next, and otherwise the fallback is shown.
     */
    private void loadAvatar(final User user) {
        Bitmap bitmap = user.localBitmap;
        if (bitmap == null) {
            bitmap = letterTileProvider.createTileBitmap(user.fname + " " + user.lname, user.fname + " " + user.lname, tileSize, tileSize, true);
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        if (TextUtils.isEmpty(user.profile_pic_local_path) && !TextUtils.isEmpty(user.profile_pic_url)) {
            // After a download, avatar and cover both show the image, which is saved to the images
            // folder. Its path is recorded, so later loads use the file instead of the network.
            Picasso.get().load(user.profile_pic_url).placeholder(drawable).error(drawable).into(avatarTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    view.getAvatarView().setImageBitmap(bitmap);
                    view.getCoverView().setImageBitmap(bitmap);

                    String imagePath = ImageUploaderUtils.saveBitmapToFolder(context, bitmap, Constants.imagesDir, "IMG_", false);
                    user.profile_pic_local_path = imagePath;
                    userRepository.updateProfilePic(user);

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // Only the avatar gets the error drawable; the cover keeps what it showed
                    // before.
                    view.getAvatarView().setImageDrawable(errorDrawable);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    view.getAvatarView().setImageDrawable(placeHolderDrawable);
                }
            });
        } else if (!TextUtils.isEmpty(user.profile_pic_local_path)) {
            File file = new File(user.profile_pic_local_path);
            if (file.exists()) {
                // Two separate requests, one for each ImageView, both from the same file.
                Picasso.get().load(file).placeholder(drawable).error(drawable).into(view.getAvatarView());
                Picasso.get().load(file).placeholder(drawable).error(drawable).into(view.getCoverView());
            } else {
                view.getAvatarView().setImageDrawable(drawable);
                view.getCoverView().setImageDrawable(drawable);
            }
        } else {
            view.getAvatarView().setImageDrawable(drawable);
            view.getCoverView().setImageDrawable(drawable);
        }
    }

    /**
     * The Observable runs the lookup once for each subscription, on the scheduler chosen by
     * subscribeOn. It emits one list and does not call onCompleted.
     */
    private Observable<List<User>> fetchUsers(final ArrayList<String> userIds) {
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> sub) {
                emitUsers(sub);
            }

            public void emitUsers(Subscriber<? super List<User>> sub) {
                List<User> users = userRepository.getUsersByIds(userIds);
                sub.onNext(users);
            }
        });
    }

    @Override
    public void showUser(User user) {
        // A null user is ignored. Otherwise the user becomes the one that saveState saves and that
        // uploads change.
        if (user != null) {
            profileUser = user;
            showUserName(profileUser);
        }
    }

    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        // Receives the fetch events of the UserObject built with this presenter and hands them to
        // the web socket client.
        UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onServerFetch(event);
    }
}
