/*
 * Writes Android log lines under one fixed tag, prefixing each message with the simple class name
 * and method name of the code that called the logging method, both read from the current thread's
 * stack trace.
 */
package com.talleria.rbtpicker.util;

import android.util.Log;

import com.talleria.rbtpicker.AppRbt;

public class RDALogger {

	private static final String IN_CLASS = "In Class : ";
	private static final String IN_METHOD = "  ,  In Method : ";
	private static final String MESSAGE = " , Message : ";
	private static final String TAG = AppRbt.class.getSimpleName();

	/**
	 * Index 4 is a fixed depth counted from this helper, so it only names the caller when reached
	 * directly through one of the public logging methods; any extra wrapper layer shifts the
	 * frame.
	 */
	private static String getMethodName() {
		return Thread.currentThread().getStackTrace()[4].getMethodName();
	}

	private static String getClassName() {

		String className = Thread.currentThread().getStackTrace()[4].getClassName();
		// With no dot, lastIndexOf gives -1 and the whole name is kept; "com.x.Home" becomes
		// "Home".
		int lastIndexOfPoint = className.lastIndexOf(".");
		return className.substring(lastIndexOfPoint + 1, className.length());
	}

	public static void writeStackTrace() {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		Log.v(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + "Stack Trace : ");

		// Logs method names from the outermost frame inward, leaving out the three lowest frames
		// at indexes 0 to 2.
		for (int i = stackTrace.length - 1; i > 2; i--) {
			Log.v(TAG, stackTrace[i].getMethodName());
		}
	}

	/**
	 * The class name comes from the argument rather than the stack; only the method name is read
	 * from the trace.
	 */
	public static void logLifeCycle(String className) {

		Log.d(TAG, IN_CLASS + className + IN_METHOD + getMethodName() + MESSAGE + "Method Called.");
	}

	public static void info(String logText) {

		Log.i(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText);
	}

	public static void debug(String logText) {

		Log.d(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText);
	}

	public static void error(String logText) {

		Log.e(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText);
	}

	public static void error(String logText, Throwable error) {

		Log.e(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText, error);
	}

	public static void warn(String logText) {

		Log.w(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText);
	}

	public static void warn(String logText, Throwable error) {

		Log.w(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText, error);
	}

	public static void verbose(String logText) {

		Log.v(TAG, IN_CLASS + getClassName() + IN_METHOD + getMethodName() + MESSAGE + logText);
	}
}
