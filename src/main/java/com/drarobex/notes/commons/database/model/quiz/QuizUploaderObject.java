/*
 * Tracks one pending quiz upload by note id, with its retry count, last attempt time and an
 * in-process flag. It is built either from a ServerRequest plus a Context, or from an id and a
 * data string. getNote loads the note through NoteRepository and parses its message as Quiz JSON
 * into quiz. Equality and hashing use the id alone.
 */
package com.drarobex.notes.commons.database.model.quiz;

import android.content.Context;

import com.google.gson.Gson;
import com.drarobex.notes.commons.database.Data.NoteRepository;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.ServerRequest;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Date;

public class QuizUploaderObject implements Comparable<QuizUploaderObject> {

    private static final String TAG = "QuizUploaderObject";
    Context context;

    /**
     * Copies id, numTries and lastTryTS from the request, and data stays null; only this
     * constructor sets context, which getNote needs.
     */
    public QuizUploaderObject(ServerRequest serverreq, Context context) {
        this.context = context;
        this.id = serverreq.id;
        this.numTries = serverreq.numTries;
        this.lastTryTS = serverreq.lastTryTS;
    }

    public QuizUploaderObject(String id, String str) {
        this.id = id;
        this.data = str;
    }

    private String id;
    private String data = null;

    private int numTries;
    /**
     * Defaults to one hour before creation (1000 * 60 * 60 = 3,600,000 ms earlier) when no request
     * supplies a value.
     */
    private Date lastTryTS = new Date(new Date().getTime() - 1000 * 60 * 60);
    private boolean inProcess = false;

    private Note note;

    private Quiz quiz;

    public Quiz getQuiz() {
        return quiz;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }

    public Note getNote() {
        // Reloads the note from the repository on every call and replaces quiz with a fresh parse
        // of its message.
        this.note = new NoteRepository(context).getNoteById(this.id);
        this.quiz = new Gson().fromJson(this.note.message, Quiz.class);
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getNumTries() {
        return numTries;
    }

    public void setNumTries(int numTries) {
        this.numTries = numTries;
    }

    public Date getLastTryTS() {
        return lastTryTS;
    }

    public void setLastTryTS(Date lastTryTS) {
        this.lastTryTS = lastTryTS;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    @Override
    public int compareTo(QuizUploaderObject another) {
        // Every pair compares as equal, so ordering by this gives no priority among uploads.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QuizUploaderObject)) {
            return false;
        }
        UoloLogger.info(TAG, "abcd " + getId() + " " + ((QuizUploaderObject) o).getId());
        return this.getId().compareTo(((QuizUploaderObject) o).getId()) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal objects hash alike; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

}
