package com.sysabex.loginsdk.service.response;

/**
 * Gson body of sendpassword; code "0" = the password went to the e-mail address, message says so.
 */
public class SendPasswordResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
