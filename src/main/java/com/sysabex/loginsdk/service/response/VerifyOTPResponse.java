package com.sysabex.loginsdk.service.response;

/**
 * Gson body of verifyotpforregister; code "0" = the number is verified, message is shown either
 * way.
 */
public class VerifyOTPResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
