/*
 * Draws a tooltip bubble. A FrameLayout stacks a full-size BackgroundView behind a caller-supplied
 * anchor view and sizes itself to the anchor plus margins plus a 40-pixel pointer strip. The
 * background paints a rounded rectangle and a triangular pointer in one paint. The constructor
 * adds both children and uses gravity to set the anchor's gravity and margins so the strip stays
 * free; onMeasure then fixes the container to fit. The pointer tip is moved only through setTip,
 * which stores the point without redrawing, so callers follow it with invalidate, which this class
 * forwards to the background.
 */
package com.drarobex.notes.inhouse.supertooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.drarobex.notes.commons.utils.UoloLogger;

public class TooltipPointerView extends FrameLayout {
    /**
     * Drawn behind the anchor; it owns the tip position and the paint, and reads margin and
     * anchorView from the outer instance while drawing.
     */
    private BackgroundView backgroundView;

    /**
     * Expected to be Gravity.LEFT, RIGHT, TOP or BOTTOM; any other value matches no case, so no
     * pointer strip, extra size or triangle is applied.
     */
    private int gravity;
    private int color;
    private float alpha;
    /**
     * Padding in pixels around the anchor on every side; the constructor always replaces this
     * initializer and the one on cornerRadius.
     */
    private int margin = 20;
    private View anchorView;
    private float cornerRadius = 15;

    public TooltipPointerView(Context context, View anchorView, float alpha, int color, int gravity, int margin, float cornerRadius) {
        super(context);
        this.gravity = gravity;
        this.color = color;
        this.alpha = alpha;
        this.margin = margin;
        this.anchorView = anchorView;
        this.cornerRadius = cornerRadius;
        setupViews(context);
    }

    private void setupViews(Context context) {
        backgroundView = new BackgroundView(context, this.alpha, this.color, this.gravity, cornerRadius);

        UoloLogger.info("ToolPointerView", "contentview: "+this.anchorView.getWidth()+" "+ this.anchorView.getHeight());

        // Added first so it is drawn below the anchor; MATCH_PARENT makes it cover the whole
        // container, pointer strip included.
        addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(this.margin, this.margin, this.margin, this.margin);

        // Each case reserves 40 extra pixels of margin for the pointer strip: on the right for
        // LEFT, on the left for RIGHT, below the anchor for TOP and above it for BOTTOM. For TOP
        // and BOTTOM the anchor's own gravity is the opposite edge.
        switch (this.gravity) {
            case Gravity.LEFT:
                params.gravity = Gravity.LEFT;
                params.rightMargin += 40;
                break;

            case Gravity.RIGHT:
                params.gravity = Gravity.RIGHT;
                params.leftMargin += 40;
                break;

            case Gravity.TOP:
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin += 40;
                break;

            case Gravity.BOTTOM:
                params.gravity = Gravity.TOP;
                params.topMargin += 40;
                break;
        }

        // Added second so the anchor's content draws over the background.
        addView(anchorView, params);
        requestLayout();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UoloLogger.info("ToolPointerView", "onMeasure");
        // Measures the children first so their measured sizes can be read below; the call at the
        // end sets the final size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These start values act as an upper bound. The loop keeps the smallest measured height
        // and width across the children, which is the anchor whenever the full-size background
        // measures larger.
        int contentHeight = 10000;
        int contentWidth = 10000;
        View child;
        for (int position = 0; position < getChildCount(); position++) {
            child = getChildAt(position);
            // the child is measured in super.onMeasure()
            int measuredHeight = child.getMeasuredHeight();
            if (measuredHeight < contentHeight)
                contentHeight = measuredHeight;
            int measuredWidth = child.getMeasuredWidth();
            if (measuredWidth < contentWidth)
                contentWidth = measuredWidth;
            UoloLogger.info("ToolPointerView", "measured: " + measuredWidth + " " + measuredHeight);
        }
        // With margin 20 and an anchor measuring 200 by 100 under gravity LEFT, the width is 200 +
        // 40 + 40 = 280 and the height is 100 + 40 = 140, both passed as EXACTLY.
        contentHeight += this.margin * 2;
        contentWidth += this.margin * 2;

        switch (this.gravity) {
            case Gravity.LEFT:
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentHeight, View.MeasureSpec.EXACTLY);

                contentWidth += 40;
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentWidth, View.MeasureSpec.EXACTLY);
                break;

