/*
 * Lists the user's own recorded voice tones and lets them switch an edit mode from the header's
 * right-side icon. updateViewConditionally fetches the tones on a new thread, then on the main
 * thread fills the list and attaches the empty-list notice once. It then reapplies the edit state.
 * toggleEditButton keeps the icon and the adapter's add-button flag opposite each other: edit mode
 * shows the active icon and clears the flag. refreshAdapters redraws the rows without moving the
 * scroll position.
 */
package com.talleria.rbtpicker;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.RbtMyVoiceListAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyVoicesFragment extends ProtoFragment implements RefreshingRbtListAdapter{
    private ListView toneListView;
    private RbtMyVoiceListAdapter adapter;
    private static String LOG_TAG = "MyVoicesFragment";
    private View rootView;

    private View emptyListView;

    /**
     * Toggles only when the list has rows; isAddButton() true means not editing, so passing it
     * enters edit mode, and passing false leaves it.
     */
    private View.OnClickListener editButtonOnClickListener = new View.OnClickListener(){
        public void onClick(View v){
            if(adapter != null && adapter.getCount() > 0)
                toggleEditButton(adapter.isAddButton());
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HAS_HEADER = true;
        PAGE_TITLE = "Kayıtlarım";
        HAS_SEARCH_ICON = false;
        IS_INNER_PAGE = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_likedrbts, container, false);
        emptyListView = inflater.inflate(R.layout.empty_list_notifier, container, false);

        Typeface fontBold = Typeface.createFromAsset(getActivity().getAssets(), "Sysabex Satura Bold.ttf");

        TextView txtNoteTitle = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note_title);
        txtNoteTitle.setText(R.string.empty_myvoices_list_title);
        txtNoteTitle.setTypeface(fontBold);

        toneListView = (ListView) rootView.findViewById(R.id.tone_listview);

        return rootView;
    }

    @Override
    public void updateViewConditionally(){
        // Opened only if absent; onCompleted or onError closes it.
        if(!SysabexProgress.isDialogOpen()) {
            SysabexProgress.show(getActivity());
        }

        RbtApiFacade apiFace = new RbtApiFacade(getActivity());

        request = apiFace.rxGetOnlyVoiceOwnedRbts().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Rbt>>() {
                    @Override
                    public void onCompleted() {
                        SysabexProgress.close();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, " error on API call rxGetOnlyVoiceOwnedRbts:" + e.toString());
                        SysabexProgress.close();
                    }

                    @Override
                    public void onNext(List<Rbt> rbts) {

                        // The adapter is created once and given new data on later fetches, while
                        // setAdapter runs on every result.
                        if(adapter == null){
                            adapter = new RbtMyVoiceListAdapter(getActivity(), rbts);
                        }else{
                            adapter.setRbts(rbts);
                        }
                        toneListView.setAdapter(adapter);

                        // Attached once, since a view that already has a parent cannot be added
                        // again.
                        if (emptyListView.getParent() == null) {
                            ((ViewGroup) toneListView.getParent()).addView(emptyListView);
                            toneListView.setEmptyView(emptyListView);
                        }

                        // A non-empty list keeps its current mode; an empty list is forced out of
                        // edit mode.
                        toggleEditButton(adapter.getCount() > 0? !adapter.isAddButton() : false);
                    }
                });
    }

    /**
     * Replaces the header icon and its listener on every call; for example, true picks
     * icon_edit_active and sets the add-button flag to false.
     */
    private void toggleEditButton(boolean isItInEditingMode){
        int drawableId = isItInEditingMode? R.drawable.icon_edit_active:R.drawable.icon_edit_normal;
        Drawable editDrawable = getActivity().getResources().getDrawable(drawableId);
        resetRightSideIcon(editDrawable, editButtonOnClickListener);

        // adapter is null before the first fetch, so at that point only the icon changes.
        if(adapter != null) {
            adapter.setIsAddButton(!isItInEditingMode);
            adapter.refreshList();
        }
    }

    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the normal edit icon and its listener before any data arrives.
        toggleEditButton(false);
        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                toneListView.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Re-sends the title on each resume so the header shows this page's name.
        BusProvider.getInstance().post(new ChangeHeaderEvent(PAGE_TITLE));
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void refreshAdapters(){
        // Saves the first visible row and its top pixel offset; with no child views the offset is
        // 0.
        int index = toneListView.getFirstVisiblePosition();
        View v = toneListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        adapter.refreshList();
        // Restores the saved row and offset so the redraw does not make the list jump.
        toneListView.setSelectionFromTop(index, top);
    }
}
