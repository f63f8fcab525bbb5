/*
 * A contact picker. It loads phone contacts into an expandable list, filters them as the user
 * types and returns the chosen numbers as a string list extra named "number" with RESULT_OK.
 * Numbers passed in the "numbers" extra are preselected on the first resume. When the launching
 * intent's flags equal exactly 1, isBlockedContacts is set and the result is returned directly.
 * Otherwise the blacklist is fetched at creation, and a selection that includes a blacklisted
 * number is refused with a dialog. Every selected number must be ten digits starting with 5.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.GuidePersonListItemAdapter;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.helpers.GuideSelectionHelper;
import com.talleria.rbtpicker.helpers.PhoneNumberHelper;
import com.talleria.rbtpicker.model.BlackListCapsule;
import com.talleria.rbtpicker.model.Contact;
import com.talleria.rbtpicker.model.SelectedContact;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.DeviceUtils;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import rx.Subscriber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GuideActivity extends Activity implements View.OnClickListener, TextWatcher {

    private static final String INVALID_MSISDN_PREFIX = "*";
    private static boolean isBlockedContacts;
    public ExpandableListView contactList;
    private GuideSelectionHelper selectionHelper;
    private Button selectionDoneButton;
    private ImageButton imageButtonSearchAndDelete;
    private TextView textViewFastScroll;
    private EditText searchEditText;
    /**
     * Filled asynchronously by getBlockedNumbers and read when the done button is pressed. If the
     * fetch has failed or not finished, it is empty and filters nothing.
     */
    private ArrayList<String> blockedNumbers = new ArrayList<String>();
    private boolean areSelectedNumbersAdded = false;
    private static final int OPENED_GUIDE_BY_BLOCKED_CONTACTS_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides in from the bottom; finish plays the matching slide-out.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
        setContentView(R.layout.activity_guide);

        TextView textViewTitle = (TextView) findViewById(R.id.text_page_title);
        textViewTitle.setText("Rehberden Seç");
        textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactList.setSelection(0);
            }
        });
        ImageButton btnleftmenu = (ImageButton) findViewById(R.id.btnleftmenu);
        ImageButton btnsearch = (ImageButton) findViewById(R.id.btnsearch);
        btnsearch.setVisibility(View.GONE);
        btnleftmenu.setImageDrawable(getResources().getDrawable(
                    R.drawable.icon_ustbar_close));
        btnleftmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setCursorVisible(true);
            }
        });
        // The keyboard stays hidden on entry; tapping the search field shows its cursor.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchEditText.addTextChangedListener(this);

        textViewFastScroll = (TextView) findViewById(R.id.customtextview_guide_fast_scroll_letter);

        contactList = (ExpandableListView) findViewById(R.id.person_list);
        contactList.setEmptyView(findViewById(android.R.id.empty));

        selectionHelper = new GuideSelectionHelper();

        isBlockedContacts = false;
        int flag = this.getIntent().getFlags();
        Log.d("GuideActivity", "Flag: " + Integer.toString(flag) + " ");
        // The exact value 1 selects blocked-contacts mode. In that mode the blacklist is not
        // fetched, because the blacklist check in onClick runs only in the other mode.
        if (OPENED_GUIDE_BY_BLOCKED_CONTACTS_ACTIVITY == flag) {
            isBlockedContacts = true;
        }
        else{
            getBlockedNumbers();
        }
        Log.d("GuideActivity", "Flag: " + Boolean.toString(isBlockedContacts));

        selectionDoneButton = (Button) findViewById(R.id.button_selection_done);
        selectionDoneButton.setOnClickListener(this);

        imageButtonSearchAndDelete = (ImageButton) findViewById(R.id.imagebutton_edit_text_search_and_delete);
        imageButtonSearchAndDelete.setOnClickListener(this);

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The letter bubble shows only while the user is dragging the list with a finger.
                // A fling or a stop hides it.
                int visibility = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) ? View.VISIBLE : View.GONE;

                textViewFastScroll.setVisibility(visibility);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the last row is visible, the last item's letter is shown instead of the top
                // item's. For example, with 50 items, the first visible at 45 and 5 visible, 45 +
                // 5 equals 50, so pos is 49.
                int pos = (firstVisibleItem + visibleItemCount == totalItemCount) ? (totalItemCount - 1) : firstVisibleItem;
                Contact currentSelection = (Contact) view.getItemAtPosition(pos);

                // Contacts with a null or empty name leave the previous letter in place.
                if (currentSelection != null && currentSelection.getName() != null && currentSelection.getName().length() > 0) {
                    textViewFastScroll.setText(currentSelection.getName().substring(0, 1).toUpperCase());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This dialog is closed by the UI-thread runnable at the end of loadSelectPersonList, once
        // the adapter is set.
        SysabexProgress.show(GuideActivity.this);

        // The contact queries run off the main thread. The adapter is set through runOnUiThread in
        // loadSelectPersonList. This runs on every resume, but the preselected numbers are added to
        // the helper on the first one only, so that later resumes keep the user's changes.
        final boolean addSelectedNumbers = !areSelectedNumbersAdded;
        areSelectedNumbersAdded = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (addSelectedNumbers)
                    addPreselectedNumbersToSelectionHelper();
                loadSelectPersonList(null);
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An empty or null query lists all numbers; any other text searches. Callers off the main
     * thread get the query run on their thread, and the adapter is always built on the UI thread.
     */
    public void loadSelectPersonList(String queryText) {
        // Load the expandable list view
        final ArrayList<Contact> phoneNumbers =
                (TextUtils.isEmpty(queryText)) ?
                    PhoneNumberHelper.getAllPhoneNumbers(getContentResolver()) :
                    PhoneNumberHelper.searchPhoneNumbers(getContentResolver(), queryText);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built for each load. It shares the one selectionHelper, so
                // selections made before a search or a resume stay selected.
                GuidePersonListItemAdapter la = new GuidePersonListItemAdapter(GuideActivity.this, phoneNumbers, selectionHelper, isBlockedContacts);
                contactList.setAdapter(la);

                Log.d("Test", "Triggered");
                SysabexProgress.close();
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == selectionDoneButton) {
            DeviceUtils.closeKeyboard(this);
            // Nothing happens past this point unless at least one number is selected and all of
            // them pass the format check, which shows its own dialog on failure.
            if (selectionHelper.getValuesSize() > 0) {
                if (checkMsisdnsFormat(selectionHelper.getSelectedContacts())) {
                    if (isBlockedContacts) {
                        SysabexProgress.show(GuideActivity.this);
                        Intent intent = new Intent();
                        ArrayList<String> listTmp = new ArrayList<String>();
                        listTmp.addAll(selectionHelper.getSelectedContacts());
                        intent.putStringArrayListExtra("number", listTmp);

                        CurioUtils.sendEvent(this, getResources().getString(R.string.curio_event_key_blocked),
                                getResources().getString(R.string.curio_event_value_blocked_added_from_guide));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else{
                        // Works on a copy so the helper's selection is untouched if the result is
                        // refused.
                        ArrayList<String> willSendList = new ArrayList<String>();
                        willSendList.addAll(selectionHelper.getSelectedContacts());
                        if(blockedNumbers.size() > 0)
                            for (String blockedNumber : blockedNumbers)
                                if(willSendList.contains(blockedNumber))
                                    willSendList.remove(blockedNumber);

                        // A size difference means at least one selected number is blacklisted. For
                        // example, 3 selected with 1 on the blacklist leaves 2, so the dialog is
                        // shown and the activity stays open.
                        if(willSendList.size() == selectionHelper.getSelectedContacts().size()) {
                            SysabexProgress.show(GuideActivity.this);
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("number", willSendList);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        else{
                            NiceDialog.getInstance(GuideActivity.this)
                                    .showAttention("Dinletmediklerim listesine eklediğiniz kişilere ÇalarkenDinlet ataması yapılamamaktadır.",
                                            "Tamam");
                        }
                    }
                }
            }
            else {
                NiceDialog.getInstance(this)
                        .showAttention(getResources().getString(R.string.guide_select_number),
                                "Tamam");
            }
        }
        else if (v == imageButtonSearchAndDelete) {
            // Clearing the text fires onTextChanged, which restores the search icon and reloads
            // the full list.
            searchEditText.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change reloads the list right away on the main thread. The icon becomes a clear
        // button while there is text.
        if (searchEditText.getText().length() < 1) {
            imageButtonSearchAndDelete
                    .setImageResource(R.drawable.search_icon);
            loadSelectPersonList(null);
        } else {
            // show delete all image button
            imageButtonSearchAndDelete
                    .setImageResource(R.drawable.close_icon);
            loadSelectPersonList(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onBackPressed() {
        // Closing by back or by the close icon always returns RESULT_CANCELED without any numbers.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Must run after super.finish so the slide-out-to-bottom exit animation applies to this
        // activity's closing.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }

    /**
     * Runs on the background thread from onResume, and only on the first resume.
     */
    public void addPreselectedNumbersToSelectionHelper() {
        ArrayList<String> listOldSelectedNumbers = getIntent().getStringArrayListExtra("numbers");

        for (String listOldSelectedNumber : listOldSelectedNumbers) {
           addToSelectionHelper(listOldSelectedNumber);
        }
    }

    /**
     * Reads the full contact list again for each preselected number and stops at the first contact
     * that matches. A contact with several numbers is matched by its position in that list, and a
     * match is stored with that index. Otherwise only its first number is compared. A number that
     * matches no contact is not added.
     */
    public void addToSelectionHelper(String listOldSelectedNumber) {
        ArrayList<Contact> phoneNumbers = PhoneNumberHelper.getAllPhoneNumbers(getContentResolver());

        for (Contact contact : phoneNumbers) {
            int index;

            if (contact.hasMoreMsisdns() && (index = contact.getMsisdns().indexOf(listOldSelectedNumber)) != -1) {
               selectionHelper.addValue(new SelectedContact(contact, index));
               break;
            }
            else if (contact.getFirstMsisdn().equals(listOldSelectedNumber)) {
               selectionHelper.addValue(new SelectedContact(contact));
               break;
            }
        }
    }

    private Boolean checkMsisdnsFormat(List<String> msisdnList) {
        // Accepts exactly ten digits with a leading 5. For example, "5321234567" passes, while
        // "05321234567" (11 digits) or "4321234567" fails.
        Pattern pattern = Pattern.compile("^5\\d{9}$");
        for (String msisdn : msisdnList) {
            // Stops at the first bad number and shows one dialog; its wording depends on the mode.
            // An empty list returns true.
            if(!pattern.matcher(msisdn).matches()) {
                NiceDialog.getInstance(this)
                        .showAttention(getResources()
                                .getString(isBlockedContacts ? R.string.guide_blocked_invalid_number_error :
                                        R.string.guide_tone_detail_invalid_number_error),
                                "Tamam");
                return false;
            }
        }
        return true;
    }

    protected void getBlockedNumbers() {
        RbtApiFacade apiFace = new RbtApiFacade(this);
        apiFace.rxGetBlacklistedNumbers().subscribe(new Subscriber<List<BlackListCapsule>>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                RDALogger.error("API error on rxGetBlacklistedNumbers" + e.toString());
            }

            @Override
            public void onNext(List<BlackListCapsule> blackListCapsules) {
                Log.d("Test", blackListCapsules.toString());
                // Only each entry's contactMsisdn is kept, in the same form that onClick compares
                // with the selected numbers.
                for (BlackListCapsule blackListCapsule : blackListCapsules) {
                    blockedNumbers.add(blackListCapsule.contactMsisdn);
                }
            }
        });
    }
}
