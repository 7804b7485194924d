/*
 * Wraps one stored Channel record and keeps a list of note objects for it, with the newest note at
 * index 0 and the oldest at the end, ordered by due date. updateFromChannel copies the record's
 * fields and builds the admin and subscriber user lists, and loadNotes then fills the list from
 * NoteRepository; loadNotes looks up each note's owner in subscriberUsers, so updateFromChannel
 * must run first. fetchNewerNotes grows the list at the head and fetchOlderNotes returns the next
 * page past the tail. mergeNote, updateNote and the insert methods edit the same list in place.
 * getChannel writes the fields back into the record, and release frees the repositories.
 */
package com.drarobex.notes.notechannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.ChannelRepository;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.communication.ServerFetchEvent;
import com.drarobex.notes.commons.database.model.Channel;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.notechannel.NoteChannelInterface;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.database.user.UserList;
import com.drarobex.notes.commons.interfaces.ServerFetchRequest;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Subclasses override getChannelType and mergeNote, and getChannel reads the type through the
 * overridable getter.
 */
public class GenericChannelObject implements NoteChannelInterface
{
    private String channelName;
    private String channelId;
    private String channelKey;
    private String createdBy;
    private String profilePicLocalPath;
    private String profilePicUrl;
    /**
     * Shared with callers: getNoteObjects and getLoadedNotes return this same list, so changes
     * made by callers change this object's state.
     */
    protected ArrayList<NoteObjectInterface> noteObjects;
    protected ArrayList<String> subscriberIds;
    protected UserList subscriberUsers;
    protected ArrayList<String> adminIds;
    protected UserList adminUsers;
    /**
     * Stays -1 until updateFromChannel copies a type from a non-null Channel.
     */
    protected int channelType = -1;
    private String uniqueCode;
    private boolean autoApproval;
    protected final Context context;
    private NoteRepository noteRepository;
    private ChannelRepository channelRepository;
    /**
     * Only the second constructor or the setter assign it; every repository query passes it, so
     * after the first constructor the queries get null.
     */
    private String currentUserId =null;
    private Channel channel;
    private String description;
    private boolean showMembers;
    /**
     * Raw comma-separated id strings as stored on the Channel; initSubscribers reads
     * adminListText, so it must be set before initSubscribers runs.
     */
    private String subscriberListText;
    private String adminListText;
    private String divId;
    private boolean systemDeleted;
    private String systemCreatedBy;
    private String systemUpdatedBy;
    private Date systemCreatedAt;
    private Date systemUpdatedAt;
    private boolean watermarkEnabled;
    private String watermarkText;
    private boolean groupDeleted;
    private Bitmap bitmap;
    private int commType;

    /**
     * Loads only the single most recent note; callers page further with fetchOlderNotes or
     * getNoteObjects.
     */
    public GenericChannelObject(final Context context, final Channel channel)
    {
        this.context = context;
        updateFromChannel(channel);
        loadNotes(1);
    }

    /**
     * Reads the channel from the database by id, then loads one note. If that yields nothing,
     * loadLatestNote queries again with a limit of 1.
     */
    public GenericChannelObject(final Context c, final String cid, final String userId)
    {
        context = c;
        channelId = cid;
        currentUserId = userId;
        channelRepository = new ChannelRepository(context);
        channel = channelRepository.getChannelById(channelId);

        updateFromChannel(channel);

        loadNotes(1);
        if (noteObjects.isEmpty())
            loadLatestNote();
    }

    public String getChannelId()
    {
        return channelId;
    }

    public void setChannelId(String channelId)
    {
        this.channelId = channelId;
    }

    public String getChannelName()
    {
        return channelName;
    }

