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
    void showNoteTypeLayout(int noteType, boolean isStatsExpandedlayoutFlag);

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
    void showTagList(ArrayList<String> attachments);

    void showCheckList(List<CheckListItemTV> checkListItems);

    // ---- image and video ----

    ImageView getNoteImageView();

    ImageView getThumbnailView();

    ImageView getPlayButton();

    ProgressBar getLoadingBar();

    TextView getMediaInfoView();

    // ---- RSVP ----

    /**
     * State of the RSVP response button (-1, 1, 2 or 3).
     */
    void setRsvpResponseState(int color);

    /**
     * RSVP date.
     */
    void setRsvpDate(String s);

    /**
     * RSVP date and time.
     */
    void setRsvpDateTime(String s);

    /**
     * Positive, negative and neutral response counts for admins.
     */
    void setPositiveCountText(CharSequence text);

    void setNegativeCountText(CharSequence text);

    void setNeutralCountText(CharSequence text);

    // ---- read statistics (admins) ----

    /**
     * Title and subtitle lines of the read-by sheet.
     */
    void setStatsSheetTitle(CharSequence title);

    void setStatsSheetSubtitle(CharSequence subTiltle);

    /**
     * Listener for a tap on the stats row; the presenter shows the readers from it.
     */
    void setClickListener(View.OnClickListener bottomSheetClickListener);

    /**
     * Visibility of the stats icon.
     */
    void setStatsIconVisibility(int visibilityCode);

    void showReadUsers(CharSequence title, CharSequence subTitle, NoteReadUsersRecyclerAdapter noteReadUsersRecyclerAdapter);

    void updateBottomSheetSubtitle(CharSequence message);

    // ---- audio ----

    void setIconRes(int icon);

    /**
     * Visibility of the audio play control.
     */
    void setAudioControlVisibility(int maxValue);

    /**
     * Audio size or duration text.
     */
    void setAudioInfoText(CharSequence text);

    void setAudioControlClickListener(View.OnClickListener clickListener);

    ProgressBar getAudioSeekBar();

    TextView getAudioInfoView();

    // ---- PDF and other files ----

    void setDrawable(Drawable drawable);

    /**
     * Visibility of the file download icon.
     */
    void setPdfDownloadIconVisibility(int visibility);

    /**
     * Visibility of the progress frame.
     */
    void setPdfProgressFrameVisibility(int visibility);

    /**
     * Visibility of the file loading spinner.
     */
    void setPdfSpinnerVisibility(int visibility);

    /**
     * Visibility of the file text layout.
     */
    void setPdfTextLayoutVisibility(int visibility);

    ImageView getCoverImage();

    ImageView getPdfDownloadIcon();

    View getPdfLoadingSpinner();

    FrameLayout getContainer();

    TextView getPdfFileNameLabel();

    TextView getPdfFileNameView();

    TextView getPdfSizeView();

    TextView getPdfSizeLabel();

    TextView getPdfTextView();

    // ---- messages and intents ----

    /**
     * Short message over the screen.
     */
    void showSnackbarMessage(String s);

    /**
     * Opens the calendar's insert-event screen with these extras.
     */
    void openCalendarEvent(Bundle bundle);

    /**
     * Opens the image preview with these extras.
     */
    void openImagePreview(Bundle extras);

    /**
     * Forwards the note to the share screen.
     */
    void forwardNote(Bundle bundle, int noteType);
}
