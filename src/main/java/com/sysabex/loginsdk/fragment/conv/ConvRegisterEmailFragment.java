/*
 * Collects an email address, checks its format locally and sends it to the login service as an
 * email update. The Continue button validates the typed text, and updateEmail then shows a loading
 * dialog and posts the request. The JSON reply is parsed with Gson; a code of "0" leads to an
 * information popup whose button hands control back to the host activity through
 * UpdateEmailListener. Any other code shows the server's message, and a network failure shows a
 * generic error. The host must be a LoginSDKMainActivity, which also serves as the listener.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.service.response.UpdateEmailResponse;

import org.json.JSONObject;

public class ConvRegisterEmailFragment extends BaseFragment {

    //region UI Variables
    private LoginSDKFontEdittext editTextEmail;
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private ImageView imageViewHeaderLeft;
    private ImageView imageViewHeaderCenter;
    private LoginSDKFontTextView textViewHeader;
    private LoginSDKFontTextView textViewEmail;
    private LoginSDKFontTextView textViewDescription;
    private LoginSdkButton buttonContinue;

    //endregion UI Variables
    public static final String PM_KEY_TITLE = "tr.requireregisterpage.email.title";
    public static final String PM_KEY_HINT_EMAIL = "tr.requireregisterpage.emailtext.hint";
    public static final String PM_KEY_REQUIRE_EMAIL_DESC = "tr.requirepasswordpage.email.description ";
    /**
     * Set in initViews from getActivity(). Assigning it to updateEmailListener compiles only
     * because LoginSDKMainActivity implements UpdateEmailListener.
     */
    private LoginSDKMainActivity mActivity;
    private UpdateEmailListener updateEmailListener;
    /**
     * Holds the loading dialog while a request runs, and the information popup after a successful
     * reply, so each dismiss call closes whichever one is current.
     */
    private Dialog dialogLoader;


    /**
     * The arguments bundle is empty because the screen needs no input to start.
     */
    public static ConvRegisterEmailFragment newInstance() {
        Bundle args = new Bundle();
        ConvRegisterEmailFragment fragment = new ConvRegisterEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_registeremail, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        // This cast throws ClassCastException if the fragment is attached to any other activity.
        mActivity = (LoginSDKMainActivity) getActivity();
        updateEmailListener = mActivity;
        editTextEmail = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextGsmNo);
        relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewHeaderCenter = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderCenter);
        textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
        textViewEmail = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewEmail);
        textViewDescription = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewDescription);
        buttonContinue = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonContinue);

        // Placeholder title that setDefaultValues, called at the end of this method, replaces with
        // the property map text.
        textViewHeader.setText(getString(R.string.lsdk_register_email_title));
        imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left header icon acts as the system back button.
                getActivity().onBackPressed();
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text typed into editTextEmail is used as the email. No request is sent
                // unless CommonFunctions.isValidEmail accepts it.
                String email = editTextEmail.getText().toString();
                if (CommonFunctions.isValidEmail(email))
                    updateEmail(email);
                else {
                    // On an invalid format an error popup is shown and no request is sent, so the
                    // user can correct the field and retry.
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.email.validation.emailformaterror"), getActivity(), null);
                }
            }
        });

        // Runs last so its texts override the defaults set above.
        setDefaultValues();
    }

    private void setDefaultValues() {
        textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
        editTextEmail.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_EMAIL));
        textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_REQUIRE_EMAIL_DESC));
        buttonContinue.setText(CommonFunctions.getProperyMapValue("tr.requireregisterpage.submit.button.title"));
    }

    private void updateEmail(String email) {

        // Shown before the request starts; both callbacks below dismiss it before doing anything
        // else.
        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        LoginSDKRequestHelper.postUpdateEmail(getActivity(), email, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();

                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String responseStr = response.toString();
                LogUtils.logD("<---response :postSendOTP" + responseStr + "<---");

                // The reply must carry a code because equalsIgnoreCase is called on it; "0" counts
                // as success.
                UpdateEmailResponse updateEmailResponse = gson.fromJson(responseStr, UpdateEmailResponse.class);
                if (updateEmailResponse.getCode().equalsIgnoreCase("0")) {
                    // dialogLoader is reassigned to the information popup, so the click handler
                    // below dismisses that popup and not the loader, which is already closed.
                    dialogLoader = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, updateEmailResponse.getMessage(), getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogLoader.dismiss();
                            // The activity is told the email was updated only after the user
                            // confirms the popup, not when the reply arrives.
                            updateEmailListener.onEmailUpdated();
                        }
                    });
                } else {
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, updateEmailResponse.getMessage(), getActivity(), null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport or HTTP failure the server body is not read, and a fixed
                // localized message is shown instead.
                dialogLoader.dismiss();
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, getString(R.string.loginServiceOnFailure), getActivity(), null);
            }
        });
    }

    /**
     * Implemented by the host activity. onEmailUpdated is called once for each successful update,
     * after the user taps the popup button.
     */
    public interface UpdateEmailListener {
        void onEmailUpdated();
    }
}
