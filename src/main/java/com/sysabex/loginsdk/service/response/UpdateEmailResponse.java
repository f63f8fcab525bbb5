package com.sysabex.loginsdk.service.response;

/**
 * Gson body of updateemail; code "0" = the e-mail address was added, message says so.
 */
public class UpdateEmailResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
