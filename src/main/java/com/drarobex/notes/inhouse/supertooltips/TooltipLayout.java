/*
 * FrameLayout that hosts tooltip pointer views and keeps a list of the tooltips it has added.
 * addTooltip attaches a pointer view at wrap-content size, marks the tooltip as showing and can
 * fade it in. On each layout pass, every listed pointer view is moved next to its anchor by the
 * tooltip's gravity, kept inside this layout by the tooltip's margin, and told where its tip
 * should point. removeTooltip drops a tooltip from the list and removes its view, either at once
 * or after a fade-out.
 */
package com.drarobex.notes.inhouse.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.ArrayList;
import java.util.List;

public class TooltipLayout extends FrameLayout {
    /**
     * These are the tooltips placed on each layout pass; a tooltip leaves this list as soon as
     * removeTooltip starts, before any fade-out ends.
     */
    private List<Tooltip> tooltips = new ArrayList<>();

    public TooltipLayout(Context context) {
        super(context);
    }

    public TooltipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TooltipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTooltip(Tooltip tooltip) {
        addTooltip(tooltip, true);
    }

    /**
     * Does nothing when the tooltip has no pointer view. requestLayout makes onLayout place the
     * new view; with animate set, it fades in from transparent over 500 ms.
     */
    public void addTooltip(Tooltip tooltip, boolean animate) {
        View view = tooltip.getPointerView();
        if (view == null) {
            return;
        }
        tooltips.add(tooltip);
        View contentView = tooltip.getPointerView();

        UoloLogger.info("TooltipLayout", "tooltipView: " + contentView.getWidth() + " " + contentView.getHeight());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        addView(view, layoutParams);

        tooltip.setShowing(true);
        requestLayout();
        if (animate) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            contentView.startAnimation(anim);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        UoloLogger.info("TooltipLayout", "onLayout");
        // Each anchor's position comes from getLocationOnScreen and is applied through setX and
        // setY inside this layout, and a missing anchor leaves it at 0,0. Gravity must equal one
        // of the four cases exactly; any other value, such as TOP|LEFT, leaves both the pointer
        // view and its tip at 0,0.
        for (Tooltip tooltip : tooltips) {
            try {
                TooltipPointerView pointerView = (TooltipPointerView) tooltip.getPointerView();

                View anchorView = tooltip.getAnchorView();
                int[] anchorLocationOnScreen = new int[2];
                if (anchorView != null) {
                    anchorView.getLocationOnScreen(anchorLocationOnScreen);
                }
                UoloLogger.info("TooltipLayout", "anchor location: " + anchorLocationOnScreen[0] + " " + anchorLocationOnScreen[1]);

                View contentView = tooltip.getContentView();
                int tipX = 0;
                int tipY = 0;
                int pointerViewX = 0;
                int pointerViewY = 0;
                int gravity = tooltip.getGravity();
                int margin = tooltip.getMargin();

                switch (gravity) {
                    case Gravity.LEFT:
                        // The pointer view's right edge meets the anchor's left edge, and its top
                        // starts half the content height above the anchor's top, kept at least
                        // margin from either edge. With anchor y 30, content height 100 and margin
                        // 20, y is -20, is raised to 20, and tipY is 30 - 20 = 10.
                        pointerViewX = anchorLocationOnScreen[0] - pointerView.getWidth();

                        pointerViewY = anchorLocationOnScreen[1] - contentView.getHeight() / 2;
                        if (pointerViewY < margin) {
                            pointerViewY = margin;
                        } else if (pointerViewY + pointerView.getHeight() + margin > getHeight()) {
                            pointerViewY = getHeight() - pointerView.getHeight() - margin;
                        }

                        tipX = pointerView.getWidth();
                        tipY = anchorLocationOnScreen[1] - pointerViewY;
                        break;
                    case Gravity.TOP:
                        // The pointer view is centred on the anchor horizontally, with its bottom
                        // half the anchor's height above the anchor's top; only x is clamped. With
                        // anchor x 100, anchor width 80, pointer width 200 and margin 20, x is 40
                        // and tipX is 100, the anchor's centre. With anchor x 0, x is -60, raised
                        // to 20, and tipX is 20.
                        pointerViewX = anchorLocationOnScreen[0] + anchorView.getWidth() / 2 - pointerView.getWidth() / 2;
                        pointerViewY = anchorLocationOnScreen[1] - pointerView.getHeight() - anchorView.getHeight() / 2;

                        if (pointerViewX < margin) {
                            pointerViewX = margin;
                        } else if (pointerViewX + pointerView.getWidth() + margin > getWidth()) {
                            pointerViewX = getWidth() - pointerView.getWidth() - margin;
                        }

                        tipX = anchorLocationOnScreen[0] + anchorView.getWidth() / 2 - pointerViewX;
                        tipY = pointerView.getHeight();
                        break;
                    case Gravity.RIGHT:
                        // This mirrors LEFT: the pointer view starts at the anchor's right edge,
                        // so the tip sits on its left edge at x 0.
                        pointerViewX = anchorLocationOnScreen[0] + anchorView.getWidth();

                        pointerViewY = anchorLocationOnScreen[1] - contentView.getHeight() / 2;
                        if (pointerViewY < margin) {
                            pointerViewY = margin;
                        } else if (pointerViewY + pointerView.getHeight() + margin > getHeight()) {
                            pointerViewY = getHeight() - pointerView.getHeight() - margin;
                        }

                        tipX = 0;
                        tipY = anchorLocationOnScreen[1] - pointerViewY;
                        break;
                    case Gravity.BOTTOM:
                        // Same horizontal rule as TOP, but the pointer view's top sits at the
                        // anchor's vertical centre and the tip is on its top edge.
                        pointerViewX = anchorLocationOnScreen[0] + anchorView.getWidth() / 2 - pointerView.getWidth() / 2;
                        pointerViewY = anchorLocationOnScreen[1] + anchorView.getHeight() / 2;


                        if (pointerViewX < margin) {
                            pointerViewX = margin;
                        } else if (pointerViewX + pointerView.getWidth() + margin > getWidth()) {
                            pointerViewX = getWidth() - pointerView.getWidth() - margin;
                        }

                        tipX = anchorLocationOnScreen[0] + anchorView.getWidth() / 2 - pointerViewX;
                        tipY = 0;
                        break;
                }

                // The tip is given in the pointer view's own coordinates, and the view is then
                // moved and redrawn.
                pointerView.setTip(tipX, tipY);
                pointerView.setX(pointerViewX);
                pointerView.setY(pointerViewY);
                tooltip.getPointerView().invalidate();

                UoloLogger.info("TooltipLayout", "contentView: " + contentView.getWidth() + " " + contentView.getHeight());
            } catch (Exception uoloException) {
                UoloLogger.errorWithException("TooltipLayout", "Exception", uoloException);
                Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), uoloException, null).toString()));
            }
        }
    }

    public void removeTooltip(final Tooltip tooltip, boolean animate) {
        // Returns early for a tooltip that is not in the list, so a repeated removal does nothing.
        if (!tooltips.remove(tooltip)) {
            return;
        }
        tooltip.setShowing(false);
        if (!animate) {
            removeView(tooltip.getPointerView());
            return;
        }

        // When animated, the view stays attached during the 500 ms fade-out and is removed when
        // the animation ends; onLayout no longer moves it in the meantime.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                removeView(tooltip.getPointerView());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        tooltip.getPointerView().startAnimation(anim);
    }
}
