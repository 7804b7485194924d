/*
 * Stand-in for io.codetail's SupportAnimator (CircularReveal, com.github.ozodrukh), a library no
 * registry serves. A circular reveal of a view from one radius to another; started, it runs the
 * platform's android.view.ViewAnimationUtils.createCircularReveal Animator with the duration,
 * interpolator and listeners set here. reverse() gives the same reveal from the end radius back
 * to the start radius.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SupportAnimator {

    private final View target;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private final List<AnimatorListener> listeners = new ArrayList<>();
    private Interpolator interpolator;
    private int duration = -1;

    SupportAnimator(View target, int centerX, int centerY, float startRadius, float endRadius) {
        this.target = target;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void addListener(AnimatorListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** A new animator going from this one's end radius back to its start radius. */
    public SupportAnimator reverse() {
        SupportAnimator reversed = new SupportAnimator(target, centerX, centerY, endRadius, startRadius);
        reversed.interpolator = interpolator;
        reversed.duration = duration;
        return reversed;
    }

    public void start() {
        Animator animator = android.view.ViewAnimationUtils.createCircularReveal(
                target, centerX, centerY, startRadius, endRadius);
        if (duration >= 0) {
            animator.setDuration(duration);
        }
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        final List<AnimatorListener> toCall = new ArrayList<>(listeners);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener listener : toCall) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (AnimatorListener listener : toCall) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (AnimatorListener listener : toCall) {
                    listener.onAnimationCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (AnimatorListener listener : toCall) {
                    listener.onAnimationRepeat();
                }
            }
        });
        animator.start();
    }

    public interface AnimatorListener {

        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }
}
