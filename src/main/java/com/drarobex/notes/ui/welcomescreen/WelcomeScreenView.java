/*
 * Callbacks through which the presenter shows the splash image, starts uploads, gets a context and
 * closes the screen.
 */
package com.drarobex.notes.ui.welcomescreen;

import android.content.Context;
import android.net.Uri;

public interface WelcomeScreenView {
  void finishScreen();  void setBackgroundDrawable();   Context getContext();

  void showImage(Uri uri, String title);

  void startUploaderService();
}
