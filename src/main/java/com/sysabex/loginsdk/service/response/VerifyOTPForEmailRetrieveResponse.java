package com.sysabex.loginsdk.service.response;

/**
 * Gson body of verifyotpforforgotmail; code "0" = verified, maskedEmail = the account's e-mail
 * address, masked.
 */
public class VerifyOTPForEmailRetrieveResponse {

    private String code;
    private String message;
    private String maskedEmail;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getMaskedEmail() {
        return maskedEmail;
    }
}
