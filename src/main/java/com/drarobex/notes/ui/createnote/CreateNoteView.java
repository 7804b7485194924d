/*
 * Screen contract that the note presenter calls back into. Through it the presenter reads the
 * title, message, description and mode, reaches the layouts and edit fields it changes, and shows
 * messages, warnings and dialogs. It also asks the screen to save or load a draft and to end
 * through finishNote or finishWithResult.
 */
package com.drarobex.notes.ui.createnote;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.commons.utils.CustomDialog;
import com.drarobex.notes.commons.views.FloatLabelLayout;

public interface CreateNoteView extends BaseView{
    void clearMessage();
    View getTagsView();
    void loadDraft(Bundle args);
    void saveDraft();
    void finishNote();
    void showScheduleResult(int i, int state, String sentTo);
    void finishWithResult(int resultCode, int noteType, String noteId);
    void showMessage(String message);
    FloatLabelLayout getTitleLayout();
    EditText getTitleEditText();
    EditText getMessageEditText();
    EditText getGroupEditText();
    View getMessageLayout();
    String getDescription();
    String getNoteMessage();
    String getNoteTitle();
    int getMode();
    void setNoteTitle(CharSequence noteTitle);
    void setMessageText(CharSequence messageText);
    FloatLabelLayout getDescriptionLayout();
    HorizontalScrollView getTagsScrollView();
    void showWarning(CharSequence cs);
    void showCustomDialog(CustomDialog customDialog);
    View getContentView();
}
