package com.drarobex.notes.views.revealanim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that can run a circular reveal of one of its children (the attachment picker card
 * of the image and video composers). ViewAnimationUtils.createReveal hands it the reveal; below
 * API 21 it clips the revealed child to a circle of the animated radius until the reveal ends,
 * from API 21 the platform reveal clips and this layout only keeps the geometry. The centre is
 * taken relative to the revealed child, as the platform reveal takes it.
 */
public class RevealFrameLayout extends FrameLayout implements RevealAnimator {

    private final Path revealPath = new Path();
    private RevealInfo revealInfo;
    private float revealRadius;
    private boolean clipping = false;

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The radius starts at the reveal's start radius, so nothing of the child shows outside the
     * circle before the first animation frame.
     */
    @Override
    public void setRevealInfo(RevealInfo info) {
        revealInfo = info;
        if (info == null) {
            clipping = false;
            return;
        }
        revealRadius = info.startRadius;
        clipping = Build.VERSION.SDK_INT < 21;
        invalidate();
    }

    @Override
    public RevealInfo getRevealInfo() {
        return revealInfo;
    }

    @Override
    public void setRevealRadius(float radius) {
        revealRadius = radius;
        invalidate();
    }

    @Override
    public float getRevealRadius() {
        return revealRadius;
    }

    @Override
    public void onRevealAnimationEnd() {
        clipping = false;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!clipping || revealInfo == null || child != revealInfo.getTarget()) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int saveCount = canvas.save();
        revealPath.reset();
        revealPath.addCircle(child.getLeft() + revealInfo.centerX, child.getTop() + revealInfo.centerY,
                revealRadius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        boolean invalidated = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return invalidated;
    }
}
