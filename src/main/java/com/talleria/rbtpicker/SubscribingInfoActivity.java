/*
 * Shows the user agreement in a WebView and asks the user to accept it before the caller goes on.
 * onCreate builds the header and sets the checkbox's starting state from the static flag. onStart
 * then fetches the agreement HTML on every start. Accept returns RESULT_OK only while the checkbox
 * is ticked; the close button finishes with no result. finish() is overridden so that every exit
 * path slides the page down, matching the slide-in played in onCreate.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.widget.NiceDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubscribingInfoActivity extends Activity {
    private static final String LOG_TAG = SubscribingInfoActivity.class.getSimpleName();
    /**
     * Static, so a screen opened before this one can set it before starting the activity; onCreate
     * copies it into the checkbox and never writes it back.
     */
    public static boolean isBeforePageCheckboxChecked = false;
    CheckBox checkbox_info;
    private WebView webviewUserAgreementText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the bottom slide-in replaces the default open animation.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);

        setContentView(R.layout.activity_subscribing_info);
        TextView textViewTitle = (TextView) findViewById(R.id.text_page_title);
        textViewTitle.setText(R.string.subscribing_title);
        ImageButton btnleftmenu = (ImageButton) findViewById(R.id.btnleftmenu);
        ImageButton btnsearch = (ImageButton) findViewById(R.id.btnsearch);
        btnsearch.setVisibility(View.GONE);
        // The left menu button becomes a close button: it calls finish() without setResult, so the
        // caller receives the default cancelled result.
        btnleftmenu.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_close));
        btnleftmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webviewUserAgreementText = (WebView) findViewById(R.id.webview_user_agreement_text);
        checkbox_info = (CheckBox) findViewById(R.id.checkBox_subs_info_detail);

        // Both branches are set explicitly, so the checkbox never keeps the state saved in the
        // layout.
        if (isBeforePageCheckboxChecked) {
            checkbox_info.setChecked(true);
        } else {
            checkbox_info.setChecked(false);
        }

        Button buton_accept = (Button) findViewById(R.id.button_subs_info_accept);
        buton_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a ticked checkbox ends the screen with RESULT_OK; otherwise a dialog asks
                // the user to accept, and the activity stays open.
                if (checkbox_info.isChecked()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    NiceDialog.getInstance(SubscribingInfoActivity.this).showAttention(getString(R.string.subscribing_please_accept_user_agreement),
                            getString(R.string.text_ok));
                }
            }
        });

        //When clicked header title, webview scrolls window to up
        textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webviewUserAgreementText.scrollTo(0, 0);
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that views inflated by this activity get the
        // library's custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, not onCreate, so the text is fetched again each time the activity comes
        // back to the foreground.
        RbtApi api = RbtApiEndpoint.provideEndpoint(this);
        api.getUserAggreement(new Callback<AuthResult>() {
            @Override
            public void success(AuthResult authResult, Response response) {
                if (authResult != null && authResult.result != null) {
                    // The charset meta tag is prepended so the WebView decodes the returned HTML
                    // as UTF-8; a null or empty result leaves the WebView as it was.
                    webviewUserAgreementText.loadDataWithBaseURL(null, "<meta charset=\"UTF-8\">" + authResult.result, "text/html", "UTF-8", null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                //TODO: Error Handling
                Log.d(LOG_TAG, "FAILED (RetrofitError) getUserAggreement call" + error.toString());
            }
        });


    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the slide-out-to-bottom animation replaces the default
        // close transition.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }
}
