/*
 * Shows the splash screen: it colours the system bars, finds its views and then hands control to
 * WelcomeScreenPresenterImpl. The presenter's constructor does all the work right away, calling
 * back through WelcomeScreenView to start the upload service, show the stored image with its title
 * and, after a delay, finish the screen. Because those callbacks touch the image, title and
 * progress views, the presenter must be created only after the views are found.
 */
package com.drarobex.notes.ui.welcomescreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.MediaUploaderService;
import com.drarobex.notes.utils.TypefaceUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class WelcomeScreenActivity extends AppCompatActivity implements WelcomeScreenView {

  final String logTag = WelcomeScreenActivity.class.getSimpleName();
  WelcomeScreenPresenter presenter;
  ImageView imageHolder;
  TextView titleView;
  ProgressBar progressBar;
  EventBus eventBus;
  Typeface typeface;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome_screen);

    eventBus = EventBus.getDefault();
    // Setting bar colours and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS needs API 21, so older devices
    // keep the default bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      getResources().getDrawable(R.drawable.statusbar_gradient);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.soft_blue));
      // A transparent navigation bar lets the layout show beneath it.
      window.setNavigationBarColor(
          getResources().getColor(android.R.color.transparent));
    }
    imageHolder = findViewById(R.id.image_holder);
    titleView = findViewById(R.id.school_title);
    // This id comes from the com.veldeto.smartparent R class, not the app's own R.
    progressBar = findViewById(com.veldeto.smartparent.R.id.progress_bar);
    typeface = TypefaceUtils.getTypeface(this, 1);
    // Kept last: the constructor calls showImage at once, which uses imageHolder, titleView and
    // progressBar, so moving it earlier would leave them null.
    presenter = new WelcomeScreenPresenterImpl(this);

  }

  /**
   * Called by the presenter's delayed runnable about four seconds after creation.
   */
  @Override public void finishScreen() {

    UoloLogger.info(logTag, "finish is intermediate started");
    finish();
    UoloLogger.info(logTag, "finish is intermediate done");
  }

  /**
   * The URI's path is loaded as a local file; only a successful load hides the spinner and sets
   * the title, so on failure the spinner stays and no title appears.
   */
  @Override public void showImage(Uri uri, String title) {
    UoloLogger.info(logTag, uri.getPath());
    try {
      Picasso.get()
          .load(new File(uri.getPath()))
          .into(imageHolder, new Callback() {
            @Override public void onSuccess() {
              UoloLogger.info(logTag, "onSuccess");
              progressBar.setVisibility(View.GONE);
              titleView.setText(title);
            }

            @Override public void onError(Exception e) {
              // Only logged; the screen still closes on the presenter's timer.
              UoloLogger.info(logTag, "onError");
            }
          });
    } catch (Exception ex) {
      // Failures thrown while setting up the load are caught here, while load failures afterwards
      // go to onError.
      UoloLogger.info(logTag, ex.toString());
      Crashlytics.logException(new Exception(
          NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
    } catch (Error ex) {
      // Errors, not only exceptions, are caught and reported the same way, so they do not crash
      // the splash.
      UoloLogger.info(logTag, ex.toString());
      Crashlytics.logException(new Exception(
          NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, null).toString()));
    }
  }

  /**
   * Does nothing; the presenter calls it from its constructor.
   */
  @Override public void setBackgroundDrawable() {
  }

  @Override public Context getContext() {
    // Returns the application context, so the presenter's preferences and repositories are not
    // tied to this activity.
    return getApplicationContext();
  }

  @Override public void startUploaderService() {
    // The presenter calls this only when a logged-in user id exists.
    startService(new Intent(WelcomeScreenActivity.this, MediaUploaderService.class));
  }
}
