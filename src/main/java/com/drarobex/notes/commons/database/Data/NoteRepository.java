package com.drarobex.notes.commons.database.Data;

import android.content.Context;
import android.text.TextUtils;

import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.DateUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Note table access through ORMLite. Like the other repositories, each method catches its own
 * SQL errors and reports failure by its return value (0 or null).
 */
public class NoteRepository {

    private static final String TAG = "NoteRepository";

    /**
     * A failed send is resent automatically while retry_count is at most this.
     */
    private static final int MAX_AUTO_RESENDS = 3;

    private Dao<Note, String> noteDao;
    private DatabaseManager databaseManager = new DatabaseManager();
    private Context context;

    public NoteRepository(Context context) {
        this.context = context;
        try {
            this.noteDao = databaseManager.getHelper(context).getNoteDao();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException NoteRepository", e);
        }
    }

    /**
     * Null when no note has this id.
     */
    public Note getNoteById(String id) {
        try {
            return noteDao.queryForId(id);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNoteById", e);
        }
        return null;
    }

    public int updateNote(Note note) {
        try {
            return noteDao.update(note);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException updateNote", e);
        }
        return 0;
    }

    /**
     * Notes of the channel created before the given time.
     */
    public long countOldNotes(String channelId, Date before) {
        try {
            Where<Note, String> where = noteDao.queryBuilder().where();
            whereChannel(where, channelId);
            where.lt("systemCreatedAt", before);
            return where.and(2).countOf();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException countOldNotes", e);
        }
        return 0;
    }

    /**
     * Stores the note, replacing a stored row with the same id (callers re-store notes under a new
     * id after deleting the old row, and re-store unchanged ones). Returns the rows changed, 0 on
     * failure.
     */
    public int insertNote(Note note) {
        if (note == null || note.id == null) {
            return 0;
        }
        try {
            return noteDao.createOrUpdate(note).getNumLinesChanged();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException insertNote", e);
        }
        return 0;
    }

    public int deleteNote(Note note) {
        if (note == null || note.id == null) {
            return 0;
        }
        try {
            return noteDao.deleteById(note.id);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException deleteNote", e);
        }
        return 0;
    }

    /**
     * The note composed on this device with this local id. Until the server acknowledges a note
     * its id is its local id, so a row whose id matches is taken when no local_id matches. Null
     * when neither is stored.
     */
    public Note getNoteByLocalId(String localId) {
        if (localId == null) {
            return null;
        }
        try {
            Note note = noteDao.queryBuilder().where().eq("local_id", arg(localId)).queryForFirst();
            if (note == null) {
                note = noteDao.queryForId(localId);
            }
            return note;
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNoteByLocalId", e);
        }
        return null;
    }

    /**
     * Writes back a note object's current state (RSVP answer, colour, checklist, ...).
     */
    public int updateNoteObject(NoteObjectInterface noteObject) {
        if (noteObject == null) {
            return 0;
        }
        return updateNote(noteObject.getNote());
    }

    /**
     * Deletes the notes behind these objects (their folder name is the note id).
     */
    public int deleteNoteObjects(List<NoteObjectInterface> noteObjects) {
        if (noteObjects == null || noteObjects.isEmpty()) {
            return 0;
        }
        List<String> ids = new ArrayList<>();
        for (NoteObjectInterface noteObject : noteObjects) {
            if (noteObject != null && noteObject.getFolderName() != null) {
                ids.add(noteObject.getFolderName());
            }
        }
        try {
            return ids.isEmpty() ? 0 : noteDao.deleteIds(ids);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException deleteNoteObjects", e);
        }
        return 0;
    }

    /**
     * Saves only where the note's media lives on this device (mmpath_local) and its size
     * (bitmap_resolution, "width,height"), leaving the rest of the stored row as it is.
     */
    public int updateMediaPath(Note note) {
        if (note == null || note.id == null) {
            return 0;
        }
        try {
            UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
            updateBuilder.updateColumnValue("mmpath_local", arg(note.mmpath_local));
            updateBuilder.updateColumnValue("bitmap_resolution", arg(note.bitmap_resolution));
            updateBuilder.where().eq("id", arg(note.id));
            return updateBuilder.update();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException updateMediaPath", e);
        }
        return 0;
    }

