package com.sysabex.loginsdk.service.response;

/**
 * Gson body of invalidatetoken; code "0" = the token is invalidated.
 */
public class InvalidateTokenResponse {

    private String code;

    public String getCode() {
        return code;
    }
}
