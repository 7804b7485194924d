/*
 * Lays out tag chips in rows that wrap when the next chip would pass the available width. setTags
 * rebuilds the child TextViews; onMeasure walks the visible children to work out the wrapped size,
 * and onLayout repeats the same walk with the final width to place them, so the two must keep the
 * same wrapping rule. The spacing value is used both between chips in a row and between rows.
 */
package com.drarobex.notes.ui.appstore.taglib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the tags of an app in the app store details as rounded chips laid out left to right and
 * wrapped onto new lines when a line is full.
 */
public class TagContainerLayout extends ViewGroup {

    /**
     * Gap in pixels, from 6dp, so it scales with screen density.
     */
    private int spacing;

    public TagContainerLayout(Context context) {
        super(context);
        init();
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so spacing is set before any measure or layout pass.
     */
    private void init() {
        spacing = dp(6);
    }

    /**
     * Replaces the chips shown with one per tag; empty tags are left out.
     */
    public void setTags(List<String> tags) {
        // Old chips go first, so a null list leaves the container empty.
        removeAllViews();
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            // Null or blank entries add no chip, so the child count can be lower than the list
            // size.
            if (tag == null || tag.trim().isEmpty()) {
                continue;
            }
            TextView chip = new TextView(getContext());
            chip.setText(tag.trim());
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            chip.setTextColor(Color.parseColor("#8181cf"));
            chip.setPadding(dp(10), dp(4), dp(10), dp(4));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke(dp(1), Color.parseColor("#8181cf"));
            background.setCornerRadius(dp(12));
            chip.setBackground(background);
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Width left for chips once horizontal padding is taken off.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so all chips stay on one line.
        boolean bounded = widthMode != MeasureSpec.UNSPECIFIED;
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // A line breaks only when it already holds a chip, so a chip wider than maxWidth still
            // sits alone on its own line. Example: maxWidth 200, spacing 6, chips 120 and 90:
            // lineWidth is 126 after the first, 126 + 90 = 216 > 200, so the second wraps.
            if (bounded && lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                // lineWidth carries one spacing after its last chip, which is taken off here to
                // get the row's real width.
                usedWidth = Math.max(usedWidth, lineWidth - spacing);
                totalHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // Closes the last line; with no visible children this gives -spacing, which the max with 0
        // below clamps.
        usedWidth = Math.max(usedWidth, lineWidth - spacing);
        totalHeight += lineHeight;
        int width = resolveSize(Math.max(usedWidth, 0) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge of the content area in this view's own coordinates, matching maxWidth in
        // onMeasure when the final width equals the measured one.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // x already includes the spacing after the previous chip, so this equals the lineWidth
            // + childWidth > maxWidth test in onMeasure.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + spacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * Converts dp to pixels with the display density, truncated to int.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
