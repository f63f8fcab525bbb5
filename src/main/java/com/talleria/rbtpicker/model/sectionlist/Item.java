/*
 * Marks a list entry as either a section header or an ordinary row.
 */
package com.talleria.rbtpicker.model.sectionlist;

public interface Item {

    public boolean isSection();

}
