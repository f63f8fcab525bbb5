/*
 * IOException subtype whose message is always fixed, so any handler catching IOException also
 * catches it.
 */
package com.talleria.rbtpicker.api.errors;

import java.io.IOException;

public class NoInternetConnection extends IOException {
    public NoInternetConnection() {
        super("No internet connection");
    }
}
