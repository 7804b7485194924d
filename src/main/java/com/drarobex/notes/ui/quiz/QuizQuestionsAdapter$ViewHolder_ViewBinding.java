/*
 * Binds a QuizQuestionsAdapter.ViewHolder's two views, the item root and the number text, from the
 * inflated item by id, and fails if either one is missing. unbind clears those references and the
 * holder; a second call finds the holder null and returns at once.
 */
package com.drarobex.notes.ui.quiz;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarobex.dave.baba.vidyalaya.R;

public class QuizQuestionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private QuizQuestionsAdapter.ViewHolder holder;

  @UiThread
  public QuizQuestionsAdapter$ViewHolder_ViewBinding(QuizQuestionsAdapter.ViewHolder holder, View source) {
    this.holder = holder;

    holder.backGround = Utils.findRequiredViewAsType(source, R.id.question_root, "field 'backGround'", LinearLayout.class);
    holder.questionNumber = Utils.findRequiredViewAsType(source, R.id.question_number, "field 'questionNumber'", TextView.class);
  }

  @Override
  public void unbind() {
    QuizQuestionsAdapter.ViewHolder holder = this.holder;
    if (holder == null) {
      return;
    }
    this.holder = null;

    holder.backGround = null;
    holder.questionNumber = null;
  }
}
