/*
 * Decides what the splash screen shows and when it closes, doing all of it from the constructor.
 * The constructor reads the logged-in id from the "app_pref" preferences, loads that user, asks
 * the view to set its background and runs loadSplashScreen. For a logged-in user, loadSplashScreen
 * starts the upload service, takes the file name of the first type-1 extra detail, finds a file in
 * the welcome images directory whose path contains it, and shows that file with the detail's
 * extrainfo as its title. Whether or not anyone is logged in, it posts a WelcomeImageEvent when
 * splash details exist and closes the screen 4000 ms later.
 */
package com.drarobex.notes.ui.welcomescreen;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.communication.WelcomeImageEvent;
import com.drarobex.notes.commons.database.Data.ExtraDetailRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.ExtraDetails;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.Constants;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

public class WelcomeScreenPresenterImpl implements WelcomeScreenPresenter {

  final String tag = "WelcomeScreenPresenter";
  User user;
  String loggedInUserId;
  WelcomeScreenView view;
  Handler handler;

  public WelcomeScreenPresenterImpl(WelcomeScreenView view) {

    // new Handler() binds to the constructing thread's looper, so the delayed finish runs on that
    // thread.
    handler = new Handler();
    this.view = view;

    SharedPreferences prefs = view.getContext().getSharedPreferences("app_pref", 0);
    // Null when no user is stored.
    loggedInUserId = prefs.getString("logged_in_user", null);

    UserRepository userRepository = new UserRepository(view.getContext());
    user = userRepository.getUserById(loggedInUserId);

    setBackground();

    //check in the splash directory that there is any image
    loadSplashScreen();
  }

  public void setBackground() {
    UoloLogger.info(tag, "setBackgroundDrawable");
    view.setBackgroundDrawable();

  }

  /**
   * Matches by substring: a stored value "a/b/pic.jpg" gives "pic.jpg", and the first file whose
   * absolute path contains it is returned. Returns null when there are no details, no match, or an
   * exception; a missing directory makes listFiles return null, which fails on files.length and
   * ends in the catch.
   */
  public String findImagePath() {

    try {
      File dir = new File(Constants.welcomeImagesDir);
      File[] files = dir.listFiles();
      ExtraDetailRepository extraDetailRepository = new ExtraDetailRepository(view.getContext());
      List<ExtraDetails> extraDetailsList =
          extraDetailRepository.getExtraDetailsByType(1);
      if (extraDetailsList.size() > 0) {
        ExtraDetails extraDetails = extraDetailsList.get(0);
        String path = extraDetails.value;
        String ss[] = path.split("/");
        if (files.length > 0) {
          for (int i = 0; i < files.length; i++) {
            UoloLogger.info(tag, files[i].getAbsolutePath() + " " + ss[ss.length - 1]);
            if (files[i].getAbsolutePath().indexOf(ss[ss.length - 1]) >= 0) {
              return files[i].getAbsolutePath();
            }
          }
        } else {
          UoloLogger.info(tag, "File size in the directory is 0");
        }
      }
    } catch (Exception ex) {
      UoloLogger.errorWithException(tag, "exception", ex);
      Crashlytics.logException(new Exception(
          NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
      return null;
    }
    return null;
  }

  /**
   * Reads the id through NoteUtils rather than the constructor's field; null or empty counts as
   * logged out.
   */
  public boolean isUserLoggedIn() {
    String loggedInUserId = NoteUtils.getLoggedInUserId(view.getContext());
    if (loggedInUserId == null || loggedInUserId.length() <= 0) {
      return false;
    } else {
      return true;
    }
  }

  public void loadSplashScreen() {
    try {
      String id = NoteUtils.getLoggedInUserId(view.getContext());
      if (id != null && isUserLoggedIn()) {
        //start the service only if user is logged in
        view.startUploaderService();
        String path = findImagePath();
        // TextUtils.isEmpty treats a null path, meaning no match, the same as an empty one.
        if (!TextUtils.isEmpty(path)) {
          ExtraDetailRepository extraDetailRepository =
              new ExtraDetailRepository(view.getContext());
          List<ExtraDetails> extraDetailsList =
              extraDetailRepository.getExtraDetailsByType(1);
          // Stays empty when no type-1 detail exists; otherwise it comes from the first entry, the
          // one findImagePath matched on.
          String title = "";
          if (extraDetailsList.size() > 0) {
            ExtraDetails ed = extraDetailsList.get(0);
            title = ed.extrainfo;
          }
          view.showImage(Uri.parse(path), title);
        } else {
          Log.i(tag, "No Images Found.. ");
        }
      }
    } catch (Exception ex) {
      // Logged and reported only, so the event post and the timed finish below still run.
      UoloLogger.errorWithException(tag, "exception", ex);
      Crashlytics.logException(new Exception(
          NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
    }
    List<ExtraDetails> extraDetailsList = NoteUtils.getExtraDetailsSplashScreens(view.getContext());
    // Posted whether or not a user is logged in, and only when the list is not empty.
    if (extraDetailsList.size() > 0) {
      EventBus.getDefault().post(new WelcomeImageEvent(extraDetailsList));
      UoloLogger.info("WelcomeScreenPresenter", "Event Posted to download images");
    }
    // The fixed 4000 ms delay runs whether or not an image was shown, and it is never cancelled.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        view.finishScreen();
      }
    }, 4000L);
  }
}
