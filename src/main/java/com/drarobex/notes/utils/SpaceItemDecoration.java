/*
 * Adds a fixed bottom gap under every RecyclerView item.
 */
package com.drarobex.notes.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int bottomSpace;

    public SpaceItemDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last item gets the gap too, and the other sides stay at 0.
        outRect.bottom = bottomSpace;
    }
}