            case Gravity.RIGHT:
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentHeight, View.MeasureSpec.EXACTLY);

                contentWidth += 40;
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentWidth, View.MeasureSpec.EXACTLY);
                break;

            case Gravity.TOP:
            case Gravity.BOTTOM:
                contentHeight += 40;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentHeight, View.MeasureSpec.EXACTLY);

                // For TOP and BOTTOM the 40-pixel strip goes on the height, and the width gets
                // only 2 extra pixels.
                contentWidth += 2;
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                        contentWidth, View.MeasureSpec.EXACTLY);
                break;
        }

        // Measuring again with EXACTLY specs fixes the container at the computed size and
        // re-measures the MATCH_PARENT background to fill it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void invalidate() {
        UoloLogger.info("ToolPointerView", "invalidate");
        UoloLogger.info("ToolPointerView", "FrameView: "+ getWidth() + " " + getHeight());
        // Forwards to the background child so its onDraw runs again with a tip stored by setTip.
        backgroundView.invalidate();
        super.invalidate();
    }

    /**
     * Stores the pointer apex in BackgroundView's own pixel coordinates; nothing is redrawn until
     * invalidate is called.
     */
    public void setTip(int deltaX, int deltaY) {
        UoloLogger.info("ToolPointerView", "setTip: " + deltaX + " " + deltaY);
        backgroundView.setTipPosition(deltaX, deltaY);
    }

    private class BackgroundView extends View {
        private RectF rect;
        private Path path;
        private Paint paint;

        private int gravity;
        private int color;

        private int tipX = 0;
        private int tipY = 0;
        private float cornerRadius = 15;

        private float alpha = 1.0f;

        public BackgroundView(Context context, float alpha, int color, int gravity, float cornerRadius) {
            super(context);
            this.alpha = alpha;
            this.color = color;
            this.gravity = gravity;
            this.cornerRadius = cornerRadius;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(color);

            // Applied after setColor, so the colour's own alpha is replaced. For example, alpha
            // 0.5 gives (int) 127.5 = 127, so alpha is expected between 0 and 1.
            paint.setAlpha((int) (alpha * 0xff));
            paint.setStyle(Paint.Style.FILL);

            UoloLogger.info("BackgroundView", "mContetView: "+anchorView.getHeight() + " " + anchorView.getWidth());

            path = new Path();
            rect = new RectF(0, 0, 0, 0);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            UoloLogger.info("BackgroundView", "FrameView: "+ TooltipPointerView.this.getWidth() + " " + TooltipPointerView.this.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            UoloLogger.info("BackgroundView", "onDraw");
            super.onDraw(canvas);
            UoloLogger.info("BackgroundView", "backgroundview: " + this.getWidth() + " " + this.getHeight());
            // Skips drawing until the anchor has a non-zero height, because the rectangle edges
            // below come from the anchor's bounds.
            if (anchorView.getHeight() == 0)
                return;
            // The rectangle starts as the container's bounds in its parent's coordinates. The
            // switch then replaces the side facing the pointer with the anchor's edge plus margin,
            // so the rectangle stops where the strip begins.
            rect.top = TooltipPointerView.this.getTop();
            rect.bottom = TooltipPointerView.this.getBottom();
            rect.right = TooltipPointerView.this.getRight();
            rect.left = TooltipPointerView.this.getLeft();

            path.reset();
            // The pointer is a triangle 40 pixels deep and 40 wide with its apex at the tip. For
            // LEFT it opens leftwards, so a tip at (300, 70) gives corners (260, 50) and (260,
            // 90).
            path.moveTo(tipX, tipY);
            UoloLogger.info("BackgroundView", "gravity: " + this.gravity + " " + Gravity.TOP);
            switch (this.gravity) {
                case Gravity.LEFT:
                    path.lineTo(tipX - 40, tipY - 20);
                    path.lineTo(tipX - 40, tipY + 20);
                    rect.right = anchorView.getRight() + margin;
                    break;

                case Gravity.RIGHT:
                    path.lineTo(tipX + 40, tipY - 20);
                    path.lineTo(tipX + 40, tipY + 20);
                    rect.left = anchorView.getLeft() - margin;
                    break;

                case Gravity.TOP:
                    path.lineTo(tipX - 20, tipY - 40);
                    path.lineTo(tipX + 20, tipY - 40);
                    rect.bottom = anchorView.getBottom() + margin;
                    break;

                case Gravity.BOTTOM:
                    path.lineTo(tipX - 20, tipY + 40);
                    path.lineTo(tipX + 20, tipY + 40);
                    rect.top = anchorView.getTop() - margin;
                    break;
            }

            // Closes the triangle back at the apex; it is filled with the same paint and alpha as
            // the rectangle.
            path.lineTo(tipX, tipY);

            canvas.drawPath(path, paint);
            UoloLogger.info("BackgroundView", "mContetView: "+anchorView.getHeight() + " " + anchorView.getWidth());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        private void setTipPosition(int deltaX, int deltaY) {
            this.tipX = deltaX;
            this.tipY = deltaY;

        }
    }
}
