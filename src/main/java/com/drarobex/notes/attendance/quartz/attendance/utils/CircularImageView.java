/*
 * Clips the image view's drawing to a circle: onSizeChanged rebuilds a path centred in the padded
 * content area with radius half its shorter side, and onDraw draws through that clip. Until a size
 * arrives the path is empty and drawing is unclipped.
 */
package com.drarobex.notes.attendance.quartz.attendance.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The round picture of a class or student in the attendance lists: an ImageView whose content is
 * clipped to the circle that fits inside its padding.
 */
public class CircularImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ImageView's default FIT_CENTER would leave empty bands inside the circle for non-square
        // pictures; any other scale type is kept.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        clipPath.reset();
        // E.g. 100x80 with padding 10: content 80x60, centre (50,40), radius 30; padding larger
        // than the view gives radius 0.
        clipPath.addCircle(getPaddingLeft() + contentWidth / 2f, getPaddingTop() + contentHeight / 2f,
                Math.max(Math.min(contentWidth, contentHeight) / 2f, 0f), Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Restoring to this save count removes the clip before later drawing on the shared canvas.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
