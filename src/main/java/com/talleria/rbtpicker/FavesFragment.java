/*
 * Shows the user's saved tones in a list and lets the header's right-side icon switch the list
 * between add-button mode and edit mode. updateViewConditionally shows a progress dialog and
 * fetches favorites through RbtApiFacade. On the main thread it then fills or updates the adapter,
 * attaches the empty-list view once and sets the edit icon to match the adapter's mode. The fetch
 * also re-runs on each RefreshFavesEvent. The fragment listens for that event only between
 * onResume and onPause, so events posted while it is paused are not received. onStart and onStop
 * open and close a screen-tracking session named by PAGE_TITLE.
 */
package com.talleria.rbtpicker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.RbtFaveListAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.guievent.RefreshFavesEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.squareup.otto.Subscribe;
import com.sysabex.curio.CurioClient;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FavesFragment extends ProtoFragment implements RefreshingRbtListAdapter{

    /*
        Fragment used for displaying user's saved tones. (LikedRbts)
     */
    private static String LOG_TAG = "FavesFRAG";

    private View rootView;
    private ListView toneListView;
    private View emptyListView;

    private RbtFaveListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited page flags. PAGE_TITLE is also the name used for the header event in
        // onResume and for screen tracking in onStart and onStop.
        HAS_HEADER = true; PAGE_TITLE = "Favorilerim"; HAS_SEARCH_ICON = false; IS_INNER_PAGE = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views the container already holds before this page's layout is inflated.
        container.removeAllViews();

        rootView = inflater.inflate(R.layout.fragment_likedrbts, container, false);
        // The empty-list notifier is inflated here but not attached; it goes into the list's
        // parent only after the first result arrives in onNext.
        emptyListView = inflater.inflate(R.layout.empty_list_notifier, container, false);

        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "Sysabex Satura Bold.ttf");
        ((TextView)emptyListView.findViewById(R.id.txt_empty_list_note_title)).setText(R.string.empty_faves_list_title);
        ((TextView)emptyListView.findViewById(R.id.txt_empty_list_note_title)).setTypeface(fontBold);
        ((TextView)emptyListView.findViewById(R.id.txt_empty_list_note)).setText(R.string.empty_faves_list);

        // The other handlers use toneListView, so they depend on this view existing.
        toneListView = (ListView) rootView.findViewById(R.id.tone_listview);
        return rootView;
    }


    @Override
    public void updateViewConditionally() {

        if(!SysabexProgress.isDialogOpen()) SysabexProgress.show(getActivity());
        RbtApiFacade apiFace = new RbtApiFacade(getActivity());

        // The subscription is kept in the inherited request field. observeOn moves the callbacks
        // to the main thread, which onNext needs because it changes views.
        request = apiFace.rxGetFavorites().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Rbt>>() {
            @Override
            public void onCompleted() {
                SysabexProgress.close();
            }

            @Override
            public void onError(Throwable e) {
                // On error the progress dialog is closed and the list keeps whatever adapter and
                // contents it already had.
                SysabexProgress.close();
                Log.e(LOG_TAG, "API error during GetFavorites" + e.toString());
            }

            @Override
            public void onNext(List<Rbt> rbts) {

                // The adapter is created on the first result and reused after that, so its
                // add/edit mode survives later refreshes.
                if(adapter==null) adapter = new RbtFaveListAdapter(getActivity(), rbts);
                else adapter.setRbts(rbts);

                toneListView.setAdapter(adapter);

                // The getParent check attaches the empty view only once. Adding a view that
                // already has a parent throws IllegalStateException, so a second refresh would
                // crash without it.
                if(emptyListView.getParent()==null) {
                    ((ViewGroup)toneListView.getParent()).addView(emptyListView);
                    toneListView.setEmptyView(emptyListView);
                }

                // With items, the current mode is kept: an adapter in add-button mode gives false,
                // so it stays in normal mode. An empty list always forces the edit icon off.
                toggleEditButton(adapter.getCount() > 0 ? !adapter.isAddButton() : false);
            }
        });
    }

    /**
     * true shows the active icon and puts the adapter in edit mode (isAddButton false); false does
     * the reverse. The click listener is reinstalled each time along with the icon, and the list
     * is redrawn so the rows pick up the new mode.
     */
    private void toggleEditButton(boolean toggle){
        resetRightSideIcon(getActivity().getResources().getDrawable(
                (toggle ) ? R.drawable.icon_edit_active : R.drawable.icon_edit_normal),
                editButtonOnClickListener);
        if(adapter != null){
            adapter.setIsAddButton(!toggle);
            adapter.refreshList();
        }
    }

    @Subscribe public void onRefreshFaves(RefreshFavesEvent ev){
        updateViewConditionally();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts in non-edit mode. The adapter part is skipped while no result has arrived yet.
        toggleEditButton(false);
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                // Tapping the header scrolls the list back to the top.
                toneListView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus");
        BusProvider.getInstance().post(new ChangeHeaderEvent(PAGE_TITLE));
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }
    @Override
    public void onStop() {
        super.onStop();
        CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
    }

    @Override
    public void refreshAdapters(){
        // Saves the scroll position before the redraw. For example, item 7 first and scrolled 30px
        // above the top gives index 7 and top -30, which setSelectionFromTop restores.
        int index = toneListView.getFirstVisiblePosition();
        View v = toneListView.getChildAt(0);
        // An empty list has no child at 0, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();
        adapter.refreshList();
        toneListView.setSelectionFromTop(index, top);
    }

    private View.OnClickListener editButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing while there are no items. In add-button mode the argument is true,
            // which enters edit mode; in edit mode it is false, which leaves it.
            if(adapter != null && adapter.getCount() > 0){
                toggleEditButton(adapter.isAddButton());
            }
        }
    };

}
