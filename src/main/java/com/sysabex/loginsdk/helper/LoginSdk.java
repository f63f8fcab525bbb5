/*
 * Public entry point of the SDK: it holds the shared string keys and messages, the login-type enum
 * and the logout flow. logOut first fills LoginSDKSession with a device id, the app id and the
 * environment. It then chains two LoginSDKRequestHelper calls: the app-config response supplies
 * the session id and chain id, and only inside its success listener is the token invalidation
 * sent. Remember-me parameters are cleared when invalidation succeeds and when either request hits
 * a network error, and the caller learns the outcome through LoginSdkCallBack.
 */
package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.callback.LoginSdkCallBack;
import com.sysabex.loginsdk.service.callback.LogoutResponse;
import com.sysabex.loginsdk.service.response.GetAppConfigResponse;
import com.sysabex.loginsdk.service.response.InvalidateTokenResponse;

import org.json.JSONObject;

public class LoginSdk {

    public static final String FREE_TEXT_CLICK = "freeTextButtonClicked";
    /**
     * Compared with equals in LoginSDKRequestHelper.getUrl, so the environment must match this
     * text exactly to reach the production base URL, and every other value goes to test.
     */
    public static final String KEY_ENV_PROD = "PROD";
    public static final String KEY_ENV_TEST = "TEST";
    public static final String ERR_LIGHTLOGIN_ = "LightLogin Failed";
    public static final String ERR_LIGHTLOGIN_LOGINFORCE_ = "skip light login is true and loginForce=false";
    public static final String ERR_REQ_AUTHTOKEN_ = "RequestAuthToken Failed";
    public static final String ERR_APPCONFIG_REQ = "getappconfig Failed";
    public static final String SCSS_SERVICE_LOGIN = "ServiceLogin Success Success";
    public static final String SCSS_AUTH_TOKEN_REMEMBER_ME = "AuthToken with rememberMe Success";
    public static final String SCSS_REMEMBER_ME_ = "LightLogin without rememberMe Success";
    /**
     * Holds the same text as ERR_LIGHTLOGIN_, so the two cannot be told apart by their message
     * string.
     */
    public static final String ERR_LIGHTLOGIN_NOT3G = "LightLogin Failed";
    public static final String ERR_CANCELED = "Canceled";

    public static final String ERR_LOGOUT = "Logout Failed";
    public static final String SCSS_LOGOUT = "logout success";



    public static final String KEY_HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    public static final String KEY_HEADER_TEXT_BACKGROUND_COLOR = "headerTextBackgroundColor";
    public static final String KEY_HEADER_TEXT_COLOR = "headerTextColor";
    public static final String KEY_PAGE_BACKGROUND_COLOR = "pageBackgroundColor";
    public static final String KEY_PAGE_TEXT_COLOR = "pageTextColor";
    public static final String KEY_FONT_PATH = "fontPath";
    public static final String KEY_HINT_TEXT_COLOR = "hintTextColor";
    public static final String KEY_POSITIVE_BUTTON_COLOR = "positiveButtonColor";
    public static final String KEY_POSITIVE_BUTTON_TEXT_COLOR = "positiveButtonTextColor";
    public static final String KEY_NEGATICE_BUTTON_COLOR = "negativeButtonColor";
    public static final String KEY_NEGATICE_BUTTON_TEXT_COLOR = "negativeButtonTextColor";

    public static final String KEY_HEADER_TITLE = "headerTitle";
    public static final String KEY_CAPTCHA_BUTTON_DRAWABLE = "captchaButtonDrawable";

    public static final String KEY_SYSABEX_LOGO_DRAWABLE = "sysabexLogoDrawable";
    public static final String KEY_EXIT_BUTTON_DRAWABLE = "exitButtonDrawable";
    public static final String KEY_BACK_BUTTON_DRAWABLE = "backButtonDrawable";
    public static final String KEY_CHECKHED_CHECKBOX_BUTTON_DRAWABLE = "checkedCheckBoxButtonDrawable";
    public static final String KEY_UNCHECKHED_CHECKBOX_BUTTON_DRAWABLE = "uncheckedCheckBoxButtonDrawable";

    public static final String KEY_IS_DIRECT_LOGIN = "isDirectLogin";
    public static final String KEY_SHOW_LOGIN_PAGE = "showLoginPage";
    public static final String KEY_HIDE_PRELOADER = "hidePreloader";
    public static final String KEY_SHOW_FREE_TEXT = "showFreeText";

    public static final String KEY_IS_LOGOUT = "isLogout";

    public static final String KEY_INPUT_BACKGROUND_COLOR = "inputBackgroundColor";


