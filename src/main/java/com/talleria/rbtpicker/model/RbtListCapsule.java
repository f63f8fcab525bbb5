/*
 * Named, numbered list of tones whose tone list starts empty rather than null.
 */
package com.talleria.rbtpicker.model;

import java.util.ArrayList;
import java.util.List;

public class RbtListCapsule
{
	public String listName;
	public Integer id;
	public List<Rbt> rbts = new ArrayList<Rbt>();

}
