package com.drarobex.notes.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.notes.commons.utils.UoloLogger;

/**
 * The LinearLayoutManager of the note and group lists. Those lists are changed from EventBus
 * events and their insert ranges are worked out from item counts taken before and after a
 * reload, so the adapter can briefly disagree with what RecyclerView last saw. A layout pass that
 * hits that inconsistency is logged and skipped instead of crashing the screen; the next pass
 * lays the list out again. Predictive animations are off for the same reason.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "CustomLinearLayoutManager";

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            UoloLogger.errorWithException(TAG, "adapter and list out of step during layout", e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
