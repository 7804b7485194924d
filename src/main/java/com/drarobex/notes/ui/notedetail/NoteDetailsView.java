package com.drarobex.notes.ui.notedetail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarobex.notes.BaseView;
import com.drarobex.notes.ui.notedetail.readuserdetails.NoteReadUsersRecyclerAdapter;
import com.drarobex.notes.views.CheckListItemTV;

import java.util.ArrayList;
import java.util.List;

/**
 * The note details screen as NoteDetailsPresenterImpl drives it: texts, per-type layouts (media,
 * PDF, RSVP, checklist), the admin read statistics and the intents it starts. Implemented by
 * NoteDetailsActivity; the comments name the view each member reaches there.
 */
public interface NoteDetailsView extends BaseView {

    /**
     * Closes the screen (called when the note, its user or its id cannot be found).
     */
    void hideProgress();

    /**
     * Shows the layout of the note type; stats layouts only for admins.
     */
    void setFlag(int noteType, boolean isStatsExpandedlayoutFlag);

    // ---- title, header and message ----

    void setNoteTitleText(String string);

    /**
     * Message text of the note; null or empty hides it.
     */
    void setSubtitle(String sub);

    /**
     * HTML message of the note; null hides it.
     */
    void setSpannedText(Spanned sub);

    /**
     * "By composer in group" line.
     */
    void setHeaderText(CharSequence title);

    void setSendingFailedMessage(String text);

    /**
     * Tags of the note; null or empty hides the tag grid.
     */
    void showAttachments(ArrayList<String> attachments);

    void showCheckList(List<CheckListItemTV> checkListItems);

    // ---- image and video ----

    ImageView getAvatarView();

    ImageView getThumbnailView();

    ImageView getImageView();

    ProgressBar getLoadingBar();

    TextView getTitleView();

    // ---- RSVP ----

    /**
     * State of the RSVP response button (-1, 1, 2 or 3).
     */
    void setTitleRes(int color);

    /**
     * RSVP date.
     */
    void setTime(String s);

    /**
     * RSVP date and time.
     */
    void setCount(String s);

    /**
     * Positive, negative and neutral response counts for admins.
     */
    void setTimeText(CharSequence text);

    void setCountText(CharSequence text);

    void setFooterText(CharSequence text);

    // ---- read statistics (admins) ----

    /**
     * Title and subtitle lines of the read-by sheet.
     */
    void setNoteTitle(CharSequence title);

    void setSubtitleText(CharSequence subTiltle);

    /**
     * Listener for a tap on the stats row; the presenter shows the readers from it.
     */
    void setClickListener(View.OnClickListener bottomSheetClickListener);

    /**
     * Visibility of the stats icon.
     */
    void setVisibilityCode(int visibilityCode);

    void showReadUsers(CharSequence title, CharSequence subTitle, NoteReadUsersRecyclerAdapter noteReadUsersRecyclerAdapter);

    void updateBottomSheetSubtitle(CharSequence message);

    // ---- audio ----

    void setIconRes(int icon);

    /**
     * Visibility of the audio play control.
     */
    void setMaxRes(int maxValue);

    /**
     * Audio size or duration text.
     */
    void setPaddingRes(CharSequence text);

    void setSecondClickListener(View.OnClickListener clickListener);

    ProgressBar getSyncBar();

    TextView getDateView();

    // ---- PDF and other files ----

    void setDrawable(Drawable drawable);

    /**
     * Visibility of the file download icon.
     */
    void setProgressValue(int visibility);

    /**
     * Visibility of the progress frame.
     */
    void setStatusText(int visibility);

    /**
     * Visibility of the file loading spinner.
     */
    void setLabelText(int visibility);

    /**
     * Visibility of the file text layout.
     */
    void setLabel(int visibility);

    ImageView getCoverImage();

    ImageView getAuthorImage();

    View getContentView();

    FrameLayout getContainer();

    TextView getBodyView();

    TextView getFooterView();

    TextView getHeaderView();

    TextView getTagView();

    TextView getActionView();

    // ---- messages and intents ----

    /**
     * Short message over the screen.
     */
    void setFooter(String s);

    /**
     * Opens the calendar's insert-event screen with these extras.
     */
    void showData(Bundle bundle);

    /**
     * Opens the image preview with these extras.
     */
    void restoreData(Bundle extras);

    /**
     * Forwards the note to the share screen.
     */
    void showDataWithCode(Bundle bundle, int noteType);
}
