/*
 * Declares what a note wrapper exposes to the rest of the app: the underlying Note with its owning
 * user, sync, reminder, lock, pin and version state, list position, thumbnail, dates, link,
 * location and text statistics. Many values come as getters only. Index and order each have a
 * setter, but only index has a matching getter.
 */
package com.drarobex.notes.commons.database.noteobject;

import android.graphics.Bitmap;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.user.UserObject;

import java.util.ArrayList;
import java.util.Date;

public interface NoteObjectInterface {

    String getFolderName();
    void setNote(Note note);
    Note getNote();
    void setUser(UserObject user);
    UserObject getUser();

    boolean isFavorite();
    void setSyncStatus(int syncStatus);
    int getSyncStatus();


    //tags
    ArrayList<String> getTags();

    boolean isArchived();

    int getIndex();
    void setIndex(int value);

    int getPageCount();
    void setOrder(int value);

    void setThumbnail(Bitmap thumbnail);

    Bitmap getThumbnail();

    //All note objects may have title and subtitle
    Date getCreatedDate();

    void setCreatedDate(Date date);

    String getTitle();

    String getSummary();

    String getContent();

    String getSubtitle();


    void setReminderId(int reminderId);
    int getReminderId();
    /**
     * The note's media type (Note.mmtype): 1 text, 2 image, 3 voice, 4 video or document.
     */
    int getSubType();
    Date getDueDate();
    void setLocked(boolean value);
    boolean isPinned();
    void setPinned(boolean value);
    void setColorTag(int value);
    void setPriority(int value);

    String getLink();
    String getLocation();
    Date getModifiedDate();


    Date getRemindDate();
    void setColor(int value);
    int getColor();
    void setVersion(int value);
    int getVersion();

    int getAttachmentCount();
    String getAuthor();
    String getOwnerName();

    /**
     * Text statistics are declared as plain getters, so each implementation decides how words,
     * lines and characters are counted.
     */
    int getWordCount();
    int getLineCount();
    int getCharCount();
    int getPriority();

    Date getSharedDate();


}
