/*
 * Adds attachment operations to the create-note presenter: capturing and restoring state,
 * attaching, clearing, and checking for empty content.
 */
package com.drarobex.notes.ui.createnote;

import android.net.Uri;
import android.os.Bundle;

public interface CreateAttachmentPresenter extends CreateNotePresenter
{
    void restoreState(Bundle savedInstanceState);
    Bundle captureState(Bundle outState);
    boolean attachFile(Uri fileUri);
    boolean isContentEmpty();

    void clearAttachment();
}
