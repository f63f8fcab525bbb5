package com.sysabex.loginsdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.fragment.ChangePasswordFragment;
import com.sysabex.loginsdk.fragment.SendOtpFragment;
import com.sysabex.loginsdk.fragment.conv.ConvForgotEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvForgotPassEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginGsmFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterGsmFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRemindEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvSendVerifyOtpFragment;
import com.sysabex.loginsdk.fragment.conv.ConvVerifyOtpForgotMailFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.JoinPlatinumButtonClickedListener;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdk;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.GetAppConfigResponse;
import com.sysabex.loginsdk.service.response.VerifyOTPRegisterResponse;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The login SDK's screen. The host app starts it for a result with the SDK options as String
 * extras (Env, appId, dll, showLoginPage, isDirectLogin, loginForce). It fetches the app
 * configuration, shows the login tabs in R.id.container and moves between the SDK screens on
 * their callbacks. A login finishes with RESULT_OK and the token in extra "authToken"; leaving the
 * first screen finishes with RESULT_CANCELED and no data.
 */
public class LoginSDKMainActivity extends AppCompatActivity implements ConvLoginGsmFragment.GSMListener,
        ConvLoginEmailFragment.EmailListener, ConvRegisterFragment.RegisterListener,
        ConvSendVerifyOtpFragment.OtpListener, ConvRemindEmailFragment.RemindEmailListenrr,
        ConvForgotEmailFragment.ForgotEmailListener, ConvForgotPassEmailFragment.ForgotPassForEmailListener,
        ConvRegisterEmailFragment.UpdateEmailListener, ConvRegisterGsmFragment.UpdateGSMListener,
        SendOtpFragment.SendOTPListener, JoinPlatinumButtonClickedListener {

    private static final String KEY_LOGIN_FORCE = "loginForce";

    private Dialog dialogLoader;
    private Dialog dialogError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK views need an AppCompat theme that names their default styles, whatever theme
        // the host app gives this activity.
        setTheme(R.style.LoginSDKTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_sdk_activity_main);

        // The session must be filled before the first request and before any SDK view is made:
        // getUrl reads env, the requests read appId and the unique id, the views read the colours.
        LoginSDKSession session = LoginSDKSession.getSession();
        Intent intent = getIntent();
        session.setEnv(intent.getStringExtra(LoginSdk.KEY_ENV));
        session.setAppId(intent.getStringExtra(LoginSdk.KEY_APP_ID));
        session.setDll(intent.getStringExtra(LoginSdk.KEY_DLL));
        session.setIsDirectLogin(intent.getStringExtra(LoginSdk.KEY_IS_DIRECT_LOGIN));
        session.setLoginForce(intent.getStringExtra(KEY_LOGIN_FORCE));
        CommonFunctions.generateAndSetUniqueId(this);
        setLookAndTexts(session);

        // After a configuration change the screens are restored by the fragment manager.
        if (savedInstanceState == null) {
            getAppConfig();
        }
    }

    /**
     * Unset session colours are 0 (transparent), so the screens get visible ones here, and the
     * texts they look up by key.
     */
    private void setLookAndTexts(LoginSDKSession session) {
        Resources resources = getResources();
        session.setPageBackgroundColor(resources.getColor(R.color.lsdk_white));
        session.setPageTextColor(resources.getColor(R.color.lsdk_page_text));
        session.setHintTextColor(resources.getColor(R.color.lsdk_hint_text));
        session.setHeaderBackgroundColor(resources.getColor(R.color.lsdk_defaultHeaderColor));
        session.setHeaderTextBackgroundColor(resources.getColor(R.color.lsdk_defaultHeaderColor));
        session.setHeaderTextColor(resources.getColor(R.color.lsdk_white));
        session.setPositiveButtonTextColor(resources.getColor(R.color.lsdk_page_text));
        session.setNegativeButtonTextColor(resources.getColor(R.color.lsdk_page_text));
        session.setBackButtonDrawable(R.drawable.lsdk_icon_ustbar_back);
        session.setExitButtonDrawable(R.drawable.lsdk_icon_ustbar_close);
        session.setCaptchaButtonDrawable(R.drawable.lsdk_icon_captcha_refresh);
        session.setPropertiesMap(loadTexts());
    }

    /**
     * The screen texts by key, from res/raw/lsdk_texts.properties (UTF-8).
     */
    private Map<String, String> loadTexts() {
        Properties properties = new Properties();
        InputStream inputStream = getResources().openRawResource(R.raw.lsdk_texts);
        try {
            properties.load(new InputStreamReader(inputStream, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("lsdk_texts not readable", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LogUtils.logD("lsdk_texts not closed " + e);
            }
        }
        Map<String, String> texts = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            texts.put(key, properties.getProperty(key));
        }
        return texts;
    }

    /**
     * The login tabs need the server's session and chain ids and its uxType, so they are shown
     * only after getappconfig answers.
     */
    private void getAppConfig() {
        final LoginSDKSession session = LoginSDKSession.getSession();
        dialogLoader = CommonFunctions.LoadingPopup(this);
        LoginSDKRequestHelper.postGetAppConfig(this, session.getAppId(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialogLoader.dismiss();

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        String responseStr = response.toString();

                        LogUtils.logD("<---response :postGetAppConfig" + responseStr + "<---");
                        GetAppConfigResponse getAppConfigResponse = gson.fromJson(responseStr, GetAppConfigResponse.class);
                        // As in LoginSdk.logOut: the sessionId is kept whatever the code, the
                        // chainId only on "0".
                        session.setSessionId(getAppConfigResponse.getSessionId());
                        if ("0".equals(getAppConfigResponse.getCode())) {
                            session.setChainId(getAppConfigResponse.getChainId());
                        }
                        // "1" GSM tab, "2" e-mail tab, "3" both; without one the session's stays.
                        if (!TextUtils.isEmpty(getAppConfigResponse.getUxType())) {
                            session.setUxType(getAppConfigResponse.getUxType());
                        }
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, ConvLoginFragment.newInstance(session.getUxType()))
                                .commitAllowingStateLoss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialogLoader.dismiss();
                        Log.i("LoginSDKMainActivity ", LoginSdk.ERR_APPCONFIG_REQ);
                        // No login can start without the configuration; the popup's button
                        // cancels.
                        dialogError = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
                                getString(R.string.loginServiceOnFailure), LoginSDKMainActivity.this,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogError.dismiss();
                                        cancel();
                                    }
                                });
                    }
                });
    }

    /**
     * The next screen in the container; back returns to the current one.
     */
    private void showScreen(Fragment fragment) {
        // Most moves follow a server answer, which can come after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Back to the login tabs, the first screen.
     */
    private void showLoginScreen() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // Leaving the login tabs cancels the login.
            cancel();
        }
    }

    /**
     * Finishes with RESULT_CANCELED and no data, which the host app reads as "not logged in".
     */
    private void cancel() {
        Log.i("LoginSDKMainActivity ", LoginSdk.ERR_CANCELED);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Ends the login: the token goes back in extra KEY_AUTH_TOKEN, with code "0" on success.
     */
    public void returnResult(boolean success, String message, String token, LoginSdk.LoginType loginType) {
        Intent data = new Intent();
        data.putExtra(LoginSdk.KEY_SUCCESS, success);
        data.putExtra(LoginSdk.KEY_CODE, success ? "0" : LoginSDKSession.getSession().getErrorCode());
        data.putExtra(LoginSdk.KEY_MESSAGE, message);
        data.putExtra(LoginSdk.KEY_AUTH_TOKEN, token);
        data.putExtra(LoginSdk.KEY_LOGIN_TYPE, loginType.name());
        setResult(success ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    /* ConvLoginGsmFragment.GSMListener, ConvLoginEmailFragment.EmailListener */

    @Override
    public void onGsmChangePassClicked() {
        showScreen(ChangePasswordFragment.newInstance());
    }

    @Override
    public void onEmailRegisterRequired() {
        showScreen(ConvRegisterEmailFragment.newInstance());
    }

    @Override
    public void onRegisterClicked() {
        showScreen(ConvRegisterFragment.newInstance());
    }

    @Override
    public void onForgotEmailClicked() {
        showScreen(ConvForgotEmailFragment.newInstance());
    }

    @Override
    public void onForgotPassClicked() {
        showScreen(ConvForgotPassEmailFragment.newInstance());
    }

    @Override
    public void onGsmRegisterRequired() {
        showScreen(ConvRegisterGsmFragment.newInstance());
    }

    /* ConvRegisterFragment.RegisterListener */

    @Override
    public void onRegisterSuccess(String msisdn) {
        showScreen(ConvSendVerifyOtpFragment.newInstanceForRegister(msisdn));
    }

    /* ConvSendVerifyOtpFragment.OtpListener */

    @Override
    public void onOtpVerifiedForForgotMail(String maskedMail) {
        showScreen(ConvRemindEmailFragment.newInstance(maskedMail));
    }

    @Override
    public void onOtpVerifiedForRegister() {
        // The account is ready: the user logs in with it.
        showLoginScreen();
    }

    @Override
    public void onOtpVerifiedForUpdateGsm(VerifyOTPRegisterResponse verifyOTPRegisterResponse) {
        // The e-mail login waited for this number; the answer carries its token. Without one
        // the user logs in again.
        if (!TextUtils.isEmpty(verifyOTPRegisterResponse.getAuthToken())) {
            returnResult(true, LoginSdk.SCSS_SERVICE_LOGIN, verifyOTPRegisterResponse.getAuthToken(),
                    LoginSdk.LoginType.TcellLoginTypeServiceLogin);
        } else {
            showLoginScreen();
        }
    }

    /* ConvRemindEmailFragment.RemindEmailListenrr */

    @Override
    public void onContinueClicked() {
        showLoginScreen();
    }

    /* ConvForgotEmailFragment.ForgotEmailListener */

    @Override
    public void onGsmEntered(String gsmNo) {
        showScreen(ConvSendVerifyOtpFragment.newInstanceForForgotEmail(gsmNo));
    }

    /* ConvForgotPassEmailFragment.ForgotPassForEmailListener */

    @Override
    public void onSendPasswordSuccess() {
        showLoginScreen();
    }

    /* ConvRegisterEmailFragment.UpdateEmailListener */

    @Override
    public void onEmailUpdated() {
        showLoginScreen();
    }

    /* ConvRegisterGsmFragment.UpdateGSMListener */

    @Override
    public void onGsmUpdated(String msisdnPlain) {
        showScreen(ConvSendVerifyOtpFragment.newInstanceForRegisterGSM(msisdnPlain));
    }

    /* SendOtpFragment.SendOTPListener */

    @Override
    public void onOtpSend(String msisdn) {
        // The OTP is already sent: the entry screen that does not send one on opening.
        showScreen(ConvVerifyOtpForgotMailFragment.newInstance(msisdn));
    }

    @Override
    public void onOtpNotSend() {
        showLoginScreen();
    }

    /* JoinPlatinumButtonClickedListener */

    @Override
    public void onJoinPlatinumButtonClicked() {
        // The free-text button belongs to the host app: it gets the click as the result code.
        Intent data = new Intent();
        data.putExtra(LoginSdk.KEY_CODE, LoginSdk.FREE_TEXT_CLICK);
        data.putExtra(LoginSdk.KEY_MESSAGE, LoginSdk.FREE_TEXT_CLICK);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
