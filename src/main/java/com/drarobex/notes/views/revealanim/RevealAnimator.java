package com.drarobex.notes.views.revealanim;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.util.FloatProperty;

import java.lang.ref.WeakReference;

/**
 * Implemented by a layout that can run a circular reveal of one of its children: it keeps the
 * reveal's geometry and, while a reveal runs, clips that child to a circle of the current radius.
 * ViewAnimationUtils.createReveal needs the revealed view's parent to be one. From API 21 the
 * platform reveal does the clipping itself and the layout only keeps the geometry; below that the
 * radius is animated through CLIP_RADIUS and one of the RevealFinished listeners ends the clip.
 */
public interface RevealAnimator {

    /**
     * The radius of the running reveal, animatable with a nineoldandroids ObjectAnimator.
     */
    RevealRadius CLIP_RADIUS = new RevealRadius();

    /**
     * Sets the reveal about to run. Below API 21 the layout clips info's view to the reveal
     * radius from now until onRevealAnimationEnd; from API 21 the platform clips.
     */
    void setRevealInfo(RevealInfo info);

    RevealInfo getRevealInfo();

    /**
     * Sets the current clip radius and redraws the revealed view.
     */
    void setRevealRadius(float radius);

    float getRevealRadius();

    /**
     * The reveal has ended or was cancelled: the revealed view is drawn unclipped again.
     */
    void onRevealAnimationEnd();

    /**
     * Where a reveal starts, the radii it runs between and the view it reveals (held weakly so a
     * layout that outlives its screen does not keep the view).
     */
    class RevealInfo {
        public final int centerX;
        public final int centerY;
        public final float startRadius;
        public final float endRadius;
        public final WeakReference<View> target;

        public RevealInfo(int centerX, int centerY, float startRadius, float endRadius, WeakReference<View> target) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.target = target;
        }

        /**
         * The revealed view, or null once it has been collected.
         */
        public View getTarget() {
            return target == null ? null : target.get();
        }

        /**
         * The same reveal run the other way, from endRadius back to startRadius.
         */
        public RevealInfo reversed() {
            return new RevealInfo(centerX, centerY, endRadius, startRadius, target);
        }
    }

    /**
     * CLIP_RADIUS: reads and writes the layout's reveal radius.
     */
    class RevealRadius extends FloatProperty<RevealAnimator> {

        RevealRadius() {
            super("revealRadius");
        }

        @Override
        public void setValue(RevealAnimator object, float value) {
            object.setRevealRadius(value);
        }

        @Override
        public Float get(RevealAnimator object) {
            return object.getRevealRadius();
        }
    }

    /**
     * Ends the layout's clip when the radius animation ends or is cancelled (below API 14, where
     * views have no layers).
     */
    class RevealFinishedGingerbread implements Animator.AnimatorListener {
        protected final WeakReference<RevealAnimator> revealAnimator;

        public RevealFinishedGingerbread(RevealAnimator target) {
            this.revealAnimator = new WeakReference<>(target);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            RevealAnimator target = revealAnimator.get();
            if (target != null) {
                target.onRevealAnimationEnd();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        protected View revealedView() {
            RevealAnimator target = revealAnimator.get();
            if (target == null || target.getRevealInfo() == null) {
                return null;
            }
            return target.getRevealInfo().getTarget();
        }
    }

    /**
     * API 14 to 17: canvas clipping to a path is not hardware accelerated, so the revealed view is
     * drawn in a software layer while the reveal runs and gets its own layer type back afterwards.
     */
    class RevealFinishedIceCreamSandwich extends RevealFinishedGingerbread {
        private int originalLayerType = View.LAYER_TYPE_NONE;
        private View layeredView;

        public RevealFinishedIceCreamSandwich(RevealAnimator target) {
            super(target);
        }

        protected int revealLayerType() {
            return View.LAYER_TYPE_SOFTWARE;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            View view = revealedView();
            if (view != null) {
                layeredView = view;
                originalLayerType = view.getLayerType();
                view.setLayerType(revealLayerType(), null);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (layeredView != null) {
                layeredView.setLayerType(originalLayerType, null);
                layeredView = null;
            }
            super.onAnimationEnd(animation);
        }
    }

    /**
     * API 18 and up: path clipping works on hardware layers, so the revealed view is drawn in a
     * hardware layer during the reveal.
     */
    class RevealFinishedJellyBeanMr2 extends RevealFinishedIceCreamSandwich {

        public RevealFinishedJellyBeanMr2(RevealAnimator target) {
            super(target);
        }

        @Override
        protected int revealLayerType() {
            return View.LAYER_TYPE_HARDWARE;
        }
    }
}
