package com.talleria.rbtpicker.model;

import java.util.List;

/**
 * Plain tone list response (bought or liked tones) with an optional error.
 */
public class SimpleRbtsAnswer
{
    public ApiError error;
    public List<Rbt> result;

    @Override
    public String toString()
    {
        return error != null ? error.code + ":" + error.message : String.valueOf(result);
    }
}