    public int updateFbShareStatus(String noteId, int status) {
        if (noteId == null) {
            return 0;
        }
        try {
            UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
            updateBuilder.updateColumnValue("fb_share_status", arg(status));
            updateBuilder.where().eq("id", arg(noteId));
            return updateBuilder.update();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException updateFbShareStatus", e);
        }
        return 0;
    }

    /**
     * Records whether the "message not delivered" warning was shown for this note, on the row and
     * on the passed note.
     */
    public int updateNotifyFlag(Note note, boolean notified) {
        if (note == null || note.id == null) {
            return 0;
        }
        note.isNotify = notified;
        try {
            UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
            updateBuilder.updateColumnValue("isNotify", arg(notified));
            updateBuilder.where().eq("id", arg(note.id));
            return updateBuilder.update();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException updateNotifyFlag", e);
        }
        return 0;
    }

    /**
     * Notes composed here that the server has not acknowledged yet (state STATE_DRAFT), oldest
     * first. Their local_id is the composing time in milliseconds.
     */
    public List<Note> getPendingNotes() {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            queryBuilder.where().eq("state", arg(Note.STATE_DRAFT)).and().isNotNull("local_id");
            queryBuilder.orderBy("local_id", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getPendingNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * Marks every unread note of the channel read now (read_status 1, note_read_ts now) and
     * pending sync (STATE_UPDATE_PENDING), for getNotesForUpdate to send. True when the update
     * ran, even if nothing was unread; false on a database error.
     */
    public boolean markAllNotesRead(String channelId) {
        if (channelId == null) {
            return false;
        }
        return markRead(channelId);
    }

    /**
     * markAllNotesRead(String) for every channel.
     */
    public boolean markAllNotesRead() {
        return markRead(null);
    }

    private boolean markRead(String channelId) {
        try {
            UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
            updateBuilder.updateColumnValue("read_status", arg(1));
            updateBuilder.updateColumnValue("state", arg(Note.STATE_UPDATE_PENDING));
            updateBuilder.updateColumnValue("note_read_ts", arg(new Date()));
            Where<Note, String> where = updateBuilder.where();
            where.eq("read_status", arg(2));
            if (channelId != null) {
                whereChannel(where, channelId);
                where.and(2);
            }
            int updated = updateBuilder.update();
            UoloLogger.info(TAG, "marked read: " + updated);
            return true;
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException markAllNotesRead", e);
        }
        return false;
    }

    /**
     * Notes read here whose read time the server has not taken yet (STATE_UPDATE_PENDING), of one
     * channel, or of all channels for a null or empty id.
     */
    public List<Note> getNotesForUpdate(String channelId) {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            where.eq("state", arg(Note.STATE_UPDATE_PENDING));
            if (!TextUtils.isEmpty(channelId)) {
                whereChannel(where, channelId);
                where.and(2);
            }
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNotesForUpdate", e);
        }
        return new ArrayList<>();
    }

    public List<String> getNoteIds(String channelId) {
        List<String> ids = new ArrayList<>();
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            where.and(whereChannelShown(where, channelId, null));
            queryBuilder.selectColumns("id");
            for (Note note : queryBuilder.query()) {
                ids.add(note.id);
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNoteIds", e);
        }
        return ids;
    }

    public long countNotesByComposer(String userId) {
        if (userId == null) {
            return 0;
        }
        try {
            return noteDao.queryBuilder().where().eq("composer_id", arg(userId)).countOf();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException countNotesByComposer", e);
        }
        return 0;
    }

    /**
     * The channel's notes created at or before the given time, which clearing a chat removes
     * (unlike countOldNotes, a note created exactly then is included).
     */
    public List<Note> getOldNotesForChannel(String channelId, Date upTo) {
        if (channelId == null || upTo == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            whereChannel(where, channelId);
            where.le("systemCreatedAt", arg(upTo));
            where.and(2);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getOldNotesForChannel", e);
        }
        return new ArrayList<>();
    }

    /**
     * Deletes the notes getOldNotesForChannel gives.
     */
    public int deleteOldNotes(String channelId, Date upTo) {
        if (channelId == null || upTo == null) {
            return 0;
        }
        try {
            DeleteBuilder<Note, String> deleteBuilder = noteDao.deleteBuilder();
            Where<Note, String> where = deleteBuilder.where();
            whereChannel(where, channelId);
            where.le("systemCreatedAt", arg(upTo));
            where.and(2);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException deleteOldNotes", e);
        }
        return 0;
    }

    /**
     * Deletes all notes of a channel the user has left or was removed from.
     */
    public int deleteNotesInChannel(String channelId) {
        if (channelId == null) {
            return 0;
        }
        try {
            DeleteBuilder<Note, String> deleteBuilder = noteDao.deleteBuilder();
            whereChannel(deleteBuilder.where(), channelId);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException deleteNotesInChannel", e);
        }
        return 0;
    }

    /**
     * Notes composed here that were never acknowledged and whose automatic resends are used up
     * (retry_count above 3): the main screen withdraws them from the server when it closes.
     */
    public List<Note> getUnsentNoteIds() {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            queryBuilder.where().eq("state", arg(Note.STATE_DRAFT)).and().gt("retry_count", arg(MAX_AUTO_RESENDS));
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getUnsentNoteIds", e);
        }
        return new ArrayList<>();
    }

