/*
 * Base page for screens shown inside MainActivity, which sets up the shared header bar and the
 * delayed first update. Subclasses set the flag fields (title, header, search icon, inner page) in
 * onCreate, and onActivityCreated reads them. It then shows the header, sets the title and binds
 * the left button either as a back arrow or as a toggle for the slide menu. A posted task runs the
 * updateViewConditionally hook once the slide animation is over and then releases MainActivity's
 * click lock. onResume restores the title, and onDestroyView cancels a running request.
 */
package com.talleria.rbtpicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.guievent.LeftMenuEvent;
import com.talleria.rbtpicker.guievent.SearchPageEvent;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.SysabexProgress;

import rx.Subscription;

public abstract class ProtoFragment extends Fragment {
	/**
	 * Defaults for every page; subclasses overwrite these in onCreate, before onActivityCreated
	 * and onResume read them.
	 */
	protected String PAGE_TITLE = "ÇalarkenDinlet";
	protected boolean HAS_HEADER = true;
	protected boolean LEFT_MENU_CAN_OPEN = true;
	protected boolean HAS_MENU_ACTIVE = true;
	protected boolean IS_INNER_PAGE = false;
	/** The page's request, cancelled with the progress it opened when the view goes first. */
	protected Subscription request;
	
	private static String LOG_TAG = ProtoFragment.class.getSimpleName();
	
	protected boolean hasHeader() {
		return true;
	}

	protected boolean hasMenu() {
		return true;
	}
	
	protected boolean hasSearchIcon() {
		return false;
	}
	
	protected	boolean hasMenuOption() {
		return false;
	}
	
	protected int getMenuOptionNumber() {
		return 0;
	}
	
	/**
	 * Read once in onActivityCreated; false hides the search button that setSearchButton has just
	 * made visible.
	 */
	protected boolean HAS_SEARCH_ICON = true;
	
	/**
	 * When true, the post-slide update runs with no delay instead of waiting for the slide
	 * animation.
	 */
	private boolean updateImmediately = false;
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(HAS_HEADER) {
			initHeader();
			
			// Must come after initHeader, because setSearchButton inside it always makes the
			// button visible and only this call can hide it again.
			initSearchIcon(HAS_SEARCH_ICON);
		}
		
		// The wait is the slide duration plus 100 ms, so the update starts after the animation has
		// ended; for example, a 300 ms slide gives a 400 ms delay.
		int delayInMillis = updateImmediately ? 0 : getActivity().getResources().getInteger(R.integer.slide_hide_show_duration) + 100;
		
