/*
 * Lays out the scrolling child below the app bar as the base behavior does, and also shifts it up
 * while a Snackbar is shown.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

public class MultiScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {

    public MultiScrollingBehavior() {
        super();
    }

    public MultiScrollingBehavior(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout || dependency instanceof Snackbar.SnackbarLayout; //give support to Snackbar as well.
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            return super.onDependentViewChanged(parent, child, dependency);
        } else {
            // Moves the child up by the visible part of the snackbar: height 48 at translation 0
            // gives -48, and a fully slid-out snackbar gives 0. The min means the child never
            // moves down.
            child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
            return true;
        }
    }

}
