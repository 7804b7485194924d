/*
 * Presenter for the student profile screen. It loads one user, plus an optional sibling list, from
 * the launch bundle and fills the view with the selected user's details. currentUser is whichever
 * user showUser last displayed, and every edit and upload applies to it, while initialUser stays
 * the one loaded by id. The image flow runs onFileSelected or saveProfileImage, then openCropper,
 * then onCropResult, then uploadPicture, then saveProfilePicUrl, with filePath shared across those
 * steps. Edits update the local repository first and then send a request through the websocket
 * client.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.utils.DisplayUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.ui.createnote.MediaUploaderModel;
import com.drarobex.notes.ui.createnote.UploaderCallback;
import com.drarobex.notes.ui.profile.ProfileAdapter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class StudentProfilePresenterImpl implements StudentProfilePresenter {
    private static String TAG = "StudentProfilePresenterImpl";
    private ProfileAdapter profileAdapter;
    private UserObject userObject;
    private UserRepository userRepository;
    /**
     * Loaded once from the repository by user_id and passed to the upload together with
     * currentUser.
     */
    private User initialUser;
    private User currentUser;
    private int screenWidth;
    private String userId;
    private ArrayList<User> userList;
    private MediaUploaderModel mediaUploaderModel;
    private Handler handler;
    private StudentProfileView view;
    /**
     * Path of the picked or saved image. Later steps read it, so onCropResult only works after
     * onFileSelected or saveBitmapToFile has set it.
     */
    private String filePath;

    public StudentProfilePresenterImpl(StudentProfileView view, Bundle bundle) {
        this.view = view;
        this.profileAdapter = new ProfileAdapter(view.getContext());
        // Bound to the Looper of the thread running the constructor; saveBitmapToFile posts its
        // results here to leave its worker thread.
        handler = new Handler();
        userList = new ArrayList<>();
        // A sibling click switches currentUser through showUser and redraws both the new and the
        // previous row.
        profileAdapter.setClickCallback(new ProfileAdapter.ClickCallback() {
            @Override
            public void onUserClicked(User user, int position, int lastPosition) {
                showUser(user);
                profileAdapter.notifyItemChanged(position);
                profileAdapter.notifyItemChanged(lastPosition);
                UoloLogger.info(TAG, "OnItemClicked");
            }
        });

        userId = bundle.getString("user_id");
        userList = bundle.getParcelableArrayList("userList");
        // A listed user with no uid gets the preference stored under its upper-cased id, or ""
        // when no such preference exists.
        for (int i = 0; userList != null && i < userList.size(); i++) {
            String uid = view.getPreferences().getString(userList.get(i).id.toUpperCase(), "");
            if (userList.get(i).uid == null)
                userList.get(i).setUid(uid);
        }

        mediaUploaderModel = new MediaUploaderModel();
        UoloLogger.info(TAG, "userId " + userId);
        // Without user_id the constructor stops here, leaving userRepository, initialUser,
        // currentUser and userObject null and screenWidth 0.
        if (userId == null)
            return;

        userRepository = new UserRepository(App.getInstance());
        if (userRepository == null)
            return;
        initialUser = userRepository.getUserById(userId);
        currentUser = initialUser;
        // Fetch events from UserObject are forwarded to the websocket client singleton.
        userObject = new UserObject(initialUser, userId, event -> UoloWebSocketClient.getInstance((App) view.getContext().getApplicationContext()).onServerFetch(event));

        // Cases: two or more siblings show the first and attach the adapter; exactly one is shown
        // and the sibling list is hidden; an empty list shows no one and hides the list; a null
        // list shows initialUser.
        if (userList != null) {
            if (!userList.isEmpty())
                showUser(userList.get(0));
            if (userList.size() > 1) {
                attachAdapter();
                profileAdapter.setUsers(userList);
                profileAdapter.notifyDataSetChanged();
            } else if (userList.size() == 1) {

                showUser(userList.get(0));
                view.hideSiblingList();
            } else {

                view.hideSiblingList();
            }


        } else {

            showUser(initialUser);
            view.hideSiblingList();
        }


        screenWidth = DisplayUtils.getMaxWidth(view.getContext());
    }

    public void attachAdapter() {
        view.setAdapter(profileAdapter);
    }

    /**
     * A null user closes the screen. Two separate try blocks mean a failure in the first, such as
     * div_info not parsing as JSON, still lets the name, role, picture and ids below be set.
     * Exceptions are only logged to the app log and Crashlytics.
     */
    public void showUser(User freshUser) {
        if (freshUser == null) {
            view.closeScreen();
            return;
        }
        currentUser = freshUser;
        Log.d(TAG, "updateViewForUser: " + freshUser.uid);
        UoloLogger.info(TAG, "populating user data " + freshUser.id + " " + freshUser.div_info + " " + new Gson().toJson(freshUser));
        UoloLogger.info(TAG, "populating user data " + freshUser.fname + " " + freshUser.uid);
        try {
            // setDob receives the bare date, while setDOB below receives it behind a label. Both
            // fall back to "--" when the date is empty.
            view.setDob(TextUtils.isEmpty(freshUser.dob) ? "--" : freshUser.dob);
            // div_info is parsed as JSON; a missing city, name or address key shows "--".
            JSONObject jsonObject = new JSONObject(freshUser.div_info);
            view.setCity(jsonObject.has("city") ? jsonObject.getString("city") : "--");
            view.setDivisionName(jsonObject.has("name") ? jsonObject.getString("name") : "--");
            view.setParentName("Parent Name : " + (TextUtils.isEmpty(freshUser.parent_name) ? "--" : freshUser.parent_name));
            view.setBloodGroup("Blood Group : " + (TextUtils.isEmpty(freshUser.blood_group) ? "--" : freshUser.blood_group));
            view.setDOB("Date Of Birth : " + (TextUtils.isEmpty(freshUser.dob) ? "--" : freshUser.dob));
            view.setAddress(TextUtils.isEmpty(freshUser.address) ? "--" : freshUser.address);
            if (jsonObject.has("address"))
                view.setSchoolAddress(TextUtils.isEmpty(jsonObject.getString("address")) ? "--" : jsonObject.getString("address"));
            else
                view.setSchoolAddress("--");
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }

        try {
            view.setFullName(freshUser.fname + " " + freshUser.lname);
            UoloLogger.info(TAG, "class name :: " + freshUser.class_name);
            try {
                // A non-numeric roleid is caught here, so the rest of the block still runs. A
                // parent sets nothing extra, a student sets the class name, and any other role
                // shows the employee role.
                int roleid = Integer.parseInt(freshUser.roleid);
                if (roleid == NoteUtils.ROLE_PARENT || roleid == NoteUtils.ROLE_STUDENT) {
                    if (roleid == NoteUtils.ROLE_STUDENT)
                        view.setClassName(freshUser.getClass_name());
                } else
                    view.showEmployeeRole();
            } catch (Exception e) {
                UoloLogger.info(TAG, e.toString());
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
            }

            view.loadProfilePic(freshUser.profile_pic_url);

            UoloLogger.info(TAG, "Profile pic url " + freshUser.profile_pic_url);
            UoloLogger.info(TAG, "Profile pic local uri " + freshUser.profile_pic_local_path);
            view.setMobile(freshUser.mobile1);
            view.setValidity(freshUser.validity);
            UoloLogger.info(TAG, "barcodeId::" + freshUser.barcode);
            view.setBarcode(String.valueOf(freshUser.barcode));
            view.setVerified(freshUser.isverified);
            view.setUserId(freshUser.uid);
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }


    @Override
    public void onCameraOptionClicked() {
        view.hideDialog();
        // The camera is launched 300 ms after hideDialog on the presenter's handler, not right
        // away; onGalleryOptionClicked does the same for the gallery.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.launchCameraCapture();
            }
        }, 300);
    }

    @Override
    public void onGalleryOptionClicked() {
        view.hideDialog();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.launchGalleryPicker();
            }
        }, 300);
    }

    @Override
    public void hideLoader() {
        view.hideDialog();
    }

    @Override
    public void onFileSelected(Intent data) {
        // A missing or empty "filename" extra shows a message and leaves filePath null or empty.
        filePath = data.getStringExtra("filename");

        if (filePath == null || filePath.isEmpty()) {
            UoloLogger.error(TAG, "file is empty");
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        // Both URIs point at the same file, so the cropper is given the picked file as both input
        // and output.
        Uri sourceUri = Uri.fromFile(new File(filePath));
        Uri file = Uri.fromFile(new File(filePath));
        view.openCropper(sourceUri, file);
    }

    @Override
    public void saveProfileImage(Bitmap toUpload) {
        if (toUpload == null) {
            view.showMessage("Something went wrong. Please try again");
            return;
        }

        // Saving runs on a new thread. saveBitmapToFile writes filePath there and posts every view
        // call back through the handler.
        new Thread(() -> saveBitmapToFile(toUpload)).start();
    }

    private void saveBitmapToFile(Bitmap toUpload) {
        try {
            filePath = mediaUploaderModel.saveBitmap(toUpload, false, true);
            if (filePath == null || filePath.isEmpty()) {
                UoloLogger.error(TAG, "filepath not present");
                handler.post(() -> showErrorMessage());
                return;
            }
            Uri sourceUri = Uri.fromFile(new File(filePath));
            Uri file = Uri.fromFile(new File(filePath));
            // The cropper opens only after a non-empty path has been saved; a null or empty path,
            // or any exception, shows an error message instead.
            handler.post(() -> openCropper(sourceUri, file));
        } catch (Exception exc) {
            handler.post(() -> showSaveError());
        }
    }

    private void showErrorMessage() {
        view.showMessage("Something went wrong. Please try again");
    }

    private void openCropper(Uri sourceUri, Uri file) {
        view.openCropper(sourceUri, file);
    }

    private void showSaveError() {
        view.showMessage("Something went wrong. Please try again");
    }

    @Override
    public void onCropResult(Intent result) {
        // Only the presence of resultUri is checked. The upload reads filePath, which openCropper
        // was given as the crop destination.
        Uri resultUri = Crop.getOutput(result);
        UoloLogger.info(TAG, "crop uri: " + resultUri);
        if (resultUri == null) {
            view.showMessage("Something went wrong. Please try again");
            return;
        }
        // The network check runs before the progress UI is shown, so no progress needs hiding on
        // this path.
        if (!NetworkUtils.isNetworkAvailable(view.getContext(), true)) {
            view.showMessage("Unable to connect. Please check your network connection.");
            return;
        }
        view.showUploadProgress();
        uploadPicture();
    }

    private void uploadPicture() {

        // initialUser stays null when the constructor returned early, and filePath is null until a
        // file was picked or saved.
        if (initialUser == null || currentUser == null || filePath == null || mediaUploaderModel == null) {
            UoloLogger.error(TAG, "null variables encountered");
            view.hideProgress();
            view.showMessage("Something went wrong. Please try again");
            return;
        }

        mediaUploaderModel.uploadPersonEdit(initialUser, currentUser, new File(filePath), new UploaderCallback() {

            @Override
            public void onNoteSuccess(JsonObject asJsonObject, String s, User user, Note note) {

            }

            @Override
            public void onSuccess(JsonObject asJsonObject, String s) {
                UoloLogger.info(TAG, "on Success");
                try {
                    // The reply must hold response.profilepicpath as a string. Any missing part
                    // throws, is caught below, hides progress and shows a message.
                    String profilepicpath = asJsonObject.get("response").getAsJsonObject().get("profilepicpath").getAsString();
                    UoloLogger.info(TAG, "profile path: " + profilepicpath);
                    saveProfilePicUrl(profilepicpath);
                } catch (Exception exc) {
                    UoloLogger.errorWithException(TAG, "Exception", exc);
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), exc, null).toString()));
                    view.hideProgress();
                    view.showMessage("Unable to upload image. Please try again in a while");
                }
            }

            @Override
            public void onError(Exception e, String s) {
                // A failed upload leaves currentUser and the repository unchanged.
                UoloLogger.errorWithException(TAG, "onError", e);
                view.hideProgress();
                view.showMessage("Unable to upload image. Please try again in a while.");
            }
        });

    }

    private void saveProfilePicUrl(String profilepicpath) {
        if (currentUser == null) {
            UoloLogger.error(TAG, "current user is null");
            view.showMessage("Unable to upload the image. Please try again later");
            return;
        }
        // The local path and the server path are stored together before the repository update.
        currentUser.profile_pic_local_path = filePath;
        currentUser.profile_pic_url = profilepicpath;

        UoloLogger.info(TAG, "update profile pic url");
        UoloLogger.info(TAG, currentUser.mobile1 + " " + currentUser.mobile2 + " " + currentUser.username + " " + currentUser.id);
        userRepository.updateProfilePic(currentUser);
        // After the repository update, a type 3 request with an empty payload goes to the
        // websocket client.
        UoloWebSocketClient.getInstance((Application) view.getContext().getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(3, ""));
        // showUser redraws the details with the new picture, and the adapter refresh lets the
        // sibling rows show it too.
        showUser(currentUser);
        profileAdapter.notifyDataSetChanged();
        view.hideProgress();
        view.showProfileUpdated();
    }

    @Override
    public String getHomeAddress() {
        // Reads currentUser, the user last passed to showUser, which is null if the constructor
        // returned early.
        UoloLogger.info(TAG, "current home addrss " + currentUser.address);
        return currentUser.address;
    }

    @Override
    public void setDOB(String dob) {
        // The local model, repository and view are updated before the server request is built. A
        // failure while building or sending it is only logged and leaves the local change in
        // place.
        currentUser.dob = dob;
        userRepository.updateUser(currentUser);
        view.setDob(dob);
        try {
            JSONObject baseRequest = NoteUtils.getBaseRequest(currentUser, view.getContext());
            baseRequest.put("request", "edit_user/v3.0");
            baseRequest.put("userdetails", new JSONObject().put("dob", dob));
            // Sent as a type 2 request carrying edit_user/v3.0 and a userdetails object holding
            // only dob.
            UoloWebSocketClient.getInstance((Application) view.getContext().getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, baseRequest.toString()));
            view.showMessage("Your DOB is getting updated");
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }


    @Override
    public void setEditHomeAddress(String address) {
        UoloLogger.info(TAG, "editing home addrss");
        // Follows the same order as setDOB: local model, repository and view first, then a type 2
        // edit_user request carrying only the address.
        currentUser.address = address;
        userRepository.updateUser(currentUser);
        view.setAddress(address);
        try {
            JSONObject jsonObject = NoteUtils.getBaseRequest(currentUser, view.getContext());
            jsonObject.put("request", "edit_user/v3.0");
            jsonObject.put("userdetails", new JSONObject().put("address", address));
            UoloWebSocketClient.getInstance((Application) view.getContext().getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(2, jsonObject.toString()));
            view.showMessage("Your home address is getting updated");
            // This Handler uses the calling thread's Looper. Five seconds after the edit it sends
            // a type 6 request with an empty payload, but only if building the edit request did
            // not throw.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UoloWebSocketClient.getInstance((Application) view.getContext().getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(6, ""));
                }
            }, 5000);
        } catch (Exception e) {
            UoloLogger.info(TAG, e.toString());
            Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
        }
    }

    @Override
    public User getUser() {
        return currentUser;
    }
}
