package com.talleria.rbtpicker.widget.AutoScrollViewPager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page every interval while auto scrolling is on (home banners).
 * After the last page of a finite adapter it goes back to the first. The duration factor slows
 * down the slide of the automatic page changes only; swipes keep their normal speed.
 */
public class AutoScrollViewPager extends ViewPager {

    private static final String LOG_TAG = "AutoScrollVP";

    private static final long DEFAULT_INTERVAL = 1500;

    private long interval = DEFAULT_INTERVAL;

    private double autoScrollDurationFactor = 1.0;

    private boolean isAutoScroll = false;

    /**
     * The pager's own scroller, swapped in so the slide duration can be stretched; null if the
     * ViewPager field could not be reached.
     */
    private DurationScroller scroller;

    private final Handler handler = new Handler();

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (isAutoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setUpScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScroller();
    }

    /**
     * Starts moving one page per interval, counting from now. Calling it again restarts the wait.
     */
    public void startAutoScroll() {
        isAutoScroll = true;
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, interval);
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollRunnable);
    }

    /**
     * Time between two automatic page changes, in ms; used from the next scheduled change.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Multiplies the slide duration of automatic page changes, e.g. 10 makes them ten times slower.
     */
    public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
        this.autoScrollDurationFactor = autoScrollDurationFactor;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }

        int nextItem = getCurrentItem() + 1;
        if (nextItem >= adapter.getCount()) {
            nextItem = 0;
        }

        // setCurrentItem starts the scroller synchronously, so the factor applies to this slide
        // only.
        if (scroller != null) {
            scroller.durationFactor = autoScrollDurationFactor;
        }
        setCurrentItem(nextItem, true);
        if (scroller != null) {
            scroller.durationFactor = 1.0;
        }
    }

    private void setUpScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(LOG_TAG, "cannot replace the pager scroller, duration factor is not applied: " + e.toString());
        }
    }

    /**
     * Scroller whose scroll durations are multiplied by durationFactor.
     */
    private static class DurationScroller extends Scroller {

        private double durationFactor = 1.0;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }
}
