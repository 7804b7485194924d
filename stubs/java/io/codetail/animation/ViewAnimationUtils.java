/*
 * Stand-in for io.codetail's ViewAnimationUtils (CircularReveal, com.github.ozodrukh), a library
 * no registry serves. It wraps the platform's circular reveal
 * (android.view.ViewAnimationUtils.createCircularReveal) in a SupportAnimator.
 */
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
