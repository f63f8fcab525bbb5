package com.talleria.rbtpicker.util;

public class ValidationUtils {

    public static boolean isValidPhoneNo(String phoneNo) {
        boolean isValidPhoneNo = false;

        if (!StringUtils.isEmpty(phoneNo)) {
            isValidPhoneNo = true;
            // Valid only when the string is exactly 10 digits and the first is 5.
            if (phoneNo.length() == 10) {
                if (!phoneNo.matches("5\\d{9}")) {
                    isValidPhoneNo = false;
                }
            } else {
                isValidPhoneNo = false;
            }
        }

        return isValidPhoneNo;
    }
}
