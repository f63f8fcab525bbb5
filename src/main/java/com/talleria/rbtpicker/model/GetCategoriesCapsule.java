package com.talleria.rbtpicker.model;

import java.util.List;

/**
 * Category list response of GetCustomCategories.
 */
public class GetCategoriesCapsule
{
    public List<Category> result;
}
