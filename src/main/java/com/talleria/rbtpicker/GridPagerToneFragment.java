/*
 * Shows one tone list as pages in a ViewPager. newInstance puts the list id and name into the
 * fragment's arguments, and onCreate reads them back. onCreateView then requests that list with
 * rxGetListWithNext and builds a PagerTonesAdapter from each emitted result.
 */
package com.talleria.rbtpicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talleria.rbtpicker.adapter.PagerTonesAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.model.Rbt;

import java.util.List;

import rx.Subscriber;

public class GridPagerToneFragment extends Fragment {

    private static final String LOG_TAG = "HGRIDFrag";
    private static final String ARG_LISTID = "listId";
    private static final String ARG_LISTNAME = "listName";

    private int listId;
    private String listName;
    private PagerTonesAdapter mPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Arguments in the bundle survive the framework recreating the fragment, unlike constructor
     * parameters.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static GridPagerToneFragment newInstance(int listId, String listName) {
        GridPagerToneFragment fragment = new GridPagerToneFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LISTID, listId);
        args.putString(ARG_LISTNAME, listName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android needs a public no-argument constructor to re-instantiate the fragment.
     */
    public GridPagerToneFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, listId stays 0 and listName stays null, and that id is still
        // requested in onCreateView.
        if (getArguments() != null) {
            listId = getArguments().getInt(ARG_LISTID);
            listName= getArguments().getString(ARG_LISTNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_gridpager_tone, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.gridpager);

        RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        // Each onNext replaces the pager's adapter, so if several lists are emitted the last one
        // is shown. On error only a log line is written and the pager stays empty.
        apiFace.rxGetListWithNext(listId).subscribe(new Subscriber<List<Rbt>>() {
            @Override
            public void onCompleted() {}
            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, " failed getList call." + e.toString());
            }
            @Override
            public void onNext(List<Rbt> rbts) {
                mPagerAdapter = new PagerTonesAdapter(getActivity(), rbts, listName);
                mViewPager.setAdapter(mPagerAdapter);
            }
        });

        return rootView;
    }

    /**
     * Stays null until the first list arrives.
     */
    public PagerTonesAdapter getmPagerAdapter() {
        return mPagerAdapter;
    }

    public void setmPagerAdapter(PagerTonesAdapter mPagerAdapter) {
        this.mPagerAdapter = mPagerAdapter;
    }
}
