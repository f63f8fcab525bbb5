package com.sysabex.loginsdk.service.response;

/**
 * Gson body of updategsm; code "0" = the number was accepted and an OTP can be sent to it.
 */
public class UpdateGsmResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
