/*
 * Binds the three views of a QuizOptionsAdapter.ViewHolder to its fields by resource id, and
 * clears them again on unbind. ButterKnife's findRequiredViewAsType fails with the quoted field
 * name if a view is missing or has a different type.
 */
package com.drarobex.notes.ui.quiz;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.drarobex.dave.baba.vidyalaya.R;

public class QuizOptionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private QuizOptionsAdapter.ViewHolder target;

  @UiThread
  public QuizOptionsAdapter$ViewHolder_ViewBinding(QuizOptionsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.optionText = Utils.findRequiredViewAsType(source, R.id.option_text, "field 'optionText'", TextView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.option_root, "field 'rootLayout'", LinearLayout.class);
    target.optionImage = Utils.findRequiredViewAsType(source, R.id.option_image, "field 'optionImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    QuizOptionsAdapter.ViewHolder target = this.target;
    // A second unbind call finds target already null and returns, so unbinding more than once is
    // harmless.
    if (target == null) {
      return;
    }
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.optionText = null;
    target.rootLayout = null;
    target.optionImage = null;
  }
}
