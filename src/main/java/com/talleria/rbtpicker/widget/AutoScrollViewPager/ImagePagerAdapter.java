/*
 * Supplies the pages of a banner carousel. Each page is an ImageView that Picasso fills from the
 * banner's image URL. A tap on a page posts a ChooseRbtPackEvent with that banner's list id and
 * name, then locks clicks in MainActivity. In infinite-loop mode the pager sees Integer.MAX_VALUE
 * pages, and each position is folded back onto the banner list by modulo.
 */
package com.talleria.rbtpicker.widget.AutoScrollViewPager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.ChooseRbtPackEvent;
import com.talleria.rbtpicker.listeners.DebouncedOnClickListener;
import com.talleria.rbtpicker.model.Banner;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private List<Banner> bannerList;

	private boolean isInfiniteLoop;
	/**
	 * The list length taken at construction. getPosition divides by it, while getCount and the
	 * click handler read the list's current size.
	 */
	private int size;

	public ImagePagerAdapter(Context context, List<Banner> bannerList) {
		this.context = context;
		this.bannerList = bannerList;
		this.size = bannerList.size();
		isInfiniteLoop = false;
	}

	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop ? Integer.MAX_VALUE : bannerList.size();

	}

	/**
	 * Maps the pager position to an index in the banner list.
	 *
	 * @param position pager position
	 * @return banner index
	 */
	private int getPosition(int position) {
		// With 3 banners, loop position 7 gives 7 % 3 = 1, the second banner.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// A fresh page keeps its holder in its tag, so a recycled view passed back in finds
			// the same ImageView.
			view = holder.imageView = new ImageView(context);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Picasso.with(context).load(bannerList.get(getPosition(position)).imageUrl).fit().centerCrop().into(holder.imageView);
		// Taken modulo in both modes. Without the loop the position is already below the size, so
		// the index is unchanged. It is final so the listener can capture it.
		final int actualPosition = position % bannerList.size();
		holder.imageView.setOnClickListener(new DebouncedOnClickListener(context
				                                                                 .getResources().getInteger(R.integer.page_anim_duration)) {
			@Override
			public void onDebouncedClick(View v) {
				Log.d( "Tag", Integer.toString(actualPosition) );
				String name = bannerList.get(actualPosition).rbtListName;
				int id = bannerList.get( actualPosition ).rbtListId;

				// The context must be a MainActivity, or the cast throws when the click is
				// handled.
				BusProvider.getInstance().post(new ChooseRbtPackEvent(id, name));
				((MainActivity) context).setIsClickLocked(true);
			}
		});

		return view;
	}


	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	private static class ViewHolder {

		ImageView imageView;
	}

}
