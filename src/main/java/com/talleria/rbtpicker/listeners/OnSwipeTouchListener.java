package com.talleria.rbtpicker.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reports flings in four directions through onSwipeRight/Left/Top/Bottom. Subclasses override the
 * hooks they need; touches are fed to gestureDetector in onTouch.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    protected final GestureDetector gestureDetector;

    /**
     * Minimum travel in px and minimum speed in px/s, both from the platform's scaled values, so a
     * swipe needs the same physical movement on any screen density.
     */
    private final int swipeThreshold;
    private final int swipeVelocityThreshold;

    public OnSwipeTouchListener(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        this.swipeThreshold = viewConfiguration.getScaledTouchSlop();
        this.swipeVelocityThreshold = viewConfiguration.getScaledMinimumFlingVelocity();
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Taking the down event is what lets the detector see the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * The larger of the two movements decides the direction, so a diagonal fling counts as
         * either horizontal or vertical, never both.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > swipeThreshold && Math.abs(velocityX) > swipeVelocityThreshold) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > swipeThreshold && Math.abs(velocityY) > swipeVelocityThreshold) {
                if (diffY > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
                return true;
            }
            return false;
        }
    }
}
