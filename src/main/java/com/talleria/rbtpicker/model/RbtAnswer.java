/*
 * API answer wrapping a single tone.
 */
package com.talleria.rbtpicker.model;

public class RbtAnswer
{
	public Rbt result;

}
