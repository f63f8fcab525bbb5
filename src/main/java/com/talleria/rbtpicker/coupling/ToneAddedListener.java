package com.talleria.rbtpicker.coupling;

import com.talleria.rbtpicker.model.Rbt;

/**
 * One-method callback that receives the Rbt that was just added.
 */
public interface ToneAddedListener {
    public void onToneAdded(Rbt addedTone);
}
