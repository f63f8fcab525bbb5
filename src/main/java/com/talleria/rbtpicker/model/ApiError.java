/*
 * Error object carried by API answers: a numeric code, a message and a detailed message.
 */
package com.talleria.rbtpicker.model;

public class ApiError
{
    public int code;
    public String message;
    public String detailmessage;
}
