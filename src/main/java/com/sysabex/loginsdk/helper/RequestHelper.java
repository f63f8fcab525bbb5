package com.sysabex.loginsdk.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the SDK's one Volley queue. Volley.newRequestQueue uses HurlStack, so the login requests
 * share the process-wide java.net CookieHandler with the rest of the app.
 */
public class RequestHelper {

    private static RequestHelper requestHelper;

    private RequestQueue requestQueue;

    private RequestHelper() {
    }

    public static synchronized RequestHelper getRequestHelper() {
        if (requestHelper == null) {
            requestHelper = new RequestHelper();
        }
        return requestHelper;
    }

    /**
     * The queue is made on the first request, from the application context so it outlives the
     * screens.
     */
    public <T> void addToRequestQueue(Request<T> request, Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }
}
