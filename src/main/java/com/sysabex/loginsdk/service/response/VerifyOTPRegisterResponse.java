package com.sysabex.loginsdk.service.response;

/**
 * Gson body of verifyotpforgsmupdate; code "0" = the number is added, authToken = the login the
 * e-mail login was waiting for.
 */
public class VerifyOTPRegisterResponse {

    private String code;
    private String message;
    private String authToken;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthToken() {
        return authToken;
    }
}
