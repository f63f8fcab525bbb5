/*
 * Shows an email-and-password login form, checks the input on the device, posts it to the login
 * service and passes the outcome to the hosting activity. onCreateView reads the edge-tab flag
 * from the arguments and takes the shared LoginSDKSession and the hosting LoginSDKMainActivity. It
 * then calls initViews to find the views and wire the clicks, and only after that calls setValues
 * to fill in texts and the optional captcha. The login button runs login(). Its response listener
 * updates the session (session id, captcha flag, error code and message). It then does one of
 * three things: returns a result through mActivity.returnResult, asks the listener for GSM
 * registration, or shows an error popup and reruns setValues so that a newly required captcha
 * appears.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import org.json.JSONObject;

/**
 * Fragment logic for Login with email
 */
public class ConvLoginEmailFragment extends BaseFragment {

    /**
     * Callbacks served by the hosting LoginSDKMainActivity, which onCreateView assigns as the
     * listener; the can't-access dialog, the sign-up text and the login response all route
     * navigation through it.
     */
    public interface EmailListener {
        void onForgotEmailClicked();

        void onForgotPassClicked();

        void onRegisterClicked();

        void onGsmRegisterRequired();

    }

    /**
     * Property-map keys for the remember-me hint and for the validation popups that login() shows,
     * one key per failed check.
     */
    public static final String PM_KEY_REMEMBER_ME_HINT = "tr.loginpage.rememberme.hint";
    public static final String VAL_ALL_MISSING = "tr.email.validation.allmissing";
    public static final String VAL_EMAIL_MISSING = "tr.email.validation.emailmissing";
    public static final String VAL_PASS_MISSING = "tr.email.validation.passwordmissing";
    public static final String VAL_EMAIL_FORMAT_ERROR = "tr.email.validation.emailformaterror";
    public static final String VAL_PASSWORD_FORMAT_ERROR = "tr.email.validation.passwordformaterror";

    /**
     * Property-map keys for the two option buttons in the can't-access dialog.
     */
    private static final String KEY_PM_FORGOT_EMAIL = "tr.email.forgottenemail.title";
    private static final String KEY_PM_FORGOT_PASS = "tr.email.forgottenpassword.title";

    private EmailListener emailListener;

    /**
     * Loading popup created in login() just before the request and dismissed first in both the
     * response and the error listener.
     */
    private Dialog dialogLoader;

    private JoinPlatinumButtonClickedListener joinPlatinumButtonClickedListener;

    private LoginSDKFontCheckBox checkBoxRememberMe;
    private LoginSDKFontEdittext edittextEmail;
    private LoginSDKFontEdittext edittextPassword;
    private LoginSDKFontEdittext editTextCaptcha;
    private LoginSDKFontTextView textViewSignUp;
    private LoginSDKFontTextView textViewCantAccess;
    private LoginSDKFontTextView textViewRememberMeCheckBox;
    private LoginSdkButton buttonLogin;
    private LoginSdkButton buttonFreeText;
    private LinearLayout linearLayoutFreeText;
    private LinearLayout linearLloginPasswordCaptcha;
    private ImageView imageviewEdgeTab;
    private ImageView imageviewloginPasswordCaptcha;
    private ImageView imageviewloginPasswordCaptchaRefresh;

    private LoginSDKMainActivity mActivity;
    private LoginSDKSession session;
    /**
     * Read from the arguments in onCreateView before initViews uses it to show or hide the edge
     * tab image.
     */
    private boolean showEdgeTab;

