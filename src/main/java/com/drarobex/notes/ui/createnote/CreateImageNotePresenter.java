/*
 * Declares what an image note's presenter offers: checking for and adding images, capturing and
 * restoring state in a Bundle, saving, capturing, attaching and clearing images.
 */
package com.drarobex.notes.ui.createnote;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface CreateImageNotePresenter extends CreateNotePresenter {
  boolean hasNoImages();

  boolean addBitmap(Bitmap bitmap);

  Bundle captureState(Bundle outState);

  void restoreState(Bundle savedState);

  void saveImage();

  void clearAttachment();

  void captureImage();

  void attachImagePath(String imagePath);

  @Override
  boolean isScheduleLocked();

}