    public void setChannelName(String channelName)
    {
        this.channelName = channelName;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    /**
     * Adds up to 10 notes that are newer than the note at index 0, and passes a null since-date
     * when the list is empty. Each new note goes to the head of the list.
     */
    public void fetchNewerNotes()
    {
        UoloLogger.info("GenericChannelObject","add recent notes");
        if (noteObjects==null)
            noteObjects = new ArrayList<>();

        List<Note> notes;

        if (noteObjects.size() < 1)
            notes = noteRepository.queryNotesSince(getChannelId(), 10, getCurrentUserId(), null);
        else
        {
            UoloLogger.info("GenericChannelObject","ts: " + DateUtils.formatDate(noteObjects.get(0).getDueDate(), "yyyy-MM-dd HH:mm:ss"));
            notes = noteRepository.queryNotesSince(getChannelId(), 10, getCurrentUserId(), noteObjects.get(0).getDueDate());
        }

        UoloLogger.info("GenericChannelObject","new notes: " + String.valueOf(notes.size()));

        //go through the list in reverse
        for (int i = notes.size() - 1; i >= 0; i--)
        {
            Note note = notes.get(i);

            NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
            // containsNote skips notes that are already loaded, such as one that shares the
            // boundary due date used as the query cursor.
            if (n != null && !containsNote(n))
            {
                n.setUser(subscriberUsers.findUser(n.getOwnerName()));
                UoloLogger.info("GenericChannelObject","add :" + n.getSubtitle());
                noteObjects.add(0, n);
            }
        }
    }

    /**
     * A linear scan that treats getFolderName as the note id, so the cost grows with the number of
     * notes loaded.
     */
    public boolean containsNote(NoteObjectInterface note)
    {
        String noteId = note.getFolderName();

        for (NoteObjectInterface testNote : noteObjects)
        {
            if (testNote.getFolderName().equals(noteId))
                return true;
        }

        return false;
    }


    /**
     * When 4 or fewer notes are loaded, the list is cleared and reloaded with up to 10 of the most
     * recent notes. Any notes that were merged or inserted are then replaced by what the
     * repository holds. For example, 3 loaded notes become at most 10.
     */
    public ArrayList<NoteObjectInterface> getNoteObjects()
    {
        if (noteObjects.size()<=4)
        {
            loadNotes(10);
        }

        return noteObjects;
    }

    public int getChannelType()
    {
        return channelType;
    }

    public void setChannelType(int channelType)
    {
        this.channelType = channelType;
    }

    public void prependNote(NoteObjectInterface n)
    {
        noteObjects.add(0,n);
    }

    /**
     * Reuses the record passed to updateFromChannel, or creates one, and overwrites its fields
     * from this object's getters. A subclass override such as getChannelType therefore decides the
     * stored type.
     */
    @Override
    public Channel getChannel() {
        if (channel == null)
            channel = new Channel();
        channel.isgroupdelted = isGroupDeleted();
        channel.id = getChannelId();
        channel.name = getChannelName();
        channel.created_by = getCreatedBy();
        channel.subscribers = getSubscribersString();
        channel.admins = getAdminsString();
        channel.type = getChannelType();
        channel.comm_type = getCommType();
        channel.auto_approval = isAutoApproval();
        channel.unique_code = getUniqueCode();
        channel.description = getDescription();
        channel.divid = getDivId();
        channel.systemIsDeleted = isSystemDeleted();
        channel.systemCreatedBy = getSystemCreatedBy();
        channel.systemUpdatedBy = getSystemUpdatedBy();
        channel.systemCreatedAt = getSystemCreatedAt();
        channel.systemUpdatedAt = getSystemUpdatedAt();
        channel.profile_pic_url = getProfilePicUrl();
        channel.profile_pic_local_path = getProfilePicLocalPath();
        channel.watermark_enabled = isWatermarkEnabled();
        channel.watermark_text = getWatermarkText();
        channel.show_members = isShowMembers();

        return channel;
    }

    /**
     * A null channel returns at once, leaving every field as it was.
     */
    public void updateFromChannel(Channel ch)
    {
        channel = ch;
        if (channel == null)
            return;

        setChannelId(ch.id);
        setGroupDeleted(ch.isgroupdelted);
        setChannelType(ch.type);
        setChannelName(ch.name);
        setUniqueCode(ch.unique_code);
        setChannelKey(ch.channel_id);
        setCommType(ch.comm_type);
        setAutoApproval(ch.auto_approval);
        setSubscriberListText(ch.subscribers);
        setAdminListText(ch.admins);
        setCreatedBy(ch.created_by);
        setDivId(ch.divid);
        setSystemDeleted(ch.systemIsDeleted);
        setSystemCreatedBy(ch.systemCreatedBy);
        setSystemCreatedAt(ch.systemCreatedAt);
        setSystemUpdatedBy(ch.systemUpdatedBy);
        setSystemUpdatedAt(ch.systemUpdatedAt);
        setProfilePicUrl(ch.profile_pic_url);
        setProfilePicLocalPath(ch.profile_pic_local_path);
        setWatermarkEnabled(ch.watermark_enabled);
        setWatermarkText(ch.watermark_text);
        description = ch.description;

        initAdmins(ch.admins);
        initSubscribers(ch.subscribers);

        setShowMembers(ch.show_members);
    }

    /**
     * Clears the list and refills it with up to limit of the most recent notes, in the order the
     * repository returns them. Notes that cannot be built into an object are logged and skipped.
     */
    private void loadNotes(long limit)
    {
        UoloLogger.info("GenericChannelObject","retrieve recent messages");
        if (noteObjects != null)
            noteObjects.clear();
        else
            noteObjects = new ArrayList<>();

        if (noteRepository == null)
            noteRepository = new NoteRepository(context);

        List<Note> notes = noteRepository.queryRecentNotes(getChannelId(), limit, currentUserId);

        if (notes!=null)
        {
            UoloLogger.info("GenericChannelObject", "query size = " + String.valueOf(notes.size()));
            for (Note note : notes)
            {

                NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
                if (n == null)
                {
                    UoloLogger.error("GenericChannelObject","null note");
                    continue;
                }

                n.setUser(subscriberUsers.findUser(n.getOwnerName()));
                noteObjects.add(n);
            }
        } else
        {
            UoloLogger.error("GenericChannelObject","query returned null");
        }
    }

    /**
     * Appends one note, the most recent, to the end of the list without clearing it. The
     * constructor calls it only when the list is empty.
     */
    public void loadLatestNote()
    {
        if (noteRepository == null)
            noteRepository = new NoteRepository(context);

        if (noteObjects == null)
            noteObjects = new ArrayList<>();

        List<Note> notes = noteRepository.queryRecentNotes(getChannelId(), 1, currentUserId);

        if (notes != null && notes.size() > 0)
        {
            final Note note = notes.get(0);

            NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
            if (n == null)
                return;

            n.setUser(subscriberUsers.findUser(n.getOwnerName()));
            noteObjects.add(n);
        } else
        {
            UoloLogger.error("GenericChannelObject", "query returned null");
        }
    }

    public UserList getSubscriberUsers() {
        return subscriberUsers;
    }

    public ArrayList<String> getSubscriberIds() {
        return subscriberIds;
    }

    public void setSubscriberIds(ArrayList<String> subscriberIds) {
        this.subscriberIds = subscriberIds;
    }

    /**
     * Splits the comma-separated ids into a mutable list and builds a UserList from them. The
     * UserList hands server fetch requests to the app's web socket client. An empty string gives
     * no subscribers.
     */
    public void initSubscribers(final String ids)
    {
        final String[] subscriberArray = TextUtils.split(ids, ",");
        // Copied into an ArrayList because Arrays.asList returns a fixed-size view.
        subscriberIds = new ArrayList<>(Arrays.asList(subscriberArray));

        subscriberUsers = new UserList(context, subscriberIds, new ServerFetchRequest()
        {
            @Override
            public void onFetchEvent(ServerFetchEvent event)
            {
                if (context != null) {
                    App app = (App) GenericChannelObject.this.context.getApplicationContext();
                    UoloWebSocketClient client = UoloWebSocketClient.getInstance(app);
                    client.onServerFetch(event);
                }
            }
        });

        //set admin flag on subscriber
        for (int i = 0; i < subscriberUsers.size(); i++) {
            if (adminListText != null) {
                if (Arrays.asList(TextUtils.split(adminListText, ",")).contains(subscriberUsers.get(i).getUserId())) {
                    subscriberUsers.get(i).setSynced(true);
                }
            }
        }
    }

    /**
     * When ids is null, adminIds and adminUsers keep their earlier values, which are null on the
     * first call.
     */
    public void initAdmins(final String ids)
    {
        if(ids!=null) {
            final String[] adminArray = TextUtils.split(ids, ",");
            adminIds = new ArrayList<String>(Arrays.asList(adminArray));

            adminUsers = new UserList(context, adminIds, new ServerFetchRequest() {
                @Override
                public void onFetchEvent(ServerFetchEvent event) {
                    App app = (App) context.getApplicationContext();
                    UoloWebSocketClient client = UoloWebSocketClient.getInstance(app);
                    client.onServerFetch(event);
                }
            });
        }
    }

    /**
     * The reverse of the split in initSubscribers: [u1,u2] becomes "u1,u2".
     */
    public String getSubscribersString()
    {
        String ids = TextUtils.join(",", subscriberIds);

        return ids;
    }

    public String getAdminsString()
    {
        String ids = TextUtils.join(",", adminIds);

        return ids;
    }

    public ArrayList<String> getAdminIds()
    {
        return adminIds;
    }

    public void setAdminIds(ArrayList<String> adminIds)
    {
        this.adminIds = adminIds;
    }

    /**
     * Reloads as many of the newest notes as are loaded now. With 25 loaded, the 25 newest replace
     * the list; an empty list passes 0.
     */
    public void refreshNotes()
    {
        loadNotes(noteObjects != null ? noteObjects.size() : 1);
    }

    /**
     * Returns up to 10 notes older than the last loaded note without adding them. The caller must
     * insert them, for example with insertNotes at size(). An empty list starts from the 10 most
     * recent instead.
     */
    public ArrayList<NoteObjectInterface> fetchOlderNotes()
    {
        if (noteRepository == null)
            noteRepository = new NoteRepository(context);

        List<Note> notes;

        ArrayList<NoteObjectInterface> newItems = new ArrayList<>();//list of new items to return but not yet added

        if (!noteObjects.isEmpty())
        {
            final NoteObjectInterface lastNote = noteObjects.get(noteObjects.size() - 1);
            notes = noteRepository.queryOlderNotes(getChannelId(), lastNote.getDueDate(), 10, currentUserId);
        }
        else
            notes = noteRepository.queryRecentNotes(getChannelId(), 10, currentUserId);

        // Only logs the current tail. On an empty list get(-1) throws IndexOutOfBoundsException,
        // and the catch logs it.
        try
        {
            UoloLogger.info("GenericChannelObject", "last note uid: " + noteObjects.get(noteObjects.size() - 1).getFolderName());
            UoloLogger.info("GenericChannelObject", "last note timestamp: " + noteObjects.get(noteObjects.size() - 1).getDueDate());
        } catch (Exception ex)
        {
            UoloLogger.info("GenericChannelObject", ex.toString());
        }

        if (notes != null)
        {
            UoloLogger.info("GenericChannelObject", "query size = " + String.valueOf(notes.size()));
            for (Note note : notes)
            {
                boolean foundNote = false;
                //check if note exists
                for (int i = noteObjects.size()-1; i >= 0; i--)
                {
                    if (note.id.equals(noteObjects.get(i).getFolderName()))
                    {
                        foundNote = true;
                        break;
                    }
                }

                if (foundNote)
                {
                    UoloLogger.error("GenericChannelObject", "duplicate note: " + note.id);
                    continue;
                }
                NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
                if (n == null) {
                    UoloLogger.error("GenericChannelObject", "noteObject is null");
                    UoloLogger.error("GenericChannelObject", "title: " + note.title);
                    continue;
                }

                n.setUser(subscriberUsers.findUser(n.getOwnerName()));
                newItems.add(n);
            }
        }

        return newItems;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public String getProfilePicUrl()
    {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl)
    {
        this.profilePicUrl = profilePicUrl;
    }

    public String getProfilePicLocalPath()
    {
        return profilePicLocalPath;
    }

    public void setProfilePicLocalPath(String profilePicLocalPath)
    {
        this.profilePicLocalPath = profilePicLocalPath;
    }

    /**
     * Returns the index of the loaded note whose folder name equals note.local_id, after giving it
     * the note with state set to 1. Otherwise it builds a new object, prepends it and returns 0.
     * It returns -1 when the note belongs to another channel or cannot be built.
     */
    public int mergeNote(Note note)
    {
        if (!note.channel_id.equals(getChannelId()))
        {
            UoloLogger.error("GenericChannelObject", "different channel. don't add");
            return -1;
        }
        for (int i = 0; i < noteObjects.size(); i++)
        {
            NoteObjectInterface n = noteObjects.get(i);
            if (n.getFolderName().equals(note.local_id))
            {
                note.state = 1;
                n.setNote(note);
                return i;
            }
        }

        //add new note
        NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
        if (n == null)
            return -1;

        n.setUser(subscriberUsers.findUser(n.getOwnerName()));
        prependNote(n);

        return 0;
    }

    /**
     * Returns 1 after rebuilding the matching note from the repository in place, -1 when the
     * repository has no such note or it cannot be built, and 0 when uid is not loaded. It relies
     * on noteRepository, which both constructors create through loadNotes.
     */
    public int updateNote(String uid)
    {
        for (int i = 0; i < noteObjects.size(); i++)
        {
            if (noteObjects.get(i).getFolderName().equals(uid))
            {
                Note note = noteRepository.getNoteById(uid);
                if (note == null)
                    return -1;

                NoteObjectInterface n = AppNoteUtils.createNoteObject(context, note);
                if (n == null)
                    return -1;

                noteObjects.set(i, n);
                return 1;
            }
        }

        return 0;
    }

    /**
     * Builds a fresh list from the repository in the same order as the loaded notes and leaves
     * this.noteObjects unchanged; the local name hides the field. Each new object's locked flag
     * comes from the old object's isFavorite. Entries that throw or cannot be built are dropped
     * silently.
     */
    public ArrayList<NoteObjectInterface> reloadNoteObjects()
    {
        ArrayList<NoteObjectInterface> noteObjects = new ArrayList<>();
        for (int i = 0; i < this.noteObjects.size(); i++)
        {
            try
            {
                NoteObjectInterface n = this.noteObjects.get(i);
                Note note = noteRepository.getNoteById(n.getFolderName());
                NoteObjectInterface newNote = AppNoteUtils.createNoteObject(context, note);
                if (newNote == null)
                    continue;

                newNote.setLocked(n.isFavorite());

                noteObjects.add(newNote);
            } catch (Exception ex)
            {
            }
        }

        return noteObjects;
    }

    /**
     * Valid indexes run from 0 to size() inclusive; size() appends to the end.
     */
    public boolean insertNote(NoteObjectInterface n, int index)
    {
        if (index < 0 || index > noteObjects.size())
        {
            return false;
        }

        noteObjects.add(index, n);

        return true;
    }

    public boolean insertNotes(ArrayList<NoteObjectInterface> notes, int index)
    {
        if (index < 0 || index > noteObjects.size())
        {
            return false;
        }

        // Returns false when notes is empty, because addAll reports whether the list changed.
        return noteObjects.addAll(index, notes);
    }

    /**
     * Returns the live list without the small-list reload that getNoteObjects performs.
     */
    public ArrayList<NoteObjectInterface> getLoadedNotes()
    {
        return noteObjects;
    }

    /**
     * Passing the list from getLoadedNotes leaves it empty: it is the same object, so clear
     * empties the source before addAll.
     */
    public void replaceNotes(ArrayList<NoteObjectInterface> notes)
    {
        noteObjects.clear();
        noteObjects.addAll(notes);
    }

    /**
     * Clears the notes, closes the note repository, releases the channel database and resets the
     * subscriber users.
     */
    public void release()
    {
        if (noteObjects != null)
            noteObjects.clear();

        if (noteRepository != null)
            noteRepository.close();

        if (channelRepository != null)
            channelRepository.releaseDatabase();

        if (subscriberUsers != null)
            subscriberUsers.reset();
    }

    public boolean isShowMembers() {
        return showMembers;
    }

    public void setShowMembers(boolean showMembers) {
        this.showMembers = showMembers;
    }

    public String getDisplayName()
    {
        return channelName;
    }

    public String getDescription() {
        return description;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public int getCommType() {
        return commType;
    }

    public void setCommType(int commType) {
        this.commType = commType;
    }

    public boolean isAutoApproval() {
        return autoApproval;
    }

    public void setAutoApproval(boolean autoApproval) {
        this.autoApproval = autoApproval;
    }

    public void setSubscriberListText(String subscriberListText) {
        this.subscriberListText = subscriberListText;
    }

    public void setAdminListText(String adminListText) {
        this.adminListText = adminListText;
    }

    public String getDivId() {
        return divId;
    }

    public void setDivId(String divId) {
        this.divId = divId;
    }

    public boolean isSystemDeleted() {
        return systemDeleted;
    }

    public void setSystemDeleted(boolean systemDeleted) {
        this.systemDeleted = systemDeleted;
    }

    public String getSystemCreatedBy() {
        return systemCreatedBy;
    }

    public void setSystemCreatedBy(String systemCreatedBy) {
        this.systemCreatedBy = systemCreatedBy;
    }

    public String getSystemUpdatedBy() {
        return systemUpdatedBy;
    }

    public void setSystemUpdatedBy(String systemUpdatedBy) {
        this.systemUpdatedBy = systemUpdatedBy;
    }

    public Date getSystemCreatedAt() {
        return systemCreatedAt;
    }

    public void setSystemCreatedAt(Date systemCreatedAt) {
        this.systemCreatedAt = systemCreatedAt;
    }

    public Date getSystemUpdatedAt() {
        return systemUpdatedAt;
    }

    public void setSystemUpdatedAt(Date systemUpdatedAt) {
        this.systemUpdatedAt = systemUpdatedAt;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isWatermarkEnabled() {
        return watermarkEnabled;
    }

    public void setWatermarkEnabled(boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    public boolean isGroupDeleted() {
        return groupDeleted;
    }

    public void setGroupDeleted(boolean groupDeleted) {
        this.groupDeleted = groupDeleted;
    }
}
