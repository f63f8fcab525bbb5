/*
 * Turns a touch sequence into horizontal swipe callbacks. The down event stores the start point in
 * dp and the up event compares the end point with it. A sideways move of more than 80 dp, with no
 * more than 80 dp vertically, calls one of two empty hook methods that subclasses override.
 */
package com.talleria.rbtpicker.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.util.Utils;

public class SwipeDetector implements View.OnTouchListener
{
    private static final int HORIZONTAL_MIN_DP_DISTANCE = 80;
    private static final int VERTICAL_MIN_DP_DISTANCE = 80;


    private float downX;
    private float downY;
    private Context context;


    public SwipeDetector(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean swiped = false;

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = Utils.convertPixelsToDp(context, event.getX());
                downY = Utils.convertPixelsToDp(context, event.getY());
            // The down case has no break, so it also runs this block with the same point as start
            // and end; both deltas are then 0 and no swipe is reported.
            case MotionEvent.ACTION_UP:
                float upX = Utils.convertPixelsToDp(context, event.getX());
                float upY = Utils.convertPixelsToDp(context, event.getY());

                float deltaX = downX - upX;
                float deltaY = downY - upY;

                RDALogger.debug("deltaX: " + deltaX + ", deltaY: " + deltaY);

                if(Math.abs(deltaY) > VERTICAL_MIN_DP_DISTANCE)
                {
                    //top or down
                    //we do not handle the events
                    break;
                }

                // deltaX is start minus end, so moving the finger right gives a negative value:
                // down at 100 dp and up at 200 dp yields -100, which is past 80 and calls
                // onLeftToRightSwipe.
                if(Math.abs(deltaX) > HORIZONTAL_MIN_DP_DISTANCE)
                {
                   if(deltaX < 0)
                   {
                       this.onLeftToRightSwipe();
                       swiped = true;
                   }
                   else if(deltaX > 0)
                   {
                       this.onRightToLeftSwipe();
                       swiped = true;
                   }
                }
            default:
                break;
        }

        // Returning true tells the view the touch was consumed, which happens only when a hook
        // ran.
        return swiped;

    }


    public void onRightToLeftSwipe() {

    }

    public void onLeftToRightSwipe() {
    }
}
