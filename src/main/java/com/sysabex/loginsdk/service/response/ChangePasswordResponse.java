package com.sysabex.loginsdk.service.response;

/**
 * Gson body of changepassword; code "0" = changed, "4"/"5" = captcha needed, otherwise message.
 */
public class ChangePasswordResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
