package com.veldeto.smartparent.smartparent;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.edairy.NutritionFragment;
import com.veldeto.smartparent.quartz.AttendanceFragment;
import com.veldeto.smartparent.tracking.TrackingFragment;
import com.veldeto.smartparent.utils.CommonMethod;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Presenter of the Smart Parent hub. The parent is the user stored in app_pref/logged_in_user;
 * its children (user.child_list, ids of Student rows) become the drawer's account profiles, and
 * the child picked there (at first the first child) is kept in testpref/studentId, which the tabs
 * read.
 */
public class SmartParentPresenterImpl implements SmartParentPresenter {

    private static final String TAG = "SmartParentPresenter";

    private Context context;
    private SmartParentView view;
    private UserRepository userRepository;
    private StudentRepository studentRepository;
    /**
     * Children in the order of the account profiles; index i is profile i of the header.
     */
    private List<Student> children = new ArrayList<>();
    /**
     * Picasso keeps only weak references to targets, so the pending ones are held here.
     */
    private List<Target> imageTargets = new ArrayList<>();

    public SmartParentPresenterImpl(Context context, SmartParentView view) {
        this.context = context;
        this.view = view;
        userRepository = new UserRepository(context);
        studentRepository = new StudentRepository(context);
    }

    /**
     * Shows the unread count of the main app's notes and lets the tabs reload for the current
     * child and day.
     */
    @Override
    public void onResume() {
        if (view == null) {
            return;
        }
        int unread = 0;
        try {
            NoteRepository noteRepository = new NoteRepository(context);
            unread = noteRepository.getUnreadCount();
            noteRepository.close();
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "unread count", e);
        }
        view.showNoteCount(unread);
        view.refreshView();
    }

    @Override
    public boolean isLoggedIn() {
        String userId = getLoggedInUserId();
        return !TextUtils.isEmpty(userId) && userRepository.existsById(userId);
    }

    /**
     * The tabs in the order of the pager's icons: attendance, eDiary, bus tracking. The pager
     * shows as many of them as it counts.
     */
    @Override
    public Vector<Fragment> getFragments() {
        Vector<Fragment> fragments = new Vector<>();
        fragments.add(new AttendanceFragment());
        fragments.add(new NutritionFragment());
        fragments.add(new TrackingFragment());
        return fragments;
    }

    /**
     * One profile per child of the logged-in parent, named by the child's first name. The child
     * already chosen (testpref/studentId) is moved to the front, so the header opens on it.
     */
    @Override
    public List<IProfile> getAccountProfiles() {
        ArrayList<IProfile> profiles = new ArrayList<>();
        loadChildren();
        for (Student student : children) {
            ProfileDrawerItem profile = new ProfileDrawerItem()
                    .withName(student.fname)
                    .withEmail(student.class_name == null ? "" : student.class_name)
                    .withIcon(R.drawable.draw_profile);
            profiles.add(profile);
        }
        loadProfileImages();
        return profiles;
    }

    /**
     * Profiles are named by first name, so the child is found by it.
     */
    @Override
    public String resolveUserId(String profileName) {
        for (Student student : children) {
            if (student.fname != null && student.fname.equals(profileName)) {
                return student.pid;
            }
        }
        return studentRepository.getPidByFname(profileName);
    }

    @Override
    public void setCurrentUserId(String studentId) {
        if (TextUtils.isEmpty(studentId)) {
            UoloLogger.error(TAG, "no student for the chosen profile");
            return;
        }
        CommonMethod.savePreference(context, "studentId", studentId);
    }

    @Override
    public void reloadProfile() {
        if (view == null) {
            return;
        }
        view.refreshView();
        loadProfileImages();
    }

    @Override
    public void release() {
        for (Target target : imageTargets) {
            Picasso.get().cancelRequest(target);
        }
        imageTargets.clear();
        view = null;
        studentRepository.resetDatabase();
        userRepository.resetDatabase();
    }

    private String getLoggedInUserId() {
        SharedPreferences prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        return prefs.getString("logged_in_user", null);
    }

    /**
     * Reads the children of the logged-in parent; ids without a stored Student are skipped.
     */
    private void loadChildren() {
        children.clear();
        String userId = getLoggedInUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        User user = userRepository.getUserById(userId);
        if (user == null || TextUtils.isEmpty(user.child_list)) {
            UoloLogger.error(TAG, "no children for " + userId);
            return;
        }
        String selectedId = CommonMethod.getPreference(context, "studentId", "0");
        try {
            JSONArray ids = new JSONArray(user.child_list);
            for (int i = 0; i < ids.length(); i++) {
                Student student = studentRepository.getStudentById(ids.getString(i));
                if (student == null) {
                    continue;
                }
                if (student.pid != null && student.pid.equals(selectedId)) {
                    children.add(0, student);
                } else {
                    children.add(student);
                }
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
        }
        // the header opens on the first profile, so the tabs show that child until another is picked
        if (!children.isEmpty() && !children.get(0).pid.equals(selectedId)) {
            setCurrentUserId(children.get(0).pid);
        }
    }

    /**
     * Downloads each child's picture and hands it to the header at the child's index.
     */
    private void loadProfileImages() {
        for (int i = 0; i < children.size(); i++) {
            String url = children.get(i).profile_pic_url;
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Target target = new ProfileImageTarget(i);
            imageTargets.add(target);
            Picasso.get().load(url).into(target);
        }
    }

    private class ProfileImageTarget implements Target {
        private final int index;

        ProfileImageTarget(int index) {
            this.index = index;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            imageTargets.remove(this);
            if (view != null) {
                view.showProfileImage(bitmap, index);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            imageTargets.remove(this);
            UoloLogger.error(TAG, "profile picture not loaded for index " + index);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
