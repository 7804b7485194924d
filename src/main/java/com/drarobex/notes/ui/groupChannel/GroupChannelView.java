/*
 * Lists what the group channel presenter calls on its screen: setters for text, visibility,
 * adapter, avatar and selection mode, getters for context, activity and input text, and the hooks
 * that start voice chat and report sent messages.
 */
package com.drarobex.notes.ui.groupChannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public interface GroupChannelView {
    void setInputText(CharSequence text);
    void setAdapter(RecyclerView.Adapter adapter);
    ImageView getAvatarView();
    void showLoadError();
    void hideLoading();
    void close();
    void showMessage(CharSequence message);
    void setSendAsVisible(boolean visible);
    void setSendingAs(CharSequence text);
    void scrollToPosition(int position);
    void setName(CharSequence name);
    void setInputVisible(boolean show);
    void setSelectionMode(boolean active);
    void showConfirmDialog(CharSequence title, CharSequence message);

    Context getContext();
    String getInputText();
    void focusInput();
    void startVoiceChat(Bundle arguments);
    Activity getActivity();
    /**
     * sentTo holds the recipient ids joined by commas.
     */
    void onMessagesSent(int duration, int sent, String sentTo);

}
