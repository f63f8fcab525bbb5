/*
 * Artist search answer with the query word, a page of results and an error field.
 */
package com.talleria.rbtpicker.model;

public class SearchArtistAnswer
{
	public String qword;
	public SearchArtistResultCapsule result;
	public ApiError error;

}
