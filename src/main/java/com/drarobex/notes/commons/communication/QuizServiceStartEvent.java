/*
 * Event object that only carries one QuizUploaderObject, supplied to the constructor and exposed
 * as a public field.
 */
package com.drarobex.notes.commons.communication;

import com.drarobex.notes.commons.database.model.quiz.QuizUploaderObject;

public class QuizServiceStartEvent {

    public QuizUploaderObject quizUploaderObject;

    public QuizServiceStartEvent(QuizUploaderObject quizUploaderObject) {
        this.quizUploaderObject = quizUploaderObject;
    }
}
