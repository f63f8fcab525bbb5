package com.talleria.rbtpicker.listeners;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Click listener that ignores repeated clicks on the same view: onDebouncedClick runs only when
 * more than minimumIntervalMillis have passed since the previous click on that view.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener
{
    private final long minimumIntervalMillis;
    private final Map<View, Long> lastClickMap;

    public DebouncedOnClickListener(long minimumIntervalMillis)
    {
        this.minimumIntervalMillis = minimumIntervalMillis;
        this.lastClickMap = new WeakHashMap<View, Long>();
    }

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View clickedView)
    {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        // Every click counts as the last one, so a burst of taps keeps being ignored until the
        // taps stop for the whole interval.
        lastClickMap.put(clickedView, currentTimestamp);
        if (previousClickTimestamp == null || currentTimestamp - previousClickTimestamp > minimumIntervalMillis)
        {
            onDebouncedClick(clickedView);
        }
    }
}
