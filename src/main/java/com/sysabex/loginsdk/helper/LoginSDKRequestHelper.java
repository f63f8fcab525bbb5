/*
 * Builds and sends the SDK's calls to the login backend through Volley. Each public post method
 * fills a HashMap of body fields from its arguments and from the LoginSDKSession singleton,
 * usually sessionId and deviceUniqueId. It then picks its endpoint with getUrl and passes
 * everything to sendToQueue, which adds the session appId, logs the keys, wraps the map in a
 * JsonObjectRequest and queues it through RequestHelper. getCaptcha instead issues an ImageRequest
 * and shows the result in an ImageView. Every method returns at once, results arrive only through
 * the given listeners, and session fields are read at call time, so the environment and ids must
 * be set before a call.
 */
package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.ServicePaths;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only static methods and no state of its own; the state these requests share lives in
 * LoginSDKSession.
 */
public class LoginSDKRequestHelper {

    /**
     * Sends sessionId and deviceUniqueId as query parameters joined by plain string concatenation
     * with no URL encoding, so a null id is sent as the text "null". Width and height of 0 leave
     * the bitmap at its decoded size. On error the exception is only printed to standard output
     * and the ImageView keeps whatever image it had.
     */
    public static void getCaptcha(Context context, final ImageView imageView) {
        String url = getUrl(ServicePaths.URL_CAPTCHA);
        url += "?sessionId=" + LoginSDKSession.getSession().getSessionId() +
                "&deviceUniqueId=" + LoginSDKSession.getSession().getUniqueId();
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println(error);
                    }
                });

        RequestHelper.getRequestHelper().addToRequestQueue(request, context);
    }

    public static void postTakePassword(Context context, String encrytedMsisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_TAKE_PASSWORD);
        HashMap<String, Object> params = new HashMap<>();
        params.put("encryptedMsisdn", encrytedMsisdn);
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * Sends no sessionId, unlike most calls here. version goes as the JSON number 2, whereas
     * postGetAppConfig sends its version as the string "1".
     */
    public static void postRememberMeInformation(Context context, String chainId, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_REMEMBER_ME_INFO);
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        params.put("chainId", chainId);
        params.put("version", 2);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * A non-empty msisdn is sent as plain msisdn, and a null or empty one falls back to the
     * encrypted msisdn held in the session, so exactly one of the two keys is present. Example:
     * msisdn "" gives a body with encryptedMsisdn set to session.getEncMsisdn() and no msisdn key.
     */
    public static void postChangePassword(Context context, String msisdn, String oldPassword, String newPassword, String captchaToken, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_CHANGE_PASSWORD);
        HashMap<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(msisdn)) {
            params.put("msisdn", msisdn);
        } else {
            params.put("encryptedMsisdn", LoginSDKSession.getSession().getEncMsisdn());
        }
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        params.put("captchaToken", captchaToken);
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());

        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postRequestRememberMeToken(Context context, String authToken, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_REQUEST_REMEMBER_ME_TOKEN);
        HashMap<String, Object> params = new HashMap<>();
        params.put("authToken", authToken);
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * The appId argument reaches the server only when the session appId is empty, because
     * sendToQueue overwrites the key whenever the session holds one. Example: argument "A" with
     * session appId "B" sends appId "B".
     */
    public static void postLightLogin(Context context, String appId, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_LIGHT_LOGIN);
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * clientSecret is optional and left out of the body when null or empty, while the chainId key
     * is always put into the map, even with a null value.
     */
    public static void postRequestAuthToken(Context context, String appId, String chainId, String clientSecret, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_REQUEST_AUTH_TOKEN);
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("chainId", chainId);
        if (!TextUtils.isEmpty(clientSecret)) {
            params.put("clientSecret", clientSecret);
        }
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * Its response is parsed in LoginSdk.logOut, which takes the session id and chain id from it.
     */
    public static void postGetAppConfig(Context context, String appId, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_GET_APP_CHAIN_ID);
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("version", "1");
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * Carries only the authToken, with no session or device ids, though sendToQueue still adds
     * appId when the session has one. The same holds for the email, gsm and OTP calls below that
     * put a single field.
     */
    public static void postDecideLoginType(Context context, String authToken, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_DECIDE_LOGINTYPE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("authToken", authToken);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * A username containing "*" is treated as masked: the username key is withheld and the
     * session's encrypted msisdn is sent instead. Example: "53*****12" yields an encryptedMsisdn
     * key and no username key. username must be non-null, since contains is called on it directly.
     * rememberMe is sent as a JSON boolean.
     */
    public static void postServiceLogin(Context context, String appId, String username, String password, boolean rememberMe, String captchaToken, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SERVICE_LOGIN);
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        if (!username.contains("*")) {
            params.put("username", username);
        } else {
            params.put("encryptedMsisdn", LoginSDKSession.getSession().getEncMsisdn());
        }
        params.put("password", password);
        params.put("rememberMe", rememberMe);
        params.put("captchaToken", captchaToken);
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * rememberMeToken is always put, even when null as LoginSdk.logOut passes it, while chainId is
     * put only when non-empty.
     */
    public static void postInvalidateToken(Context context, String rememberMeToken, String chainId, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_INVALIDATE_TOKEN);
        HashMap<String, Object> params = new HashMap<>();
        params.put("rememberMeToken", rememberMeToken);
        if (!TextUtils.isEmpty(chainId)) {
            params.put("chainId", chainId);
        }
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * Either identifier may be null or empty and is then left out; if both are, the body holds
     * only the session fields. appId is put from the session here even when empty, and sendToQueue
     * only overwrites it when non-empty, so this key is always present.
     */
    public static void postSendOTP(Context context, String msisdn, String encryptedMsisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_OTP);
        HashMap<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(msisdn)) {
            params.put("msisdn", msisdn);
        }
        if (!TextUtils.isEmpty(encryptedMsisdn)) {
            params.put("encryptedMsisdn", encryptedMsisdn);
        }
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        params.put("appId", LoginSDKSession.getSession().getAppId());
        sendToQueue(context, successListener, failureListener, url, params);
    }


    public static void postSendPassword(Context context, String email, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_PASSWORD);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postUpdateEmail(Context context, String email, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_UPDATE_EMAIL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postUpdateGsmNo(Context context, String msisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_UPDATE_GSM);
        HashMap<String, Object> params = new HashMap<>();
        // The caller's msisdn goes under the body key gsm.
        params.put("gsm", msisdn);
        sendToQueue(context, successListener, failureListener, url, params);
    }


    /**
     * Follows the same optional-identifier rule as postSendOTP but puts no appId itself; appId
     * appears only if sendToQueue finds a non-empty one in the session.
     */
    public static void postSendOTPForRegister(Context context, String msisdn, String encryptedMsisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_OTP_FOR_REGISTER);
        HashMap<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(msisdn)) {
            params.put("msisdn", msisdn);
        }

        if (!TextUtils.isEmpty(encryptedMsisdn)) {
            params.put("encryptedMsisdn", encryptedMsisdn);
        }
        params.put("sessionId", LoginSDKSession.getSession().getSessionId());
        params.put("deviceUniqueId", LoginSDKSession.getSession().getUniqueId());
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postSendOTPForForgotEmail(Context context, String msisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_OTP_FOR_FORGOT_EMAIL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("msisdn", msisdn);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postSendOTPForUpdateGsm(Context context, String msisdn, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_OTP_FOR_GSM_UPDATE);
        HashMap<String, Object> params = new HashMap<>();
        params.put("msisdn", msisdn);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * The OTP value goes under the body key pin. The four verify methods differ only in their
     * endpoint.
     */
    public static void postVerifyOTP(Context context, String keyOTP, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_VERIFY_OTP);
        HashMap<String, Object> params = new HashMap<>();
        params.put("pin", keyOTP);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postVerifyOTPForRegister(Context context, String keyOTP, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_VERIFY_OTP_FOR_REGISTER);
        HashMap<String, Object> params = new HashMap<>();
        params.put("pin", keyOTP);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postVerifyOTPForForgotMail(Context context, String keyOTP, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_VERIFY_OTP_FOR_FORGOT_MAIL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("pin", keyOTP);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postVerifyOTPForUpdateGsm(Context context, String keyOTP, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_VERIFY_OTP_FOR_GSM_UPDATEL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("pin", keyOTP);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    public static void postSendEmail(Context context, String email, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_SEND_EMAIL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * The explicit appId is overwritten by sendToQueue whenever the session appId is non-empty, as
     * in postLightLogin.
     */
    public static void postVerifyEmail(Context context, String email, String appId, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_VERIFY_EMAIL);
        HashMap<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("appId", appId);
        sendToQueue(context, successListener, failureListener, url, params);
    }

    /**
     * Picks the base by an exact, case-sensitive match of the session environment against
     * KEY_ENV_PROD. Any other value, including KEY_ENV_TEST, "prod" or null, selects the test
     * base, and calling equals on the constant keeps a null environment from throwing. Either base
     * can be replaced by a JVM system property. The result is base, loginPathPrefix, servicePath
     * and loginPathSuffix joined with no separator, so each piece must carry its own slashes.
     */
    private static String getUrl(String servicePath) {
        return LoginSdk.KEY_ENV_PROD.equals(LoginSDKSession.getSession().getEnv()) ?
                System.getProperty("loginsdk.prod.url", "https://sdk-prod.example/") + ServicePaths.loginPathPrefix + servicePath + ServicePaths.loginPathSuffix :
                System.getProperty("loginsdk.test.url", "https://sdk-test.example/") + ServicePaths.loginPathPrefix + servicePath + ServicePaths.loginPathSuffix;
    }

    /**
     * Shared final step of every post method. It changes the caller's map: a non-empty session
     * appId replaces any appId the method already put, so the session value wins over method
     * arguments.
     */
    private static void sendToQueue(Context context, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener, String url, HashMap<String, Object> params) {
        String paramsStr = "";
        LoginSDKSession session = LoginSDKSession.getSession();
        if (params != null) {
            if (!TextUtils.isEmpty(session.getAppId())) {
                params.put("appId", session.getAppId());
            }
            // only the keys are logged, values may hold passwords and tokens
            paramsStr = params.keySet().toString();
        }
        // Produces a line such as "--->request :<url> params :[sessionId, appId]--->", with the
        // keys in HashMap iteration order.
        LogUtils.logD("--->request :" + url + " params :" + paramsStr + "--->");
        // Because a non-null JSON body is given, Volley's four-argument JsonObjectRequest
        // constructor sends a POST.
        JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params), successListener, failureListener);
        RequestHelper.getRequestHelper().addToRequestQueue(req, context);
    }

    /**
     * Puts the session appId first. sendToQueue re-puts the same value only when it is non-empty,
     * so an empty session appId is still sent as it is. No session or device ids are sent.
     */
    public static void postRegister(Context context, String msisdn, String email, String password, Response.Listener<JSONObject> successListener, Response.ErrorListener failureListener) {
        String url = getUrl(ServicePaths.URL_REGISTER);
        HashMap<String, Object> params = new HashMap<>();

        params.put("appId", LoginSDKSession.getSession().getAppId());
        params.put("msisdn", msisdn);
        params.put("email", email);
        params.put("password", password);

        sendToQueue(context, successListener, failureListener, url, params);
    }

}
