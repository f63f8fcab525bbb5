/*
 * FAQ answer holding a list of FAQ results, printed through toString.
 */
package com.talleria.rbtpicker.model;

import java.util.List;

public class GetFAQ {

    public List<GetFAQResult> result;

    @Override
    public String toString() {
        return "GetFAQ{" +
                "result=" + result +
                '}';
    }
}
