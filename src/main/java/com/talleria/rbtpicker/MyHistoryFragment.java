/*
 * Shows the user's RBT history list, with an edit/done toggle in the header.
 * updateViewConditionally fetches the list through RbtApiFacade on a new thread and fills an
 * RbtHistoryListAdapter on the main thread. It creates the adapter on the first result and
 * replaces the adapter's data after that. toggleEditButton keeps the header icon and the adapter's
 * add-button flag in step, and the edit button's listener routes taps through the same method. The
 * fragment is registered on the bus only between onResume and onPause.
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

import com.talleria.rbtpicker.adapter.RbtHistoryListAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyHistoryFragment extends ProtoFragment implements RefreshingRbtListAdapter {

    private static String LOG_TAG = MyHistoryFragment.class.getSimpleName();
    private View rootView;
    private RbtHistoryListAdapter adapter;
    private ListView toneListView;
    private View emptyListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume later posts this title in a ChangeHeaderEvent.
        PAGE_TITLE = getString(R.string.title_my_history);
        HAS_HEADER = true;
        IS_INNER_PAGE = true;
        HAS_SEARCH_ICON = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears everything the container already holds before this page's view is inflated into
        // it.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_myhistory, container, false);
        // Inflated without being attached. onNext adds it next to the list the first time data
        // arrives.
        emptyListView = inflater.inflate(R.layout.empty_list_notifier, container, false);
        Typeface fontBold =  Typeface.createFromAsset(getActivity().getAssets(), "Sysabex Satura Bold.ttf");
        TextView txtNoteTitle = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note_title);
        txtNoteTitle.setText(R.string.empty_myhistory_list_title);
        txtNoteTitle.setTypeface(fontBold);
        TextView txtNote = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note);
        txtNote.setText(R.string.empty_myhistory_list);

        toneListView = (ListView) rootView.findViewById(R.id.tone_listview);

        return rootView;
    }

    @Override
    public void updateViewConditionally() {

        // Show a progress dialog if one is not already open.
        if (!SysabexProgress.isDialogOpen()) {
            SysabexProgress.show(getActivity());
        }

        // Make API call.
        RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        // The subscription is stored in the inherited request field. The API call runs on a new
        // thread and the callbacks run on the main thread, where views can be touched. Both
        // onCompleted and onError close the progress dialog.
        request = apiFace.rxGetTimeOverRbtsWithSettings()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Rbt>>() {
                    @Override
                    public void onCompleted() {
                        Log.d(LOG_TAG, "rxGetTimeOverRbtsWithSettings call complete.");
                        SysabexProgress.close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, " error on API call RxGetOwnedRbts:" + e.toString());
                        SysabexProgress.close();
                    }

                    @Override
                    public void onNext(List<Rbt> rbts) {

                        // Handle condition whether data is updated or a new data is added.
                        if ( adapter == null ) {
                            adapter = new RbtHistoryListAdapter(getActivity(), rbts);
                        }
                        else {
                            adapter.setRbts(rbts);
                        }

                        // Once the adapter is set, the mode is kept: toggleEditButton stores
                        // !editable back into isAddButton, so passing !isAddButton leaves the flag
                        // unchanged when rows exist, and an empty result forces done mode. For
                        // example, 5 rows with isAddButton true give editable false, and the flag
                        // stays true.
                        toneListView.setAdapter(adapter);

                        // Attach the empty view once.
                        if ( emptyListView.getParent() == null ) {
                            ((ViewGroup) toneListView.getParent()).addView(emptyListView);
                            // From here on, the ListView shows the empty notifier whenever the
                            // adapter has no rows.
                            toneListView.setEmptyView(emptyListView);
                        }

                        // Turn on edit or done mode according to the count.
                        toggleEditButton((adapter.getCount() > 0) ? !adapter.isAddButton() : false);
                    }
                });
    }

    /**
     * Shows the active edit icon when editable and the normal one otherwise, and stores the
     * opposite of editable into the adapter's add-button flag. Before the first load the adapter
     * is null, so only the icon changes.
     */
    private void toggleEditButton(boolean editable) {
        resetRightSideIcon((editable ? getActivity().getResources().getDrawable(R.drawable.icon_edit_active) :
                        getActivity().getResources().getDrawable(R.drawable.icon_edit_normal)),
                editButtonOnClickListener);

        if ( adapter != null ) {
            adapter.setIsAddButton(!editable);
            adapter.refreshList();
        }
    }

    /**
     * Each tap flips the mode. isAddButton true gives editable true, which stores isAddButton
     * false, and the next tap reverses it.
     */
    private View.OnClickListener editButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // No changes to front end if the list is empty.
            if ( adapter != null && adapter.getCount() > 0 ) {
                toggleEditButton(adapter.isAddButton());
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set default to done mode.
        toggleEditButton(false);

        // Set on click listener for the header.
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                // Tapping the header scrolls the list back to its first row.
                toneListView.smoothScrollToPosition(0);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Bus events reach this fragment only while it is resumed; onPause unregisters it.
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus");

        // The header title is posted again on every resume, so it is restored after returning from
        // another page.
        BusProvider.getInstance().post(new ChangeHeaderEvent(PAGE_TITLE));
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }

    @Override
    public void refreshAdapters() {

        // Save state.
        int index = toneListView.getFirstVisiblePosition();
        View v = toneListView.getChildAt(0);
        // If the list has no child views, the offset falls back to 0.
        int top = (v == null) ? 0 : (v.getTop());

        adapter.refreshList();

        // Reset to saved state.
        toneListView.setSelectionFromTop(index, top);
    }
}
