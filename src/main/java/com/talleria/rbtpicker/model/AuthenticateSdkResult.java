/*
 * Result part of an SDK authentication answer, made of a message and a phone number, both printed
 * by toString.
 */
package com.talleria.rbtpicker.model;

public class AuthenticateSdkResult
{
    public String message;
    public String msisdn;

    @Override
    public String toString()
    {
        return "AuthenticateSdkResult{" +
                "message='" + message + '\'' +
                ", msisdn='" + msisdn + '\'' +
                '}';
    }
}
