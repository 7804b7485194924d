/*
 * Watches a list's vertical scrolling to ask for more items near the end and to hide or show
 * controls by scroll direction. Subclasses supply the three callbacks. The layout manager must be
 * a LinearLayoutManager or a subclass such as GridLayoutManager.
 */
package com.drarobex.notes.ui.channel;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;
    private int scrollThreshold = 40;
    private int scrollDistance = 0;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 2; // The minimum amount of items to have below your current scroll position before loading more.
    int firstVisibleItem, childCount, totalItemCount;
    private boolean loadMoreEnabled = true;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The layout manager is cached on the first scroll, so a manager set on the view later is
        // not picked up.
        if (layoutManager == null) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }

        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        childCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();

        if (loadMoreEnabled) {
            // A rise in item count past the last recorded total ends the wait for a load; until
            // then no new request fires.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // Fires when the items beyond the attached views do not exceed the first visible
            // position plus 2. With 20 items, 8 attached and the first visible at 10, 20 - 8 = 12
            // <= 12 triggers onLoadMore.
            if (!loading && (totalItemCount - childCount) <= (firstVisibleItem + visibleThreshold)) {
                onLoadMore();
                loading = true;
            }
        }

        // At the top of the list the controls are shown and the distance tally is skipped for this
        // event.
        if (firstVisibleItem == 0) {
            if (!controlsVisible) {
                onShow();
                controlsVisible = true;
            }
            return;
        }

        // hide/show controls
        if (scrollDistance > 20 && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrollDistance = 0;
        } else if (scrollDistance < -20 && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrollDistance = 0;
        }

        // Only scrolling that would change the state is summed: down while shown, up while hidden.
        // Once the sum passes 20 px either way, the controls toggle and the sum resets.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrollDistance += dy;
        }
    }

    public abstract void onLoadMore();

    public abstract void onHide();

    public abstract void onShow();

    /**
     * Stops onLoadMore calls for the rest of this listener's life, since nothing in this class
     * turns them back on.
     */
    public void disableLoadMore() {
        loadMoreEnabled = false;
    }
}