    public static final String KEY_LOGIN_TYPE = "loginType";

    public static final String KEY_APP_ID = "appId";
    public static final String KEY_AUTH_TOKEN = "authToken";


    public static final String KEY_DLL = "dll";
    public static final String KEY_CLIENT_SECRET = "clientSecret";
    public static final String KEY_FREE_TEXT = "freeText";
    public static final String KEY_ENV = "Env";


    public static final String KEY_MESSAGE = "message";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_CODE = "code";




    /**
     * Declaration order fixes each constant's ordinal, so inserting a value shifts the ordinals of
     * all constants after it.
     */
    public enum LoginType {

        TcellLoginTypeNonLogin,

        TcellLoginTypeServiceLogin,

        TcellLoginTypeRememberMe,

        TcellLoginTypeLightLoginRememberMe,

        TcellLoginTypeLightLogin

    }

    /**
     * callBack may be null, and every branch checks it before use. Both the request URL and the
     * request body depend on session values set before the first request.
     */
    public static void logOut(final String appID, String environment, final Context context, final LoginSdkCallBack<LogoutResponse> callBack) {

        CommonFunctions.generateAndSetUniqueId(context);
        // These setters must run before postGetAppConfig: sendToQueue reads the session app id
        // when filling the body, and getUrl reads the environment when building the URL.
        LoginSDKSession.getSession().setAppId(appID);
        LoginSDKSession.getSession().setEnv(environment);

        LoginSDKRequestHelper.postGetAppConfig(context, appID, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        final Gson gson = gsonBuilder.create();
                        String responseStr = response.toString();

                        LogUtils.logD("<---response :postGetAppConfig" + responseStr + "<---");
                        GetAppConfigResponse getAppConfigResponse = gson.fromJson(responseStr, GetAppConfigResponse.class);
                        // The session id is stored whatever the response code, but the chain id
                        // only when the code is "0". On any other code, the invalidation sends
                        // whatever chain id the session already held, possibly null.
                        String sessionId = getAppConfigResponse.getSessionId();
                        LoginSDKSession session = LoginSDKSession.getSession();
                        session.setSessionId(sessionId);
                        if ("0".equals(getAppConfigResponse.getCode())) {
                            session.setChainId(getAppConfigResponse.getChainId());
                        }

                        // Nested so invalidation starts only after the config response has set
                        // sessionId and chainId. rememberMeToken is null here, and
                        // postInvalidateToken still puts that key, while an empty chainId is left
                        // out.
                        LoginSDKRequestHelper.postInvalidateToken(context, null,  session.getChainId(), new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(final JSONObject response) {
                                        GsonBuilder gsonBuilder = new GsonBuilder();
                                        final Gson gson = gsonBuilder.create();
                                        String responseStr = response.toString();

                                        LogUtils.logD("<---response :postInvalidateToken" + responseStr + "<---");
                                        InvalidateTokenResponse invalidateTokenResponse = gson.fromJson(responseStr, InvalidateTokenResponse.class);
                                        // getCode() must be non-null, since equalsIgnoreCase is
                                        // called on it. Only code "0" counts as success; any other
                                        // code reports failure without deleting the remember-me
                                        // params, unlike the network-error branches.
                                        if (invalidateTokenResponse.getCode().equalsIgnoreCase("0")) {
                                            Log.i("LoginSDKMainActivity ", SCSS_LOGOUT);
                                            CommonFunctions.deleteRememberMeParams();
                                            if (callBack != null) {
                                                callBack.onSuccess(new LogoutResponse(invalidateTokenResponse.getCode()));
                                            }
                                        } else {

                                            if (callBack != null) {
                                                callBack.onFail(new Exception("invalidateToken got error"));
                                            }
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    // A transport failure at the invalidation step still clears
                                    // the local remember-me params before failing. The Exception
                                    // wraps error.getCause(), which may be null, giving the
                                    // callback an exception with no cause.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i("LoginSDKMainActivity ", "logout failed");
                                        CommonFunctions.deleteRememberMeParams();

                                        if (callBack != null) {
                                            callBack.onFail(new Exception(error.getCause()));
                                        }
                                    }
                                });

                    }
                },
                new Response.ErrorListener() {
                    // A transport failure on the config request clears the remember-me params and
                    // fails at once, so no invalidation request is sent.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.i("LoginSDKMainActivity ", "logout failed");
                        CommonFunctions.deleteRememberMeParams();

                        if (callBack != null) {
                            callBack.onFail(new Exception(volleyError.getCause()));
                        }
                    }
                });


    }

}
