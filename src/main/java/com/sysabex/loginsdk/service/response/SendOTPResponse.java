package com.sysabex.loginsdk.service.response;

/**
 * Gson body of the sendotp* services; code "0" = the OTP was sent, otherwise message says why not.
 */
public class SendOTPResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
