package com.sysabex.loginsdk.service.response;

/**
 * Gson body of register; code "0" = the account was created and an OTP can be sent.
 */
public class RegisterResponse {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
