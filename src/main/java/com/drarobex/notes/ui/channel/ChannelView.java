/*
 * Declares what a channel screen must display or open when a presenter asks. This covers the note
 * input and its tooltips, banners, network and server error states, dialogs, toasts, title and
 * subtitle, and the list's adapter and scrolling. Other screens are opened by passing a Bundle. It
 * extends BaseView and also exposes the host Activity, the channel name and the header image for
 * callers that need them directly.
 */
package com.drarobex.notes.ui.channel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarobex.notes.BaseView;

public interface ChannelView extends BaseView {

    void dismissAttachmentTooltip();

    void hideKeyboard();

    void dismissInputTooltip();

    void finishWithError();

    void showNoteInput();

    /**
     * Hides the note input bar for users who may not send.
     */
    void hideNoteInput();

    /**
     * Puts text into the note input.
     */
    void setQuickNoteText(CharSequence title);

    /**
     * Shows or hides the selection bar.
     */
    void setVisible(boolean visible);

    /**
     * Dismisses the create-note hint.
     */
    void dismissHint();

    void finishWithReloadResult();

    void hideNoNetwork();

    void showGroupDetailsTooltip(boolean hasActiveGroups, CharSequence text);

    void showNoNetwork();

    void hideBanners();

    void setEnabled(boolean enabled);

    void showMessage(CharSequence message);

    void showBanners();

    void showDialog(MaterialDialog dialog);

    void dismissGroupDetailsTooltip();

    /**
     * Takes a CharSequence, so styled text can be passed as well as plain strings.
     */
    void setTitle(CharSequence title);

    /**
     * openImagePreview, openVoiceNote and addToCalendar start their screen with the Bundle they
     * are given as its extras.
     */
    void openImagePreview(Bundle bundle);

    void setSubtitle(CharSequence subtitle);

    void showDeleteAllDialog(CharSequence title, CharSequence message);

    String getChannelName();

    ImageView getHeaderImage();

    void openMediaGallery(String channelId, String selfId);

    void openQuiz(String noteUId, int quizMode);

    void setScheduledNotesCount(long count);

    void scrollListTo(int id);

    void openVoiceNote(Bundle bundle);

    /**
     * Takes a raw RecyclerView.Adapter, so any adapter type can be installed on the note list.
     */
    void setAdapter(RecyclerView.Adapter adapter);

    void setEmptyText(CharSequence userName);

    void showDeleteDialog(CharSequence title, CharSequence message);

    Activity getHostActivity();

    /**
     * Registers a listener of this package's RecyclerViewScrollListener type on the note list.
     */
    void addScrollListener(RecyclerViewScrollListener scrollListener);

    void addToCalendar(Bundle bundle);

    void showCreateNoteShowcase(boolean hasActiveGroups, CharSequence text);

    void showToast(String s);

    void dismissVoiceTooltip();

    /**
     * A single method covers both showing and hiding the status dialog, chosen by the show flag,
     * with the title and text passed on every call.
     */
    void showStatusDialog(boolean show, CharSequence title, CharSequence text);

    void openGroupDetails(Bundle bundle);

    void openNoteDetails(Bundle bundle);

    void openTagFilter(Bundle bundle);

    void setServerErrorVisible(boolean show);

    void showProgress();

    void showEmpty();

    /**
     * The showImage flag is passed alongside imageId and message, so one call sets up the whole
     * result state.
     */
    void showResult(boolean showImage, int imageId, String message);
}
