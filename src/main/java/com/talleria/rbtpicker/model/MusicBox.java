/*
 * Named group of tones with a count and the tone list itself.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class MusicBox
{
    public String contentName;
    public int rbtCount;
    public List<Rbt> RBTs;
}
