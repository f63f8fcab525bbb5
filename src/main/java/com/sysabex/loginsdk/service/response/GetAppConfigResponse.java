package com.sysabex.loginsdk.service.response;

/**
 * Gson body of getappconfig: code ("0" = OK), the session and chain ids, and the login tabs to
 * show (uxType).
 */
public class GetAppConfigResponse {

    private String code;
    private String sessionId;
    private String chainId;
    private String uxType;

    public String getCode() {
        return code;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getChainId() {
        return chainId;
    }

    public String getUxType() {
        return uxType;
    }
}
