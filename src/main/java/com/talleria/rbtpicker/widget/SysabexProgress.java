package com.talleria.rbtpicker.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.util.RDALogger;

import java.util.ArrayList;
import java.util.List;

public class SysabexProgress extends Dialog {

	/**
	 * Every progress dialog opened by show; close cancels them all and empties the list. Only the
	 * UI thread changes it.
	 */
	private static List<SysabexProgress> progressDialogList = new ArrayList<SysabexProgress>();

	private SysabexProgress(Context context) {
		super(context);
	}

	public static void show(final Activity activity) {

		// At most one at a time: nothing happens while the list holds a dialog.
		if (!isDialogOpen()) {

			// Windows must be created on the UI thread, so the work is posted there.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Another show may have opened one since this was posted.
					if (isDialogOpen()) {
						return;
					}

					try {

						final SysabexProgress progressDialog = new SysabexProgress(
								activity);
						progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						progressDialog.setContentView(R.layout.popup_progress);
						// The back key cannot dismiss it; only close removes it.
						progressDialog.setCancelable(false);
						progressDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.argb(0, 0, 0, 0)));
						progressDialog.show();
						// Listed once shown, so a dialog whose show failed is not kept.
						progressDialogList.add(progressDialog);

					} catch (Exception e) {
						RDALogger.error("HopiProgressDialog has crashed", e);
					}

				}
			});
		}

	}

	public static void close() {

		// Off the UI thread the closing is posted after any show posted before it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					close();
				}
			});
			return;
		}

		if (!progressDialogList.isEmpty()) {

			for (SysabexProgress progressDialog : progressDialogList) {
				progressDialog.cancel();
			}

			progressDialogList.clear();
		}

	}

	public static boolean isDialogOpen() {
		if (progressDialogList.isEmpty())
			return false;
		else
			return true;
	}

}
