/*
 * Named list identified by a numeric id, both given through the constructor.
 */
package com.talleria.rbtpicker.model;

public class PlacementList {
    public int id;
    public String listName;

    public PlacementList(int id, String listName) {
        this.id = id;
        this.listName = listName;
    }
}
