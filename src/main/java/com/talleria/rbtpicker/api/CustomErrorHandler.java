/*
 * Turns Retrofit failures into the app's own exceptions for callbacks and observables. A network
 * failure with no response unlocks clicks on the MainActivity, shows its no-internet popup on the
 * UI thread and becomes NoInternetConnection. HTTP 413 and 426 become subscription exceptions that
 * carry the response reason, and every other failure is returned unchanged.
 */
package com.talleria.rbtpicker.api;

import android.app.Activity;

import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.api.errors.ApiUnpaidSubException;
import com.talleria.rbtpicker.api.errors.ApiUnsubbedUserException;
import com.talleria.rbtpicker.api.errors.NoInternetConnection;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity passed in must be a MainActivity, because the network branch casts it.
 */
public class CustomErrorHandler implements ErrorHandler {
  private Activity activity;

  public CustomErrorHandler(Activity act) {
    activity = act;
  }

  @Override
  public Throwable handleError(RetrofitError retrofitError) {
    Throwable error = retrofitError;
    Response response = retrofitError.getResponse();

    if (response == null) {

      if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
        ((MainActivity)activity).setIsClickLocked(false);
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ((MainActivity)activity).showNoInternetPopup(true);
          }
        });
        error = new NoInternetConnection();
      }
    } else {
      switch (response.getStatus()) {
        case 413:
          error = new ApiUnsubbedUserException(response.getReason());
          break;

        case 426:
          error = new ApiUnpaidSubException(response.getReason());
          break;
      }
    }

    return error;
  }
}
