/*
 * Slides a view down off screen or back into place by changing its vertical translation, either
 * animated or at once. If the view has not been laid out yet (height 0), the change is put off
 * until its next pre-draw pass and then forced through.
 */
package com.drarobex.notes.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class ScrollAnimatorHelper {
    private View view;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Starts true, which assumes the view begins on screen with no translation.
     */
    private boolean visible = true;

    public ScrollAnimatorHelper(View view) {
        this.view = view;
    }

    public void show(boolean animate) {
        setVisible(true, animate, false);
    }

    public void hide(boolean animate) {
        setVisible(false, animate, false);
    }

    public void setVisible(final boolean visible, final boolean animate, final boolean skipDeferredDraw) {
        // skipDeferredDraw bypasses the equality check, because the deferred pass runs after
        // this.visible has already been updated.
        if (this.visible != visible || skipDeferredDraw) {
            this.visible = visible;
            int height = view.getHeight();
            // A height of 0 means the view has not been measured, so the offset would be wrong;
            // the change waits for the pre-draw pass instead.
            if (height == 0 && !skipDeferredDraw) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The observer is fetched again because the one captured earlier may
                            // no longer be alive when the callback runs.
                            ViewTreeObserver currentVto = view.getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                currentVto.removeOnPreDrawListener(this);
                            }
                            setVisible(visible, animate, true);
                            return true;
                        }
                    });
                    // Nothing is applied now; the pre-draw callback makes the change. If the
                    // observer is not alive, the code falls through and uses height 0.
                    return;
                }
            }
            // Hiding moves the view down by its height plus its bottom margin, so a 56 px view
            // with a 16 px margin moves 72 px and fully leaves the bottom edge.
            int translationY = visible ? 0 : height + getViewBottomMargin();
            if (animate) {
                ViewPropertyAnimator.animate(view).setInterpolator(interpolator).setDuration(200L).translationY((float) translationY);
            } else {
                ViewHelper.setTranslationY(view, translationY);
            }
        }
    }

    /**
     * Only MarginLayoutParams carry a bottom margin; any other layout params count as 0.
     */
    private int getViewBottomMargin() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        }
        return 0;
    }
}
