/*
 * Base fragment for app pages that share one header bar: a title, a left button and a right search
 * or action button. After the activity is created it sets up the header. It then schedules
 * updateViewConditionally after the slide animation time, and releases the MainActivity click lock
 * when that work runs. The host must be a MainActivity, and the layout must contain the header,
 * title, left button and search button views. Subclasses adjust behaviour through the protected
 * flag fields and by overriding updateViewConditionally.
 */
package com.talleria.rbtpicker.protoclass;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.HomeFragment;
import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.guievent.LeftMenuEvent;
import com.talleria.rbtpicker.guievent.SearchPageEvent;
import com.talleria.rbtpicker.util.RDALogger;

public abstract class ProtoFragment extends Fragment {
    private static String LOG_TAG = "ProtoFragment";

    /**
     * Shown in the header on creation and restored on every onResume.
     */
    protected String PAGE_TITLE = "ÇalarkenDinlet";
    protected boolean HAS_HEADER = true;
    protected boolean LEFT_MENU_CAN_OPEN = true;
    protected boolean HAS_MENU_ACTIVE = true;
    protected boolean IS_INNER_PAGE = false;
    protected boolean HAS_SEARCH_ICON = true;
    /**
     * When true, the deferred update runs with no delay instead of waiting for the slide
     * animation.
     */
    private boolean updateImmediately = false;

    private TextView textViewTitle;
    private ImageButton btnleft;

    protected boolean hasHeader() {
        return true;
    }

    protected boolean hasMenu() {
        return true;
    }

    protected boolean hasSearchIcon() {
        return false;
    }


    protected boolean hasMenuOption() {
        return false;
    }


    protected int getMenuOptionNumber() {
        return 0;
    }


    /**
     * Hook run once, after the delay in onActivityCreated; subclasses put their data loading or
     * view refresh here.
     */
    protected void updateViewConditionally() {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initSearchIcon runs after initHeader on purpose: initHeader's setSearchButton always
        // makes the search button visible, and HAS_SEARCH_ICON must have the last word.
        if (HAS_HEADER) {
            initHeader();
            initSearchIcon(HAS_SEARCH_ICON);
        }

        int delay;
        if (updateImmediately) {
            delay = 0;
        } else {
            // Waits out the page-slide animation plus 100 ms; a 300 ms slide duration would give a
            // 400 ms delay.
            delay = getActivity().getResources().getInteger(R.integer.slide_hide_show_duration) + 100;
        }

        // Created on the main thread in this lifecycle callback, so the posted runnable also runs
        // on the UI thread.
        final Handler h = new Handler();
        // Captured now, because getActivity() may return null by the time the runnable fires.
        final MainActivity activity = (MainActivity) getActivity();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The host must be a MainActivity. The click lock is released only after the
                // deferred update has run; a fragment left before then is not updated, but the
                // lock is still released.
                if (isAdded())
                    ProtoFragment.this.updateViewConditionally();
                activity.setIsClickLocked(false);
            }
        }, delay);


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
        // Resets the title whenever the page becomes visible again, for example after returning
        // from a page that changed it.
        if (this.HAS_HEADER) {
            resetHeaderTitle(PAGE_TITLE);
        }
    }

    private void initHeader() {
        View view = getView().findViewById(R.id.header);
        if (view == null) {
            Crashlytics.log(Log.ERROR, LOG_TAG, "findViewByIdConditionally returned null");
        }

        view.setVisibility(View.VISIBLE);
        textViewTitle = (TextView) view.findViewById(R.id.text_page_title);
        // The title is set here and also posted as a ChangeHeaderEvent on the shared bus so that
        // other subscribers can react.
        textViewTitle.setText(PAGE_TITLE);
        setSearchButton();
        btnleft = (ImageButton) view.findViewById(R.id.btnleftmenu);
        RDALogger.info("init header running: " + PAGE_TITLE);

        BusProvider.getInstance().post(new ChangeHeaderEvent(PAGE_TITLE));

        // Inner pages get a back arrow that acts like the system back key; top-level pages get the
        // slide-menu toggle.
        if (IS_INNER_PAGE) {
            btnleft.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_back));
            btnleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            assignLeftMenu();
        }

    }


    /**
     * Shows the header's right button and makes a click post SearchPageEvent(true) on the bus. A
     * later resetRightSideIcon replaces this listener.
     */
    public void setSearchButton() {
        ImageButton btnsearch = (ImageButton) getView().findViewById(R.id.btnsearch);
        btnsearch.setVisibility(View.VISIBLE);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusProvider.getInstance().post(new SearchPageEvent(true));
            }
        });
    }


    /**
     * Needs btnleft, so it must run after initHeader has looked the button up.
     */
    public void assignLeftMenu() {
        btnleft.setImageResource(R.drawable.icon_ustbar_menu);
        final MainActivity mainActivity = ((MainActivity) getActivity());
        btnleft.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Clicks are ignored while the activity's click lock is held; onActivityCreated
                // sets it back to false after the deferred update.
                if (!((MainActivity) getActivity()).isClickLocked()) {
                    if (mainActivity.getSlider().isMenuVisible()) {
                        // Closing: hides the menu and its interaction blocker, announces the
                        // closed state, and restarts the home banners.
                        mainActivity.getSlider().hideMenu();
                        mainActivity.getInteractionBlocker().setVisibility(View.GONE);
                        BusProvider.getInstance().post(new LeftMenuEvent(false));
                        HomeFragment.reactivateBanners();
                    } else {
                        // Opening: announces the open state, pauses banners, refreshes and shows
                        // the menu at MENU_DP_WIDTH, covers the page with the blocker, and closes
                        // the player.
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


    protected void resetHeaderTitle(String title) {
        TextView headerTitleTextView = ((TextView) getView().findViewById(R.id.text_page_title));
        headerTitleTextView.setText(title);
    }

    /**
     * Looks the button up inside the header view and toggles only its visibility, leaving its icon
     * and listener untouched.
     */
    protected void initSearchIcon(boolean hasSearchIcon) {
        ImageButton btnsearch = (ImageButton) getView().findViewById(R.id.header).findViewById(R.id.btnsearch);
        if (!hasSearchIcon) {
            btnsearch.setVisibility(View.GONE);
        } else {
            btnsearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the search button slot as a page-specific action, replacing its icon and click
     * behaviour and forcing it visible.
     */
    protected void resetRightSideIcon(Drawable icon, View.OnClickListener onClickListener) {
        ImageButton btnsearch = (ImageButton) getView().findViewById(R.id.header).findViewById(R.id.btnsearch);
        btnsearch.setVisibility(View.VISIBLE);
        btnsearch.setImageDrawable(icon);
        btnsearch.setOnClickListener(onClickListener);
    }

}
