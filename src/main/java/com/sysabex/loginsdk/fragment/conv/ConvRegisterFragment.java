/*
 * Shows a registration form for email, phone number, password and repeated password, checks the
 * inputs locally and posts them to the login service. onCreateView wires things in a fixed order:
 * initViews finds the views and fetches the shared LoginSDKSession, setListeners attaches the
 * Continue handler, and setUserUIValues applies texts from the property map plus colors and a
 * button drawable from the session. On Continue, checkInputs must pass before the phone number is
 * normalized and LoginSDKRequestHelper.postRegister is called. A reply code of "0" passes the sent
 * number to the host activity through RegisterListener, while other codes and network errors show
 * error popups.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.RegisterResponse;

import org.json.JSONObject;

public class ConvRegisterFragment extends BaseFragment {


    //region Constants
    public static final String VAL_PASS_DONT_MATCH = "tr.registration.validation.passwordsnotmatch";
    public static final String VAL_ALL_MISSING = "tr.registration.validation.allmissing";
    //endregion Constants

    //region UI Variables
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private ImageView imageViewHeaderLeft;
    private ImageView imageViewHeaderCenter;
    private LoginSDKFontTextView textViewHeader;
    private LoginSDKFontTextView textViewEmail;
    private LoginSDKFontEdittext edittextEMail;
    private LoginSDKFontEdittext edittextGsmNo;
    private LoginSDKFontEdittext edittextPass;
    private LoginSDKFontEdittext edittextRePass;
    private LoginSdkButton buttonContinue;
    //endregion UI Variables

    public static final String PM_KEY_REGISTER_TITLE = "tr.registerpage.title";
    public static final String PM_KEY_EMAIL_HINT = "tr.registerpage.emailtext.hint";
    public static final String PM_KEY_GSM_HINT = "tr.registerpage.gsmtext.hint";
    public static final String PM_KEY_PASS_HINT = "tr.registerpage.passwordtext.hint";
    public static final String PM_KEY_REGISTER_BUTTON = "tr.registerpage.register.button.title";
    public static final String PM_KEY_REPASS_HINT = "tr.registerpage.repasswordtext.hint";
    public static final String PM_KEY_PASSS_DONT_MATCH_ERROR = "email.registeration.passwordsnotmatch";


    /**
     * The host activity. It is also stored as registerListener, which compiles only because
     * LoginSDKMainActivity implements RegisterListener.
     */
    private LoginSDKMainActivity mActivity;
    private RegisterListener registerListener;
    /**
     * Shared session fetched in initViews and read in setUserUIValues for the positive button
     * drawable.
     */
    private LoginSDKSession session;
    /**
     * Loading dialog for the running register request; both callbacks dismiss it first.
     */
    private Dialog dialogLoader;

    public static ConvRegisterFragment newInstance() {
        Bundle args = new Bundle();
        ConvRegisterFragment fragment = new ConvRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_register, container, false);
        // This cast throws ClassCastException if the fragment is attached to another activity.
        mActivity = (LoginSDKMainActivity) getActivity();
        registerListener = mActivity;
        initViews(rootView);
        setListeners();
        // Must run after initViews, which sets session and every view field used here; called
        // earlier, it would hit null references.
        setUserUIValues();
        return rootView;
    }

    private void setUserUIValues() {

        buttonContinue.setText(CommonFunctions.getProperyMapValue(PM_KEY_REGISTER_BUTTON));
        edittextEMail.setHint(CommonFunctions.getProperyMapValue(PM_KEY_EMAIL_HINT));
        edittextGsmNo.setHint(CommonFunctions.getProperyMapValue(PM_KEY_GSM_HINT));
        edittextPass.setHint(CommonFunctions.getProperyMapValue(PM_KEY_PASS_HINT));
        edittextRePass.setHint(CommonFunctions.getProperyMapValue(PM_KEY_REPASS_HINT));
        relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderTextBackgroundColor());
        textViewHeader.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());
        textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_REGISTER_TITLE));
        // Uses the session field rather than calling getSession() as the lines above do, so it
        // depends on initViews having set it.
        buttonContinue.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
    }

    private void setListeners() {

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInputs shows its own popup when it fails, so nothing else happens when it
                // returns false.
                if (checkInputs()) {

                    String email = edittextEMail.getText().toString();
                    String msisdn = edittextGsmNo.getText().toString();
                    // A number of 11 characters starting with zero is cut to its last ten, so
                    // "05321234567" becomes "5321234567". Other lengths pass through unchanged.
                    if (!TextUtils.isEmpty(msisdn))
                        if (msisdn.length() == 11 && msisdn.charAt(0) == '0')
                            msisdn = msisdn.substring(msisdn.length() - 10, msisdn.length());
                    // The anonymous listener below needs a final copy, and this copy equals the
                    // number that was sent.
                    final String finalMsisdn = msisdn;

                    String password = edittextPass.getText().toString();

                    dialogLoader = CommonFunctions.LoadingPopup(mActivity);
                    LoginSDKRequestHelper.postRegister(getActivity(), msisdn, email, password, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialogLoader.dismiss();

                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();
                            String responseStr = response.toString();
                            LogUtils.logD("<---response :postRegister" + responseStr + "<---");

                            RegisterResponse registerResponse = gson.fromJson(responseStr, RegisterResponse.class);
                            // Success is code "0", compared case-insensitively. The listener
                            // receives the normalized number, not the raw field text.
                            if (registerResponse.getCode().equalsIgnoreCase("0")) {
                                registerListener.onRegisterSuccess(finalMsisdn);
                            } else {
                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, registerResponse.getMessage(), getActivity(), null);
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialogLoader.dismiss();
                            // On a network or HTTP failure a fixed localized message is shown and
                            // the server body is ignored.
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, getString(R.string.loginServiceOnFailure), getActivity(), null);
                        }
                    });
                }
            }
        });

    }

    /**
     * Returns true only when every check passes. A failing call shows exactly one error popup,
     * chosen by the first rule that fails in this order: all four fields empty, phone missing,
     * email missing, phone format, email format, password shorter than 6 characters, passwords
     * differing. For example, a valid phone and email with password "abc12" stop at the length
     * rule even when the repeat field is empty.
     */
    private boolean checkInputs() {
        boolean check = false;
        String email = edittextEMail.getText().toString();
        String msisdn = edittextGsmNo.getText().toString();
        String password = edittextPass.getText().toString();
        String rePassword = edittextRePass.getText().toString();
        // The combined message appears only when every field is blank. If any one field is filled,
        // the individual checks below run instead.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(msisdn) && TextUtils.isEmpty(password) && TextUtils.isEmpty(rePassword))
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue(VAL_ALL_MISSING), getActivity(), null);
        else {
            if (TextUtils.isEmpty(msisdn))
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.gsm.validation.gsmmissing"), getActivity(), null);
            else if (TextUtils.isEmpty(email))
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.email.validation.emailmissing"), getActivity(), null);
            else {
                // The format check sees the phone number as typed, before the click handler trims
                // a leading zero.
                if (!CommonFunctions.isMsisdnValid(msisdn))
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.gsm.validation.gsmformaterror"), getActivity(), null);
                else if (!CommonFunctions.isValidEmail(email))
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.email.validation.emailformaterror"), getActivity(), null);
                else if (password.length() < 6)
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue("tr.gsm.validation.passwordformaterror"), getActivity(), null);
                else if (!password.equals(rePassword))
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.getProperyMapValue(VAL_PASS_DONT_MATCH), getActivity(), null);
                else
                    check = true;
            }
        }

        return check;
    }

    private void initViews(View rootView) {

        // Fetched here so that setUserUIValues, which runs later, can read it.
        session = LoginSDKSession.getSession();
        relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewHeaderCenter = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderCenter);
        textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
        textViewEmail = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewEmail);
        buttonContinue = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonContinue);
        edittextGsmNo = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextGsmNo);
        edittextEMail = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextEmail);
        edittextPass = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextPassword);
        edittextRePass = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextRePassword);

        // Placeholder title that setUserUIValues later replaces with the property map text.
        textViewHeader.setText(getString(R.string.lsdk_register_register_title));
        imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left header icon acts as the back button.
                getActivity().onBackPressed();
            }
        });

        // Pre-fills the email field only when getUserEmailAddress returns a non-empty value;
        // otherwise the field keeps what the layout gives it.
        String userEmailAddress = CommonFunctions.getUserEmailAddress(getActivity());
        if (!TextUtils.isEmpty(userEmailAddress))
            edittextEMail.setText(userEmailAddress);
    }

    /**
     * Implemented by the host activity, which receives the normalized phone number after a
     * successful registration.
     */
    public interface RegisterListener {
        void onRegisterSuccess(String msisdn);
    }

}
