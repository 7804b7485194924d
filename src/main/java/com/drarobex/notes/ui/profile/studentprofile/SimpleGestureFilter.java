/*
 * Turns raw touch events into swipe directions and double taps for a SimpleGestureListener, and
 * rewrites the action of each event passed in. The owner feeds touch events through
 * filterTouchEvent, which runs the GestureDetector first so the overrides below can report to the
 * listener and set the tapped flag. The event's action is then changed, for example to
 * ACTION_CANCEL, to match the current mode. In mode 2 a confirmed single tap is dispatched again
 * to the activity with action -13, and if that event comes back through filterTouchEvent it is
 * turned into ACTION_UP.
 */
package com.drarobex.notes.ui.profile.studentprofile;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
    private Activity activity;
    private GestureDetector detector;
    private SimpleGestureListener listener;

    /**
     * Compared with MotionEvent coordinates in pixels: a fling counts only if neither axis moved
     * more than maxSwipeDistance and the chosen axis moved more than minSwipeDistance at a speed
     * above velocityThreshold.
     */
    private int minSwipeDistance = 100;
    private int maxSwipeDistance = 350;
    private int velocityThreshold = 100;

    // 1 cancels every touch event, 2 cancels only the events consumed as a gesture
    private int mode = 2;
    private boolean enabled = true;
    /**
     * Set by onSingleTapUp during detector.onTouchEvent, then read and cleared by filterTouchEvent
     * on the same pass.
     */
    private boolean tapped = false;

    public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
        activity = context;
        detector = new GestureDetector(context, this);
        listener = sgl;
    }

    public void filterTouchEvent(MotionEvent event){

        // When disabled, the detector is not fed at all, so no swipe or tap callbacks fire and the
        // event's action is left unchanged.
        if (!this.enabled) {
            return;
        }

        // This must run before the action is rewritten, because the callbacks it triggers decide
        // the result and the tapped flag.
        boolean result = this.detector.onTouchEvent(event);

        if (this.mode == 1) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        } else if (this.mode == 2) {
            // The value -13 is not a MotionEvent action, so only an event re-dispatched by
            // onSingleTapConfirmed matches here; 1 is ACTION_UP.
            if (event.getAction() == -13) {
                // marker set in onSingleTapConfirmed, delivered as ACTION_UP
                event.setAction(1);
            } else {
                if (result) { // gesture action
                    event.setAction(MotionEvent.ACTION_CANCEL);
                } else {
                    // A tap the detector did not consume is turned into ACTION_DOWN once, and the
                    // flag is cleared so later events pass unchanged.
                    if (tapped) {
                        // reset the tap gesture
                        tapped = false;
                        event.setAction(MotionEvent.ACTION_DOWN);
                    }
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

        // Worked example: x going from 400 to 150 gives deltaX 250; with |vX| 800 both horizontal
        // tests pass and e1.x > e2.x, so onSwipe(3). Horizontal is checked first, so a diagonal
        // fling that passes both tests is reported as left or right.
        float deltaX = Math.abs(e1.getX() - e2.getX());
        float deltaY = Math.abs(e1.getY() - e2.getY());

        //if Android thinks its a swipe but we dont then ignore it
        if (deltaX > maxSwipeDistance || deltaY > maxSwipeDistance) {
            return false;
        }

        vX = Math.abs(vX);
        vY = Math.abs(vY);
        boolean result = false;

        if (vX > velocityThreshold && deltaX > minSwipeDistance) {

            if (e1.getX() > e2.getX()) { // right to left
                listener.onSwipe(3);
            } else {
                listener.onSwipe(4);
            }

            result = true;
        } else if (vY > velocityThreshold && deltaY > minSwipeDistance) {
            if (e1.getY() > e2.getY()) // bottom to up
            {
                listener.onSwipe(1);
            } else {
                listener.onSwipe(2);
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        tapped = true;
        // Returning false leaves the event unconsumed, so filterTouchEvent sees result false and
        // takes the tapped branch.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTapped();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if (mode == 2) {
            //capture & pass the action
            e.setAction(-13);
            // The same MotionEvent goes back through the activity with the -13 marker. Returning
            // false keeps it from counting as consumed.
            activity.dispatchTouchEvent(e);
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Claiming every event of the double-tap sequence makes filterTouchEvent cancel them all
        // in mode 2.
        return true;
    }

    interface SimpleGestureListener {
        // direction: 1 up, 2 down, 3 left, 4 right
        void onSwipe(int direction);

        void onDoubleTapped();
    }
}
