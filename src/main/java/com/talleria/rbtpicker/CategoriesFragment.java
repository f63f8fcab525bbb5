/*
 * Shows the categories of one placement, mood or genre, in a grid and hands a tapped category to
 * the host activity. The placement name, kept in the fragment arguments, sets the page title, the
 * key into MainActivity's shared category cache and the parameter of the API call.
 * updateViewConditionally binds the grid from that cache when it holds a non-empty list, and
 * otherwise fetches the list, caches a copy and binds it. Between onResume and onPause the
 * fragment is registered on the Otto bus, so a completed login reloads the grid.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talleria.rbtpicker.adapter.CategoryListAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.coupling.CategorySelectedListener;
import com.talleria.rbtpicker.event.LoginAuthorizeCompleteEvent;
import com.talleria.rbtpicker.model.Category;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.squareup.otto.Subscribe;
import com.sysabex.curio.CurioClient;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class CategoriesFragment extends ProtoFragment implements AdapterView.OnItemClickListener {
	public static final String CATEGORY_PLACEMENT_NAME_GENRE = "genre.categories";
	public static final String CATEGORY_PLACEMENT_NAME_MOOD = "mood.categories";
	private static String LOG_TAG = "CAT FRAG";

	private GridView gridView;
	private CategoryListAdapter catListAdapter;
	private View rootView;
	private CategorySelectedListener catSelectListener;
	/**
	 * Key into MainActivity's category cache and the placement passed to rxGetCategories; it stays
	 * null until setCategoryPlacementName or onCreate sets it.
	 */
	private String categoryPlacementName;

	/**
	 * Puts the list into the arguments under "CATEGORIES". The placement name is not set here and
	 * needs a separate setCategoryPlacementName call.
	 */
	public static CategoriesFragment newInstance(ArrayList<Category> categories){

		final CategoriesFragment fragment = new CategoriesFragment();
		final Bundle args = new Bundle();

		args.putParcelableArrayList("CATEGORIES", categories);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		// The host activity must implement CategorySelectedListener, or this cast throws
		// ClassCastException on attach.
		catSelectListener = (CategorySelectedListener) act;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The placement name is read here from the arguments, where setCategoryPlacementName keeps
		// it, so that a fragment the system recreates has it too. With no name set, the title
		// stays empty.
		if (getArguments() != null) categoryPlacementName = getArguments().getString("CATEGORY_PLACEMENT_NAME");
		// Any non-null name other than the mood constant gets the genre title. "mood.categories"
		// gives the mood string, while "genre.categories" or an unknown name gives the genre
		// string.
		PAGE_TITLE = categoryPlacementName==null? "" : (CATEGORY_PLACEMENT_NAME_MOOD.equals(categoryPlacementName)? getString(R.string.left_menu_categories_mood):getString(R.string.left_menu_categories_genre));
		HAS_HEADER=true;
		HAS_SEARCH_ICON=true;
		IS_INNER_PAGE=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    						 Bundle savedInstanceState) {

    	container.removeAllViews();

    	rootView = inflater.inflate(
    			  R.layout.fragment_categories,
    			  container, false);
    	gridView = (GridView) rootView.findViewById(R.id.categoriesGridView);

    	return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderClick(new Runnable() {
			@Override
			public void run() {
				// A header tap scrolls the grid to the top only while the slider menu is hidden.
				// The cast means the host must be MainActivity.
				if(!((MainActivity)getActivity()).getSlider().isMenuVisible())
					gridView.smoothScrollToPosition(0);
			}
		});
    }

    @Override
    protected void updateViewConditionally() {

        // A cached list counts only if it is non-empty. Null and an empty list both fall through
        // to a network fetch for the same placement.
        List<Category> cachedCategoryList = MainActivity.getCachedCategoriesList().get(getCategoryPlacementName());
        if(cachedCategoryList != null && cachedCategoryList.size() > 0){
            catListAdapter = new CategoryListAdapter(rootView.getContext(), cachedCategoryList);
            gridView.setAdapter(catListAdapter);
            gridView.setOnItemClickListener(this);
            // The progress indicator is closed on both paths: here for a cache hit, and in
            // onCompleted or onError for a fetch.
            SysabexProgress.close();
        }else{
            RbtApiFacade apiFace = new RbtApiFacade(getActivity());
            // The subscription is kept in request. onNext fills the cache entry, so a later call
            // for this placement binds from the cache and skips the network.
            request = apiFace.rxGetCategories(categoryPlacementName)
                    .subscribe(new Subscriber<List<Category>>() {
                        @Override
                        public void onCompleted() {
                            SysabexProgress.close();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(LOG_TAG, "API ERROR:" + e.toString());
                            SysabexProgress.close();
                        }

                        @Override
                        public void onNext(List<Category> categories) {
                            MainActivity.getCachedCategoriesList().remove(getCategoryPlacementName());

                            // The cache gets its own ArrayList copy of the received list, not the
                            // list object handed to the adapter below.
                            MainActivity.getCachedCategoriesList().put(getCategoryPlacementName(), new ArrayList<Category>(categories));

                            ((MainActivity)getActivity()).setCategoriesLastUpdateTime(System.currentTimeMillis());

                            catListAdapter = new CategoryListAdapter(rootView.getContext(), categories);
                            gridView.setAdapter(catListAdapter);
                            gridView.setOnItemClickListener(CategoriesFragment.this);
                        }
                    });
        }

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is looked up in the adapter bound last, whether it was built from the cache
		// or from the fetch.
		String catname = ((Category)catListAdapter.getItem(position)).name;
		Log.d(LOG_TAG, "Category " + catname + " Selected");
		catSelectListener.onCategorySelected((Category)catListAdapter.getItem(position));

	}

    @Subscribe
    public void onAuthorizeComplete(LoginAuthorizeCompleteEvent event) {
    	Log.d(LOG_TAG, "has catched event LoginAuthorizeComplete");
        // This is delivered only while registered, between onResume and onPause. The reload still
        // uses the cache when it holds categories for this placement.
        updateViewConditionally();
	}

    @Override
    public void onStart(){
        super.onStart();
        // Curio tracking uses the page title as both screen name and path. onStop ends it under
        // the same title, so PAGE_TITLE must not change in between.
        CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);
    }

	@Override
	public void onStop() {
		super.onStop();
        CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
	}

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus");
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }

	public String getCategoryPlacementName() {
		return categoryPlacementName;
	}

	public void setCategoryPlacementName(String categoryPlacementName) {
        this.categoryPlacementName = categoryPlacementName;
        // A bundle is created if none exists. setArguments is only allowed before the fragment is
        // added, so call this right after construction.
        if (getArguments() == null) setArguments(new Bundle());
        getArguments().putString("CATEGORY_PLACEMENT_NAME", categoryPlacementName);
	}
}
