/*
 * Binds the activity's back_button view to onBackButtonPressed through a debouncing click
 * listener. unbind clears the listener and both references and may run only once.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drarobex.dave.baba.vidyalaya.R;

public class StudentProfileActivity_ViewBinding implements Unbinder {
  private StudentProfileActivity target;

  private View backButtonView;

  @UiThread
  public StudentProfileActivity_ViewBinding(StudentProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when back_button is absent from source; the string names the bound
    // method for that error.
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onBackButtonPressed'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonPressed();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is nulled first, so a second call fails here instead of touching the cleared
    // view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
