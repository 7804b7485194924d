/*
 * Lets a caller toggle a loading state and reach the screen's contexts and Activity.
 */
package com.drarobex.notes.ui.community;

import android.app.Activity;
import android.content.Context;

public interface QuestionAttachmentView {

    public Context getContext();

    public void setLoading(boolean isLoading);

    public Context getActivityContext();

    public Activity getActivity();
}
