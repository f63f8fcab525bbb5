/*
 * Constant path segments, one per login-server service, joined with a shared prefix and suffix
 * into request URLs. With these values, the getappconfig path reads "loginsdk/getappconfig".
 */
package com.sysabex.loginsdk.service;

/**
 * Paths of the login server's services. LoginSDKRequestHelper.getUrl builds each URL as host +
 * loginPathPrefix + URL_X + loginPathSuffix.
 */
public class ServicePaths {

    /**
     * Ends in a slash so that the service name follows it as its own path segment.
     */
    public static final String loginPathPrefix = "loginsdk/";
    /**
     * Empty, so each path ends at the service name.
     */
    public static final String loginPathSuffix = "";

    public static final String URL_CAPTCHA = "captcha";
    public static final String URL_CHANGE_PASSWORD = "changepassword";
    public static final String URL_DECIDE_LOGINTYPE = "decidelogintype";
    /**
     * Its answer, GetAppConfigResponse, brings the session id, chain id and uxType that the login
     * tabs wait for.
     */
    public static final String URL_GET_APP_CHAIN_ID = "getappconfig";
    public static final String URL_INVALIDATE_TOKEN = "invalidatetoken";
    public static final String URL_LIGHT_LOGIN = "lightlogin";
    public static final String URL_REGISTER = "register";
    public static final String URL_REMEMBER_ME_INFO = "remembermeinfo";
    public static final String URL_REQUEST_AUTH_TOKEN = "requestauthtoken";
    public static final String URL_REQUEST_REMEMBER_ME_TOKEN = "requestremembermetoken";
    public static final String URL_SEND_EMAIL = "sendemail";
    public static final String URL_SEND_OTP = "sendotp";
    public static final String URL_SEND_OTP_FOR_FORGOT_EMAIL = "sendotpforforgotemail";
    public static final String URL_SEND_OTP_FOR_GSM_UPDATE = "sendotpforgsmupdate";
    public static final String URL_SEND_OTP_FOR_REGISTER = "sendotpforregister";
    public static final String URL_SEND_PASSWORD = "sendpassword";
    public static final String URL_SERVICE_LOGIN = "servicelogin";
    public static final String URL_TAKE_PASSWORD = "takepassword";
    public static final String URL_UPDATE_EMAIL = "updateemail";
    public static final String URL_UPDATE_GSM = "updategsm";
    public static final String URL_VERIFY_EMAIL = "verifyemail";
    public static final String URL_VERIFY_OTP = "verifyotp";
    /**
     * Its answer carries the masked e-mail address that the remind screen shows.
     */
    public static final String URL_VERIFY_OTP_FOR_FORGOT_MAIL = "verifyotpforforgotmail";
    /**
     * Its answer can carry an auth token that ends the e-mail login at once; without one, the user
     * goes back to the login tabs.
     */
    public static final String URL_VERIFY_OTP_FOR_GSM_UPDATEL = "verifyotpforgsmupdate";
    public static final String URL_VERIFY_OTP_FOR_REGISTER = "verifyotpforregister";
}
