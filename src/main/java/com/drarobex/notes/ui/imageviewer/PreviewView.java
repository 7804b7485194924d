/*
 * Callbacks the presenter uses to fill the preview screen, close it after a delay, and reach its
 * image view.
 */
package com.drarobex.notes.ui.imageviewer;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.views.photozoom.PhotoView;

public interface PreviewView extends BaseView {


    void setComposerText(String text);

    void setGroupName(String name);

    void finishWithDelay();

    PhotoView getPhotoView();
}
