package com.talleria.rbtpicker.api;

import android.app.Activity;
import android.util.Log;

import com.talleria.rbtpicker.MainActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.RestAdapter;

public class RbtApiEndpoint {

  private static RbtApi api;

  private static Activity apiActivity;

  /**
   * Builds one shared RbtApi; the caller's Activity is kept by the client and error handler for
   * later calls until another MainActivity (the app started again) asks, which gets one of its own.
   */
  public static RbtApi provideEndpoint(Activity activity) {
    if (api != null && (activity == apiActivity || !(activity instanceof MainActivity))) return api;

    // For Cookies
    if (CookieHandler.getDefault() == null) {
      CookieManager cookieManager = new CookieManager();
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
      CookieHandler.setDefault(cookieManager);
      Log.v("RBTAPI COOKIE", "Setting a new CookieHandler");
    }

    CustomOkClient serviceClient = new CustomOkClient(activity);


    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("rbt.api.url", "https://api.example/rbtarti/"))
        .setClient(serviceClient).setErrorHandler(new CustomErrorHandler(activity)).build();
    api = restAdapter.create(RbtApi.class);
    apiActivity = activity;

    return api;
  }

  private RbtApiEndpoint() {
    //No-op
  }
}
