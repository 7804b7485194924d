package com.drarobex.notes.views.revealanim;

import android.view.animation.Interpolator;

/**
 * A circular reveal of a view inside a RevealAnimator layout, made by
 * ViewAnimationUtils.createReveal: the platform reveal from API 21 (SupportAnimatorLollipop), an
 * animated clip radius before that (SupportAnimatorPreL). An animator runs once; clone gives a
 * fresh one of the same reveal and reverse one that runs it backwards. Neither copies the
 * listeners.
 */
public abstract class SupportAnimator {

    protected final RevealAnimator target;
    protected final RevealAnimator.RevealInfo revealInfo;

    /**
     * Takes the reveal geometry the layout holds now (createReveal has just set it).
     */
    SupportAnimator(RevealAnimator target) {
        this(target, target.getRevealInfo());
    }

    SupportAnimator(RevealAnimator target, RevealAnimator.RevealInfo revealInfo) {
        this.target = target;
        this.revealInfo = revealInfo;
    }

    public abstract void start();

    public abstract void setDuration(int duration);

    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void addListener(AnimatorListener listener);

    public abstract void cancel();

    /**
     * A new, not yet started animator for the same reveal, with the same duration and
     * interpolator.
     */
    @Override
    public abstract SupportAnimator clone();

    /**
     * A new, not yet started animator that runs the reveal from its end radius back to its start
     * radius, with the same duration and interpolator.
     */
    public abstract SupportAnimator reverse();

    public interface AnimatorListener {

        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }
}
