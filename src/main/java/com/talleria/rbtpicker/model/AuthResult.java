/*
 * Authentication answer whose toString shows the error code and message when an error is present,
 * and the result otherwise.
 */
package com.talleria.rbtpicker.model;

public class AuthResult
{
    public String result;
    public String message;
    public ApiError error;

    @Override
    public String toString()
    {
        return error != null ? error.code + " : " + error.message : result;
    }
}
