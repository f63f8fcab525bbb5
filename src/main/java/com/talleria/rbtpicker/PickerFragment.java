/*
 * Shows a list of ringback tones, either for a numbered list or for one artist, chosen by the mode
 * argument that the two factory methods put into the arguments bundle. onCreateView reads the
 * mode, title and key from those arguments; updateViewConditionally, an override from
 * ProtoFragment, then reuses rbtListToCache if it holds items, or else shows a progress indicator
 * and fetches the tones. It fetches through RbtApiFacade for a list or through the endpoint's
 * singer search for an artist. Each result is cached and wrapped in a new RbtPickerListAdapter.
 * The fragment stays registered on the event bus only between onResume and onPause.
 */
package com.talleria.rbtpicker;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talleria.rbtpicker.adapter.RbtPickerListAdapter;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.SearchToneAnswer;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class PickerFragment extends ProtoFragment implements RefreshingRbtListAdapter {

    /**
     * Mode values kept under ARG_MODE; onCreateView treats any value other than MODE_LIST as the
     * artist mode.
     */
    public static int MODE_LIST = 0;
    public static int MODE_ARTIST = 1;

    private static final String ARG_MODE = "mode";
    private static final String ARG_LISTID = "listId";
    private static final String ARG_LISTNAME = "listName";
    private static final String ARG_ARTISTNAME = "artistName";

    private static String LOG_TAG = "PickerFRAG";
    private List<Rbt> rbtListToCache = new ArrayList<Rbt>();
    private int pageMode;
    private int listId;
    private String artistName;
    private View rootView;
    private ListView pickerList;
    public RbtPickerListAdapter rListAdapter;
    private boolean isCategoriesDetailFragment = false;
    public boolean isLoggedIn;
    public boolean isRbtMember;

    /**
     * Builds a list-mode fragment; listName becomes the page title and listId the key for the list
     * request.
     */
    public static PickerFragment newListInstance(int listId, String listName) {
        PickerFragment fragment = new PickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LISTID, listId);
        args.putString(ARG_LISTNAME, listName);
        args.putInt(ARG_MODE, MODE_LIST);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Builds an artist-mode fragment; the artist name serves both as page title and as the search
     * key.
     */
    public static PickerFragment newArtistInstance(String artistName) {
        PickerFragment fragment = new PickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ARTISTNAME, artistName);
        args.putInt(ARG_MODE, MODE_ARTIST);
        fragment.setArguments(args);
        return fragment;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are fields of ProtoFragment and are set here before any view is built.
        HAS_HEADER = true;
        IS_INNER_PAGE = true;
        HAS_SEARCH_ICON = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears whatever the container already shows; the new layout is inflated unattached and
        // is returned for the framework to attach.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_picker, container, false);
        pickerList = (ListView) rootView.findViewById(R.id.pickerList);
        pageMode = getArguments().getInt(ARG_MODE);

        // Only the list branch reads ARG_LISTID, so listId stays 0 in artist mode and artistName
        // stays null in list mode.
        if (pageMode == MODE_LIST) {
            PAGE_TITLE = getArguments().getString(ARG_LISTNAME);
            listId = getArguments().getInt(ARG_LISTID);
        } else {
            PAGE_TITLE = getArguments().getString(ARG_ARTISTNAME);
            artistName = getArguments().getString(ARG_ARTISTNAME);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the header scrolls the list back to its first row.
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                pickerList.setSelection(0);
            }
        });
    }

    @Override
    protected void updateViewConditionally() {
        // A cached non-empty list is shown without a request; an empty reply from the server
        // leaves the cache empty, so the next call fetches again.
        if (rbtListToCache.size() > 0) {
            if (pageMode == MODE_LIST) {
                setSongList(this.rbtListToCache);
            } else if (pageMode == MODE_ARTIST) {
                setArtistList(this.rbtListToCache);
            }

        } else {
            // The progress indicator is closed in onCompleted or onError of the subscription
            // below.
            SysabexProgress.show(getActivity());
            if (pageMode == MODE_LIST) {
                int listId = getArguments().getInt(ARG_LISTID);

                RbtApiFacade apiFace = new RbtApiFacade(getActivity());
                // The subscription is kept in the inherited request field; onNext both caches the
                // list and builds the adapter from it.
                request = apiFace.rxGetListWithNext(listId).subscribe(new Subscriber<List<Rbt>>() {
                    @Override
                    public void onCompleted() {
                        SysabexProgress.close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "API failure during getList:" + e.toString());
                        SysabexProgress.close();
                    }

                    @Override
                    public void onNext(List<Rbt> rbts) {
                        rbtListToCache = rbts;
                        setSongList(rbts);
                    }
                });

            } else if (pageMode == MODE_ARTIST) {
                String artistName = getArguments().getString(ARG_ARTISTNAME);
                RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());
                // The search observable is moved to the main thread before subscribing, because
                // onNext sets the ListView adapter.
                request = api.obsGetRbtsBySingerName(artistName).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SearchToneAnswer>() {
                    @Override
                    public void onCompleted() {

                        SysabexProgress.close();


                    }

                    @Override
                    public void onError(Throwable e) {

                        SysabexProgress.close();
                        Log.e(LOG_TAG, "API error during getArtist" + e.toString());
                    }

                    @Override
                    public void onNext(SearchToneAnswer searchToneAnswer) {
                        // The tones sit under result.data of the search answer, and that same list
                        // becomes the cache.
                        rbtListToCache = searchToneAnswer.result.data;
                        setArtistList(searchToneAnswer.result.data);
                    }
                });
            }

        }

    }

    /**
     * Each call replaces the adapter, so rListAdapter always points at the one the ListView shows.
     */
    private void setSongList(List<Rbt> rbtList) {
        rListAdapter = new RbtPickerListAdapter(getActivity(), rbtList, PAGE_TITLE, R.layout.tone_item_picker);
        pickerList.setAdapter(rListAdapter);
    }

    private void setArtistList(List<Rbt> rbtList) {
        rListAdapter = new RbtPickerListAdapter(getActivity(), rbtList, PAGE_TITLE, R.layout.tone_item_picker);
        pickerList.setAdapter(rListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with the unregister in onPause, so the fragment receives bus
        // events only while resumed.
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus");

    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EVentBus");

    }


    public List<Rbt> getRbtListToCache() {
        return rbtListToCache;
    }

    /**
     * Setting a non-empty list before updateViewConditionally runs makes it show that list and
     * skip the request.
     */
    public void setRbtListToCache(List<Rbt> rbtListToCache) {
        this.rbtListToCache = rbtListToCache;
    }

    /**
     * rListAdapter stays null until the first list is shown, so a call made before that does
     * nothing.
     */
    @Override
    public void refreshAdapters() {
        if (rListAdapter != null) {
            rListAdapter.refreshList();
        }
    }

    public int getPageMode() {
        return pageMode;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public boolean isCategoriesDetailFragment() {
        return isCategoriesDetailFragment;
    }

    public void setIsCategoriesDetailFragment(boolean isCategoriesDetailFragment) {
        this.isCategoriesDetailFragment = isCategoriesDetailFragment;
    }
}
