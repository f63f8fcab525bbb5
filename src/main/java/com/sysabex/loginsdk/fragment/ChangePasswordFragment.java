/*
 * Builds and drives the change-password screen. onAttach keeps the host activity, and onCreateView
 * inflates the layout. initViews then wires each view to colours, drawables and flags read from
 * the shared LoginSDKSession, and setDefautValues fills hints and texts from the property map. The
 * submit button checks the new password locally, then posts the number field, old password, new
 * password and captcha through LoginSDKRequestHelper, and shows a popup chosen by the reply code.
 * The session's change-password captcha flag is shared state: a captcha error sets it and swaps in
 * a fresh instance of this fragment, so the captcha row appears.
 */
package com.sysabex.loginsdk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.ChangePasswordResponse;

import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment {

    /**
     * Property-map keys; setDefautValues reads them for the header, the input hints and the button
     * text.
     */
    public static final String PM_KEY_SUBMIT = "tr.changepassword.submit.button.title";
    public static final String PM_KEY_TITLE = "tr.changepassword.title";
    public static final String PM_KEY_HINT_PASSWORD = "tr.changepassword.passwordtext.hint";
    public static final String PM_KEY_HINT_PASSWORD_RE = "tr.changepassword.repasswordtext.hint";
    public static final String PM_KEY_HINT_PASSWORD_OLD = "tr.changepassword.oldpasswordtext.hint";
    public static final String PM_KEY_HINT_GSM = "tr.changepassword.msisdntext.hint";
    public static final String PM_KEY_REQUIER_GSM_DESC = "tr.requireregisterpage.gsm.description";
    public static final String PM_KEY_HINT_CAPTCHA = "tr.changepassword.captchatext.hint";

    private View view;
    /**
     * Set in onAttach and used as the context for requests and popups. It must be a
     * LoginSDKMainActivity, because a captcha error casts it to reach the fragment manager.
     */
    private Activity mActivity;

    private LinearLayout linearLayoutBaseChangePassword;

    private ImageView imageviewChangePasswordCaptcha;
    private ImageView imageviewChangePasswordCaptchaRefresh;
    private LinearLayout linearChangePasswordCaptcha;

    private LinearLayout linearLayoutHeaderTextBg;
    private LoginSDKFontEdittext editTextChangePassMsisdn;
    private LoginSDKFontEdittext editTextChangePassOld;
    private LoginSDKFontEdittext editTextChangePassNew;
    private LoginSDKFontEdittext editTextChangePassNewRe;
    private LoginSDKFontEdittext editTextChangePasswordCaptcha;
    private LoginSdkButton buttonChangePassword;
    private RelativeLayout relativeLayoutHeaderLogin;


    /**
     * Loading popup shown while a request runs; each submit assigns a new one, and that request's
     * listeners dismiss it.
     */
    private Dialog dialogLoader;


    private ImageView imageViewChangePassBack;
    private ImageView imageViewChangePassLogo;
    private LoginSDKFontTextView textViewHeaderLogin;

    public ChangePasswordFragment() {
    }

    /**
     * Takes no arguments; every setting the screen needs is read from LoginSDKSession when the
     * view is built.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        return changePasswordFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.login_sdk_change_password_fragment, null);
        // initViews must run first, because setDefautValues writes to the views it looks up and
        // would throw NullPointerException on unset fields.
        initViews();
        setDefautValues();
        return view;
    }

    /**
     * Overwrites the header text chosen in initViews with the PM_KEY_TITLE value. Because it runs
     * after initViews, the session header title and the resource fallback never stay on screen.
     */
    private void setDefautValues() {
        textViewHeaderLogin.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
        editTextChangePassMsisdn.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_GSM));
        editTextChangePassOld.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_PASSWORD_OLD));
        editTextChangePassNew.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_PASSWORD));
        editTextChangePassNewRe.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_PASSWORD_RE));
        editTextChangePasswordCaptcha.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_CAPTCHA));
        buttonChangePassword.setText(CommonFunctions.getProperyMapValue(PM_KEY_SUBMIT));
    }

    private void initViews() {
        // Clears any error code left in the session each time the view is built.
        LoginSDKSession.getSession().setErrorCode(null);

        linearLayoutBaseChangePassword = (LinearLayout) view.findViewById(R.id.linearLayoutBaseChangePassword);
        // Page, header and header-text colours are read from the session on every build, not fixed
        // in the layout file.
        linearLayoutBaseChangePassword.setBackgroundColor(LoginSDKSession.getSession().getPageBackgroundColor());

        relativeLayoutHeaderLogin = (RelativeLayout) view.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) view.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        relativeLayoutHeaderLogin.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderTextBackgroundColor());

        textViewHeaderLogin = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewHeader);
        // A session header title wins; TextUtils.isEmpty treats null and "" alike, so either falls
        // back to the resource string.
        if (!TextUtils.isEmpty(LoginSDKSession.getSession().getHeaderTitle())) {
            textViewHeaderLogin.setText(LoginSDKSession.getSession().getHeaderTitle());
        } else {
            textViewHeaderLogin.setText(getString(R.string.lsdkchangePasswordHeader));
        }
        textViewHeaderLogin.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());


        // capcha
        linearChangePasswordCaptcha = (LinearLayout) view.findViewById(R.id.linearChangePasswordCaptcha);

        imageViewChangePassLogo = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderCenter);
        imageViewChangePassLogo.setImageResource(LoginSDKSession.getSession().getSysabexLogoDrawable());
        //Set captcha image if support
        imageviewChangePasswordCaptcha = (ImageView) view.findViewById(R.id.imageviewChangePasswordCaptcha);
        // Boolean.TRUE.equals treats a null flag as false. Only when the flag is set does the
        // captcha row become visible, load an image and get a refresh handler. Otherwise the
        // refresh view is never looked up and has no listener.
        if (Boolean.TRUE.equals(LoginSDKSession.getSession().getShowCaptchaChangePass())) {
            linearChangePasswordCaptcha.setVisibility(View.VISIBLE);
            LoginSDKRequestHelper.getCaptcha(mActivity, imageviewChangePasswordCaptcha);
            imageviewChangePasswordCaptchaRefresh = (ImageView) view.findViewById(R.id.imageviewChangePasswordCaptchaRefresh);
            imageviewChangePasswordCaptchaRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap requests a new captcha image into the same view.
                    LoginSDKRequestHelper.getCaptcha(mActivity, imageviewChangePasswordCaptcha);
                }
            });
        }


        imageViewChangePassBack = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewChangePassBack.setImageResource(LoginSDKSession.getSession().getBackButtonDrawable());
        imageViewChangePassBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host activity's back handling instead of managing the fragment
                // stack here.
                getActivity().onBackPressed();
            }
        });

        editTextChangePassMsisdn = (LoginSDKFontEdittext) view.findViewById(R.id.editTextChangePassMsisdn);
        // Each input gets its drawable from the session, built with this fragment's context.
        editTextChangePassMsisdn.setBackgroundDrawable(LoginSDKSession.getSession().getInputBackgroundColorDrawable(getContext()));
        editTextChangePassMsisdn.setHintTextColor(LoginSDKSession.getSession().getHintTextColor());
        // The number field is forced visible only when the session has no masked msisdn; otherwise
        // its visibility is whatever the layout sets.
        if (TextUtils.isEmpty(LoginSDKSession.getSession().getMaskedMsisdn())) {
            editTextChangePassMsisdn.setVisibility(View.VISIBLE);
        }

        editTextChangePassNewRe = (LoginSDKFontEdittext) view.findViewById(R.id.editTextChangePassNewRe);
        editTextChangePassNewRe.setBackgroundDrawable(LoginSDKSession.getSession().getInputBackgroundColorDrawable(getContext()));
        editTextChangePassNewRe.setHintTextColor(LoginSDKSession.getSession().getHintTextColor());


        editTextChangePassNew = (LoginSDKFontEdittext) view.findViewById(R.id.editTextChangePassNew);
        editTextChangePassNew.setBackgroundDrawable(LoginSDKSession.getSession().getInputBackgroundColorDrawable(getContext()));
        editTextChangePassNew.setHintTextColor(LoginSDKSession.getSession().getHintTextColor());


        editTextChangePassOld = (LoginSDKFontEdittext) view.findViewById(R.id.editTextChangePassOld);
        editTextChangePassOld.setBackgroundDrawable(LoginSDKSession.getSession().getInputBackgroundColorDrawable(getContext()));
        editTextChangePassOld.setHintTextColor(LoginSDKSession.getSession().getHintTextColor());


        // pass capcha
        editTextChangePasswordCaptcha = (LoginSDKFontEdittext) view.findViewById(R.id.editTextChangePasswordCaptcha);
        editTextChangePasswordCaptcha.setBackgroundDrawable(LoginSDKSession.getSession().getInputBackgroundColorDrawable(getContext()));
        editTextChangePasswordCaptcha.setHintTextColor(LoginSDKSession.getSession().getHintTextColor());

        buttonChangePassword = (LoginSdkButton) view.findViewById(R.id.buttonChangePassword);
        buttonChangePassword.setBackgroundDrawable(LoginSDKSession.getSession().getPositiveButtonDrawable(getContext()));
        buttonChangePassword.setTextColor(LoginSDKSession.getSession().getPositiveButtonTextColor());


        // On each tap the inputs are checked in order, and at most one request is started.
        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the button is pressed, not when the view is built, so a value stored
                // in the session afterwards is still seen.
                String encMsisdn = LoginSDKSession.getSession().getEncMsisdn();
                // Length is checked before matching. For example, a new password "abc12" (5 chars)
                // gets the format message even if the repeat differs, while "abc123" passes on to
                // the match check.
                if (editTextChangePassNew.getText().toString().length() < 6) {

                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, getPropertyMapValue("tr.gsm.validation.passwordformaterror"),
                            mActivity, null);

                    return;
                }
                // Compares exact strings, so "abc123" and "abc123 " are treated as different and
                // rejected.
                if (!editTextChangePassNewRe.getText().toString().equals(editTextChangePassNew.getText().toString())) {
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, getString(R.string.changePassword_passwordMatch),
                            mActivity, null);
                    return;
                }

                // get msisdn
                String msisdn = editTextChangePassMsisdn.getText().toString();
                // An empty number field is accepted only when the session holds an encrypted
                // msisdn. With neither, the invalid-username popup is shown and nothing is sent.
                if (TextUtils.isEmpty(msisdn)) {
                    if (TextUtils.isEmpty(encMsisdn)) {
                        CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, getString(R.string.changePassInvalidUserName),
                                mActivity, null);
                    } else {
                        // The loader is created before the request, so both listeners always have
                        // a dialog to dismiss.
                        dialogLoader = CommonFunctions.LoadingPopup(mActivity);
                        // Arguments go in order as number field text, old password, new password
                        // and captcha text. The captcha text is sent even when its row is hidden.
                        LoginSDKRequestHelper.postChangePassword(mActivity, msisdn, editTextChangePassOld.getText().toString(), editTextChangePassNew.getText().toString(), editTextChangePasswordCaptcha.getText().toString(), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dialogLoader.dismiss();
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                Gson gson = gsonBuilder.create();
                                String responseStr = response.toString();
                                // The JSON reply is turned back into a string and parsed by Gson
                                // into ChangePasswordResponse.
                                ChangePasswordResponse changePasswordResponse = gson.fromJson(responseStr, ChangePasswordResponse.class);
                                String code = "";
                                // A missing or empty code becomes "104", which matches none of the
                                // cases below, so the error popup with the server message is
                                // shown.
                                if (!TextUtils.isEmpty(changePasswordResponse.getCode())) {
                                    code = changePasswordResponse.getCode();
                                } else {
                                    code = "104";
                                }
                                // Code "0" is success: a positive popup is shown, the session
                                // error code is cleared, and the screen stays open.
                                if ("0".equals(code)) {
                                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypePositive, mActivity.getString(R.string.changePassword_Success),
                                            mActivity, null);
                                    LoginSDKSession.getSession().setErrorCode(null);

                                } else if ("4".equals(code) || "5".equals(code)) {
                                    // Codes "4" and "5" turn on the captcha flag and replace this
                                    // fragment in R.id.container with a new instance. initViews
                                    // then runs again, shows the captcha row and loads a fresh
                                    // image, and the inputs are those of a newly inflated layout.
                                    LoginSDKSession.getSession().setShowCaptchaChangePass(Boolean.TRUE);
                                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, mActivity.getString(R.string.changePassInvalidCaptcha),
                                            mActivity, null);
                                    FragmentTransaction transaction = ((LoginSDKMainActivity) mActivity).getSupportFragmentManager().beginTransaction();
                                    // commitAllowingStateLoss lets the swap go through even if the
                                    // reply arrives after the activity state was saved; in that
                                    // case the swap can be lost on restore.
                                    transaction.replace(R.id.container, ChangePasswordFragment.newInstance()).commitAllowingStateLoss();
                                } else {
                                    // Any other code, including the "104" fallback, ends here,
                                    // with the server message passed through fixEncoding before
                                    // display.
                                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.fixEncoding(changePasswordResponse.getMessage()),
                                            mActivity, null);
                                }
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network failure closes the loader, prints the error and
                                // shows the generic failure popup.
                                dialogLoader.dismiss();
                                System.out.println(error);
                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, mActivity.getString(R.string.changePassServiceOnFailure),
                                        mActivity, null);
                            }
                        })
                        ;

                    }
                } else {
                    // A typed number is sent as it is, whether or not the session also holds an
                    // encrypted msisdn.
                    dialogLoader = CommonFunctions.LoadingPopup(mActivity);
                    // Same request and reply handling as the encrypted-msisdn branch above; a
                    // change to one pair of listeners must be copied to the other.
                    LoginSDKRequestHelper.postChangePassword(mActivity, msisdn, editTextChangePassOld.getText().toString(), editTextChangePassNew.getText().toString(), editTextChangePasswordCaptcha.getText().toString(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialogLoader.dismiss();
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();
                            String responseStr = response.toString();
                            ChangePasswordResponse changePasswordResponse = gson.fromJson(responseStr, ChangePasswordResponse.class);
                            String code = "";
                            // Here too an empty code maps to "104" and so to the error popup.
                            if (!TextUtils.isEmpty(changePasswordResponse.getCode())) {
                                code = changePasswordResponse.getCode();
                            } else {
                                code = "104";
                            }
                            // Success shows the positive popup and clears the session error code
                            // without leaving the screen.
                            if ("0".equals(code)) {
                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypePositive, mActivity.getString(R.string.changePassword_Success),
                                        mActivity, null);
                                LoginSDKSession.getSession().setErrorCode(null);

                            } else if ("4".equals(code) || "5".equals(code)) {
                                // Codes "4" and "5" set the captcha flag and rebuild the screen in
                                // a new fragment, so the captcha row and a fresh image appear.
                                LoginSDKSession.getSession().setShowCaptchaChangePass(Boolean.TRUE);
                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, mActivity.getString(R.string.changePassInvalidCaptcha),
                                        mActivity, null);
                                FragmentTransaction transaction = ((LoginSDKMainActivity) mActivity).getSupportFragmentManager().beginTransaction();
                                // Needs mActivity to be a LoginSDKMainActivity; the replace is
                                // committed even after state has been saved.
                                transaction.replace(R.id.container, ChangePasswordFragment.newInstance()).commitAllowingStateLoss();
                            } else {
                                // The server message goes through fixEncoding before it is shown
                                // for every other code.
                                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, CommonFunctions.fixEncoding(changePasswordResponse.getMessage()),
                                        mActivity, null);
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialogLoader.dismiss();
                            System.out.println(error);
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, mActivity.getString(R.string.changePassServiceOnFailure),
                                    mActivity, null);
                        }
                    })
                    ;
                }
            }

        });

    }

}
