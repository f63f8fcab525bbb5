package com.talleria.rbtpicker.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.talleria.rbtpicker.model.Banner;

import java.util.List;

/**
 * Page listener of the looping banner pager (HomeFragment): keeps track of the pager item and of
 * the banner it shows, which is the item modulo the banner count.
 */
public class OnPageChangeListenerForInfiniteIndicator implements ViewPager.OnPageChangeListener {

    private static final String LOG_TAG = "InfiniteIndicator";

    private List<Banner> banners;
    private int currentItem;
    private int currentBannerIndex;

    public OnPageChangeListenerForInfiniteIndicator(Context context, List<Banner> banners, int currentItem) {
        this.banners = banners;
        this.currentItem = currentItem;
        this.currentBannerIndex = currentItem % banners.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        currentBannerIndex = position % banners.size();
        Log.d(LOG_TAG, "banner " + currentBannerIndex + " of " + banners.size() + " at item " + currentItem);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
