/*
 * Checked exception, built bare or with a detail message, so callers must catch or declare it.
 */
package com.talleria.rbtpicker.api.errors;

public class ApiUnpaidSubException extends Exception {
    public ApiUnpaidSubException() {
    }

    public ApiUnpaidSubException(String msg) {
        super(msg);
    }
}
