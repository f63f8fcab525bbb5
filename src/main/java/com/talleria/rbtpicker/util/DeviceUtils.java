/*
 * Static, stateless helpers that query Android system services and display metrics for an Activity
 * or Context. They cover keyboard state and toggling, network connectivity and type, screen size
 * and density, and device brand and model. writeDeviceInfo logs a summary built from the other
 * getters.
 */
package com.talleria.rbtpicker.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

public final class DeviceUtils {

	public static boolean isKeyboardOpen(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Reports whether a view is connected to the input method and accepting text, which is not
		// the same as the keyboard being on screen.
		return imm.isAcceptingText();
	}

	public static boolean isConnectedToNetwork(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline. A network that is still
		// connecting counts as online.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public static void openKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Toggles: if the keyboard is already shown, this call can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void closeKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so it works whichever view holds focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void writeDeviceInfo(Activity activity) {
		RDALogger.verbose("Device screen height : " + DeviceUtils.getScreenHeight(activity));
		RDALogger.verbose("Device screen width : " + DeviceUtils.getScreenWidth(activity));
		RDALogger.verbose("Device Screen Type : " + DeviceUtils.getScreenType(activity));
		RDALogger.verbose("Device Api level : " + DeviceUtils.getDeviceApiLevel());
		RDALogger.verbose("Device - " + DeviceUtils.getDeviceMarkModel());
		RDALogger.verbose("Is Device tablet : " + DeviceUtils.isTablet(activity));
	}

	public static int getDeviceApiLevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static boolean isTablet(Context context) {
		// Masks out the screen-size bits, so large and xlarge screens both count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Pixels, not dp, and the value follows the current orientation.
		return displaymetrics.widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	public static String getScreenType(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		String density = "N/A";
		// Densities outside the six listed buckets return "N/A".
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			density = "DENSITY_LOW";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = "DENSITY_MEDIUM";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = "DENSITY_HIGH";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			density = "DENSITY_XHIGH";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			density = "DENSITY_XXHIGH";
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			density = "DENSITY_XXXHIGH";
			break;
		}
		return density;
	}

	public static String getDeviceMarkModel() {
		String manufacturer = Build.BRAND;
		String model = Build.MODEL;
		return "Brand : " + manufacturer + " | Model :  " + model;
	}

	public static int getNetworkConnectionType(Context context) {
		// Stays -1 with no active or connected network. Otherwise it is the network's
		// ConnectivityManager TYPE constant.
		int connectionType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			connectionType = activeNetwork.getType();
		}
		return connectionType;

	}

}
