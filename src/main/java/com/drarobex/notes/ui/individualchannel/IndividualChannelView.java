/*
 * Declares the operations a presenter can ask of the screen. It can finish with an error and set
 * the title, subtitle, hint, error and selection-toolbar text. It can show messages and dialogs,
 * scroll, and toggle swipe, button, loading and selection-toolbar state. It can install a message
 * adapter and pass argument and state Bundles in and out. It also exposes the host Activity, an
 * application Context, the current input text and the avatar ImageView.
 */
package com.drarobex.notes.ui.individualchannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IndividualChannelView {
    void finishWithError();
    void setTitleAndSubtitle(CharSequence title, CharSequence subtitle);
    void showMessage(CharSequence text);
    void scrollToPosition(int position);
    void setResultCode(int resultCode);
    void loadChannelArguments(Bundle args);
    void saveInstanceArguments(Bundle args);
    void setSwipeEnabled(boolean state);
    void restoreInstanceState(Bundle savedInstanceState);
    void onDataLoaded(Bundle args);
    void setHintText(CharSequence text);
    Context getAppContext();
    String getInputText();
    Activity getHostActivity();
    void updateFromBundle(Bundle newArgs);
    void setTitleText(CharSequence text);
    void setSubtitleText(CharSequence text);
    void setSelectionToolbarText(CharSequence text);
    void setErrorText(CharSequence text);
    ImageView getAvatarView();
    void hideKeyboard();
    void setButtonEnabled(boolean state);
    void showDialog(MaterialDialog dialog);
    void dismissDialog();
    void showTitledMessage(CharSequence title, CharSequence message);
    void showError(String message);
    void showMessageWithDuration(String message, int duration);
    void setSelectionToolbarVisible(boolean visible);
    void showChannelList();
    void setMessagesAdapter(RecyclerView.Adapter adapter);
    void setLoading(boolean state);
}
