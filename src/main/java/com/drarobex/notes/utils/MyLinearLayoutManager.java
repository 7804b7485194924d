package com.drarobex.notes.utils;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
 A simple {@link LinearLayoutManager} that will measure views on its own.
 This implementation assumes that you'll never call
 {@link android.view.View#requestLayout()} anywhere, hence it doesn't support
 dynamically changing adapter item count and item types.
 Caveat: This implementation does NOT work with LayoutParams properly.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Width and height, margins included, of the last measured child. Also seeds the totals before
     * any child is measured.
     */
    private final int[] cachedSizes = new int[2];
    private boolean skipChildMeasure;
    private int defaultSize  = 100;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public static int getUnspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                          int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean isExactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean isExactHeight = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecified = getUnspecifiedMeasureSpec();

        // Both dimensions exact leaves nothing to wrap, so the normal measure runs.
        if (isExactWidth && isExactHeight) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean isVertical = getOrientation() == VERTICAL;

        // Seeds full cross-axis size and 100 px along the scroll axis, but only while nothing has
        // been measured yet.
        setDefaultSizes(widthSize, heightSize, isVertical);

        recycler.clear();
        final int stateItemCount = state.getItemCount();
        final int adapterItemCount = getItemCount();
        // adapter.getItemCount() should equal state.getItemCount() ?
        // if not, should we pick minimum ?
        int width = 0;
        int height = 0;
        // Sums item sizes along the scroll axis and takes the cross size from the first item. It
        // stops once the sum reaches the available size.
        for (int i = 0; i < adapterItemCount; i++) {
            if (isVertical) {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureItemAt(recycler, i, widthSpec, unspecified, cachedSizes);
                    } else {
                        onExtraItem(i);
                    }
                }
                height += cachedSizes[1];
                if (i == 0) {
                    width = cachedSizes[0];
                }
                if (height >= heightSize) {
                    break;
                }
            } else {
                if (!skipChildMeasure) {
                    if (i < stateItemCount) {
                        measureItemAt(recycler, i, unspecified, heightSpec, cachedSizes);
                    } else {
                        onExtraItem(i);
                    }
                }
                width += cachedSizes[0];
                if (i == 0) {
                    height = cachedSizes[1];
                }
                if (width >= widthSize) {
                    break;
                }
            }
        }
        // Wraps to the children only when they fit; otherwise the standard measure fills the
        // space. Padding is added only to a non-exact dimension.
        if ((isVertical && height < heightSize) || (!isVertical && width < widthSize)) {
            // We keep the measures if the child views don't occupy all the available space
            final int measuredWidth = isExactWidth ? widthSize : width
                    + getPaddingLeft() + getPaddingRight();
            final int measuredHeight = isExactHeight ? heightSize : height
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else { // Undo all the measures
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    private void setDefaultSizes(int widthSize, int heightSize, boolean isVertical) {
        // Only set defaults if not already set
        if (cachedSizes[0] == 0 && cachedSizes[1] == 0) {
            if(isVertical){
                cachedSizes[0] = widthSize;
                cachedSizes[1] = defaultSize;

            }else{
                cachedSizes[0] = defaultSize;
                cachedSizes[1] = heightSize;
            }

        }




    }

    @Override
    public void setOrientation(int orientation) {
        // cachedSizes is still null if this runs from the superclass constructor. A real
        // orientation change swaps the axes, so the cache is reset.
        if (cachedSizes != null && getOrientation() != orientation) {
            cachedSizes[0] = 0;
            cachedSizes[1] = 0;
        }
        super.setOrientation(orientation);
    }

    private void onExtraItem(int index) {
    }


    /**
     * Measures the adapter item at the given position and stores its measured size.
     * @param recycler The recycler to use to fetch the view.
     * @param position The position of the view to measure.
     * @param widthSpec The RecyclerView's width measure spec.
     * @param heightSpec The RecyclerView's height measure spec.
     * @param cachedSize A pre allocated integer array, index 0 will be set to the view's width
     *                   plus margins and index 1 will be set the the view's measured height plus
     *                   margins.
     */
    private void measureItemAt(RecyclerView.Recycler recycler, int position, int widthSpec,
                               int heightSpec, int[] cachedSize) {
        // Fetches the view, measures it after deducting padding, margins and decorations, records
        // the decorated size plus margins, then recycles it.
        final View child = recycler.getViewForPosition(position);
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;
        final int hDecorations = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int vDecorations = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // The canScroll flags tell getChildMeasureSpec which axis may exceed the available size.
        final int childWidthSpec = getChildMeasureSpec(widthSpec, hPadding + hMargin
                + hDecorations, lp.width, canScrollHorizontally());
        final int childHeightSpec = getChildMeasureSpec(heightSpec, vPadding + vMargin
                + vDecorations, lp.height, canScrollVertically());
        child.measure(childWidthSpec, childHeightSpec);
        cachedSize[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        cachedSize[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;
        recycler.recycleView(child);
    }


}
