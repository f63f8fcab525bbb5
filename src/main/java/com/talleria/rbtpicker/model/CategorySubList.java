/*
 * Named list reference made of a display name and a numeric id.
 */
package com.talleria.rbtpicker.model;

public class CategorySubList
{
	public String listName;
	public int id;

}
