/*
 * Describes one tooltip: a builder collects views, colour, alpha, gravity and pointer height, and
 * the private constructor copies these in and at once builds a TooltipPointerView from them. The
 * tooltip holds its views only through weak references. TooltipLayout adds the pointer view, marks
 * the tooltip as showing, and places it using getGravity, getMargin and the anchor's position.
 * dismiss finds that layout as the pointer view's parent and asks it to remove the tooltip.
 */
package com.drarobex.notes.inhouse.supertooltips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

public class Tooltip {
    /**
     * Package-private and assigned directly; dismiss(boolean) calls it after asking for removal
     * and skips it when null.
     */
    onDismissCallback dismissListener;

    public interface onDismissCallback {
        void onDismiss();
    }

    /**
     * Collects settings for a Tooltip, with no setter for pointerWidth or margin, so a built
     * tooltip always starts with 20 for both.
     */
    public static class Builder {
        private Context context;
        private View contentView;
        private View anchorView;
        private int backgroundColor = 0xCC000000;
        private float alpha = 0.9f;
        private int gravity = Gravity.TOP;
        private int pointerWidth = 20;
        private float pointerHeight = 15;
        private int margin = 20;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAnchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }



        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setPointerHeight(float pointerHeight) {
            this.pointerHeight = pointerHeight;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }

    /**
     * Weak references keep the tooltip from holding its views alive, so the getters can return
     * null once a view has been collected.
     */
    private WeakReference<View> anchorView;
    private WeakReference<View> contentView;

    private TooltipPointerView pointerView;

    private int gravity = Gravity.TOP;
    private int offset = 0;
    private float alpha = 0.95f;

    private float pointerHeight = 15;
    private int pointerWidth = 20;

    private int margin = 20;

    /**
     * Set to true by TooltipLayout.addTooltip and to false by removeTooltip, even while the
     * fade-out is still running.
     */
    private boolean showing = false;


    /**
     * createPointerView runs last because it reads the values just copied in. The pointer view
     * gets them only once, so later calls to setAlpha, setOffset or the pointer-size setters do
     * not reach it unless createPointerView is called again; gravity and margin are still read by
     * TooltipLayout on each layout pass.
     */
    private Tooltip(Builder b) {
        setContentView(b.anchorView);
        setAnchorView(b.contentView);
        setOffset(b.backgroundColor);
        setAlpha(b.alpha);
        setGravity(b.gravity);
        setPointerWidth(b.pointerWidth);
        setPointerHeight(b.pointerHeight);
        setMargin(b.margin);

        createPointerView(b.context);
    }

    public View getAnchorView() {
        return anchorView != null ? anchorView.get() : null;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = new WeakReference<>(anchorView);
    }

    public View getContentView() {
        return contentView != null ? contentView.get() : null;
    }

    public void setContentView(View contentView) {
        this.contentView = new WeakReference<>(contentView);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public View getPointerView() {
        return pointerView;
    }

    public int getPointerWidth() {
        return pointerWidth;
    }

    public void setPointerWidth(int pointerWidth) {
        this.pointerWidth = pointerWidth;
    }

    public float getPointerHeight() {
        return pointerHeight;
    }

    public void setPointerHeight(float pointerHeight) {
        this.pointerHeight = pointerHeight;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public boolean isShowing() {
        return showing;
    }

    protected void setShowing(boolean showing) {
        this.showing = showing;
    }

    public View createPointerView(Context context) {
        if (anchorView == null) {
            throw new IllegalStateException("Anchor View is not set");
        }
        if (contentView == null) {
            throw new IllegalStateException("Contect View is not set");
        }
        pointerView = new TooltipPointerView(context, contentView.get(), getAlpha(), getOffset(), getGravity(), getPointerWidth(), getPointerHeight());
        return pointerView;
    }

    /**
     * Removal only happens when the pointer view is attached to a TooltipLayout, but the listener
     * is called on every call, including repeat calls after the tooltip is already gone.
     */
    public void dismiss(boolean animate) {
        if (pointerView == null) {
            return;
        }

        ViewParent parent = pointerView.getParent();
        if (parent instanceof TooltipLayout) {
            ((TooltipLayout) parent).removeTooltip(this, animate);
        }
        if(dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    public void dismiss() {
        dismiss(true);
    }
}
