package com.talleria.rbtpicker.util;

public class ValidationUtils {

    public static boolean isValidPhoneNo(String phoneNo) {
        boolean isValidPhoneNo = false;

        if (!StringUtils.isEmpty(phoneNo)) {
            isValidPhoneNo = true;
            // Valid only when the string has exactly 10 characters and the first is the digit 5.
            if (phoneNo.length() == 10) {
                if (phoneNo.charAt(0) != '5') {
                    isValidPhoneNo = false;
                }
            } else {
                isValidPhoneNo = false;
            }
        }

        return isValidPhoneNo;
    }
}
