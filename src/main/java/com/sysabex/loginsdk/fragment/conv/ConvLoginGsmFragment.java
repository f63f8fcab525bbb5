/*
 * Runs a phone-number-and-password login screen inside the host LoginSDKMainActivity, which also
 * receives its results and navigation callbacks. onCreateView reads the edge-tab flag, binds views
 * in initViews, then setValues wires listeners, fills labels from the property map and applies
 * colours from the session. login checks the input locally and posts it through
 * LoginSDKRequestHelper. Its Volley callback then returns a token to the activity, hands off
 * through GSMListener, or stores the error in the shared LoginSDKSession and runs setValues again.
 * Other handlers open an SMS composer, request a password from the server, or clear a remembered
 * masked number.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.JoinPlatinumButtonClickedListener;
import com.sysabex.loginsdk.helper.LoginSDKFontCheckBox;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdk;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.ServiceLoginResponse;
import com.sysabex.loginsdk.service.response.TakePasswordResponse;

import org.json.JSONObject;

public class ConvLoginGsmFragment extends BaseFragment {

    /**
     * Property-map keys for the three buttons of the password dialog built in the get-password
     * click handler; button 3 only closes the dialog.
     */
    public static final String PM_KEY_DIALOG_BUTTON_1 = "tr.loginpage.turkcellcustomer.button.title";
    public static final String PM_KEY_DIALOG_BUTTON_2 = "tr.loginpage.nonturkcellcustomer.button.title";
    public static final String PM_KEY_DIALOG_BUTTON_3 = "tr.loginpage.close.button.title";

    /**
     * Property-map keys for the validation popups in login. At most one is shown per tap, in the
     * order the checks run there.
     */
    public static final String VAL_ALL_MISSING = "tr.gsm.validation.allmissing";
    public static final String VAL_GSM_MISSING = "tr.gsm.validation.gsmmissing";
    public static final String VAL_PASS_MISSING = "tr.gsm.validation.passwordmissing";
    public static final String VAL_GSM_FORMAT_ERROR = "tr.gsm.validation.gsmformaterror";
    public static final String VAL_PASSWORD_FORMAT_ERROR = "tr.gsm.validation.passwordformaterror";

    public static final String PM_KEY_REMEMBER_ME_HINT = "tr.loginpage.rememberme.hint";
    public static final String PM_KEY_REMEMBERME = "tr.loginpage.rememberme.text";

    public static final String PM_KEY_LOGIN_BUTTON = "tr.loginpage.login.button.title";
    public static final String PM_KEY_GETPASS_BUTTON = "tr.loginpage.requestpassword.button.title";
    public static final String PM_KEY_REG_BUTTON = "tr.loginpage.login.register.title";
    public static final String PM_KEY_REGISTER_INFO = "tr.loginpage.login.register.description";
    public static final String PM_KEY_FORGOT_BUTTON = "tr.loginpage.forgotpassword.button.title";
    public static final String PM_KEY_CHANGE_PASS_BUTTON = "tr.loginpage.changepassword.button.title";

    public static final String PM_KEY_JOIN_BUTTON = "tr.loginpage.loginregister.button.title";
    public static final String PM_KEY_ACCESS_PROBLEM = "tr.loginpage.accessproblem.button.title";
    public static final String PM_KEY_HINT_CAPTCHA = "tr.loginpage.captchatext.hint";
    public static final String PM_KEY_HINT_EMAIL = "tr.loginpage.emailtext.hint";
    public static final String PM_KEY_HINT_GSM = "tr.loginpage.gsmtext.hint";
    public static final String PM_KEY_HINT_PASS = "tr.loginpage.passwordtext.hint";

    /**
     * Property-map keys whose values become the SMS recipient. The short number is used both by
     * the dialog's first button and by the no-dialog path; the long number is used only by the
     * second dialog button.
     */
    public static final String SMS_SHORT_NUMBER = "smspassword.shortnumber";
    public static final String SMS_LONG_NUMBER = "smspassword.longnumber";

    private LoginSdkButton buttonLogin, lsdkButtonRegister, buttonFreeText;
    private LoginSDKFontCheckBox checkBoxRememberMe;
    private LoginSDKFontEdittext edittextGsmNumber, edittextPassword, editTextCaptcha;
    private LinearLayout linearLayoutForgotPass, linearLayoutGetpass,
            linearLloginPasswordCaptcha, linearLayoutChangepass, linearLayoutFreeText;
    private LoginSDKFontTextView textViewForgotPass, textViewGetPass, textViewChangePass,
            textViewRememberMeCheckBox, textViewRegisterInfo;
    private LoginSDKSession session;
    private ImageView imageviewloginPasswordCaptcha,
            imageviewloginPasswordCaptchaRefresh;
    private LoginSDKMainActivity mActivity;
    /**
     * Kept in fields so the Volley callbacks, which run after the click handler returns, can
     * dismiss the loader on both the success and the error path.
     */
    private Dialog dialogLoader, dialogLoaderTakePassword;

    /**
     * Points at the host activity, set in onCreateView. Change-password, register and the code
     * "120" login result are all forwarded through it.
     */
    private GSMListener gsmListener;

    /**
     * Copied from the fragment arguments in onCreateView; initViews uses it to show or hide the
     * edge-tab image.
     */
    private boolean showEdgeTab;
    private ImageView imageviewEdgeTab;
    /**
     * The host activity cast in initViews. Only the free-text button uses it.
     */
    private JoinPlatinumButtonClickedListener joinPlatinumButtonClickedListener;


    /**
     * Build this fragment only through this factory. onCreateView reads the KEY_INTENT_ITEM argument
     * without a null check, so a fragment made any other way fails there.
     */
    public static BaseFragment newInstance(boolean showEdgeTab) {
        ConvLoginGsmFragment loginFragment = new ConvLoginGsmFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_INTENT_ITEM, showEdgeTab);
         loginFragment.setArguments(bundle);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getBoolean returns false when the key is absent, so only a bundle from newInstance
        // controls the edge tab.
        showEdgeTab = getArguments().getBoolean(KEY_INTENT_ITEM);
        View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_gsm, container, false);
        // The session must be fetched before initViews, which reads the remember-me flag from it,
        // and before setValues, which reads most of its other fields.
        session = LoginSDKSession.getSession();
        // The cast throws ClassCastException if the host activity is not a LoginSDKMainActivity.
        mActivity = (LoginSDKMainActivity) getActivity();
        // This assignment compiles only because LoginSDKMainActivity implements GSMListener, so
        // every listener event goes straight to the host activity.
        gsmListener = mActivity;


        // Views must be bound before setValues, because every step in setValues dereferences the
        // view fields.
        initViews(rootView);
        setValues();
        return rootView;
    }

    /**
     * Also called after a failed login, to redraw for the new session state. Running it again is
     * harmless for listeners, since setOnClickListener and setOnTouchListener replace the previous
     * listener rather than adding one. When captcha is on, setDefaultValues runs after
     * setListeners and sets an equivalent captcha refresh listener.
     */
    private void setValues() {
        setListeners();
        setDefaultValues();
        setUserUIValues();
    }

    private void setDefaultValues() {
        // A non-empty masked number means a remembered account. The field then shows it read-only,
        // offers forgot-password and hides get-password; otherwise the field is editable and the
        // reverse rows are shown.
        String maskedMsisdn = session.getMaskedMsisdn();
        if (!TextUtils.isEmpty(maskedMsisdn)) {
            edittextGsmNumber.setText(maskedMsisdn);
            // Without touch focus the masked text cannot be edited. The only way back to manual
            // entry is the clear icon handled by the touch listener below.
            edittextGsmNumber.setFocusableInTouchMode(false);
            linearLayoutForgotPass.setVisibility(View.VISIBLE);
            linearLayoutGetpass.setVisibility(View.GONE);
        } else {
            edittextGsmNumber.setFocusableInTouchMode(true);
            // Removing the right-hand icon makes the touch listener return false at its null
            // check, so normal typing is unaffected in this mode.
            edittextGsmNumber.setCompoundDrawables(null, null, null, null);
            linearLayoutGetpass.setVisibility(View.VISIBLE);
            linearLayoutForgotPass.setVisibility(View.GONE);
        }

        // Index 2 of getCompoundDrawables is the right-hand drawable. Only an ACTION_UP inside its
        // hit area is consumed; every other touch returns false so the field keeps its normal
        // behaviour.
        edittextGsmNumber.setOnTouchListener(new OnTouchListener() {  // will use for clear the masked number

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (edittextGsmNumber.getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    // The hit area is the icon width plus 20 px of slack on each side, in the
                    // field's own coordinates. Example: width = 1000 and icon width = 48 accepts
                    // X from 932 to 1020.
                    if (event.getX() >= (edittextGsmNumber.getWidth() - edittextGsmNumber.getCompoundDrawables()[2].getBounds().width() - 20)
                            && event.getX() <= (edittextGsmNumber.getWidth() + 20) ) {
                        // Stored account data and app-specific session data are cleared before the
                        // UI switches to entry mode. A later setValues therefore finds no masked
                        // number and stays in entry mode. Returning true stops the tap from
                        // reaching the field.
                        CommonFunctions.deleteAccountParams();
                        session.clearAppSpecificData();
                        edittextGsmNumber.setFocusableInTouchMode(true);
                        edittextGsmNumber.setText("");
                        edittextGsmNumber
                                .setCompoundDrawables(null, null, null, null);
                        linearLayoutForgotPass.setVisibility(View.GONE);
                        linearLayoutGetpass.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        // Boolean.TRUE.equals treats a null flag as false. When the flag is true, a new captcha
        // image is requested on every setValues run, including the run after a failed login that
        // turned captcha on.
        if (Boolean.TRUE.equals(session.getShowCaptcha())) {
            linearLloginPasswordCaptcha.setVisibility(View.VISIBLE);
            LoginSDKRequestHelper.getCaptcha(mActivity, imageviewloginPasswordCaptcha);
            imageviewloginPasswordCaptchaRefresh.setImageResource(session
                    .getCaptchaButtonDrawable());
            imageviewloginPasswordCaptchaRefresh
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginSDKRequestHelper.getCaptcha(mActivity,
                                    imageviewloginPasswordCaptcha);
                        }
                    });
        }

        // All visible labels and hints come from the property map, so their text depends on the
        // keys declared at the top of the class.
        textViewRememberMeCheckBox.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_REMEMBERME));
        buttonLogin.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_LOGIN_BUTTON));
        lsdkButtonRegister.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_REG_BUTTON));

        edittextGsmNumber.setHint(CommonFunctions
                .getProperyMapValue(PM_KEY_HINT_GSM));
        edittextPassword.setHint(CommonFunctions
                .getProperyMapValue(PM_KEY_HINT_PASS));
        editTextCaptcha.setHint(CommonFunctions
                .getProperyMapValue(PM_KEY_HINT_CAPTCHA));

        textViewForgotPass.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_FORGOT_BUTTON));
        textViewGetPass.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_GETPASS_BUTTON));
        textViewChangePass.setText(CommonFunctions
                .getProperyMapValue(PM_KEY_CHANGE_PASS_BUTTON));
    }

    private void setUserUIValues() {
        // Button backgrounds come from the session rather than the layout. Login gets the positive
        // drawable and register the negative one.
        buttonLogin.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
        lsdkButtonRegister.setBackgroundDrawable(session
                .getNegativeButtonDrawable(getContext()));
        // The free-text button is made visible and given a listener only when the session carries
        // non-empty free text; this method never hides it.
        if (!TextUtils.isEmpty(session.getFreeText())) {
            buttonFreeText.setBackgroundDrawable(session
                    .getNegativeButtonDrawable(getContext()));
            buttonFreeText.setText(session.getFreeText());
            linearLayoutFreeText.setVisibility(View.VISIBLE);
            buttonFreeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards to the host activity through the listener cast in initViews; this
                    // fragment keeps no state for the click.
                    joinPlatinumButtonClickedListener.onJoinPlatinumButtonClicked();
                }
            });
        }
    }

    private void initViews(View rootView) {
        imageviewEdgeTab = (ImageView) rootView.findViewById(R.id.imageviewEdgeTab);
        if (showEdgeTab) {
            imageviewEdgeTab.setVisibility(View.VISIBLE);
        }else {
            imageviewEdgeTab.setVisibility(View.GONE);
        }

        // Throws ClassCastException here, during view creation, if the host activity does not
        // implement JoinPlatinumButtonClickedListener.
        joinPlatinumButtonClickedListener = (JoinPlatinumButtonClickedListener) getActivity();

        textViewRememberMeCheckBox = (LoginSDKFontTextView) rootView
                .findViewById(R.id.textViewRememberMeCheckBox);
        textViewForgotPass = (LoginSDKFontTextView) rootView
                .findViewById(R.id.textViewForgotPass);
        textViewGetPass = (LoginSDKFontTextView) rootView
                .findViewById(R.id.textViewGetPass);
        textViewChangePass = (LoginSDKFontTextView) rootView
                .findViewById(R.id.textViewChangePass);

        editTextCaptcha = (LoginSDKFontEdittext) rootView
                .findViewById(R.id.editTextCaptcha);
        edittextGsmNumber = (LoginSDKFontEdittext) rootView
                .findViewById(R.id.lsdkEditTextGsmNo);
        edittextPassword = (LoginSDKFontEdittext) rootView
                .findViewById(R.id.lsdkEditTextPass);
        checkBoxRememberMe = (LoginSDKFontCheckBox) rootView
                .findViewById(R.id.lsdkCheckboxRememberMe);
        // This only ever checks the box. A null or false session flag leaves whatever state the
        // layout gives it.
        if (Boolean.TRUE.equals(session.getIsRememberMeChecked())) {
            checkBoxRememberMe.setChecked(true);
        }
        buttonLogin = (LoginSdkButton) rootView
                .findViewById(R.id.lsdkButtonLogin);

        lsdkButtonRegister = (LoginSdkButton) rootView
                .findViewById(R.id.lsdkButtonRegister);

        buttonFreeText = (LoginSdkButton) rootView
                .findViewById(R.id.lsdkButtonFreeText);

        linearLayoutGetpass = (LinearLayout) rootView
                .findViewById(R.id.linearLayoutGetpass);
        linearLayoutForgotPass = (LinearLayout) rootView
                .findViewById(R.id.linearLayoutForgotPass);
        linearLayoutChangepass = (LinearLayout) rootView
                .findViewById(R.id.linearLayoutChangepass);
        imageviewloginPasswordCaptcha = (ImageView) rootView
                .findViewById(R.id.imageviewloginPasswordCaptcha);
        imageviewloginPasswordCaptchaRefresh = (ImageView) rootView
                .findViewById(R.id.imageviewloginPasswordCaptchaRefresh);

        linearLloginPasswordCaptcha = (LinearLayout) rootView
                .findViewById(R.id.linearLloginPasswordCaptcha);

        textViewRegisterInfo = (LoginSDKFontTextView) rootView
                .findViewById(R.id.textViewRegisterInfo);

        linearLayoutFreeText = (LinearLayout) rootView
                .findViewById(R.id.linearLayoutFreeText);
    }

    private void setListeners() {
        linearLayoutGetpass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true flag shows a three-button chooser. Null or false skips the dialog and
                // opens the SMS composer to the short number straight away.
                Boolean showNonSysabexInfo = session.getShowNonSysabexInfo();
                if (Boolean.TRUE.equals(showNonSysabexInfo)) {
                    // Full-screen, title-less dialog whose window background is replaced with the
                    // half-transparent colour once the content is set.
                    final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.login_sdk_forgot_password_modal);
                    LoginSdkButton button1 = (LoginSdkButton) dialog.findViewById(R.id.button1);
                    LoginSdkButton button2 = (LoginSdkButton) dialog.findViewById(R.id.button2);
                    LoginSdkButton button3 = (LoginSdkButton) dialog.findViewById(R.id.button3);
                    button1.setText(CommonFunctions.getProperyMapValue(PM_KEY_DIALOG_BUTTON_1));
                    button2.setText(CommonFunctions.getProperyMapValue(PM_KEY_DIALOG_BUTTON_2));
                    button3.setText(CommonFunctions.getProperyMapValue(PM_KEY_DIALOG_BUTTON_3));

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                            R.color.lsdk_half_transparent)));
                    dialog.show();

                    LoginSdkButton sysabexSubscriberButton = (LoginSdkButton) dialog.findViewById(R.id.button1);
                    sysabexSubscriberButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with an smsto: URI opens an SMS composer addressed to
                            // the URI-encoded property-map number, with a fixed body. The dialog
                            // is dismissed after the activity is started.
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(getPropertyMapValue(SMS_SHORT_NUMBER))));
                            smsIntent.putExtra("sms_body", "SIFRE");
                            startActivity(smsIntent);
                            dialog.dismiss();
                        }
                    });

                    LoginSdkButton nonturkcellSubscriberButton = (LoginSdkButton) dialog.findViewById(R.id.button2);
                    nonturkcellSubscriberButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                            // Same as the first button, but addressed to the long number.
                            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(getPropertyMapValue(SMS_LONG_NUMBER))));
                            smsIntent.putExtra("sms_body", "SIFRE");
                            startActivity(smsIntent);
                            dialog.dismiss();
                        }
                    });

                    LoginSdkButton dismissButton = (LoginSdkButton) dialog.findViewById(R.id.button3);
                    dismissButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // With no dialog, the SMS always goes to the short number with the same fixed
                    // body.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(getPropertyMapValue(SMS_SHORT_NUMBER))));
                    smsIntent.putExtra("sms_body", "SIFRE");
                    startActivity(smsIntent);
                }

            }
        });

        linearLayoutForgotPass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is shown before the request and dismissed first thing in both
                // callbacks.
                dialogLoaderTakePassword = CommonFunctions.LoadingPopup(mActivity);
                // Sends the value from session.getEncMsisdn(), not the text field. This row is
                // only visible when a masked number was present.
                LoginSDKRequestHelper.postTakePassword(mActivity, session.getEncMsisdn(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialogLoaderTakePassword.dismiss();

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();

                        String responseStr = response.toString();
                        TakePasswordResponse takePasswordResponse = gson.fromJson(responseStr, TakePasswordResponse.class);
                        String code;
                        if (!TextUtils.isEmpty(takePasswordResponse
                                .getCode())) {
                            code = takePasswordResponse.getCode();
                        } else {
                            // A missing or empty code becomes "104". That is not "0", so an empty
                            // response shows the failure popup.
                            code = "104";
                        }
                        if (!"0".equals(code)) {
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, mActivity.getString(R.string.changePassServiceOnFailure),
                                    mActivity, null);


                        } else {
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, mActivity.getString(R.string.changePassServiceOnSuccess),
                                    mActivity, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogLoaderTakePassword.dismiss();
                        // The error is printed to standard output, and the same failure popup as a
                        // non-zero code is shown.
                        System.out.println(error);
                        CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, mActivity.getString(R.string.changePassServiceOnFailure),
                                mActivity, null);
                    }
                });
            }
        });

        linearLayoutChangepass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // send event to parent

                gsmListener.onGsmChangePassClicked();
            }
        });

        buttonLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // The register button and its description appear only when the UX type equals "3". A null
        // type counts as unequal and hides the button.
        if (!"3".equals(session.getUxType())) {
            lsdkButtonRegister.setVisibility(View.GONE);
        } else {
            textViewRegisterInfo.setText(getPropertyMapValue(PM_KEY_REGISTER_INFO));
            textViewRegisterInfo.setVisibility(View.VISIBLE);
            lsdkButtonRegister.setVisibility(View.VISIBLE);
            lsdkButtonRegister.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    gsmListener.onRegisterClicked();
                }
            });
        }

        imageviewloginPasswordCaptchaRefresh
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginSDKRequestHelper.getCaptcha(mActivity,
                                imageviewloginPasswordCaptcha);
                    }
                });

        // The click listener runs after the box has toggled itself, so isChecked() being false
        // means the user just turned it off. The hint therefore appears only when unchecking.
        checkBoxRememberMe.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!checkBoxRememberMe.isChecked()) {
                    CommonFunctions.showPopupOneButton(
                            CommonFunctions.popupTypeInformation,
                            getPropertyMapValue(PM_KEY_REMEMBER_ME_HINT),
                            mActivity, null
                    );
                }
            }
        });

        // The label toggles the box by hand and shows the same hint only when turning it off, so
        // the label and the box behave alike.
        textViewRememberMeCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBoxRememberMe.isChecked()) {
                    CommonFunctions.showPopupOneButton(
                            CommonFunctions.popupTypeInformation,
                            getPropertyMapValue(PM_KEY_REMEMBER_ME_HINT),
                            mActivity, null
                    );
                    checkBoxRememberMe.setChecked(false);
                } else {
                    checkBoxRememberMe.setChecked(true);
                }
            }
        });
    }


    /**
     * Checks run in a fixed order and the first failure shows a popup and stops. Example: an empty
     * number with a 3-character password gives the missing-number message, not the password-format
     * one. Only input that passes every check is sent to the server.
     */
    private void login() {

        String msisdnText = edittextGsmNumber.getText().toString();
        String password = edittextPassword.getText().toString();

        if (TextUtils.isEmpty(msisdnText) && TextUtils.isEmpty(password)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    getPropertyMapValue(VAL_ALL_MISSING), mActivity, null);
        } else if (TextUtils.isEmpty(msisdnText)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    getPropertyMapValue(VAL_GSM_MISSING), mActivity, null);
        }
        else if (msisdnText.length() < 10 || msisdnText.length() > 11) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    getPropertyMapValue(VAL_GSM_FORMAT_ERROR), mActivity, null);
        } else if (TextUtils.isEmpty(password)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    getPropertyMapValue(VAL_PASS_MISSING), mActivity, null);
        } else if (password.length() < 6) {

            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    getPropertyMapValue(VAL_PASSWORD_FORMAT_ERROR), mActivity, null);
        } else {

            // An 11-character entry is cut to its last 10 characters, e.g. "01234567890" becomes
            // "1234567890"; a 10-character entry is sent unchanged.
            if (msisdnText.length() > 10)
                msisdnText = msisdnText.substring(msisdnText.length() - 10, msisdnText.length());

            dialogLoader = CommonFunctions.LoadingPopup(mActivity);
            // The captcha text is sent even when the captcha row is hidden, in which case it is
            // whatever the field holds, normally empty.
            LoginSDKRequestHelper.postServiceLogin(mActivity.getApplicationContext(), session.getAppId(), msisdnText, password,
                    checkBoxRememberMe.isChecked(), editTextCaptcha.getText().toString(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            dialogLoader.dismiss();

                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            String responseStr = response.toString();
                            ServiceLoginResponse serviceLoginResponse = gson.fromJson(responseStr, ServiceLoginResponse.class);

                            // The session id is taken only from a response that arrives while the
                            // session has none; later responses never overwrite it.
                            if (session.getSessionId() == null)
                                session.setSessionId(serviceLoginResponse.getSessionId());

                            String code;
                            if (!TextUtils.isEmpty(serviceLoginResponse
                                    .getCode())) {
                                code = serviceLoginResponse.getCode();
                            } else {
                                // As in the password request, a missing code becomes "104". That
                                // falls to the final error branch with an empty message when the
                                // response also has none.
                                code = "104";
                            }

                            String message;
                            if (!TextUtils.isEmpty(serviceLoginResponse
                                    .getMessage())) {
                                message = serviceLoginResponse.getMessage();
                            } else {
                                message = "";
                            }

                            // On success the stored error code and captcha flag are reset, so a
                            // later visit to this screen starts without captcha.
                            if ("0".equals(code)) {
                                session.setErrorCode(null);
                                session.setShowCaptcha(false);
                                // With remember-me checked, the result carries the remember-me
                                // token; otherwise it carries the auth token.
                                if (checkBoxRememberMe.isChecked()) {
                                    String rememberMeToken = serviceLoginResponse.getRememberMeToken();
                                    try {
                                        String backendRememberMeToken = session.getRememberMeTokenFromBackend();
                                        // An empty backend token reports a service-login result; a
                                        // non-empty one reports a remember-me result. Any
                                        // exception while reading it also reports remember-me,
                                        // with the same token.
                                        if (TextUtils.isEmpty(backendRememberMeToken))
                                            mActivity.returnResult(true, LoginSdk.SCSS_SERVICE_LOGIN, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeServiceLogin);
                                        else
                                            mActivity.returnResult(true, LoginSdk.SCSS_REMEMBER_ME_, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeRememberMe);
                                    } catch (Exception e) {
                                        mActivity.returnResult(true, LoginSdk.SCSS_REMEMBER_ME_, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeRememberMe);
                                    }
                                    Log.i("LoginSDKMainActivity ", "ServiceLogin Success");
                                } else {
                                    mActivity.returnResult(true, LoginSdk.SCSS_SERVICE_LOGIN,
                                            serviceLoginResponse.getAuthToken(), LoginSdk.LoginType.TcellLoginTypeServiceLogin);
                                    Log.i("LoginSDKMainActivity ", "ServiceLogin Success");
                                }
                            } else if ("120".equalsIgnoreCase(code)) {

                                // Code "120" hands off to the host activity with no popup, and the
                                // session's error fields are left as they were.
                                gsmListener.onEmailRegisterRequired();

                            } else {
                                // The session is updated before setValues runs again, so the
                                // redraw sees the new captcha flag; a server that asks for captcha
                                // gets the captcha row shown and loaded. The popup then shows the
                                // server message, possibly empty.
                                session.setShowCaptcha(serviceLoginResponse
                                        .isShowCaptcha());
                                session.setErrorMessage(message);
                                session.setErrorCode(code);
                                setValues();

                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                                        message, mActivity, null);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport or HTTP failures show the generic failure string from resources,
                    // not a server message, and leave the session untouched.
                    dialogLoader.dismiss();
                    System.out.println(error);
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                            mActivity.getString(R.string.changePassServiceOnFailure),
                            mActivity, null);
                }
            });
        }
    }



    /* listener interface */

    public interface GSMListener {
        /**
         * Called when the change-password row is tapped; the fragment does nothing else for that
         * tap.
         */
        void onGsmChangePassClicked();

        /**
         * Called when login returns code "120".
         */
        void onEmailRegisterRequired();

        /**
         * Called from the register button, which is visible only when the session UX type is "3".
         */
        void onRegisterClicked();
    }

}
