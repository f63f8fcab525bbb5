/*
 * Tone search answer; toString shows the error code and message if an error is set, and the result
 * otherwise.
 */
package com.talleria.rbtpicker.model;

public class SearchToneAnswer
{
	public String qword;
	public SearchToneResultCapsule result;

	public ApiError error;

	@Override
	public String toString()
	{
		return error != null ? error.code + ":" + error.message : result.toString();
	}
}
