package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Category;

/**
 * Asks MainActivity to open the tone list of the given category.
 */
public class SelectCategoryEvent {

    private Category category;

    public SelectCategoryEvent(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }
}
