/*
 * Lets a user swipe RecyclerView rows to the right to show coloured buttons underneath, which a
 * subclass supplies through createUnderlayButtons. onChildDraw builds each row's buttons once and
 * caches them by adapter position, draws them behind the moving row and scales the row's offset to
 * the buttons' total width. onSwiped records the swiped row and adopts its cached buttons. The
 * touch listener sends taps inside that row to the gesture detector, which finds the button hit. A
 * tap outside the row closes it by queueing its position for notifyItemChanged. The constructor
 * attaches itself as an ItemTouchHelper and replaces the RecyclerView's touch listener.
 */
package com.drarobex.notes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private static final String TAG = SwipeHelper.class.getSimpleName().toUpperCase();
    /**
     * Adapter position of the row left open; -1 means none is open.
     */
    private int swipedPosition = -1;
    private float swipeThreshold = 0.5f;
    /**
     * Buttons built in onChildDraw, keyed by adapter position; onSwiped clears this cache, so rows
     * rebuild their buttons on the next swipe.
     */
    private Map<Integer, List<UnderlayButton>> buttonsCache;
    private List<UnderlayButton> buttons;

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    /**
     * Positions waiting for notifyItemChanged so they redraw closed; add is overridden below to
     * skip positions already queued.
     */
    private Queue<Integer> pendingRefresh;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Stops at the first button whose last drawn rectangle holds the tap.
            for (UnderlayButton button : buttons) {
                if (button.handleClick(e.getX(), e.getY()))
                    break;
            }

            return true;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false in every branch lets the RecyclerView handle the event as usual.
            if (swipedPosition < 0) return false;
            Point point = new Point((int) event.getRawX(), (int) event.getRawY());


            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPosition);
            if (null == swipedViewHolder) return false;
            View swipedItem = swipedViewHolder.itemView;
            Rect rect = new Rect();
            swipedItem.getGlobalVisibleRect(rect);

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only the vertical range of the open row is checked, so any tap at that height
                // counts as inside it.
                if (rect.top < point.y && rect.bottom > point.y) {
                    gestureDetector.onTouchEvent(event);
                } else {
                    // A touch outside the open row queues it for redraw and forgets it, which
                    // draws it back in its closed position.
                    pendingRefresh.add(swipedPosition);
                    swipedPosition = -1;
                    notifyPendingChanges();
                }
            }
            return false;
        }
    };

    static String getTag() {
        return TAG;
    }


    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // No drag directions, and swipe to the right only.
        super(0, ItemTouchHelper.RIGHT);
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(touchListener);
        buttonsCache = new HashMap<>();
        pendingRefresh = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer e) {
                return addIfAbsent(e);
            }

            public boolean addIfAbsent(Integer e) {
                if (contains(e)) {
                    return false;
                }
                return super.add(e);
            }
        };
        // Attaching in the constructor means a subclass is active as soon as it is built.
        attach();
    }

    public static float pixelsToDp(Context context, float pixels) {
        // Divides by the display density, so 80 px on a density-2.0 screen gives 40.
        return pixels / context.getResources().getDisplayMetrics().density;
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Returning false means rows never reorder by dragging.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();

        // Queues the previously open row, if it differs, so it redraws closed; -1 is queued too
        // but notifyPendingChanges skips it.
        if (swipedPosition != pos) pendingRefresh.add(swipedPosition);

        swipedPosition = pos;

        if (buttonsCache.containsKey(swipedPosition)) {
            // Adopts the list drawn for this row; with no cached list, the current list is emptied
            // instead.
            buttons = buttonsCache.get(swipedPosition);
        } else buttons.clear();
        buttonsCache.clear();
        // Threshold grows with the button count: 2 buttons give 0.5 × 2 × 250 = 250.
        swipeThreshold = 0.5f * this.buttons.size() * 250f;
        notifyPendingChanges();

    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A tenth of the default fling speed is enough to count as a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // The fling speed taken into account is capped at five times the default.
        return 5.0f * defaultValue;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {

        return swipeThreshold;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Rows whose checkbox with this id is unchecked get no custom drawing and no super call,
        // so they do not move when swiped.
        CheckBox flag = (CheckBox) viewHolder.itemView.findViewById(R.id.is_this_channel_deleted);
        if (!flag.isChecked()) {
            return;
        }
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A row with no adapter position, for example one being removed, clears the open row and
        // is not drawn.
        if (pos < 0) {
            swipedPosition = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX > 0) {
            List<UnderlayButton> buttons = new ArrayList<>();
            if (!buttonsCache.containsKey(pos)) {
                createUnderlayButtons(viewHolder, buttons);
                buttonsCache.put(pos, buttons);
            } else {
                buttons = buttonsCache.get(pos);
            }
            // Scales the finger offset to the width of the buttons: with 2 buttons, a 1000 px wide
            // row and dX of 1000, the row moves 1000 × 2 × 250 / 1000 = 500 px.
            float translationX1 = (dX * buttons.size() * 250) / itemView.getWidth();
            translationX = translationX1;

            drawButtons(c, itemView, buttons, pos, translationX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Drains the whole queue, calling notifyItemChanged for each position of 0 or more;
     * synchronized so two callers cannot poll the same queue at once.
     */
    private synchronized void notifyPendingChanges() {
        while (!pendingRefresh.isEmpty()) {
            int pos = pendingRefresh.poll();
            if (pos > -1) {
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buttons, int pos, float dX) {
        CheckBox flag = (CheckBox) itemView.findViewById(R.id.is_this_channel_deleted);
        if (!flag.isChecked()) {
            return;
        }
        itemView.getRight();
        float left = itemView.getLeft();

        // wd is minus the width of one button, so each button is dX / count wide; with dX 500 and
        // 2 buttons, they span left to left+250 and left+250 to left+500.
        float wd = -1 * dX / buttons.size();
        Log.d(TAG, "drawButtons: " + dX);
        for (UnderlayButton button : buttons) {
            Log.d(TAG, "drawButtons: " + buttons.toString());
            // Buttons are drawn only while the row is shifted right; the loop still runs for dX of
            // 0 or less but draws nothing.
            if (dX > 0) {
                float left1 = left - wd;
                RectF onScreen = new RectF(left, itemView.getTop(), left1, itemView.getBottom());
                button.draw(c, onScreen, pos);

                left = left1;
            }
        }
    }

    public void attach() {
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public abstract void createUnderlayButtons(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    /**
     * A labelled, coloured button with an icon. Its hit rectangle and row position are set only by
     * draw, so it cannot be clicked before its first draw.
     */
    public static class UnderlayButton {
        private String text;
        Bitmap icon;
        private int color;
        private RectF rect;
        private int position;
        private UnderlayButtonClickListener clickListener;

        public UnderlayButton(String text, Bitmap icon, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.icon = icon;
            this.color = color;
            this.clickListener = clickListener;
        }

        public boolean handleClick(float x, float y) {
            // A button that has not been drawn yet has a null rect and never counts as clicked.
            if (rect != null && rect.contains(x, y)) {
                clickListener.onUnderlayButtonClick(position);
                Log.d(SwipeHelper.getTag(), "clickListener+: TRUE" + x + " " + y + " " + rect.toString());
                return true;
            } else {
                Log.d(SwipeHelper.getTag(), "clickListener+: FALSE" + x + " " + y + " " + rect);
            }

            return false;
        }

        public void draw(Canvas c, RectF rect, int pos) {
            Paint p = new Paint();

            // Draw background
            p.setColor(color);
            c.drawRect(rect, p);

            // Draw Text
            p.setColor(Color.WHITE);
            // Text size is 80 px converted by screen density, so it shrinks on denser screens.
            p.setTextSize(SwipeHelper.pixelsToDp(App.getInstance(), 80f));

            Rect r = new Rect();
            float cHeight = rect.height();
            float cWidth = rect.width();
            p.setTextAlign(Paint.Align.LEFT);
            p.getTextBounds(text, 0, text.length(), r);
            // x is the horizontal space left around the text, used only to place the icon; the
            // text itself starts at the rectangle's left edge.
            float x = cWidth / 2f - r.width() / 2f - r.right;
            // y is the baseline offset that centres the text vertically, using its measured
            // bounds.
            float y = cHeight / 2f + r.height() / 2f - r.bottom;
            c.drawText(text, rect.left, rect.top + y, p);

            c.drawBitmap(icon, rect.left + x / 2f - 5f, rect.top + y / 2f - 10f, p);

            // Stores the drawn rectangle and position so a later tap can be matched to this button
            // and row.
            this.rect = rect;

            Log.d(SwipeHelper.getTag(), "onDraw: " + rect.toString());
            this.position = pos;
        }
    }

    public interface UnderlayButtonClickListener {
        void onUnderlayButtonClick(int pos);
    }
}
