package com.talleria.rbtpicker.coupling;

/**
 * One-method callback with no arguments, signalled when a subscription is required.
 */
public interface SubRequiredListener {
    public void onSubRequired();
}
