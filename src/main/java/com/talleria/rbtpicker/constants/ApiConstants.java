/*
 * Shared constants for the backend: API key and password, user agent, gift flag, preview and base
 * URLs, and app id settings.
 */
package com.talleria.rbtpicker.constants;

public interface ApiConstants {
    String RBT_API_KEY = "YOUR_API_KEY";
    String RBT_API_PASSWORD = "YOUR_API_PASSWORD";
    String RBT_USER_AGENT = "rbt_bb_android";
    String RBT_API_ENABLE_GIFT = "true";

    /**
     * Preview URL ends with the query parameter, so callers append a tone id directly.
     */
    String RBT_URL = "http://ringback.example/rbtarti/MediaProxy/preview?rbtid=";

    String BASE_BE_URL = "http://ringback.example/rbtarti/";


    String SYSABEX_ID_APP_ID = "YOUR_APP_ID";
    boolean SYSABEX_ID_IS_TEST_SERVER = false;
}
