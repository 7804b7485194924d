/*
 * Wraps a bitmap as a Drawable that scales it into its bounds with dithering and filtering. The
 * intrinsic and minimum sizes are fixed from the bitmap when the drawable is built. A null bitmap
 * gives 0 sizes and draws nothing.
 */
package com.drarobex.notes.views.photozoom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * <p>
 * A basic container to hold a bitmap and apply it to a canvas. This drawable
 * will initialize its paint object to enable dithering and filtering.
 * </p>
 */
public class FastBitmapDrawable extends Drawable {
    protected Paint paint;
    protected Bitmap bitmap;
    protected int intrinsicHeight;
    protected int intrinsicWidth;

    public FastBitmapDrawable(Bitmap b) {
        bitmap = b;
        if (bitmap != null) {
            intrinsicWidth = bitmap.getWidth();
            intrinsicHeight = bitmap.getHeight();
        } else {
            // With no bitmap, layout sees a 0 by 0 drawable.
            intrinsicHeight = intrinsicWidth = 0;
        }

        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap is skipped, because drawing one throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            final Rect bounds = getBounds();
            if (!bounds.isEmpty()) {
                // A null source rectangle means the whole bitmap, scaled to fill the bounds.
                canvas.drawBitmap(bitmap, null, bounds, paint);
            } else {
                // With empty bounds, the bitmap is drawn unscaled at the canvas origin.
                canvas.drawBitmap(bitmap, 0, 0, paint);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent whatever the bitmap holds, so callers never treat it as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter are stored on the one shared paint and apply to every later
        // draw.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getMinimumWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getMinimumHeight() {
        return intrinsicHeight;
    }

}
