package com.talleria.rbtpicker.constants;

/**
 * Six fixed page targets; ordinal values follow declaration order, so reordering changes ordinal()
 * results.
 */
public enum RedirectablePageEnum {
    CATEGORIES_MOOD,
    CATEGORIES_STYLE,
    FAQ,
    CONTACT_US,
    FULL_PLAYER,
    SUBSCRIPTION
}