    /**
     * Deletes the notes getUnsentNoteIds gives: unsent and no longer pending a resend. Notes still
     * being resent are kept.
     */
    public int deleteNotesNotPending() {
        try {
            DeleteBuilder<Note, String> deleteBuilder = noteDao.deleteBuilder();
            deleteBuilder.where().eq("state", arg(Note.STATE_DRAFT)).and().gt("retry_count", arg(MAX_AUTO_RESENDS));
            return deleteBuilder.delete();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException deleteNotesNotPending", e);
        }
        return 0;
    }

    /**
     * The channel's image (note type 3) and video (8) notes that have a local file, newest first.
     */
    public List<Note> getMediaNotes(String channelId) {
        return getNotesWithLocalFile(channelId, 3, 8);
    }

    /**
     * The channel's PDF (note type 7) and other document (10) notes that have a local file, newest
     * first.
     */
    public List<Note> getDocumentNotes(String channelId) {
        return getNotesWithLocalFile(channelId, 7, 10);
    }

    private List<Note> getNotesWithLocalFile(String channelId, int firstType, int secondType) {
        if (channelId == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            whereChannel(where, channelId);
            where.in("note_type", arg(firstType), arg(secondType));
            where.isNotNull("mmpath_local");
            where.ne("mmpath_local", arg(""));
            where.and(4);
            queryBuilder.orderBy("systemCreatedAt", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getNotesWithLocalFile", e);
        }
        return new ArrayList<>();
    }

    /**
     * The newest shown note of each channel_id (a note scheduled for later is not shown yet).
     */
    public List<Note> getLatestNotePerChannel() {
        List<Note> latest = new ArrayList<>();
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            queryBuilder.selectColumns("id", "channel_id", "systemCreatedAt");
            whereShown(queryBuilder.where());
            queryBuilder.orderBy("systemCreatedAt", false);
            Set<String> channels = new HashSet<>();
            for (Note row : queryBuilder.query()) {
                // newest first, so the first row of each channel is its latest note
                if (channels.add(row.channel_id)) {
                    Note note = noteDao.queryForId(row.id);
                    if (note != null) {
                        latest.add(note);
                    }
                }
            }
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getLatestNotePerChannel", e);
        }
        return latest;
    }

