/*
 * ButterKnife view binding for QuizSummaryActivity: the constructor looks up each annotated view
 * id inside the given root view and assigns the result to the matching field of the activity, and
 * unbind sets those fields back to null. The string passed with each lookup names the field and
 * appears in the error raised when the id is absent or the view has another type. Binding has to
 * happen before the activity touches any of these fields.
 */
package com.drarobex.notes.ui.quiz;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarobex.dave.baba.vidyalaya.R;

public class QuizSummaryActivity_ViewBinding implements Unbinder {
    private QuizSummaryActivity target;

    /**
     * findRequiredViewAsType throws instead of returning null, so a layout lacking one of these
     * ids fails at bind time rather than on first use.
     */
    @UiThread
    public QuizSummaryActivity_ViewBinding(QuizSummaryActivity target, View source) {
        this.target = target;

        target.correctPercentTextView = Utils.findRequiredViewAsType(source, R.id.correct, "field 'correctPercentTextView'", TextView.class);
        target.incorrectPercentTextView = Utils.findRequiredViewAsType(source, R.id.incorrect, "field 'incorrectPercentTextView'", TextView.class);
        target.unAttemptedPercentTextView = Utils.findRequiredViewAsType(source, R.id.unAttempted, "field 'unAttemptedPercentTextView'", TextView.class);
        target.scoreTextView = Utils.findRequiredViewAsType(source, R.id.percentageScore, "field 'scoreTextView'", TextView.class);
        target.performanceMsg = Utils.findRequiredViewAsType(source, R.id.performanceMsg, "field 'performanceMsg'", TextView.class);
        target.totalTextView = Utils.findRequiredViewAsType(source, R.id.total_questions, "field 'totalTextView'", TextView.class);
        target.correctTextView = Utils.findRequiredViewAsType(source, R.id.correct_answers, "field 'correctTextView'", TextView.class);
        target.incorrectTextView = Utils.findRequiredViewAsType(source, R.id.incorrect_answers, "field 'incorrectTextView'", TextView.class);
        target.unAttemptedTextView = Utils.findRequiredViewAsType(source, R.id.unattempted_questions, "field 'unAttemptedTextView'", TextView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, com.veldeto.smartparent.R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Clearing this.target first makes a second unbind call throw, so the fields are released
        // once only.
        QuizSummaryActivity target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.correctPercentTextView = null;
        target.incorrectPercentTextView = null;
        target.unAttemptedPercentTextView = null;
        target.scoreTextView = null;
        target.performanceMsg = null;
        target.totalTextView = null;
        target.correctTextView = null;
        target.incorrectTextView = null;
        target.unAttemptedTextView = null;
        target.toolbar = null;
    }
}
