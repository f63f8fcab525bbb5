/*
 * API answer holding a list of blacklist entries next to an error field.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class BlackListAnswer
{
    public ApiError error;
    public List<BlackListCapsule> result;
}
