package com.talleria.rbtpicker.coupling;

import com.talleria.rbtpicker.model.Category;

/**
 * One-method callback that receives the Category a user picked.
 */
public interface CategorySelectedListener {
    public void onCategorySelected(Category category);
}
