/*
 * Wraps a quiz note whose message text is JSON for a Quiz, parsed once with Gson in the
 * constructor. A parse failure is logged and leaves quiz null, and getSubtitle then returns an
 * empty string instead of the quiz title. getReminderId reports type 9.
 */
package com.drarobex.notes.noteobject;

import android.content.Context;

import com.google.gson.Gson;
import com.drarobex.notes.commons.database.model.Note;
import com.drarobex.notes.commons.database.model.quiz.Quiz;
import com.drarobex.notes.commons.database.noteobject.NoteObjectInterface;
import com.drarobex.notes.commons.utils.UoloLogger;

public class QuizNoteObject extends GenericNoteObject implements NoteObjectInterface {

    private Quiz quiz;

    public QuizNoteObject(Context context, Note message) {
        super(message);
        // The message must be non-null, since its fields are read for logging before any parsing.
        UoloLogger.info("QuizNoteObject","message note id :: "+message.id);
        UoloLogger.info("QuizNoteObject","message note type :: "+message.note_type);
        UoloLogger.info("QuizNoteObject","message note title :: "+message.title);
        UoloLogger.info("QuizNoteObject","message note message :: "+message.message);
        UoloLogger.info("QuizNoteObject", "message "+message.message);
        try {
            // Gson returns null for a null message without throwing, so quiz can be null even when
            // no exception is caught.
            quiz = new Gson().fromJson(message.message, Quiz.class);
        }catch (Exception e){
            UoloLogger.error("QuizNoteObject","Unable to parse message "+e.getLocalizedMessage()+" "+e.toString());
        }
        UoloLogger.info("QuizNoteObject","is message is null "+(quiz==null));
    }

    @Override
    public String getSubtitle() {
        if (quiz!=null){
            return quiz.getTitle();
        }
        return "";
    }

    /**
     * May be null when the message did not parse, so callers must check.
     */
    public Quiz getQuiz() {
        return quiz;
    }

    @Override
    public int getReminderId() {
        return 9;
    }
}
