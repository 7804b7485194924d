/*
 * Maps numeric note type codes to a list icon and a display label, and shortens note text so a
 * search match appears near the start. getTypeIcon and getTypeName use the same code groups, so a
 * given code gets an icon and a label from matching branches. Codes outside those groups get a
 * null icon and the label "Other".
 */
package com.drarobex.notes.ui.notessearch.helpers;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.utils.UoloLogger;

public class NotesSearchHelper {


    /**
     * Loads each drawable from the application context through ContextCompat. Codes 4 and 5 share
     * one icon, as do 7 and 10. Any other code, including 0, 1 and negatives, returns null, so
     * callers must handle a missing icon.
     */
    public static Drawable getTypeIcon(int type) {
        switch (type) {
            case 2:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_format_list_bulleted_white_36dp);
            case 4:
            case 5:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_event_white_36dp);

            case 3:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_image_white_36dp);

            case 8:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_video_library_white_36dp);

            case 6:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_mic_white_36dp);

            case 9:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.ic_survey_new);

            case 7:
            case 10:
                return ContextCompat.getDrawable(App.getInstance(), R.drawable.attachment);

            default:
                return null;

        }
    }

    public static String trimAroundMatch(String message, String wordMatch) {
        // The match is case-insensitive because both strings are lower-cased before indexOf; both
        // arguments must be non-null.
        int wordmatchIndex = message.toLowerCase().indexOf(wordMatch.toLowerCase());
        UoloLogger.info("NotesSearchHelper", "WordmatchIndex :: " + wordmatchIndex);
        // A missing match (-1) or a match in the first 10 characters returns the message
        // unchanged.
        if (wordmatchIndex < 10) return message;
        // Keeps 10 characters of context before the match, e.g. a match at index 25 gives "..."
        // followed by the message from index 15 onward.
        return "..." + message.substring(wordmatchIndex - 10);
    }

    /**
     * Uses the same code groups as getTypeIcon, with "Other" as the fallback.
     */
    public static String getTypeName(int type) {
        switch (type) {
            case 2:
                return "CheckList";
            case 4:
            case 5:
                return "Event";
            case 3:
                return "Image";
            case 6:
                return "Audio";
            case 7:
            case 10:
                return "Attachment";
            case 8:
                return "Video";
            case 9:
                return "Survey";
            default:
                return "Other";
        }
    }

}
