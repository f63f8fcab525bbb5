/*
 * Shows the user's blocked numbers in a sticky-header list sorted by contact name and lets the
 * user add or remove entries through the server API. updateViewConditionally is the reload path:
 * it reads all phone contacts on a worker thread, then on the UI thread fetches the blacklist,
 * maps each blocked number to a matching contact name or to the number itself, sorts by that name
 * and rebuilds the adapter. Adding goes through AddNewBlockedContactsActivity and
 * onActivityResult; removal goes through a DeleteBlockedNumberEvent received on the bus while the
 * page is resumed; both call the API and reload on completion. The request field holds the latest
 * subscription, and nameKeyedNumbers holds the latest number-to-name map.
 */
package com.talleria.rbtpicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.StickyBlockedAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.DeleteBlockedNumberEvent;
import com.talleria.rbtpicker.helpers.PhoneNumberHelper;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.BlackListCapsule;
import com.talleria.rbtpicker.model.Contact;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BlockedNumbersFragment extends ProtoFragment
        implements StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener {

    /**
     * Defines the sort order for ValueComparator: digits first, then letters with each uppercase
     * form before its lowercase one; a character that is not listed has index -1.
     */
    private final String alphabet = "0123456789AaBbCcÇçDdEeFfGgĞğHhIıİiJjKkLlMmNnOoÖöPpQqRrSsŞşTtUuÜüVvWwXxYyZz";
    /**
     * Request code for opening AddNewBlockedContactsActivity from the plus icon.
     */
    private final static int OPEN_ADD_BLOCKED_CONTACTS = 60;
    private View rootView;
    ValueComparator valueComparator;
    private StickyListHeadersListView stickyList;
    private StickyBlockedAdapter mAdapter;
    private View emptyListView;
    private boolean fadeHeader = true;
    /**
     * Maps each blocked MSISDN to its display name; it is rebuilt on every reload and then
     * replaced by a name-sorted copy, and its keys are sent to the add screen.
     */
    private Map<String, String> nameKeyedNumbers;
    /**
     * Stays null until the first reload has read the contacts; findNumbersOwner iterates it.
     */
    private ArrayList<Contact> phoneNumbers = null;
    private SwipeRefreshLayout refreshLayout;
    ArrayList<String> blockedNumbers;

    public BlockedNumbersFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IS_INNER_PAGE = true;
        PAGE_TITLE = getResources().getString(R.string.blocked_numbers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears the container before inflating, so views left there by an earlier page don't stay
        // on screen.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_blocked, container, false);

        // Inflated without a parent; the first successful blacklist load attaches it next to the
        // list and registers it as the list's empty view.
        emptyListView = inflater.inflate(R.layout.empty_list_notifier, container, false);
        Typeface fontBold = Typeface.createFromAsset(
                getActivity().getAssets(),
                "Sysabex Satura Bold.ttf");
        TextView emptyListTitle = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note_title);
        emptyListTitle.setText(R.string.empty_blocked_numbers_list_title);
        emptyListTitle.setTypeface(fontBold);
        TextView emptyListNote = (TextView) emptyListView.findViewById(R.id.txt_empty_list_note);
        emptyListNote.setText(R.string.empty_blocked_numbers_list);
        stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                // Tapping the page header scrolls the list back to the top.
                stickyList.smoothScrollToPosition(0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resetRightSideIcon(getActivity().getResources().getDrawable(R.drawable.icon_ustbar_plus),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keys are the blocked numbers; because the add screen reuses its
                        // intent, this list also reaches GuideActivity.
                        ArrayList<String> blockedNumbers = new ArrayList<String>(nameKeyedNumbers.keySet());
                        Intent intent = new Intent(getActivity(), AddNewBlockedContactsActivity.class);
                        intent.putStringArrayListExtra("numbers", blockedNumbers);
                        startActivityForResult(intent, OPEN_ADD_BLOCKED_CONTACTS);
                    }
                });
        // Registering here and unregistering in onPause means delete events are handled only while
        // the page is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onBlockedNumberDeleted(DeleteBlockedNumberEvent event) {
        CurioUtils.sendEvent(
                getActivity(),
                getResources().getString(R.string.curio_event_key_blocked),
                getResources().getString(R.string.curio_event_value_blocked_removed_person)
        );
        SysabexProgress.show(getActivity());
        RDALogger.debug("has caught DeleteBlockedNumberEvent with MSISDN:" + event.getContactMsisdn());
        String numberToDelete = event.getContactMsisdn();

        // Deletes on the server and reloads the whole list on completion; on error only the
        // progress dialog is closed, so the list stays as it was.
        RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        request = apiFace.rxDeleteBlockedNumber(numberToDelete)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthResult>() {
                    @Override
                    public void onCompleted() {
                        updateViewConditionally();
                    }

                    @Override
                    public void onError(Throwable e) {
                        RDALogger.error("error during rxDeleteBlocked");
                        SysabexProgress.close();
                    }

                    @Override
                    public void onNext(AuthResult authResult) {

                    }
                });

    }


    /**
     * Returns a two-element list: the display name (or "#" when nothing matched) and the matching
     * Contact, or a new Contact whose name and only MSISDN are the number.
     */
    private List<Object> findNumbersOwner(String number) {
        String userName = "#";
        Contact userContact = null;
        for (Contact c : phoneNumbers) {
            for (String contactNumber : c.getMsisdns()) {
                // A substring match, so blocked 5321234567 matches a contact stored as
                // +905321234567.
                if (contactNumber.contains(number)) {
                    userName = c.getName();
                    // Upper-cases only the first letter, e.g. "ayşe" becomes "Ayşe".
                    userName = Character.toUpperCase(userName.charAt(0)) + userName.substring(1);
                    userContact = c;
                    // Breaks only the inner loop; later contacts are still scanned, so the last
                    // matching contact wins.
                    break;
                }
            }
        }
        // No contact matched, so the placeholder Contact carries the raw number as its name.
        if (userName.equals("#")) {
            userContact = new Contact();
            userContact.setName(number);
            userContact.addMsisdn(number);
        }
        List<Object> obj = new ArrayList<Object>();
        obj.add(userName);
        obj.add(userContact);
        return obj;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            emptyListView.setVisibility(View.INVISIBLE);
            // Closes any dialog left open by the add screen before showing one for the block
            // request, so only one stays up.
            SysabexProgress.close();
            SysabexProgress.show(getActivity());
            RDALogger.debug("OnActivityResult got RESULT_OK");
            // Reads the "number" extra, the key the add screen fills for a typed number.
            ArrayList<String> numbersToBlock = data.getStringArrayListExtra("number");
            for (String block : numbersToBlock) {
                RDALogger.debug("Got number:" + block);
            }
            RbtApiFacade apiFace = new RbtApiFacade(getActivity());
            request = apiFace.rxBlockNumbers(numbersToBlock)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<AuthResult>>() {
                        @Override
                        public void onCompleted() {
                            // Reloads only after the server accepted the numbers, so the list
                            // shows the server's blacklist.
                            updateViewConditionally();
                        }

                        @Override
                        public void onError(Throwable e) {
                            RDALogger.error("API Error on rxBlockNumber subscription");
                            SysabexProgress.close();
                        }

                        @Override
                        public void onNext(List<AuthResult> authResults) {
                            RDALogger.debug("rxBlockedNumbers called.");
                        }
                    });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (fadeHeader && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Fades the header as it is pushed off the top, e.g. offset 20 with height 40 gives
            // alpha 0.5.
            header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // A newly stuck header starts fully opaque, undoing any fade left from the previous one.
        header.setAlpha(1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The header belongs to the host activity and outlives this page, so on stop its search
        // button is reset to a visible search icon whose click does nothing, replacing any
        // listener set while this page was shown.
        final ImageButton btnsearch = (ImageButton)
                getActivity().findViewById(R.id.header).findViewById(R.id.btnsearch);
        btnsearch.setImageDrawable(getActivity().
                getResources().getDrawable(R.drawable.icon_ustbar_search));
        btnsearch.setVisibility(View.VISIBLE);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The result is a TreeMap keyed by number but ordered by the comparator, which compares the
     * names stored in the map passed to it.
     */
    public static Map sortByValue(Map unsortedMap, ValueComparator valueComparator) {
        Map sortedMap = new TreeMap(valueComparator);
        sortedMap.putAll(unsortedMap);
        return sortedMap;
    }

    @Override
    protected void updateViewConditionally() {
        // The dialog is closed by the blacklist request's onCompleted or onError.
        SysabexProgress.show(getActivity());
        // Stands for the load until the blacklist request starts; the activity is kept for the
        // thread, which may end after the page has gone.
        final Subscription loading = request = Subscriptions.empty();
        final Activity activity = getActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                phoneNumbers = PhoneNumberHelper.getAllPhoneNumbers(activity.getContentResolver());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading.isUnsubscribed()) {
                            return;
                        }
                        // A fresh map per load means numbers removed on the server drop out of the
                        // list.
                        nameKeyedNumbers = new TreeMap<String, String>();
                        RbtApiFacade apiFace = new RbtApiFacade(getActivity());
                        request = apiFace.rxGetBlacklistedNumbers()
                                .subscribe(new Subscriber<List<BlackListCapsule>>() {
                                    @Override
                                    public void onCompleted() {
                                        RDALogger.debug("rxGetBlacklistedNumbers completed");
                                        //if handled page first time list doesn't have any child
                                        //set emptyListView to new content holder
                                        if (emptyListView.getParent() == null) {
                                            RDALogger.debug("setting empty view for stickyList");
                                            ((ViewGroup) stickyList.getParent()).addView(emptyListView);
                                            stickyList.setEmptyView(emptyListView);
                                        } else {
                                            RDALogger.debug("Empty list view already has parent.");
                                        }
                                        SysabexProgress.close();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        SysabexProgress.close();
                                        RDALogger.error("API error on rxGetBlacklistedNumbers" + e.toString());
                                    }

                                    @Override
                                    public void onNext(List<BlackListCapsule> blackListCapsules) {
                                        Log.d("Test", blackListCapsules.toString());
                                        for (BlackListCapsule item : blackListCapsules) {
                                            // findNumbersOwner runs twice per blocked number, and
                                            // each run scans every number of every contact.
                                            String name = findNumbersOwner(item.contactMsisdn).get(0).toString();
                                            Contact c = (Contact) findNumbersOwner(item.contactMsisdn).get(1);
                                            // An unmatched number is shown under its own digits,
                                            // taken from the placeholder contact.
                                            if (name.equals("#")) {
                                                name = c.getName();
                                            }
                                            nameKeyedNumbers.put(item.contactMsisdn,
                                                    name);
                                        }
                                        // The comparator keeps a reference to this unsorted map,
                                        // and its lookups still work after the field is reassigned
                                        // below because that map is no longer changed.
                                        valueComparator = new ValueComparator(nameKeyedNumbers);

                                        nameKeyedNumbers = sortByValue(nameKeyedNumbers, valueComparator);
                                        // The adapter and listeners are rebuilt on every load, and
                                        // headers scroll with the list instead of sticking.
                                        mAdapter = new StickyBlockedAdapter(getActivity(), nameKeyedNumbers);
                                        stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
                                        stickyList.setOnStickyHeaderChangedListener(BlockedNumbersFragment.this);
                                        stickyList.setOnStickyHeaderOffsetChangedListener(BlockedNumbersFragment.this);
                                        stickyList.setDrawingListUnderStickyHeader(false);
                                        stickyList.setAreHeadersSticky(false);
                                        stickyList.setAdapter(mAdapter);
                                    }
                                });
                    }
                });
            }
        }).start();

    }

    /**
     * Compares map keys by looking up their values in the map given to the constructor.
     */
    class ValueComparator implements Comparator {
        Map map;

        public ValueComparator(Map<String, String> base) {
            this.map = base;
        }

        // Orders by the first character only; equal names never compare as 0
        public int compare(Object a, Object b) {

            String o1 = (String) map.get(a);
            String o2 = (String) map.get(b);
            // Returns 1 when the names differ and the first character of a ranks at or after that
            // of b, otherwise -1; e.g. "Ali" (A at 10) against "Can" (C at 14) gives -1, so Ali
            // sorts first.
            return !o1.equals(o2) && alphabet.indexOf(o1.charAt(0)) >= alphabet.indexOf(o2.charAt(0)) ? 1 : -1;
        }
    }
}
