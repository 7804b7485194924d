/*
 * Presenter contract for the share receiver: start-up from the activity's onCreate and the
 * resolved user id.
 */
package com.drarobex.notes.ui.share;

import android.os.Bundle;

public interface SharedContentReceiverPresenter {

    void onCreate(Bundle state);

    String getCurrentUserId();
}
