/*
 * Lets the user choose numbers to block, either by typing one number or by picking from the
 * phone's contacts in GuideActivity, and hands the choice back to the screen that started it as an
 * activity result. A typed number is validated and returned directly under the "number" extra. The
 * contacts route first reads every phone number on a worker thread, opens GuideActivity only when
 * at least one exists, and then forwards that activity's successful result unchanged. Each exit in
 * this code calls finish, which plays the slide-out animation matching the slide-in set in
 * onCreate; back and the close button return RESULT_CANCELED.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleria.rbtpicker.helpers.PhoneNumberHelper;
import com.talleria.rbtpicker.model.Contact;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.ValidationUtils;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.sysabex.curio.CurioClient;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddNewBlockedContactsActivity extends Activity {

    private static String LOG_TAG = "AddNewBlockedContactsAct";
    /**
     * Request code for GuideActivity; onActivityResult passes that activity's RESULT_OK data
     * straight on to this activity's caller.
     */
    private static final int INTENT_PICK_CONTACT_FOR_BLOCK = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide in from the bottom; the finish override plays the matching slide-out.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
        setContentView(R.layout.activity_add_new_blocked_contacts);
        ((TextView)findViewById(R.id.text_page_title)).setText("Yeni Kişi Ekle");
        ImageButton btnleftmenu = (ImageButton) findViewById(R.id.btnleftmenu);
        // The shared header is adapted for a modal screen: search is hidden and the left button
        // becomes a close icon that behaves like back, returning RESULT_CANCELED.
        findViewById(R.id.btnsearch).setVisibility(View.GONE);
        btnleftmenu.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_close));

        btnleftmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button button_add_guide = (Button) findViewById(R.id.button_add_guide);
        Button button_block_number = (Button) findViewById(R.id.button_block_number);

        button_add_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysabexProgress.show(AddNewBlockedContactsActivity.this);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Querying the content resolver runs off the UI thread, so the progress
                        // dialog shown above stays up until the UI thread closes it.
                        final ArrayList<Contact> phoneNumbers = PhoneNumberHelper.getAllPhoneNumbers(getContentResolver());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SysabexProgress.close();

                                // With no contacts, only a dialog is shown and GuideActivity is
                                // never opened.
                                if (phoneNumbers.size() <= 0) {
                                    NiceDialog.getInstance(AddNewBlockedContactsActivity.this).
                                            showAttentionWithListener(
                                                    "Rehberinizde kayıtlı kişi bulunmamaktadır.",
                                                    "Tamam",
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            NiceDialog.getInstance(AddNewBlockedContactsActivity.this).dismiss();
                                                        }
                                                    }
                                            );
                                } else {
                                    startGuideActivityForResult();
                                }

                            }
                        });

                    }
                }).start();
            }
        });

        button_block_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionForBlockNumberButton();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "back to AddNewBlockedContactsActivity. AddNewBlockedContactsActivity.onActivityResult()");

        super.onActivityResult(reqCode, resultCode, data);
        // A guide that returns without data leaves this screen open, so the user can still type a
        // number.
        if (data == null) {
            return;
        }
        switch (reqCode) {
            case (INTENT_PICK_CONTACT_FOR_BLOCK):
                // Only a successful pick is forwarded; the caller gets whatever extras
                // GuideActivity put in its result.
                if (Activity.RESULT_OK == resultCode) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    public void onStart() {
        super.onStart();
        CurioClient curioClient = CurioClient.getInstance(this);
        // Screen tracking starts here and ends in onStop under the same blocked_numbers name, so
        // the two calls must keep using the same string.
        curioClient.startScreen(this,
                getString(R.string.blocked_numbers),
                getString(R.string.blocked_numbers)
        );
    }

    public void onStop() {
        super.onStop();
        CurioClient curioClient = CurioClient.getInstance(this);
        curioClient.endScreen(this.getString(R.string.blocked_numbers));
    }


    // PAGE SPECIFIC METHODS

    public void actionForBlockNumberButton() {
        Log.d(LOG_TAG, "press blocknumber button. AddNewBlockedContactsActivity.actionForBlockNumberButton()");

        EditText editText = (EditText) findViewById(R.id.text_blocking_number);
        String phoneNumber = editText.getText().toString();
        // Checks run in order: empty input first, then the ValidationUtils format check; either
        // failure shows a dialog and keeps the screen open.
        if (phoneNumber.isEmpty()) {
            NiceDialog.getInstance(this).showAttention("Eklemek istediğiniz numarayı belirtiniz.", "Tamam");
        } else if (!ValidationUtils.isValidPhoneNo(phoneNumber)) {
            NiceDialog.getInstance(this).showAttention("İçerik dinletmek istemediğiniz numarayı başına \"0\" eklemeden \"10\" haneli olarak giriniz.", "Tamam");
        } else {
            // The progress dialog is left open on finish; the caller's onActivityResult closes it
            // and shows its own.
            SysabexProgress.show(this);
            Intent intent = new Intent();
            ArrayList<String> phoneNumbers = new ArrayList<>();
            phoneNumbers.add(phoneNumber);
            // A one-element list under "number", the key the caller reads, so typed and picked
            // numbers reach the caller in the same shape.
            intent.putStringArrayListExtra("number", phoneNumbers);
            CurioUtils.sendEvent(
                    this,
                    getResources().getString(R.string.curio_event_key_blocked),
                    getResources().getString(R.string.curio_event_value_blocked_added_manually)
            );
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void startGuideActivityForResult() {
        Log.d(LOG_TAG, "starting guide activity for block. AddNewBlockedContactsActivity.startGuideActivityForResult()");
        // Reuses the incoming intent, so its extras (such as the "numbers" list of already blocked
        // numbers) reach GuideActivity; setFlags replaces any flags the intent already had.
        Intent intent = getIntent();
        intent.setClass(this, GuideActivity.class);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, INTENT_PICK_CONTACT_FOR_BLOCK);
    }

    @Override
    public void onBackPressed() {
        // The caller acts only on RESULT_OK, so cancelling changes nothing there.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Because every exit calls finish, overriding it here gives each exit the slide-out
        // animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }
}
