/*
 * Stand-in for Flipboard's BottomSheetLayout (com.flipboard:bottomsheet-core), a library no
 * registry serves. A plain FrameLayout around the screen's content that can show one sheet view
 * at its bottom (at most two thirds of its height, over a dimmed backdrop) and dismiss it again;
 * a tap on the backdrop dismisses it too.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private View backdrop;
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the view as the sheet, replacing a sheet already shown. */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            dismissSheet();
        }
        backdrop = new View(getContext());
        backdrop.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        backdrop.setClickable(true);
        backdrop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getBackground() == null) {
            view.setBackgroundColor(Color.WHITE);
        }
        view.setClickable(true);
        sheetView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Removes the sheet shown, if any. */
    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
        }
        if (backdrop != null) {
            removeView(backdrop);
            backdrop = null;
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** The sheet shown, or null. */
    public View getSheetView() {
        return sheetView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (sheetView != null) {
            int maxHeight = getMeasuredHeight() * 2 / 3;
            if (maxHeight > 0 && sheetView.getMeasuredHeight() > maxHeight) {
                sheetView.measure(MeasureSpec.makeMeasureSpec(sheetView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            }
        }
    }
}
