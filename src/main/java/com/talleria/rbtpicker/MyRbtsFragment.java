/*
 * Shows the user's owned ringback tones in an expandable list, fetched each time
 * updateViewConditionally runs. onCreateView inflates the page and a separate empty-list notice
 * that is not yet attached. The first fetch result attaches that notice beside the list and makes
 * it the list's empty view. The fetch runs on a new thread and delivers its result on the main
 * thread, where the adapter is created once and then only given new data. The fragment stays
 * registered on the event bus only between onResume and onPause.
 */
package com.talleria.rbtpicker;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.OwnedRbtsExpandableAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyRbtsFragment extends ProtoFragment {

    /**
     * Tag for this fragment's log lines.
     */
    private static String LOG_TAG = "MyRbtsFRAG";
    private View rootView;
    private View emptyListView;

    /**
     * Created from the first delivered list and reused on later fetches, so the list keeps one
     * adapter.
     */
    OwnedRbtsExpandableAdapter expListAdapter;
    ExpandableListView expListView;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page settings are written into inherited fields each time the fragment is created.
        HAS_HEADER = true;
        PAGE_TITLE = "ÇalarkenDinletlerim";
        HAS_SEARCH_ICON = true;
        IS_INNER_PAGE = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Clears any views the container already holds before this page's view is returned.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_myrbts, container, false);
        // Inflated with attachToRoot false, so it has no parent until the first fetch result adds
        // it.
        emptyListView = inflater.inflate(R.layout.empty_list_notifier, container, false);

        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "Sysabex Satura Bold.ttf");

        TextView txtNoteTitle = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note_title);
        txtNoteTitle.setText(R.string.empty_ownedtones_list_title);
        txtNoteTitle.setTypeface(fontBold);

        TextView txtNote = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note);
        txtNote.setText(R.string.empty_ownedtones_list);

        return rootView;
    }

    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the header scrolls the list back to its first row; expListView is looked up in
        // updateViewConditionally.
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                expListView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest: at density 1.5, 85
     * dips gives 127.5 + 0.5 = 128.0, cast to 128.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    @Override
    protected void updateViewConditionally () {
        // Opens the progress dialog only if none is showing; onNext or onError closes it.
        if (!SysabexProgress.isDialogOpen()) {
            SysabexProgress.show(getActivity());
        }
        expListView = (ExpandableListView) rootView.findViewById(R.id.my_tones_list);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true marks the group click as handled, so tapping a group header does
                // not expand or collapse it.
                return true;
            }
        });


        RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        // The subscription is kept in the inherited request field.
        request = apiFace.rxGetOwnedRbtsWithSettings()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Rbt>>() {
                    // Nothing happens on completion; the progress is closed in onNext or onError
                    // instead.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, " error on API call RxGetOwnedRbts:" + e.toString());
                        SysabexProgress.close();
                    }

                    @Override
                    public void onNext(List<Rbt> rbts) {

                        //set indicator position
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // Group indicators sit between 85 and 45 dips from the right edge: at
                        // width 1080 and density 2.0 that is left 1080 - 170 = 910 and right 1080
                        // - 90 = 990.
                        int width = metrics.widthPixels;

                        // setIndicatorBoundsRelative exists only from API 18, so older devices get
                        // the absolute bounds.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            expListView.setIndicatorBounds(width - GetPixelFromDips(85),
                                    width - GetPixelFromDips(45));
                        } else {
                            expListView.setIndicatorBoundsRelative(width - GetPixelFromDips(85),
                                    width - GetPixelFromDips(45));
                        }

                        Log.d(LOG_TAG, "setting adapter and view");
                        // The first result builds the adapter; later results swap its data and
                        // invalidate it so the list redraws from the new items.
                        if (expListAdapter == null) {
                            expListAdapter = new OwnedRbtsExpandableAdapter(getActivity(), rbts, expListView);
                            expListView.setAdapter(expListAdapter);
                        } else {
                            expListAdapter.setOwnedRbts(rbts);
                            expListAdapter.notifyDataSetInvalidated();
                        }

                        // The getParent check attaches the notice once, since adding a view that
                        // already has a parent throws IllegalStateException.
                        if (emptyListView.getParent() == null) {
                            ((ViewGroup) expListView.getParent()).addView(emptyListView);
                            expListView.setEmptyView(emptyListView);
                        }

                        // Closed only after the adapter and empty view are in place.
                        SysabexProgress.close();
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the bus holds this fragment only while it is
        // resumed.
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus");
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }
}
