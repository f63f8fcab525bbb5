package com.sysabex.loginsdk.service.callback;

/**
 * Handed to LoginSdkCallBack.onSuccess after a logout; holds the invalidatetoken code.
 */
public class LogoutResponse {

    private String code;

    public LogoutResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LogoutResponse{code=" + code + "}";
    }
}
