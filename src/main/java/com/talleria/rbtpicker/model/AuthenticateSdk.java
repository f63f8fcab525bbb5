/*
 * SDK authentication answer holding a result object and an error string; toString shows only the
 * result.
 */
package com.talleria.rbtpicker.model;

public class AuthenticateSdk
{
    public AuthenticateSdkResult result;
    public String error;

    @Override
    public String toString()
    {
        return "AuthenticateSdk{" +
                "result=" + result +
                '}';
    }
}