    /**
     * The newest image notes (note type 3), at most limit of them.
     */
    public List<Note> getRecentPhotoNotes(long limit) {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            queryBuilder.where().eq("note_type", arg(3));
            queryBuilder.orderBy("systemCreatedAt", false).limit(limit);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getRecentPhotoNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * The newest notes of all channels, at most limit of them.
     */
    public List<Note> getRecentNotes(long limit) {
        try {
            return noteDao.queryBuilder().orderBy("systemCreatedAt", false).limit(limit).query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getRecentNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * Notes for the channel that wait for their scheduled time (schedulets still ahead), the
     * soonest first. A note scheduled for several groups lists them all in its channel_id.
     */
    public List<Note> getScheduledNotes(String channelId) {
        if (channelId == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            whereChannel(where, channelId);
            where.isNotNull("schedulets");
            where.gt("schedulets", arg(new Date()));
            where.and(3);
            queryBuilder.orderBy("schedulets", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getScheduledNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * Notes not opened yet (read_status 2), in all channels.
     */
    public int getUnreadCount() {
        try {
            return (int) noteDao.queryBuilder().where().eq("read_status", arg(2)).countOf();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException getUnreadCount", e);
        }
        return 0;
    }

    /**
     * getUnreadCount plus the unread stories of the feed the server last reported
     * (NoteUtils.getFeedUnreadCount); the launcher badge shows this.
     */
    public long getUnreadCountWithFeed() {
        long count = getUnreadCount();
        String feedCount = NoteUtils.getFeedUnreadCount(context);
        if (!TextUtils.isEmpty(feedCount)) {
            try {
                count += Long.parseLong(feedCount.trim());
            } catch (NumberFormatException e) {
                UoloLogger.errorWithException(TAG, "feed unread count " + feedCount, e);
            }
        }
        return count;
    }

    /**
     * Notes of the channel created after since, at most limit, newest first: the ones right after
     * since, so paging forward leaves no gap. With since null, queryRecentNotes. A non-empty tag
     * keeps only notes carrying that tag (see queryRecentNotes).
     */
    public List<Note> queryNotesSince(String channelId, long limit, String tag, Date since) {
        if (since == null) {
            return queryRecentNotes(channelId, limit, tag);
        }
        if (channelId == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            int clauses = whereChannelShown(where, channelId, tag);
            where.gt("systemCreatedAt", arg(since));
            where.and(clauses + 1);
            queryBuilder.orderBy("systemCreatedAt", true).limit(limit);
            List<Note> notes = queryBuilder.query();
            Collections.reverse(notes);
            return notes;
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException queryNotesSince", e);
        }
        return new ArrayList<>();
    }

    /**
     * The channel's latest notes, at most limit, newest first. A group's notes carry its id as
     * channel_id; a one-to-one chat, whose channel id is the other user's id, has notes with
     * channel_id "sender,recipient". A note scheduled for later is left out until its time. The
     * tag filter screen passes a tag (GenericChannelObject hands on its currentUserId, which that
     * screen sets to the tag): a non-empty tag keeps only notes whose tags include it.
     */
    public List<Note> queryRecentNotes(String channelId, long limit, String tag) {
        if (channelId == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            where.and(whereChannelShown(where, channelId, tag));
            queryBuilder.orderBy("systemCreatedAt", false).limit(limit);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException queryRecentNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * The page of the channel's notes before the given time, at most limit, newest first.
     */
    public List<Note> queryOlderNotes(String channelId, Date before, long limit, String tag) {
        if (channelId == null || before == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            int clauses = whereChannelShown(where, channelId, tag);
            where.lt("systemCreatedAt", arg(before));
            where.and(clauses + 1);
            queryBuilder.orderBy("systemCreatedAt", false).limit(limit);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException queryOlderNotes", e);
        }
        return new ArrayList<>();
    }

    /**
     * Notes of all channels whose title, message or tags contain the text (any case), created
     * between from and to inclusive, newest first. An empty text matches every note; a null date
     * leaves that side open.
     */
    public List<Note> searchNotesByText(String text, Date from, Date to) {
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            int clauses = whereTextAndDates(where, text, from, to);
            if (clauses == 0) {
                queryBuilder.setWhere(null);
            } else if (clauses > 1) {
                where.and(clauses);
            }
            queryBuilder.orderBy("systemCreatedAt", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException searchNotesByText", e);
        }
        return new ArrayList<>();
    }

    /**
     * searchNotesByText within one channel, over whole days: from the start of from's day to the
     * end of to's day, as the date pickers give days.
     */
    public List<Note> searchNotesInRange(String channelId, String text, Date from, Date to) {
        if (channelId == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Note, String> queryBuilder = noteDao.queryBuilder();
            Where<Note, String> where = queryBuilder.where();
            int clauses = whereChannelShown(where, channelId, null);
            clauses += whereTextAndDates(where, text, startOfDay(from, 0), startOfDay(to, 1));
            where.and(clauses);
            queryBuilder.orderBy("systemCreatedAt", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException searchNotesInRange", e);
        }
        return new ArrayList<>();
    }

    /**
     * Stores notes received from the server in one transaction. A note already stored is merged
     * with the stored copy (NoteUtils.syncNote) and keeps what was done to it here: its read state
     * and read time, and its downloaded file. Returns the notes that were not stored before, the
     * ones to announce.
     */
    public List<Note> saveNotes(final List<Note> notes) {
        final List<Note> inserted = new ArrayList<>();
        if (notes == null || notes.isEmpty()) {
            return inserted;
        }
        try {
            noteDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Note note : notes) {
                        if (note == null || note.id == null) {
                            continue;
                        }
                        Note stored = noteDao.queryForId(note.id);
                        if (stored == null) {
                            noteDao.create(note);
                            inserted.add(note);
                        } else {
                            NoteUtils.syncNote(note, stored);
                            keepLocalState(note, stored);
                            keepLocalMedia(note, stored);
                            noteDao.update(note);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception saveNotes", e);
        }
        return inserted;
    }

    /**
     * Stores the notes of a full sync (first login) in one transaction, replacing stored rows with
     * the same id. With keepLocalMedia, a note that comes without a local file keeps the file a
     * stored copy already has (mmpath_local, bitmap_resolution), so downloads are not lost.
     */
    public void saveNotesWithMedia(final List<Note> notes, final boolean keepLocalMedia) {
        if (notes == null || notes.isEmpty()) {
            return;
        }
        try {
            noteDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Note note : notes) {
                        if (note == null || note.id == null) {
                            continue;
                        }
                        if (keepLocalMedia) {
                            Note stored = noteDao.queryForId(note.id);
                            if (stored != null) {
                                keepLocalMedia(note, stored);
                            }
                        }
                        noteDao.createOrUpdate(note);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception saveNotesWithMedia", e);
        }
    }

    /**
     * Applies the server's upvote data: items {"id", "opinion" (this user's response),
     * "opinioncount"}; a missing key leaves that column as it is.
     */
    public void updateOpinions(JSONArray opinions) {
        updateFromArray(opinions, new String[]{NoteUtils.JSON_OPINION, NoteUtils.JSON_OPINION_COUNT},
                new String[]{"user_upvote_response", "upvote_count"});
    }

    /**
     * Applies the server's question data: items {"id", "ques" (1 when this user asked),
     * "quescount"}.
     */
    public void updateQuestionCounts(JSONArray questionCounts) {
        updateFromArray(questionCounts, new String[]{NoteUtils.JSON_OUES, NoteUtils.JSON_OUESCOUNT},
                new String[]{"is_user_questioned", "user_questioned_count"});
    }

    /**
     * Applies when the recipient of a one-to-one note read it: items {"id", "indvidrecpreadts"
     * ("yyyy-MM-dd HH:mm:ss")} set recipient_read_ts. Items without a readable time are skipped.
     */
    public void updateReadTimestamps(final JSONArray readTimes) {
        if (readTimes == null || readTimes.length() == 0) {
            return;
        }
        try {
            noteDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < readTimes.length(); i++) {
                        JSONObject item = readTimes.optJSONObject(i);
                        if (item == null || !item.has(NoteUtils.JSON_ID)
                                || TextUtils.isEmpty(item.optString(NoteUtils.JSON_INDIVIDUAL_RECIPIENT_READ_TS))) {
                            continue;
                        }
                        Date readAt;
                        try {
                            readAt = DateUtils.parseDateTime(item.getString(NoteUtils.JSON_INDIVIDUAL_RECIPIENT_READ_TS));
                        } catch (ParseException e) {
                            UoloLogger.errorWithException(TAG, "read time " + item, e);
                            continue;
                        }
                        UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
                        updateBuilder.updateColumnValue("recipient_read_ts", arg(readAt));
                        updateBuilder.where().eq("id", arg(item.getString(NoteUtils.JSON_ID)));
                        updateBuilder.update();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception updateReadTimestamps", e);
        }
    }

    /**
     * Daily housekeeping: drops notes the server marked deleted and scheduled copies whose time
     * passed more than a week ago (the server has delivered those as ordinary notes).
     */
    public int runDailyCleanup() {
        int deleted = 0;
        try {
            DeleteBuilder<Note, String> deleteBuilder = noteDao.deleteBuilder();
            deleteBuilder.where().eq("systemIsDeleted", arg(true));
            deleted += deleteBuilder.delete();

            Calendar weekAgo = Calendar.getInstance();
            weekAgo.add(Calendar.DAY_OF_YEAR, -7);
            deleteBuilder = noteDao.deleteBuilder();
            deleteBuilder.where().isNotNull("schedulets").and().lt("schedulets", arg(weekAgo.getTime()));
            deleted += deleteBuilder.delete();
            UoloLogger.info(TAG, "daily cleanup deleted " + deleted);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException runDailyCleanup", e);
        }
        return deleted;
    }

    /**
     * Empties the notes table (logout). As clearChannels does, the helper is released only when
     * the table was cleared.
     */
    public boolean resetNotes() {
        boolean cleared = databaseManager.getHelper(context).clearTable(Note.class);
        if (cleared) {
            databaseManager.releaseHelper();
        }
        return cleared;
    }

    /**
     * Gives back the database helper this repository took.
     */
    public void close() {
        databaseManager.releaseHelper();
    }

    /**
     * Adds the clauses for the shown notes of a channel (and with a non-empty tag, only those
     * carrying it) and returns how many it added, for the caller's where.and(n).
     */
    private static int whereChannelShown(Where<Note, String> where, String channelId, String tag) throws SQLException {
        whereChannel(where, channelId);
        whereShown(where);
        int clauses = 2;
        if (!TextUtils.isEmpty(tag)) {
            where.raw("instr(',' || lower(tags) || ',', ?) > 0",
                    new SelectArg(SqlType.STRING, "," + tag.trim().toLowerCase(Locale.ROOT) + ","));
            clauses++;
        }
        return clauses;
    }

    /**
     * Adds one clause: the note belongs to the channel. channel_id is a comma list: a group id, or
     * "sender,recipient" for a one-to-one note (whose channel id is the other user's id), or the
     * groups of a scheduled note ("g1,g2,"); the channel's id must be one of its entries.
     */
    private static void whereChannel(Where<Note, String> where, String channelId) throws SQLException {
        where.raw("instr(',' || channel_id || ',', ?) > 0",
                new SelectArg(SqlType.STRING, "," + channelId + ","));
    }

    /**
     * Adds one clause: the note is not waiting for a scheduled time still ahead.
     */
    private static void whereShown(Where<Note, String> where) throws SQLException {
        where.or(where.isNull("schedulets"), where.le("schedulets", arg(new Date())));
    }

    /**
     * Adds the text and date clauses that apply and returns how many it added.
     */
    private static int whereTextAndDates(Where<Note, String> where, String text, Date from, Date to) throws SQLException {
        int clauses = 0;
        if (!TextUtils.isEmpty(text)) {
            String pattern = "%" + text.trim() + "%";
            where.or(where.like("title", arg(pattern)), where.like("message", arg(pattern)), where.like("tags", arg(pattern)));
            clauses++;
        }
        if (from != null) {
            where.ge("systemCreatedAt", arg(from));
            clauses++;
        }
        if (to != null) {
            where.le("systemCreatedAt", arg(to));
            clauses++;
        }
        return clauses;
    }

    /**
     * Midnight starting the given day (daysAhead 0) or, with daysAhead 1, the last millisecond of
     * that day. Null stays null.
     */
    private static Date startOfDay(Date date, int daysAhead) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (daysAhead > 0) {
            calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTime();
    }

    /**
     * For each item {"id", key...}, sets the column of every key present.
     */
    private void updateFromArray(final JSONArray items, final String[] keys, final String[] columns) {
        if (items == null || items.length() == 0) {
            return;
        }
        try {
            noteDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null || !item.has(NoteUtils.JSON_ID)) {
                            continue;
                        }
                        UpdateBuilder<Note, String> updateBuilder = noteDao.updateBuilder();
                        boolean any = false;
                        for (int k = 0; k < keys.length; k++) {
                            if (item.has(keys[k])) {
                                updateBuilder.updateColumnValue(columns[k], arg(item.getInt(keys[k])));
                                any = true;
                            }
                        }
                        if (any) {
                            updateBuilder.where().eq("id", arg(item.getString(NoteUtils.JSON_ID)));
                            updateBuilder.update();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            UoloLogger.errorWithException(TAG, "Exception updateFromArray " + Arrays.toString(columns), e);
        }
    }

    /**
     * A note read here stays read, with its read time and its pending or done sync of that read.
     */
    private static void keepLocalState(Note note, Note stored) {
        if (stored.read_status == 1) {
            note.read_status = 1;
            if (note.note_read_ts == null) {
                note.note_read_ts = stored.note_read_ts;
            }
            if (stored.state == Note.STATE_UPDATE_PENDING || stored.state == Note.STATE_UPDATE_POSTED) {
                note.state = stored.state;
            }
        }
    }

    private static void keepLocalMedia(Note note, Note stored) {
        if (TextUtils.isEmpty(note.mmpath_local) && !TextUtils.isEmpty(stored.mmpath_local)) {
            note.mmpath_local = stored.mmpath_local;
            note.bitmap_resolution = stored.bitmap_resolution;
        }
    }

    private static SelectArg arg(Object value) {
        return new SelectArg(value);
    }
}
