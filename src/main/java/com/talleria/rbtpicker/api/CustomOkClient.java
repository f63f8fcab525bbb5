/*
 * Wraps the OkHttp-backed Retrofit client so that each API response is read fully and parsed as an
 * AuthResult. If that result carries an error code that is not exempt, the response is rewritten
 * to a synthetic HTTP status, which makes Retrofit treat the call as failed. CustomErrorHandler
 * then turns 426 and 413 into subscription exceptions, and code 9011 also posts
 * RestartEverythingEvent on the bus. Without a network connection no request is sent at all. The
 * buffered bytes are handed back in a fresh body so the endpoint's own converter can still
 * deserialise them.
 */
package com.talleria.rbtpicker.api;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.api.errors.NoInternetConnection;
import com.talleria.rbtpicker.guievent.RestartEverythingEvent;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.util.IoUtils;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class CustomOkClient extends OkClient {
  private static String LOG_TAG = "CustomOkClient";

  private Activity activity;

  public CustomOkClient(Activity act) {
    activity = act;
  }

  @Override
  public Response execute(final Request request) throws IOException {
    boolean hasInternet = Utils.checkNetworkConnection(activity, null);

    if (!hasInternet) {
      // Thrown as a network-kind error with no response, which is the case CustomErrorHandler maps
      // to the no-internet popup.
      throw RetrofitError.networkError(request.getUrl(), new NoInternetConnection());
    } else {

      final Response originalResponse = super.execute(request);
      // An empty body (e.g. 204) comes without a body object and passes through unchanged.
      if (originalResponse.getBody() == null) return originalResponse;
      // The body stream can be read only once, so it is copied into memory to serve both the
      // AuthResult check here and Retrofit's converter later.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      IoUtils.copyAndCloseStream(originalResponse.getBody().in(), baos);

      final byte[] buf = baos.toByteArray();

      String jsonBody = new String(buf, "UTF-8");

      Gson gson = new Gson();
      AuthResult authResult = null;

      try {
        RDALogger.error("jsonBody: " + jsonBody);
        // Every body is tried as an AuthResult whatever the endpoint returns, and only its error
        // field is used. Malformed JSON or a reader problem leaves authResult null, and the
        // response then passes through with its original status.
        authResult = gson.fromJson(jsonBody, AuthResult.class);
        Log.d(LOG_TAG, "reading authResult from json");
      } catch (JsonIOException ioE) {
        Log.e(LOG_TAG, "problem reading from reader " + ioE.toString());
      } catch (JsonSyntaxException jsE) {

      }

      if (authResult != null) RDALogger.debug("authResult.error: " + authResult.toString());

      if (authResult != null && authResult.error != null
          && isRealError(authResult.error.code)) {

        RDALogger.debug("API Auth:" + authResult.toString());

        // For example, a body whose error code is 303126 becomes status 426 with the error message
        // as reason, which the error handler raises as ApiUnpaidSubException.
        int httpstat;
        String reason = "";

        // API error codes are mapped to HTTP status codes for the error handler.
        if (authResult.error.code == 9011) {
          httpstat = 403; /* forbidden, refers to missing api auth */
          reason = "Missing or Failed API Authorization";
          RDALogger.error("API ERROR CODE 9011 CAUGHT: " + reason);
          BusProvider.getInstance().post(new RestartEverythingEvent());
        } else if (authResult.error.code == 303126) {
          httpstat = 426; // upgrade to sub plan error
          reason = authResult.error.message;
          RDALogger.error("API ERROR 303126 CAUGHT:" + reason);
        } else if (authResult.error.code == 301013
            || authResult.error.code == 3020003) {
          httpstat = 413; // attempt to access any feature while user different from subscriber
          reason = authResult.error.message;
          RDALogger.error("API ERROR " + authResult.error.code + "CAUGHT" + reason);
        } else {
          // Any other code that counts as an error becomes 400, which Retrofit reports as an HTTP
          // error and CustomErrorHandler returns unchanged.
          httpstat = 400;

          if (authResult.error.message == null) {
            reason = "UNKNOWN ERROR";
          } else {
            reason = authResult.error.message;
          }
          RDALogger.error("API ERROR UNKNOWN CODE:" + authResult.error.code + " : " + reason);
        }

        return new Response(originalResponse.getUrl(), httpstat, reason, originalResponse.getHeaders(),
            new TypedInput() {
              @Override public String mimeType() {
                return originalResponse.getBody().mimeType();
              }

              @Override public long length() {
                return buf.length;
              }

              @Override public InputStream in() throws IOException {
                // Each call returns a new stream over the same bytes, so the body can be read more
                // than once.
                return new ByteArrayInputStream(buf);
              }
            });
      } else {
        return new Response(originalResponse.getUrl(), originalResponse.getStatus(), originalResponse.getReason(),
            originalResponse.getHeaders(), new TypedInput() {

          @Override public String mimeType() {
            return originalResponse.getBody().mimeType();
          }

          @Override public long length() {
            return buf.length;
          }

          @Override public InputStream in() throws IOException {
            return new ByteArrayInputStream(buf);
          }
        });
      }
    }
  }

  /**
   * Only the two listed codes count as non-errors; such responses keep their original status and
   * reach the caller as normal results.
   */
  private boolean isRealError(int errorcode) {

    if (errorcode == 302011  || errorcode == 321001) {
      return false;
    }

    return true;
  }
}
