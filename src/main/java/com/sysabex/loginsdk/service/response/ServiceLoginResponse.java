package com.sysabex.loginsdk.service.response;

/**
 * Gson body of servicelogin: code ("0" = logged in, "119"/"120" = a GSM number / an e-mail address
 * must be added first), message, the session id, the tokens and whether a captcha is needed next.
 */
public class ServiceLoginResponse {

    private String code;
    private String message;
    private String sessionId;
    private String authToken;
    private String rememberMeToken;
    private boolean showCaptcha;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRememberMeToken() {
        return rememberMeToken;
    }

    public boolean isShowCaptcha() {
        return showCaptcha;
    }
}
