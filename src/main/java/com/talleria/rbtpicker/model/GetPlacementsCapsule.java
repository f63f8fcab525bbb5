package com.talleria.rbtpicker.model;

import java.util.List;

/**
 * Placement list response: the tone lists shown on the home page.
 */
public class GetPlacementsCapsule
{
    public List<PlacementList> result;
}
