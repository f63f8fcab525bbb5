package com.sysabex.loginsdk.service.response;

/**
 * Gson body of takepassword; code "0" = a new password is on its way by SMS.
 */
public class TakePasswordResponse {

    private String code;

    public String getCode() {
        return code;
    }
}