    /**
     * Fragment creator
     */
    public static BaseFragment newInstance(boolean showEdgeTab) {
        // The flag travels in the arguments bundle under KEY_INTENT_ITEM, so it is still available
        // when the framework recreates the fragment.
        ConvLoginEmailFragment loginFragment = new ConvLoginEmailFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_INTENT_ITEM, showEdgeTab);
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * Api method for creating fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Requires the arguments written by newInstance().
        showEdgeTab = getArguments().getBoolean(KEY_INTENT_ITEM);
        View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_email, container, false);

        // Session and activity are set before initViews and setValues because both read the
        // session, and the click listeners use mActivity.
        session = LoginSDKSession.getSession();
        mActivity = (LoginSDKMainActivity) getActivity();
        emailListener = mActivity;

        // initViews must run before setValues, since setValues writes into the views that
        // initViews looks up.
        initViews(rootView);
        setValues();
        return rootView;

    }

    /**
     * Shows the captcha if needed and sets the titles
     */
    private void setValues() {
        // Boolean.TRUE.equals treats a null captcha flag as false. When the flag is set, the row
        // is shown and a captcha image is loaded into the image view; the refresh button loads a
        // new one. setValues also runs again after a failed login, and setOnClickListener then
        // replaces the earlier refresh listener.
        if (Boolean.TRUE.equals(session.getShowCaptcha())) {
            linearLloginPasswordCaptcha.setVisibility(View.VISIBLE);
            LoginSDKRequestHelper.getCaptcha(mActivity, imageviewloginPasswordCaptcha);
            imageviewloginPasswordCaptchaRefresh.setImageResource(session.getCaptchaButtonDrawable());
            imageviewloginPasswordCaptchaRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginSDKRequestHelper.getCaptcha(mActivity, imageviewloginPasswordCaptcha);
                }
            });
        }
        // Titles and hints are set whether or not the captcha row is shown.
        setUserUIValues();
    }

    /**
     * Sets user specific values for titles
     */
    private void setUserUIValues() {
        textViewRememberMeCheckBox.setText(CommonFunctions.getProperyMapValue("tr.loginpage.rememberme.text"));
        textViewSignUp.setText(CommonFunctions.getProperyMapValue("tr.loginpage.loginregister.button.title"));
        textViewCantAccess.setText(CommonFunctions.getProperyMapValue("tr.loginpage.accessproblem.button.title"));
        edittextEmail.setHint(CommonFunctions.getProperyMapValue("tr.loginpage.emailtext.hint"));
        edittextPassword.setHint(CommonFunctions.getProperyMapValue("tr.loginpage.passwordtext.hint"));
        editTextCaptcha.setHint(CommonFunctions.getProperyMapValue("tr.loginpage.captchatext.hint"));
        buttonLogin.setText(CommonFunctions.getProperyMapValue("tr.loginpage.login.button.title"));
        buttonLogin.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
        // The free-text button is only set up when the session holds non-empty text; otherwise its
        // layout keeps the visibility from the XML. A click is forwarded to the listener cast from
        // the activity in initViews.
        if (!TextUtils.isEmpty(session.getFreeText())) {
            buttonFreeText.setBackgroundDrawable(session.getNegativeButtonDrawable(getContext()));
            buttonFreeText.setText(session.getFreeText());
            linearLayoutFreeText.setVisibility(View.VISIBLE);
            buttonFreeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinPlatinumButtonClickedListener.onJoinPlatinumButtonClicked();
                }
            });
        }
    }

    /**
     * Initialize view
     */
    private void initViews(View rootView) {

        imageviewEdgeTab = (ImageView) rootView.findViewById(R.id.imageviewEdgeTab);
        if (showEdgeTab) {
            imageviewEdgeTab.setVisibility(View.VISIBLE);
        } else {
            imageviewEdgeTab.setVisibility(View.GONE);
        }
        // Cast from the activity; an activity that does not implement
        // JoinPlatinumButtonClickedListener fails here with a ClassCastException.
        joinPlatinumButtonClickedListener = (JoinPlatinumButtonClickedListener) getActivity();

        textViewRememberMeCheckBox = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewRememberMeCheckBox);
        editTextCaptcha = (LoginSDKFontEdittext) rootView.findViewById(R.id.editTextCaptcha);
        edittextEmail = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextGsmNo);
        edittextPassword = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextPass);
        checkBoxRememberMe = (LoginSDKFontCheckBox) rootView.findViewById(R.id.lsdkCheckboxRememberMe);
        // Pre-checks remember-me only when the session flag is TRUE; null or false leaves the
        // layout default.
        if (Boolean.TRUE.equals(session.getIsRememberMeChecked())) {
            checkBoxRememberMe.setChecked(true);

        }
        buttonLogin = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonLogin);
        textViewSignUp = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewSignup);
        textViewCantAccess = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkRextViewCantAccess);
        imageviewloginPasswordCaptcha = (ImageView) rootView.findViewById(R.id.imageviewloginPasswordCaptcha);
        imageviewloginPasswordCaptchaRefresh = (ImageView) rootView.findViewById(R.id.imageviewloginPasswordCaptchaRefresh);
        linearLloginPasswordCaptcha = (LinearLayout) rootView.findViewById(R.id.linearLloginPasswordCaptcha);
        buttonFreeText = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonFreeText);
        linearLayoutFreeText = (LinearLayout) rootView.findViewById(R.id.linearLayoutFreeText);

        textViewCantAccess.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new full-screen, untitled dialog is built on each tap, with three buttons:
                // forgot password, forgot email and close.
                final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.login_sdk_email_cantaccess_acount_modal);
                LoginSdkButton forgotPass = (LoginSdkButton) dialog.findViewById(R.id.button1);
                LoginSdkButton forgotEmail = (LoginSdkButton) dialog.findViewById(R.id.button2);
                LoginSdkButton close = (LoginSdkButton) dialog.findViewById(R.id.button3);
                // The half-transparent background lets the login screen show through behind the
                // modal.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.lsdk_half_transparent)));

                dialog.show();

                forgotPass.setText(CommonFunctions.getProperyMapValue(KEY_PM_FORGOT_PASS));
                forgotEmail.setText(CommonFunctions.getProperyMapValue(KEY_PM_FORGOT_EMAIL));
                close.setText(CommonFunctions.getProperyMapValue("tr.loginpage.close.button.title"));

                forgotPass.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
                forgotEmail.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
                close.setBackgroundDrawable(session.getNegativeButtonDrawable(getContext()));

                // Each forgot button dismisses the dialog before calling the listener, so the
                // dialog does not stay on top of the next screen.
                forgotPass.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        emailListener.onForgotPassClicked();
                    }
                });

                forgotEmail.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        emailListener.onForgotEmailClicked();
                    }
                });
                close.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        textViewSignUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emailListener.onRegisterClicked();
            }
        });

        buttonLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // The click listener runs after the box has toggled, so isChecked() being false means the
        // user has just unchecked it, and only then is the hint shown.
        checkBoxRememberMe.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!checkBoxRememberMe.isChecked()) {
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, getPropertyMapValue(PM_KEY_REMEMBER_ME_HINT),
                            mActivity, null);
                }
            }
        });

        // The label toggles the box by hand and shows the same hint when unchecking. setChecked
        // does not fire the box's OnClickListener, so the hint appears once.
        textViewRememberMeCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = checkBoxRememberMe.isChecked();
                if (isChecked) {
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, getPropertyMapValue(PM_KEY_REMEMBER_ME_HINT),
                            mActivity, null);
                    checkBoxRememberMe.setChecked(false);
                } else {
                    checkBoxRememberMe.setChecked(true);
                }

            }
        });

    }

    /**
     * Logic to check and to send request to service
     */
    private void login() {
        String emailText = edittextEmail.getText().toString();
        String password = edittextPassword.getText().toString();

        if (TextUtils.isEmpty(emailText) && TextUtils.isEmpty(password)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    CommonFunctions.getProperyMapValue(VAL_ALL_MISSING), mActivity, null);
            return;
        }
        if (TextUtils.isEmpty(emailText)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    CommonFunctions.getProperyMapValue(VAL_EMAIL_MISSING), mActivity, null);
            return;
        }

        if (!CommonFunctions.isValidEmail(emailText)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    CommonFunctions.getProperyMapValue(VAL_EMAIL_FORMAT_ERROR), mActivity, null);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    CommonFunctions.getProperyMapValue(VAL_PASS_MISSING), mActivity, null);
            return;
        }
        if (password.length() < 6) {
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                    CommonFunctions.getProperyMapValue(VAL_PASSWORD_FORMAT_ERROR), mActivity, null);
            return;
        }

        // The loader is shown before the request so the user sees progress until one of the two
        // listeners dismisses it.
        dialogLoader = CommonFunctions.LoadingPopup(mActivity);
        // Sends the app id, credentials, remember-me state and the captcha field text. The captcha
        // text is sent even when the captcha row is hidden.
        LoginSDKRequestHelper.postServiceLogin(mActivity.getApplicationContext(), session.getAppId(), emailText,
                password, checkBoxRememberMe.isChecked(), editTextCaptcha.getText().toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialogLoader.dismiss();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();

                        String responseStr = response.toString();
                        // Gson maps the JSON body onto ServiceLoginResponse.
                        ServiceLoginResponse serviceLoginResponse = gson.fromJson(responseStr, ServiceLoginResponse.class);

                        // The response's session id is only adopted when the session has none, so
                        // an existing id is never replaced here.
                        if (session.getSessionId() == null) {
                            session.setSessionId(serviceLoginResponse.getSessionId());
                        }

                        // A missing or empty code defaults to "104", which falls through to the
                        // generic error branch. An empty message leaves the popup text empty.
                        String errorCode = "104";
                        if (!TextUtils.isEmpty(serviceLoginResponse.getCode())) {
                            errorCode = serviceLoginResponse.getCode();
                        }
                        String errorMessage = "";
                        if (!TextUtils.isEmpty(serviceLoginResponse.getMessage())) {
                            errorMessage = serviceLoginResponse.getMessage();
                        }
                        // Code "0" is success: it clears the error code and the captcha flag. With
                        // remember-me checked, the result carries the response's rememberMeToken.
                        // An empty backend token in the session selects the service-login code and
                        // type. A stored token, or an exception while reading it, selects the
                        // remember-me code and type. Without remember-me, the authToken is
                        // returned as a service login.
                        if ("0".equals(errorCode)) {
                            session.setErrorCode(null);
                            session.setShowCaptcha(false);
                            if (checkBoxRememberMe.isChecked()) {
                                String rememberMeToken = serviceLoginResponse.getRememberMeToken();
                                try {
                                    String backendRememberMeToken = session.getRememberMeTokenFromBackend();
                                    if (TextUtils.isEmpty(backendRememberMeToken)) {
                                        mActivity.returnResult(true, LoginSdk.SCSS_SERVICE_LOGIN, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeServiceLogin);

                                    } else {
                                        mActivity.returnResult(true, LoginSdk.SCSS_REMEMBER_ME_, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeRememberMe);

                                    }
                                } catch (Exception e) {
                                    mActivity.returnResult(true, LoginSdk.SCSS_REMEMBER_ME_, rememberMeToken, LoginSdk.LoginType.TcellLoginTypeRememberMe);

                                }
                                Log.i("LoginSDKMainActivity ", "ServiceLogin Success with rememberMe");

                            } else {
                                mActivity.returnResult(true, LoginSdk.SCSS_SERVICE_LOGIN, serviceLoginResponse.getAuthToken(), LoginSdk.LoginType.TcellLoginTypeServiceLogin);
                                Log.i("LoginSDKMainActivity ", "ServiceLogin Success");
                            }
                        } else if ("119".equalsIgnoreCase(errorCode)) {
                            emailListener.onGsmRegisterRequired();

                        } else if ("125".equalsIgnoreCase(errorCode)) {
                            session.setErrorMessage(errorMessage);
                            session.setErrorCode(errorCode);
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, errorMessage, mActivity, null);

                        } else {
                            // Any other code takes the captcha flag from the response, stores the
                            // error and shows it. It then reruns setValues so that a required
                            // captcha row becomes visible and a fresh image is loaded.
                            session.setShowCaptcha(serviceLoginResponse.isShowCaptcha());
                            session.setErrorMessage(errorMessage);
                            session.setErrorCode(errorCode);
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, errorMessage, mActivity, null);
                            setValues();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP failure the loader is dismissed and a generic
                        // string resource is shown; the session is not touched.
                        dialogLoader.dismiss();
                        System.out.println(error);
                        CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, getString(R.string.changePassServiceOnFailure),
                                mActivity, null);

                    }
                });
    }
}
