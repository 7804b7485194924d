/*
 * Wraps a nineoldandroids ObjectAnimator that drives the layout's reveal radius. Caller listeners
 * are attached through bridge objects, and each bridge is also recorded. This lets clone and
 * reverse copy the ObjectAnimator with everything else attached to it, then strip out the caller
 * bridges. As in the platform wrapper, start pushes the geometry to the layout first.
 */
package com.drarobex.notes.views.revealanim;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * SupportAnimator before API 21: a nineoldandroids ObjectAnimator on the layout's CLIP_RADIUS,
 * which the layout uses to clip the revealed view (the animator also carries the RevealFinished
 * listener that ends the clip).
 */
public class SupportAnimatorPreL extends SupportAnimator {

    private final ObjectAnimator animator;
    /**
     * Bridges to the callers' listeners, so that clone and reverse can leave them out.
     */
    private final List<Animator.AnimatorListener> callerListeners = new ArrayList<>();

    /**
     * Unlike the platform wrapper, nothing is attached here to end the layout's clip; only
     * listeners already on the given animator do that.
     */
    public SupportAnimatorPreL(ObjectAnimator animator, RevealAnimator target) {
        super(target);
        this.animator = animator;
    }

    private SupportAnimatorPreL(ObjectAnimator animator, RevealAnimator target, RevealAnimator.RevealInfo revealInfo) {
        super(target, revealInfo);
        this.animator = animator;
    }

    @Override
    public void start() {
        // Puts this animator's geometry on the layout, which also resets the layout's radius to
        // this reveal's start radius.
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
        if (listener == null) {
            return;
        }
        Animator.AnimatorListener bridge = new Animator.AnimatorListener() {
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
        };
        // Recording the bridge is what lets create tell caller listeners apart from other
        // listeners on the animator.
        callerListeners.add(bridge);
        animator.addListener(bridge);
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
        // The copy keeps target, duration, interpolator and the RevealFinished listener.
        ObjectAnimator fresh = animator.clone();
        // Only the recorded bridges are removed, so any listener added to the ObjectAnimator
        // directly stays on the copy.
        for (Animator.AnimatorListener bridge : callerListeners) {
            fresh.removeListener(bridge);
        }
        // Replaces the radius range. For a reveal from 0 to 300, reverse produces a copy that runs
        // from 300 back to 0.
        fresh.setFloatValues(info.startRadius, info.endRadius);
        // The new wrapper starts with an empty bridge list.
        return new SupportAnimatorPreL(fresh, target, info);
    }
}
