/*
 * Shows a subscription confirmation screen. It returns RESULT_OK to its caller only when the user
 * accepts with the agreement checkbox ticked, and RESULT_CANCELED on cancel. The info text opens
 * SubscribingInfoActivity, passing the checkbox state through a static field, and an OK result
 * from it ticks the box. The screen slides in from the bottom, and the finish override slides it
 * out. The analytics screen starts in onStart and ends in onStop.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleria.rbtpicker.util.DeviceUtils;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.sysabex.curio.CurioClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubscribingActivity extends Activity {

    private static final String CURIO_SCREEN_NAME = "Abonelik Ekrani";
    CheckBox chcboxsubsinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so the screen enters sliding up from the bottom.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
        setContentView(R.layout.activity_subscribing);
        DeviceUtils.writeDeviceInfo(this);
        Log.d("Test", DeviceUtils.getScreenType(this));

        TextView title = (TextView) findViewById(R.id.text_page_title);
        title.setText("Sysabex ÇalarkenDinlet");
        ImageButton btnleftmenu = (ImageButton) findViewById(R.id.btnleftmenu);

        ImageButton btnsearch = (ImageButton) findViewById(R.id.btnsearch);
        btnsearch.setVisibility(View.GONE);

        btnleftmenu.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_close));

        btnleftmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
            }
        });

        chcboxsubsinfo = (CheckBox) findViewById(R.id.checkbox_subscribing);


        TextView textViewPriceTag = (TextView) findViewById(R.id.txt_price_tag);
        // The cast requires the application object to be AppRbt.
        textViewPriceTag.setText(((AppRbt) getApplicationContext()).getDefaultPackagePrice());

        Button buttonSubCancel = (Button) findViewById(R.id.button_subs_cancel);
        Button buttonSubAccept = (Button) findViewById(R.id.button_subs_accept);
        TextView textInfo = (TextView) findViewById(R.id.textview_info);

        textInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SubscribingActivity.this, SubscribingInfoActivity.class);
                if (chcboxsubsinfo.isChecked()) {
                    // Only ever set to true here; an unchecked box leaves the static flag as it
                    // already was.
                    SubscribingInfoActivity.isBeforePageCheckboxChecked = true;
                }
                // onActivityResult does not check this request code: any OK result ticks the
                // checkbox.
                startActivityForResult(i, 100);
            }
        });

        buttonSubCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnClickResultToMain(false);

            }
        });

        buttonSubAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chcboxsubsinfo.isChecked()) {
                    returnClickResultToMain(true);
                } else {
                    // Without the tick, the screen stays open and only shows an attention dialog.
                    NiceDialog.getInstance(SubscribingActivity.this).showAttention(getString(R.string.subscribing_please_accept_user_agreement), getString(R.string.text_ok));
                }
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            chcboxsubsinfo.setChecked(true);

        }
    }

    private void returnClickResultToMain(boolean result) {
        if (result) {
            setResult(Activity.RESULT_OK); // this will return to caller(activity)
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void finish() {
        // Every way of leaving the screen, including the close button and both result paths, gets
        // the slide-out animation, since the transition is set right after super.finish().
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }

    @Override
    public void onStart() {
        super.onStart();
        CurioClient.getInstance(this).startScreen(this, CURIO_SCREEN_NAME, CURIO_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        super.onStop();
        CurioClient.getInstance(this).endScreen(CURIO_SCREEN_NAME);
    }
}
