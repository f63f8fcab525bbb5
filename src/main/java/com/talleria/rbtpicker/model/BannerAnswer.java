/*
 * API answer holding a list of banners next to an error field.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class BannerAnswer
{
    public ApiError error;
    public List<Banner> result;
}
