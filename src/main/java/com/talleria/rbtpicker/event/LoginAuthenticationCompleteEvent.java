package com.talleria.rbtpicker.event;

/**
 * Carries the authentication message in a public field that receivers read and may overwrite.
 */
public class LoginAuthenticationCompleteEvent {
    public String authenticateMessage;

    public LoginAuthenticationCompleteEvent(String authenticateMessage) {
        this.authenticateMessage = authenticateMessage;
    }
}
