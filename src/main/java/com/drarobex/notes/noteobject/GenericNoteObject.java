/*
 * Holds a note's columns as fields and maps them to and from the Note database model, behind
 * NoteObjectInterface accessors whose names often differ from the column they touch. setNote
 * copies each column into a field through a setter. getNote first calls the prepareForSave hook,
 * then writes those values back through the matching getters into the same Note object and returns
 * it. Subclasses set the note type and add columns by overriding getReminderId, setNote, getNote
 * and prepareForSave. Server fetch events are forwarded to the web socket client singleton.
 */
package com.drarobex.notes.noteobject;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserObject;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.UoloWebSocketClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class GenericNoteObject implements NoteObjectInterface, ServerFetchRequest {

    private String messageId;
    private String localId;
    private String recipientId;
    private int messageType;
    private int noteStatus;
    private Date noteDeliveryTs;
    private Date noteReadTs;
    private Date captureTs;
    private int src;
    private String divId;
    private boolean systemIsDeleted;
    private Date systemUpdatedAt;
    private Date systemCreatedAt;
    private String systemCreatedBy;
    private String systemUpdatedBy;
    protected int totalCount;
    protected int readCount;
    protected int positiveCount;
    protected int negativeCount;
    protected int neutralCount;
    protected int userUpvoteResponse;
    protected int upvoteCount;
    protected Date recipientReadTs;
    private int userQuestioned;
    private int attachmentCount;
    private String extraText;
    private String auxText;
    private int retryCount;
    private int fbShareStatus;
    private Date scheduleTs;
    private int scheduleState;
    private Date createdAt;
    private int userQuestionedCount = 0;
    private String channelId;
    private String tags;
    private String title;
    private String composerId;
    private String message;
    /**
     * Starts as an empty string, but setNote replaces it with whatever response_text the Note
     * holds.
     */
    protected String responseText = "";
    /**
     * Holds "width,height" and is parsed again on every getWidth or getHeight call.
     */
    String bitmapResolution;
    int width;
    int height;
    /**
     * Set by setUser or filled lazily by getTitle, and kept after that.
     */
    private UserObject composerUser;
    private UserRepository userRepository;
    /**
     * The Note last passed to setNote. getNote writes into this same object. It is null only for
     * objects built from a composer id and a message, until getNote creates one.
     */
    protected Note note;
    protected boolean downloaded = false;
    protected boolean playing = false;
    protected boolean visible = true;
    protected int progress = 0;
    /**
     * getIndex returns 2 until setNote or setSyncStatus replaces it. The value is stored as
     * read_status.
     */
    private int readStatus = 2;
    /**
     * Stays -1 until setNote records note_type. Subclasses override getReminderId, so their fixed
     * type is what getNote stores.
     */
    private int noteType = -1;
    private boolean pendingSync = false;
    private boolean pendingDelete = false;
    private boolean selectable = true;
    private boolean selected = false;
    private Bitmap bitmap = null;
    /**
     * Backs isArchived and setPinned only. getNote does not save it. isPinned reads
     * userQuestioned, not this field.
     */
    private boolean pinned = false;

    /**
     * setNote can be overridden, so a subclass's override runs here before that subclass's own
     * field initialisers. The note must be non-null because setNote reads its fields at once.
     */
    public GenericNoteObject(Note note) {
        setNote(note);
    }

    /**
     * Without a Note, note stays null until getNote makes a new one, getIndex returns 2,
     * getSubType returns 0, and getReminderId returns -1 unless a subclass overrides it.
     */
    public GenericNoteObject(String composerId, String message) {
        this.composerId = composerId;
        this.message = message;
    }

    /**
     * getVersion and setColorTag share scheduleState, which setNote loads from schedulestate and
     * getNote writes back there.
     */
    @Override
    public int getVersion() {
        return scheduleState;

    }

    @Override
    public void setColorTag(int colorId) {
        scheduleState = colorId;
    }

    /**
     * Returns scheduleTs, which is loaded from and saved to the schedulets column.
     */
    @Override
    public Date getCreatedDate() {
        return scheduleTs;
    }

    public void setScheduleTs(Date scheduleTs) {
        this.scheduleTs = scheduleTs;
    }

    public void setFbShareStatus(int fbShareStatus) {
        this.fbShareStatus = fbShareStatus;
    }

    /**
     * Looks up the composer once through a lazily built UserRepository and caches the UserObject.
     * While composerId is null, every call logs and returns an empty string without caching
     * anything. Once the user is cached, a later setComposerId does not change the title until
     * setUser replaces composerUser.
     */
    @Override
    public String getTitle() {
        if (composerUser == null) {
            if (userRepository == null) {
                userRepository = new UserRepository(App.getInstance());
            }

            if (composerId == null) {
                Log.e("GenericNoteObject", "composerId is null");
                return "";
            }

            User user = userRepository.getUserById(composerId);
            composerUser = new UserObject(user, composerId, this);
        }


        return composerUser.getFullName();
    }

    @Override
    public String getContent() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getSubtitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Bitmap getThumbnail() {
        return bitmap;
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public UserObject getUser() {
        return composerUser;
    }

    /**
     * A null user is logged and ignored, leaving the composer unchanged. Otherwise composerId is
     * set to the new user's id, so getOwnerName and the saved composer_id follow it.
     */
    @Override
    public void setUser(UserObject user) {
        if (user == null) {
            Log.e("GenericNoteObject", "null user");
            return;
        }

        composerUser = user;

        if (composerUser == null) {
            User usr = new User();
            usr.fname = "Fname";
            usr.lname = "Lname";
            usr.id = this.getOwnerName();
            composerUser = new UserObject(null, usr.id, this);
        }

        composerId = composerUser.getUserId();
    }

    @Override
    public int getIndex() {
        return readStatus;
    }

    /**
     * Sets readStatus, the value getIndex returns and getNote stores as read_status. getSyncStatus
     * reads a different field.
     */
    @Override
    public void setSyncStatus(int status) {
        readStatus = status;
    }

    @Override
    public Date getDueDate() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public int getReminderId() {
        return noteType;
    }

    /**
     * The mmtype column of the Note last given to setNote, or 0 before any.
     */
    @Override
    public int getSubType() {
        return note != null ? note.mmtype : 0;
    }

    public void setNoteType(int noteType) {
        UoloLogger.info("GenericNoteObject", "setting ntype :: " + noteType);
        this.noteType = noteType;
    }

    @Override
    public Note getNote() {

        if (note == null) {
            note = new Note();
        }

        // prepareForSave runs before the copy so a subclass can refresh message, as the checklist
        // note does, before getContent reads it.
        prepareForSave();

        // Each column is filled by the getter that matches the setter setNote used for it. For
        // example, read_status comes from getIndex and state comes from getAttachmentCount.
        note.id = getFolderName();
        note.local_id = getLink();
        note.composer_id = getOwnerName();
        note.title = getSubtitle();
        note.message = getContent();
        note.tags = tags;
        note.read_status = getIndex();
        note.channel_id = getLocation();
        note.recipient_id = getSummary();

        note.mtype = getMessageType();
        note.note_status = getNoteStatus();
        note.note_delivery_ts = getNoteDeliveryTs();
        note.note_read_ts = getNoteReadTs();
        // getReminderId can be overridden, so the stored type is the subclass's fixed value, not
        // the note_type that setNote recorded.
        note.note_type = getReminderId();
        note.capture_ts = getModifiedDate();

        note.src = getSrc();
        note.state = getAttachmentCount();
        note.retry_count = getPriority();

        note.divid = getDivId();

        note.systemIsDeleted = isSystemIsDeleted();
        note.systemCreatedAt = getRemindDate();
        note.systemUpdatedAt = getSystemUpdatedAt();
        note.systemCreatedBy = getAuthor();
        note.systemUpdatedBy = getSystemUpdatedBy();

        note.response_text = getResponseText();
        note.total_count = getWordCount();
        note.read_count = getPageCount();
        note.positive_count = getPositiveCount();
        note.neutral_count = getNeutralCount();
        note.negative_count = getNegativeCount();
        note.user_upvote_response = getLineCount();
        note.upvote_count = getCharCount();
        note.recipient_read_ts = getSharedDate();
        // is_user_questioned is written as 1 only when the loaded value was exactly 1. A loaded
        // value of 2, for example, is written back as 0.
        note.is_user_questioned = isPinned() ? 1 : 0;
        note.user_questioned_count = getSyncStatus();
        note.bitmap_resolution = getBitmapResolution();
        note.fb_share_status = getColor();
        note.schedulestate = getVersion();
        note.schedulets = getCreatedDate();

        // The returned Note is the object this instance holds. Later setter calls reach it only
        // when getNote runs again, and getSubType reads its mmtype directly.
        return note;
    }

    @Override
    public void setNote(Note note) {
        // The argument is stored without being copied. A null Note throws NullPointerException at
        // the first field read below.
        this.note = note;

        this.setMessageId(note.id);
        this.setLocalId(note.local_id);
        this.setComposerId(note.composer_id);
        this.setTitle(note.title);
        this.setMessage(note.message);
        setTags(note.tags);
        this.setSyncStatus(note.read_status);
        this.setChannelId(note.channel_id);
        this.setRecipientId(note.recipient_id);

        this.setMessageType(note.mtype);
        this.setNoteStatus(note.note_status);
        // systemCreatedAt fills both createdAt, returned by getDueDate, and systemCreatedAt,
        // returned by getRemindDate. Only the second is written back.
        this.setCreatedAt(note.systemCreatedAt);
        this.setNoteDeliveryTs(note.note_delivery_ts);
        // setCreatedDate stores note_read_ts in noteReadTs, which getNoteReadTs returns.
        this.setCreatedDate(note.note_read_ts);
        this.setNoteType(note.note_type);
        this.setCaptureTs(note.capture_ts);

        this.setSrc(note.src);
        // setColor stores state as attachmentCount, and setReminderId stores retry_count as
        // retryCount, which getPriority returns.
        this.setColor(note.state);
        setReminderId(note.retry_count);

        this.setDivId(note.divid);

        this.setSystemIsDeleted(note.systemIsDeleted);

        this.setSystemCreatedBy(note.systemCreatedBy);
        this.setSystemUpdatedBy(note.systemUpdatedBy);
        this.setSystemCreatedAt(note.systemCreatedAt);
        this.setSystemUpdatedAt(note.systemUpdatedAt);

        this.setResponseText(note.response_text);
        this.setTotalCount(note.total_count);
        this.setReadCount(note.read_count);
        this.setPositiveCount(note.positive_count);
        this.setNegativeCount(note.negative_count);
        this.setNeutralCount(note.neutral_count);
        // setPriority stores user_upvote_response for getLineCount, and setVersion stores
        // upvote_count for getCharCount.
        this.setPriority(note.user_upvote_response);
        setVersion(note.upvote_count);
        this.setRecipientReadTs(note.recipient_read_ts);
        this.setUserQuestionedCount(note.user_questioned_count);
        // setIndex stores is_user_questioned as userQuestioned, which isPinned compares with 1.
        this.setIndex(note.is_user_questioned);
        this.setBitmapResolution(note.bitmap_resolution);
        this.setFbShareStatus(note.fb_share_status);
        this.setColorTag(note.schedulestate);
        this.setScheduleTs(note.schedulets);
    }

    /**
     * Returns null, not an empty list, when tags is null or empty. Splitting is on each comma with
     * no trimming, so "a, b" gives [a, " b"].
     */
    @Override
    public ArrayList<String> getTags() {

        if (tags == null || tags.isEmpty()) {
            return null;
        }

        String[] array = TextUtils.split(tags, ",");

        return new ArrayList<>(Arrays.asList(array));
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTagString() {
        return tags;
    }

    @Override
    public boolean isArchived() {
        return pinned;
    }

    @Override
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public int getAttachmentCount() {
        return attachmentCount;
    }

    @Override
    public void setColor(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    @Override
    public String getFolderName() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getLink() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    @Override
    public String getOwnerName() {
        return composerId;
    }

    public void setComposerId(String composerId) {
        this.composerId = composerId;
    }

    @Override
    public String getLocation() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public String getSummary() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getNoteStatus() {
        return noteStatus;
    }

    public void setNoteStatus(int noteStatus) {
        this.noteStatus = noteStatus;
    }

    public Date getNoteDeliveryTs() {
        return noteDeliveryTs;
    }

    public void setNoteDeliveryTs(Date noteDeliveryTs) {
        this.noteDeliveryTs = noteDeliveryTs;
    }

    public Date getNoteReadTs() {
        return noteReadTs;
    }

    @Override
    public void setCreatedDate(Date noteReadTs) {
        this.noteReadTs = noteReadTs;
    }

    @Override
    public Date getModifiedDate() {
        return captureTs;
    }

    public void setCaptureTs(Date captureTs) {
        this.captureTs = captureTs;
    }

    public int getSrc() {
        return src;
    }

    public void setSrc(int src) {
        this.src = src;
    }

    public String getDivId() {
        return divId;
    }

    public void setDivId(String divId) {
        this.divId = divId;
    }

    public boolean isSystemIsDeleted() {
        return systemIsDeleted;
    }

    public void setSystemIsDeleted(boolean systemIsDeleted) {
        this.systemIsDeleted = systemIsDeleted;
    }

    public String getSystemUpdatedBy() {
        return systemUpdatedBy;
    }

    public void setSystemUpdatedBy(String systemUpdatedBy) {
        this.systemUpdatedBy = systemUpdatedBy;
    }

    @Override
    public String getAuthor() {
        return systemCreatedBy;
    }

    public void setSystemCreatedBy(String systemCreatedBy) {
        this.systemCreatedBy = systemCreatedBy;
    }

    public Date getSystemUpdatedAt() {
        return systemUpdatedAt;
    }

    public void setSystemUpdatedAt(Date systemUpdatedAt) {
        this.systemUpdatedAt = systemUpdatedAt;
    }

    @Override
    public Date getRemindDate() {
        return systemCreatedAt;
    }

    public void setSystemCreatedAt(Date systemCreatedAt) {
        this.systemCreatedAt = systemCreatedAt;
    }

    /**
     * Forwards each event unchanged to the web socket client obtained from the application
     * instance.
     */
    @Override
    public void onFetchEvent(ServerFetchEvent event) {
        UoloWebSocketClient.getInstance((App) App.getInstance()).onServerFetch(event);
    }

    /**
     * Does nothing here. getNote calls it before copying fields, and CheckListNoteObject overrides
     * it to write its items into message.
     */
    public void prepareForSave() {//checklistNote
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    @Override
    public int getWordCount() {
        return totalCount;
    }

    public void setTotalCount(int total_count) {
        this.totalCount = total_count;
    }

    @Override
    public int getPageCount() {
        return readCount;
    }

    public void setReadCount(int read_count) {
        this.readCount = read_count;
    }

    public int getPositiveCount() {
        return positiveCount;
    }

    public void setPositiveCount(int positive_count) {
        this.positiveCount = positive_count;
    }

    public int getNegativeCount() {
        return negativeCount;
    }

    public void setNegativeCount(int negative_count) {
        this.negativeCount = negative_count;
    }

    public int getNeutralCount() {
        return neutralCount;
    }

    public void setNeutralCount(int neutral_count) {
        this.neutralCount = neutral_count;
    }

    @Override
    public int getLineCount() {
        return userUpvoteResponse;
    }

    @Override
    public void setPriority(int user_upvote_response) {
        this.userUpvoteResponse = user_upvote_response;
    }

    @Override
    public int getCharCount() {
        return upvoteCount;
    }

    @Override
    public void setVersion(int upvoteCount) {
        this.upvoteCount = upvoteCount;
    }

    @Override
    public Date getSharedDate() {
        return recipientReadTs;
    }

    public void setRecipientReadTs(Date recipient_read_ts) {
        this.recipientReadTs = recipient_read_ts;
    }

    @Override
    public boolean isFavorite() {
        return selected;
    }

    /**
     * isFavorite and setLocked share the selected flag, which is kept only in memory and logged on
     * every set.
     */
    @Override
    public void setLocked(boolean selected) {
        UoloLogger.info("GenericNoteObject", "setSelected " + selected);
        this.selected = selected;
    }

    @Override
    public void setIndex(int is_user_questioned) {
        this.userQuestioned = is_user_questioned;
    }

    /**
     * Returns userQuestionedCount, which is saved as user_questioned_count. It is not the
     * read_status value that setSyncStatus sets.
     */
    @Override
    public int getSyncStatus() {
        return userQuestionedCount;
    }

    public void setUserQuestionedCount(int user_questioned_count) {
        this.userQuestionedCount = user_questioned_count;
    }

    @Override
    public boolean isPinned() {
        return userQuestioned == 1;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String recorderPath) {
        this.extraText = recorderPath;
    }

    public String getAuxText() {
        return auxText;
    }

    public void setAuxText(String auxText) {
        this.auxText = auxText;
    }

    @Override
    public int getPriority() {
        return retryCount;
    }

    @Override
    public void setReminderId(int retry_count) {
        this.retryCount = retry_count;
    }

    /**
     * fbShareStatus is set by both setFbShareStatus and setOrder, and getNote stores it as
     * fb_share_status.
     */
    @Override
    public int getColor() {
        return fbShareStatus;
    }

    @Override
    public void setOrder(int fb_share_status) {
        this.fbShareStatus = fb_share_status;
    }

    public String getBitmapResolution() {
        return bitmapResolution;
    }

    public void setBitmapResolution(String bitmap_resolution) {
        this.bitmapResolution = bitmap_resolution;
    }

    /**
     * Expects "width,height": "640,480" gives 480 here and 640 from getWidth. A null or empty
     * value gives 0. A value without a comma throws ArrayIndexOutOfBoundsException, and a part
     * that is not a plain integer, such as " 480", throws NumberFormatException.
     */
    public int getHeight() {
        if (TextUtils.isEmpty(bitmapResolution)) {
            return 0;
        } else {
            height = Integer.parseInt(bitmapResolution.split(",")[1]);
        }

        return height;
    }

    public int getWidth() {
        if (TextUtils.isEmpty(bitmapResolution)) {
            return 0;
        } else {
            // Reads the part before the first comma and also leaves the result in width.
            width = Integer.parseInt(bitmapResolution.split(",")[0]);
        }

        return width;
    }
}
