/*
 * Tints a drawable in place by multiplying its colours with the given color, and returns the same
 * instance.
 */
package com.drarobex.notes.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class ViewUtils {
	public static Drawable tintDrawable(Drawable drawable, int color) {
		drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		return drawable;
	}
}
