/*
 * Builds the home screen, with a banner carousel, mood and genre tiles, and up to five music list
 * sections. updateViewConditionally runs one load: banners come from savedBanners or the API,
 * placements come from the API, and mood and genre categories are fetched only when MainActivity's
 * static cache lacks them. Each placement becomes a section that hosts a GridPagerToneFragment.
 * The flags areBannersReady and arePlacementsReady together decide when the progress dialog
 * closes. Placement completion also closes the splash and, on the first run, starts the rating,
 * updater and login integrations. checkAndRefreshContext, called from onResume, clears the caches
 * and reloads once the content has expired, and otherwise just resumes the banner scrolling.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.PlacementsAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.coupling.RbtPackSelectedListener;
import com.talleria.rbtpicker.guievent.ChooseRbtPackEvent;
import com.talleria.rbtpicker.guievent.CloseSplashEvent;
import com.talleria.rbtpicker.guievent.LeftMenuEvent;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.listeners.SwipeDetector;
import com.talleria.rbtpicker.model.Banner;
import com.talleria.rbtpicker.model.Category;
import com.talleria.rbtpicker.model.PlacementList;
import com.talleria.rbtpicker.widget.AutoScrollViewPager.AutoScrollViewPager;
import com.talleria.rbtpicker.widget.AutoScrollViewPager.ImagePagerAdapter;
import com.talleria.rbtpicker.widget.OnPageChangeListenerForInfiniteIndicator;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codechimp.apprater.AppRater;

import rx.Subscriber;

import tr.com.turkcellteknoloji.turkcellupdater.Message;
import tr.com.turkcellteknoloji.turkcellupdater.UpdaterDialogManager;

public class HomeFragment extends ProtoFragment implements AdapterView.OnItemClickListener, RefreshingRbtListAdapter {

    private static String LOG_TAG = "HOME FRAG";

    private ArrayList<Banner> savedBanners;
    private PlacementsAdapter packListAdapter;
    private ListView packListView;
    private ScrollView scrollView;
    /**
     * The field is static so that pauseBanners and reactivateBanners can reach it, and it points
     * at the pager of the last view this fragment created.
     */
    private static AutoScrollViewPager bannerPager;
    private RbtPackSelectedListener packListener;
    /**
     * Interval between automatic banner swipes, in milliseconds, which is 6 seconds.
     */
    private static final int BANNER_SWIPE_TIME = 6000;
    private long lastContextUpdateTime;
    private LinearLayout musicListContainer;
    private View rootView;


    /**
     * Child fragments in the order they were added, which refreshAdapters walks.
     */
    private List<GridPagerToneFragment> gridPagerToneFragmentList = new ArrayList<>();

    /**
     * There are only five reserved IDs, so at most five placement sections appear. Each section's
     * FrameLayout takes one ID, and the child fragment transaction uses it as its target.
     */
    private List<Integer> reservedIdList = new ArrayList<Integer>() {{
        add(R.id.reserved_id_1);
        add(R.id.reserved_id_2);
        add(R.id.reserved_id_3);
        add(R.id.reserved_id_4);
        add(R.id.reserved_id_5);
    }};

    /**
     * Section views that were built once are kept here and re-added instead of being rebuilt.
     */
    private List<View> musicListContainerViewList = new ArrayList<>();

    private List<PlacementList> placementList = new ArrayList<>();


    private boolean areBannersReady = false;
    private boolean arePlacementsReady = false;
    private boolean areCategoriesReady = false;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // The host activity must implement RbtPackSelectedListener, or attaching fails with a
            // message naming the activity.
            packListener = (RbtPackSelectedListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement RbtPackSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HAS_HEADER = true;
        PAGE_TITLE = "ÇalarkenDinlet";
        HAS_SEARCH_ICON = true;
        IS_INNER_PAGE = false;
        savedBanners = new ArrayList();

    }


    public void checkAndRefreshContext() {
        // This is the expiry time of the loaded content: the last update plus 3,600,000 ms, which
        // is one hour. lastContextUpdateTime starts at 0, and a failed banner or placement call sets
        // it back to 0, so the next call refreshes.
        long contextExpiryTime = lastContextUpdateTime + MainActivity.MIN_CONTEXT_REFRESH_FREQUENCY;

        //if the last update was made more than an hour ago we will ask the new items from the API calls again
        if (contextExpiryTime < System.currentTimeMillis()) {
            //calling Banners
            savedBanners.clear();

            // Clearing the shared category cache makes updateViewConditionally fetch both mood and
            // genre again.
            MainActivity.getCachedCategoriesList().clear();
            // The reload waits slide_hide_show_duration plus 100 ms, and it is skipped if the
            // fragment is no longer added by then.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isAdded())
                        updateViewConditionally();
                }
            }, getActivity().getResources().getInteger(R.integer.slide_hide_show_duration) + 100);
        } else //caching the banners
        {
            // While the content is still fresh, only the banner scrolling is restarted, and only
            // if there are banners.
            if (savedBanners.size() > 0) {
                bannerPager.startAutoScroll();
            }
        }
        this.setSearchButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreateView: check");

        container.removeAllViews();

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        bannerPager = (AutoScrollViewPager) rootView.findViewById(R.id.img_home_banner);
        scrollView = (ScrollView) rootView.findViewById(R.id.home_scroller);
        musicListContainer = (LinearLayout) rootView.findViewById(R.id.music_list_container);
        // A right-to-left swipe on the scroll area hides the side menu, and a left-to-right swipe
        // shows it.
        scrollView.setOnTouchListener(new SwipeDetector(getActivity()) {
            @Override
            public void onRightToLeftSwipe() {
                getMainActivity().hideMenuSafe();
            }

            @Override
            public void onLeftToRightSwipe() {
                getMainActivity().showMenuSafe();
            }
        });


        View containerMood = rootView.findViewById(R.id.container_home_categories_mood);
        // The mood tile shows the progress dialog and then asks, through the bus, for a
        // CategoriesFragment to open with the mood placement. Nothing in this class closes that
        // dialog.
        containerMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysabexProgress.show(getActivity());

                CategoriesFragment categoriesFragment = new CategoriesFragment();
                categoriesFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_MOOD);
                BusProvider.getInstance().post(new OpenFragmentEvent(categoriesFragment, false));
            }
        });

        View containerGenre = rootView.findViewById(R.id.container_home_categories_genre);
        containerGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysabexProgress.show(getActivity());

                CategoriesFragment categoriesFragment = new CategoriesFragment();
                categoriesFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_GENRE);
                BusProvider.getInstance().post(new OpenFragmentEvent(categoriesFragment, false));
            }
        });

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tapping the header scrolls to the top, but only while the side menu is hidden.
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                if (!((MainActivity) getActivity()).getSlider().isMenuVisible())
                    scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.d(LOG_TAG, "ViewStateRestored: check");
    }

    /**
     * Runs only on the first placement completion, and it marks itself as run through
     * setRunOnceIdentifierRunned before starting the login.
     */
    private void startIntegrations() {
        AppRater.app_launched(getActivity(), 3, 7, 3, 7);

        // The system property rbt.updater.url takes precedence over the built-in URL, and an empty
        // value skips the update check.
        String appUpdateCheckUrl = System.getProperty("rbt.updater.url", MainActivity.SYSABEX_UPDATER_SERVER_URL);
        if (!appUpdateCheckUrl.isEmpty()) {
            Log.d(LOG_TAG, "Starting Sysabex Updater.");
            UpdaterDialogManager updaterUI = new UpdaterDialogManager(appUpdateCheckUrl);
            updaterUI.startUpdateCheck(getActivity(), new UpdaterDialogManager.UpdaterUiListener() {
                @Override
                public void onUpdateCheckCompleted() {
                }

                @Override
                public boolean onDisplayMessage(Message message) {
                    return false;
                }

                // When the updater asks the app to exit, the host activity is finished.
                @Override
                public void onExitApplication() {
                    getActivity().finish();
                }
            });
        }

        ((MainActivity) getActivity()).setRunOnceIdentifierRunned(true);
        ((MainActivity) getActivity()).sysabexLogin();
    }


    public void scrollToTop() {
        // The scroll waits 100 ms, which lets pending layout settle first.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 100);
    }


    private void apiCallBanners() {
        final RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        apiFace.rxGetBanners().subscribe(new Subscriber<List<Banner>>() {
            @Override
            public void onCompleted() {
                areBannersReady = true;
                updateProgress();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Error on Banner API CALL:" + e.toString());
                // A failed call counts as answered, and the next showing of home loads again.
                areBannersReady = true;
                updateProgress();
                lastContextUpdateTime = 0;
            }

            @Override
            public void onNext(List<Banner> banners) {
                // The banners are kept so that later loads within the expiry, and
                // onSaveInstanceState, can use them without a call.
                savedBanners = new ArrayList(banners);
                decorateBanners(banners);


            }
        });
    }

    private void decorateBanners(List<Banner> banners) {
        // With no banners the pager is hidden, and the else branch always has at least one banner.
        if (banners.size() < 1) {
            bannerPager.setVisibility(View.GONE);
        } else {
            ImagePagerAdapter imgPagerAdp = new ImagePagerAdapter(getActivity(), banners).setInfiniteLoop(true);
            bannerPager.setAdapter(imgPagerAdp);
            bannerPager.setInterval(BANNER_SWIPE_TIME);
            bannerPager.startAutoScroll();
            bannerPager.setAutoScrollDurationFactor(10);
            // The start position is rounded down to a multiple of the banner count. With 3 banners
            // it becomes 40 − 40 % 3 = 39, and with 5 banners it stays 40.
            int startItem = 40;
            startItem = startItem - startItem % banners.size();
            bannerPager.setCurrentItem(startItem);

            // The listener receives the banners and the starting item, which it uses as the
            // reference position.
            bannerPager.setOnPageChangeListener(new OnPageChangeListenerForInfiniteIndicator(getActivity(), banners, bannerPager.getCurrentItem()));
        }
    }

    private void apiCallCategories(final String categoryPlacementName) {
        final RbtApiFacade apiFace = new RbtApiFacade(getActivity());

        // Category calls don't set a readiness flag. onCompleted only re-checks the progress, and
        // onError only logs.
        apiFace.rxGetCategories(categoryPlacementName).subscribe(new Subscriber<List<Category>>() {
            @Override
            public void onCompleted() {
                updateProgress();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Error on Categories API CALL:" + e.toString());
            }

            @Override
            public void onNext(List<Category> categories) {
                final ArrayList<Category> categoryArrayList = new ArrayList(categories);

                HashMap<String, List<Category>> cachedCategories = MainActivity.getCachedCategoriesList();
                // Removing and then putting replaces any earlier list for this placement name.
                cachedCategories.remove(categoryPlacementName);
                cachedCategories.put(categoryPlacementName, categoryArrayList);
            }
        });
    }

    /**
     * Starts one load. The timestamp is taken when the calls are issued, not when they answer, and
     * a later banner or placement failure sets it back to 0.
     */
    @Override
    public void updateViewConditionally() {
        if (MainActivity.isLoadingVisibleHome) {
            SysabexProgress.show(getActivity());
        }
        // Both flags are reset so that the dialog waits for this load's answers and not an earlier
        // one's.
        areBannersReady = false;
        arePlacementsReady = false;



        final RbtApiFacade apiFace = new RbtApiFacade(getActivity());

        //Banners
        if (savedBanners.size() > 0) {
            Log.d(LOG_TAG, " REPORT has this many banners:" + savedBanners.size());
            decorateBanners(savedBanners);
            areBannersReady = true;
            updateProgress();
        } else {
            Log.d(LOG_TAG, " calling Banners with API");
            apiCallBanners();
        }

        apiFace.rxGetPlacement().subscribe(new Subscriber<List<PlacementList>>() {
            @Override
            public void onCompleted() {

                // The integrations start only once per activity, so later loads skip them.
                if (!((MainActivity) getActivity()).isRunOnceIdentifierRunned()) {
                    startIntegrations();

                    //Notification redirect and deeplinking, run shortly after the login call.
                    Handler h = new Handler();
                    // Notification redirect and deep linking wait 500 ms and do nothing if the
                    // fragment has been removed by then.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            ((MainActivity) getActivity()).redirectByNotificationIfConvenient(getActivity().getIntent());
                            ((MainActivity) getActivity()).deepLinkingActions(getActivity().getIntent());
                        }
                    }, 500);

                }

                arePlacementsReady = true;
                updateProgress();
                // The splash is closed only after the placement call has answered, here or in onError.
                BusProvider.getInstance().post(new CloseSplashEvent());

            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "error on GetPlacements API call");
                arePlacementsReady = true;
                updateProgress();
                BusProvider.getInstance().post(new CloseSplashEvent());
                lastContextUpdateTime = 0;
            }

            @Override
            public void onNext(List<PlacementList> place) {
                // The fetched list replaces the previous one before the sections are built.
                placementList = place;
                loadMusicListContainerViews();
            }
        });

        // Home / Categories
        HashMap<String, List<Category>> cachedCategories = MainActivity.getCachedCategoriesList();
        // Each placement name is fetched only when the cache has no list for it.
        if (cachedCategories.get(CategoriesFragment.CATEGORY_PLACEMENT_NAME_MOOD) == null) apiCallCategories(CategoriesFragment.CATEGORY_PLACEMENT_NAME_MOOD);
        if (cachedCategories.get(CategoriesFragment.CATEGORY_PLACEMENT_NAME_GENRE) == null) apiCallCategories(CategoriesFragment.CATEGORY_PLACEMENT_NAME_GENRE);

        //counting the current time
        lastContextUpdateTime = System.currentTimeMillis();
    }

    private void loadMusicListContainerViews() {
        // After the first build, the cached section views are re-attached, and a new placementList
        // doesn't change them on this path.
        musicListContainer.removeAllViews();
        if (musicListContainerViewList.size() > 0) {
            for (View containerView : musicListContainerViewList) {
                musicListContainer.addView(containerView);
            }
        } else {
            // The count is bounded by both lists, so 7 placements give 5 sections and 2 placements
            // give 2.
            for (int x = 0; x < placementList.size() && x < reservedIdList.size(); x++) {
                setMusicListView(placementList.get(x), x);
            }
            rootView.findViewById(R.id.headerViews).setVisibility(View.VISIBLE);
        }
    }

    private void setMusicListView(final PlacementList musicList, final int position) {

        // The view is inflated without a parent and then added to musicListContainer below.
        final View container = getActivity().getLayoutInflater().inflate(R.layout.view_home_music_list_container, null);
        FrameLayout frameLayout = (FrameLayout) container.findViewById(R.id.frame_layout_home_music_list);
        // The FrameLayout takes a reserved ID so that the replace call below can find it as the
        // fragment's container.
        frameLayout.setId(reservedIdList.get(position));


        musicListContainerViewList.add(container);
        // The view is added to the hierarchy before the transaction is committed, so its container
        // ID exists when the child fragment is attached.
        musicListContainer.addView(container);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        GridPagerToneFragment fragmentTone = GridPagerToneFragment.newInstance(musicList.id, musicList.listName);
        ft.replace(reservedIdList.get(position), fragmentTone);
        ft.commit();

        // The fragment is tracked so that refreshAdapters can reach its pager adapter.
        gridPagerToneFragmentList.add(fragmentTone);

        TextView musicListTitle = (TextView) container.findViewById(R.id.txt_music_list_name);
        musicListTitle.setText(musicList.listName);

        Button buttonSeeMore = (Button) container.findViewById(R.id.button_music_list);
        buttonSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "See more" posts the placement's ID and name on the bus, which opens that list.
                BusProvider.getInstance().post(new ChooseRbtPackEvent(musicList.id, musicList.listName));
            }
        });


    }


    private void updateProgress() {
        // The progress dialog closes only after both the banner and the placement calls of this load
        // have answered, or failed. Categories don't hold it open.
        if (areBannersReady && arePlacementsReady) {
            SysabexProgress.close();
        }
    }

    @Subscribe
    public void onLeftMenuChanged(LeftMenuEvent event) {
        if (event.getLeftMenuStatus()) {
            Log.d("Test", "Menu Opened");
        } else {
            Log.d("Test", "Menu Closed");
        }
    }

    /**
     * Both methods act on the static pager, so they need a view to have been created first.
     */
    public static void pauseBanners() {
        bannerPager.stopAutoScroll();
    }

    public static void reactivateBanners() {
        bannerPager.startAutoScroll();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, the sections are re-attached from the cached
        // views.
        if (!hidden) loadMusicListContainerViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("HOME", "Item Click on RBT Pack");
        packListener.onRbtPackSelected((PlacementList) packListAdapter.getItem(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration on the bus lasts from onResume to onPause, matching the unregister there.
        BusProvider.getInstance().register(this);

        // A hidden home fragment doesn't refresh; onHiddenChanged only re-attaches its sections.
        if (!isHidden())
            checkAndRefreshContext();
        MainActivity mainActivity = ((MainActivity) getActivity());
        // Banners stay paused while the side menu is open.
        if (mainActivity.getSlider().isMenuVisible())
            pauseBanners();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "saving instance state");

        super.onSaveInstanceState(outState);
        if (savedBanners.size() > 0)
            Log.d(LOG_TAG, "saving Banners, size:" + savedBanners.size());
        // The banner list is written even when it is empty.
        outState.putParcelableArrayList("Banners", savedBanners);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reflection sets the support Fragment's private mChildFragmentManager field to null
            // after detaching. A missing field or denied access is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.
                    getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void refreshAdapters() {
        // Asks each section's pager adapter to refresh its tone adapters.
        for (GridPagerToneFragment tf : gridPagerToneFragmentList) {
            tf.getmPagerAdapter().refreshToneAdapters();
        }
    }
}