		// Update the view once the slide animation has finished, then unlock clicks
		Handler h = new Handler();
		// Clicks stay locked until this runs, and the host activity must be a MainActivity for the
		// cast to work. A page left before then is not updated, but the lock is still released.
		final MainActivity activity = (MainActivity) getActivity();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isAdded())
					updateViewConditionally();
				activity.setIsClickLocked(false);
			}
		}, delayInMillis);
		
	}
	
	/**
	 * Empty hook that subclasses override; it runs once per onActivityCreated, after the delay,
	 * and only while the fragment is still added.
	 */
	protected void updateViewConditionally() {
		
	}
	
	public boolean isUpdateImmediately() {
		return updateImmediately;
	}

	public void setUpdateImmediately(boolean updateImmediately) {
		this.updateImmediately = updateImmediately;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(HAS_HEADER) {
			resetHeaderTitle(PAGE_TITLE);
		}
		
	}
	
	/**
	 * Needs the view to exist, so it is only valid between onCreateView and onDestroyView;
	 * onResume uses it to restore the title after another page changed it.
	 */
	protected void resetHeaderTitle(String title) {
		TextView headerTitleTextView = (TextView) getView().findViewById(R.id.text_page_title);
		headerTitleTextView.setText(title);
	}
	
	protected void setHeaderClick(final Runnable runnable) {
		if(HAS_HEADER) {
			TextView headerTitleTextView = (TextView)getView().findViewById(R.id.text_page_title);
			headerTitleTextView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					runnable.run();
				}
			});
		}
	}
	
	protected void initSearchIcon(boolean hasSearchIcon) {
		View header = getView().findViewById(R.id.header);
		ImageButton btnsearch = (ImageButton)header.findViewById(R.id.btnsearch);
		
		if(!hasSearchIcon) {
			btnsearch.setVisibility(View.GONE);
		} else {
			btnsearch.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reuses the search button's slot, so the new listener replaces the search event that
	 * setSearchButton bound.
	 */
	protected void resetRightSideIcon(Drawable drawable, OnClickListener listener) {
		View header = getView().findViewById(R.id.header);
		ImageButton btnsearch = (ImageButton)header.findViewById(R.id.btnsearch);
		btnsearch.setVisibility(View.VISIBLE);
		btnsearch.setImageDrawable(drawable);
		btnsearch.setOnClickListener(listener);
	}
	
	/**
	 * Uses a second header button, separate from the search slot, so both can be shown at once.
	 */
	protected void showCustomRightSideIcon(Drawable drawable, OnClickListener listener) {
		View header = getView().findViewById(R.id.header);
		ImageButton customButton = (ImageButton)header.findViewById(R.id.imagebutton_custom);
		customButton.setVisibility(View.VISIBLE);
		customButton.setImageDrawable(drawable);
		customButton.setOnClickListener(listener);
		
	}
	
	private TextView textViewTitle;
	private ImageButton btnleft;


	private void initHeader() {
		View header = getView().findViewById(R.id.header);
		if(header == null) {
			Crashlytics.log(Log.ERROR, LOG_TAG, "findViewByIdConditionally returned null");
		}
		header.setVisibility(View.VISIBLE);
		textViewTitle = ((TextView) header.findViewById(R.id.text_page_title));
		textViewTitle.setText(PAGE_TITLE);
		setSearchButton();
		btnleft = ((ImageButton) header.findViewById(R.id.btnleftmenu));
		
		RDALogger.info("init header running: " + PAGE_TITLE);
		// Tells other listeners the header now shows this page's title.
		BusProvider.getInstance().post(new ChangeHeaderEvent(PAGE_TITLE));
		
		// Inner pages get a back arrow that acts like the system back key; other pages get the
		// menu toggle.
		if (this.IS_INNER_PAGE) {
			btnleft.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_back));

			btnleft.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		} else {
			assignLeftMenu();
		}
	
	}

	public void setSearchButton() {
		ImageButton btnsearch = (ImageButton) getView().findViewById(R.id.btnsearch);
		btnsearch.setVisibility(View.VISIBLE);
		btnsearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BusProvider.getInstance().post(new SearchPageEvent(true));
				
			}

		});
	}

	public void assignLeftMenu() {
		// The activity is captured once here, while the lock check on each click asks getActivity
		// again.
		btnleft.setImageResource(R.drawable.icon_ustbar_menu);
		final MainActivity mainActivity = ((MainActivity) getActivity());
		btnleft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!((MainActivity) getActivity()).isClickLocked()) {
					// Closing the menu hides the blocker and resumes home banners. Opening it
					// pauses banners, refreshes and slides the menu in to MENU_DP_WIDTH, shows the
					// blocker over the page and closes the player.
					if (mainActivity.getSlider().isMenuVisible()) {
						mainActivity.getSlider().hideMenu();
						mainActivity.getInteractionBlocker().setVisibility(View.GONE);
						
						BusProvider.getInstance().post(new LeftMenuEvent(false));
						HomeFragment.reactivateBanners();
					} else {
						
						BusProvider.getInstance().post(new LeftMenuEvent(true));
						HomeFragment.pauseBanners();
						mainActivity.getSlider().refresh();
						mainActivity.getSlider().showMenu(MainActivity.MENU_DP_WIDTH);
						mainActivity.getInteractionBlocker().setVisibility(View.VISIBLE);
						
						mainActivity.closePlayer();
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A request still running is dropped with the progress it opened; the page asks again
		// when its view is made again.
		if (request != null && !request.isUnsubscribed()) {
			request.unsubscribe();
			SysabexProgress.close();
		}
	}

	/**
	 * The cast throws if the host is not a MainActivity.
	 */
	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

}
