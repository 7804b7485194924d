/*
 * Gives an ask-question screen its activity context and a plain context.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;

public interface AskQuestionView {
    Context getActivityContext();

    Context getContext();
}
