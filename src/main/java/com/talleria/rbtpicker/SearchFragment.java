/*
 * Builds a search screen in which every text change in one box runs both a tone search and an
 * artist search against the API. The results fill two lists inside a view switcher, and two tab
 * labels choose which list is visible. Both searches are Rx subscriptions held in one
 * CompositeSubscription, created in onCreateView and cleared in onDestroyView. The artist search
 * also reports the query to the analytics client, tagged with the tab visible at that moment.
 * refreshAdapters redraws the tone list without losing its scroll position.
 */
package com.talleria.rbtpicker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talleria.rbtpicker.adapter.ArtistListAdapter;
import com.talleria.rbtpicker.adapter.RbtPickerListAdapter;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.model.Artist;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.SearchArtistAnswer;
import com.talleria.rbtpicker.model.SearchToneAnswer;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.DeviceUtils;
import com.talleria.rbtpicker.util.EventBinder;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.sysabex.curio.CurioClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class SearchFragment extends Fragment implements RefreshingRbtListAdapter {

    private static String LOG_TAG = "SEARCHfrag";
    private View rootView;
    private ListView lvTones;
    private RbtPickerListAdapter tonesAdapter;
    private ArtistListAdapter artistsAdapter;
    private ImageButton closeButton;
    /**
     * Static and not final, so every instance shares it; it is only written into the header title.
     */
    private static String PAGE_TITLE = "Arama";
    private ViewSwitcher viewSwitcher;
    /**
     * Created once per fragment instance; onDestroyView uses clear() rather than unsubscribe(), so
     * the same composite still accepts new subscriptions when the view is built again.
     */
    private CompositeSubscription searchSubscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Removes whatever the container already holds, then inflates without attaching, leaving
        // the attach to the fragment manager.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.text_page_title);
        title.setText(PAGE_TITLE);
        closeButton = (ImageButton) rootView.findViewById(R.id.btnleftmenu);
        closeButton.setImageResource(R.drawable.icon_ustbar_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the keyboard open, it is closed first and the back press waits 200 ms, so
                // going back happens after the keyboard has had time to hide.
                if (DeviceUtils.isKeyboardOpen(getActivity())) {
                    DeviceUtils.closeKeyboard(getActivity());
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().onBackPressed();
                        }
                    }, 200);
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.btnsearch);
        // The header's own search icon is hidden because this screen already is the search.
        searchButton.setVisibility(View.GONE);

        final EditText etxtSearch = (EditText) rootView.findViewById(R.id.etxt_search_box);
        etxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key only hides the keyboard and reports the action handled; it starts
                // no search, since searches follow text changes. Other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DeviceUtils.closeKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });

        lvTones = (ListView) rootView.findViewById(R.id.tone_list);
        final ListView lvArtists = (ListView) rootView.findViewById(R.id.artist_list);


        final RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());

        // viewswitcher to hold the two different listviews (tone and artists)
        viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.viewswitcher_search);
        final TextView txtPickTones = (TextView) rootView.findViewById(R.id.button_SearchByTone);
        final TextView txtPickArtists = (TextView) rootView.findViewById(R.id.button_SearchByArtist);
        // The same padding is set again after each setBackgroundResource call, because a new
        // background drawable can replace the view's padding.
        final int txtPadding = getResources().getDimensionPixelOffset(R.dimen.padding_small);
        // The tone tab shows child 0 and the artist tab shows child 1; sendCurioEvent relies on
        // this order to tell the tabs apart.
        txtPickTones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtPickArtists.setBackgroundResource(R.drawable.tw__transparent);
                txtPickArtists.setTextColor(getActivity().getResources().getColor(R.color.search_inactive_tab_text));
                txtPickArtists.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
                txtPickTones.setBackgroundResource(R.drawable.bg_with_bottom_border);
                txtPickTones.setTextColor(getActivity().getResources().getColor(android.R.color.black));
                txtPickTones.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
                viewSwitcher.setDisplayedChild(0);
            }
        });
        txtPickArtists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtPickArtists.setBackgroundResource(R.drawable.bg_with_bottom_border);
                txtPickArtists.setTextColor(getActivity().getResources().getColor(android.R.color.black));
                txtPickArtists.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
                txtPickTones.setBackgroundResource(R.drawable.tw__transparent);
                txtPickTones.setTextColor(getActivity().getResources().getColor(R.color.search_inactive_tab_text));
                txtPickTones.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
                viewSwitcher.setDisplayedChild(1);
            }
        });

        // Every text change starts a tone search. switchMap drops the request of the text before,
        // so only the answer for the latest text is applied; a failed request yields no answer.
        searchSubscriptions.add(EventBinder.observeEditText(etxtSearch).switchMap(new Func1<String, Observable<SearchToneAnswer>>() {
            @Override
            public Observable<SearchToneAnswer> call(String query) {
                Log.d(LOG_TAG, "making Search tone API call with:" + query);
                return api.obsSearchTones(query).onErrorResumeNext(Observable.<SearchToneAnswer>empty());
            }
        }).flatMap(new Func1<SearchToneAnswer, Observable<List<Rbt>>>() {
            @Override
            public Observable<List<Rbt>> call(SearchToneAnswer searchToneAnswer) {
                // An exception thrown here, for example when the answer holds no result, goes to
                // onError and ends the whole tone subscription.
                return Observable.just(searchToneAnswer.result.data);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Rbt>>() {

            @Override
            public void onCompleted() {
            }

            // Request failures never get here because they were turned into empty answers. Any
            // other error ends the subscription, so later text changes start no tone search until
            // the view is rebuilt.
            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Error on SearchTone calls:" + e.toString());
            }

            @Override
            public void onNext(List<Rbt> rbts) {
                Log.d(LOG_TAG, "rbts: " + rbts);
                // A null list keeps the previous results on screen.
                if (rbts != null) {
                    // A new adapter is built for each answer. The highlight text is read from the
                    // box now, so it may already be newer than the query this answer belongs to.
                    tonesAdapter = new RbtPickerListAdapter(getActivity(), rbts, "", R.layout.tone_item_picker, etxtSearch.getText().toString());
                    lvTones.setAdapter(tonesAdapter);
                }
            }
        }));


        // A second, independent subscription to the same text changes runs the artist search, in
        // the same way, and sends the analytics event once per query.
        searchSubscriptions.add(EventBinder.observeEditText(etxtSearch).switchMap(new Func1<String, Observable<SearchArtistAnswer>>() {
            @Override
            public Observable<SearchArtistAnswer> call(String query) {
                Log.d(LOG_TAG, "making Search ARTIST API call with:" + query);
                // The event is sent before the request is made, so it is sent even if a newer text
                // drops this request or the request fails.
                sendCurioEvent(query);
                return api.obsSearchArtists(query).onErrorResumeNext(Observable.<SearchArtistAnswer>empty());
            }
        }).flatMap(new Func1<SearchArtistAnswer, Observable<List<Artist>>>() {
            @Override
            public Observable<List<Artist>> call(SearchArtistAnswer searchArtistAnswer) {
                return Observable.just(searchArtistAnswer.result.data);

            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Artist>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Error on SearchTone calls:" + e.toString());
            }

            @Override
            public void onNext(final List<Artist> artists) {
                Log.d(LOG_TAG, "artists: " + artists);
                if (artists != null) {
                    // The cast requires the answer's list to be an ArrayList at run time.
                    artistsAdapter = new ArtistListAdapter(getActivity(), R.id.artist_list, (ArrayList) artists, etxtSearch.getText().toString());
                    lvArtists.setAdapter(artistsAdapter);
                }
            }
        }));

        // Tapping the title scrolls both lists back to their first item.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvTones.setSelection(0);
                lvArtists.setSelection(0);
            }
        });

        // Releases MainActivity's click lock 500 ms after the view is built, also when the search
        // has been closed by then; the cast requires the host to be MainActivity.
        final MainActivity activity = (MainActivity) getActivity();
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setIsClickLocked(false);
            }
        }, 500);


        return rootView;
    }


    /**
     * The analytics value depends on the tab visible when the query arrives: child 0 gives the
     * tones value, any other child gives the artists value. For example, typing "abc" with the
     * artist tab open sends the search key with the artists value, plus the user tag {"search":
     * "abc"}.
     */
    private void sendCurioEvent(String searchText) {
        int valueResId = (viewSwitcher.getDisplayedChild() == 0)?
                R.string.curio_event_value_search_in_rbts:
                R.string.curio_event_value_search_in_artists;
        CurioClient.getInstance(getActivity()).sendEvent(getResources().getString(R.string.curio_event_key_search),
                getResources().getString(valueResId));
        Map<String, String> userTagMap = new HashMap<>();
        userTagMap.put("search", searchText);
        CurioUtils.sendUserTag(getActivity(), userTagMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is closed every time the fragment pauses, not only when the close button is
        // used.
        DeviceUtils.closeKeyboard(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The searches answer no more into the views of a closed search.
        searchSubscriptions.clear();
    }

    @Override
    public void refreshAdapters() {
        if (tonesAdapter != null) {
            final int index = lvTones.getFirstVisiblePosition();
            View v = lvTones.getChildAt(0);
            final int top = (v == null) ? 0 : v.getTop();
            tonesAdapter.refreshList();
            lvTones.setSelectionFromTop(index, top);

        }
    }
}
