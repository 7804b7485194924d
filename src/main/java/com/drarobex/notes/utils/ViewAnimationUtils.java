/*
 * Builds a circular reveal animation for a view whose parent implements RevealAnimator, stores the
 * reveal centre and radii on that parent, and wraps the animator in a SupportAnimator. On API 21
 * and up the platform circular reveal is used. Below that, the parent's clip radius is animated
 * with NineOldAndroids, with a finish listener picked by API level. A no-op listener base and a
 * dp-to-pixel helper are also provided.
 */
package com.drarobex.notes.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.drarobex.notes.views.revealanim.RevealAnimator;
import com.drarobex.notes.views.revealanim.SupportAnimator;
import com.drarobex.notes.views.revealanim.SupportAnimatorLollipop;
import com.drarobex.notes.views.revealanim.SupportAnimatorPreL;

import java.lang.ref.WeakReference;

public class ViewAnimationUtils {
	private static final boolean lollipopOrLater = android.os.Build.VERSION.SDK_INT >= 21;



	@TargetApi(21)
	public static SupportAnimator createReveal(View view, int cx, int cy, float start, float end) {

		if(!(view.getParent() instanceof RevealAnimator)){
			throw new IllegalArgumentException("View must be inside RevealFrameLayout or RevealLinearLayout.");
		}

		RevealAnimator revealLayout = (RevealAnimator) view.getParent();
		// The view is held through a WeakReference, so the parent's reveal info does not by itself
		// keep the view alive.
		RevealAnimator.RevealInfo revealInfo = new RevealAnimator.RevealInfo(cx,cy,start,end,new WeakReference<View>(view));
		revealLayout.setRevealInfo(revealInfo);


		if(lollipopOrLater) {
			return new SupportAnimatorLollipop(android.view.ViewAnimationUtils.createCircularReveal(view, cx, cy, start, end),revealLayout);
		} else {
			
			// Animates the parent's CLIP_RADIUS property from start to end in place of the
			// platform reveal.
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(revealLayout, RevealAnimator.CLIP_RADIUS,start, end);

			Animator.AnimatorListener animatorListener = createRevealListener(revealLayout);
			objectAnimator.addListener(animatorListener);
			return new SupportAnimatorPreL(objectAnimator,revealLayout);
		}

	}
	
	private static Animator.AnimatorListener createRevealListener(RevealAnimator revealLayout) {
		if(android.os.Build.VERSION.SDK_INT>= 18) {
			return new RevealAnimator.RevealFinishedJellyBeanMr2(revealLayout);
		} else if(Build.VERSION.SDK_INT>= 14) {
			return new RevealAnimator.RevealFinishedIceCreamSandwich(revealLayout);
		} else {
			return new RevealAnimator.RevealFinishedGingerbread(revealLayout);
		}
	}

	/**
	 * Gives empty implementations of all four callbacks, so subclasses override only the ones they
	 * need.
	 */
	public static class SimpleAnimationListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {

		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

	/**
	 * The density-scaled result is truncated toward zero: 3 dp at density 1.5 gives 4.5 and
	 * returns 4.
	 */
	public static int dpToPx(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
