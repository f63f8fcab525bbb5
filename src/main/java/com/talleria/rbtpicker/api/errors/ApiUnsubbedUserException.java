/*
 * Checked exception, built bare or with a detail message, so callers must catch or declare it.
 */
package com.talleria.rbtpicker.api.errors;

public class ApiUnsubbedUserException extends Exception{
    public ApiUnsubbedUserException() {
    }

    public ApiUnsubbedUserException(String msg) {
        super(msg);
    }
}
