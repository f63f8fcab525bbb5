package com.talleria.rbtpicker.coupling;

import com.talleria.rbtpicker.model.PlacementList;

/**
 * One-method callback that receives the chosen PlacementList pack.
 */
public interface RbtPackSelectedListener {
    public void onRbtPackSelected(PlacementList placementList);
}
