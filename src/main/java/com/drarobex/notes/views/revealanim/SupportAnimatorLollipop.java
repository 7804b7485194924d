/*
 * Wraps a platform circular-reveal Animator. The wrapper forwards duration, interpolator, start
 * and cancel to it, and adapts caller listeners to the platform listener interface. Every instance
 * adds its own end listener, which tells the layout to drop the reveal. A start pushes this
 * wrapper's geometry to the layout first. Clone and reverse build a brand-new platform reveal from
 * the stored geometry, because the old animator cannot be reused.
 */
package com.drarobex.notes.views.revealanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * SupportAnimator over the platform circular reveal (android.view.ViewAnimationUtils, API 21 and
 * up). A platform reveal can be started only once, so clone and reverse build new ones from the
 * reveal geometry.
 */
public class SupportAnimatorLollipop extends SupportAnimator {

    private final Animator animator;

    /**
     * Reads the geometry from the layout at construction time, so the layout must already hold the
     * reveal info.
     */
    public SupportAnimatorLollipop(Animator animator, RevealAnimator target) {
        super(target);
        this.animator = animator;
        notifyEnd();
    }

    /**
     * Used only by create, which supplies the geometry itself, possibly with swapped radii.
     */
    private SupportAnimatorLollipop(Animator animator, RevealAnimator target, RevealAnimator.RevealInfo revealInfo) {
        super(target, revealInfo);
        this.animator = animator;
        notifyEnd();
    }

    /**
     * Tells the layout when the reveal is over, as the RevealFinished listeners do before API 21.
     */
    private void notifyEnd() {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On the platform, cancel also ends the animator, so a cancelled reveal clears the
                // layout's state here too.
                if (target != null) {
                    target.onRevealAnimationEnd();
                }
            }
        });
    }

    @Override
    public void start() {
        // Re-sets the geometry on start, so a clone or reverse made earlier puts its own radii
        // back on the layout before running.
        if (target != null && revealInfo != null) {
            target.setRevealInfo(revealInfo);
        }
        animator.start();
    }

    @Override
    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public void addListener(final AnimatorListener listener) {
        // A null listener is silently ignored.
        if (listener == null) {
            return;
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public SupportAnimator clone() {
        return create(revealInfo);
    }

    @Override
    public SupportAnimator reverse() {
        return create(revealInfo.reversed());
    }

    private SupportAnimator create(RevealAnimator.RevealInfo info) {
        // The target is held weakly. If the view has been collected, or the info has no reference
        // at all, no new reveal can be built.
        View view = info.getTarget();
        if (view == null) {
            throw new IllegalStateException("The revealed view is gone");
        }
        Animator fresh = android.view.ViewAnimationUtils.createCircularReveal(
                view, info.centerX, info.centerY, info.startRadius, info.endRadius);
        fresh.setDuration(animator.getDuration());
        TimeInterpolator interpolator = animator.getInterpolator();
        // A null interpolator is not copied, so the fresh animator keeps its own default.
        if (interpolator != null) {
            fresh.setInterpolator(interpolator);
        }
        // The new wrapper has only its own end listener; listeners added by callers to this one do
        // not carry over.
        return new SupportAnimatorLollipop(fresh, target, info);
    }
}
