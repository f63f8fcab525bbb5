/*
 * Shows one modal message popup with an icon, a text and one or two buttons, usually obtained
 * through getInstance so that one dialog is reused per context. Every show method first calls
 * Dialog.show, which runs onCreate on first display to inflate the layout and find the views. Only
 * after that does it set the icon, message, button texts, visibility and listeners, so anything a
 * call leaves untouched keeps its value from the previous call. Creating any instance first closes
 * every open SysabexProgress spinner.
 */
package com.talleria.rbtpicker.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.R;

public class NiceDialog extends Dialog {
	private Context context;
	private ImageView imgType;
	private TextView txtdetail;
	private Button btncancel, btnaccept;

	/**
	 * The shared dialog returned by getInstance; it is replaced whenever a different non-null
	 * context asks for it.
	 */
	private static NiceDialog instance = null;
	
	/**
	 * A null context, or the stored one, returns the existing dialog. Any other context builds a
	 * new one and drops the old reference without dismissing it.
	 */
	public static synchronized NiceDialog getInstance(Context context) {
		if (instance == null) {
			instance = new NiceDialog(context);
		} else if (context == null || context == instance.context) {
		} else {
			instance = new NiceDialog(context);
		}
		return instance;
	}

	/**
	 * Private, so outside code reaches this constructor only through getInstance. The two public
	 * constructors build dialogs that are not the shared instance.
	 */
	private NiceDialog(Context context) {
		super(context);
		initilize(context);
	}

	public NiceDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initilize(context);
	}

	public NiceDialog(Context context, int theme) {
		super(context, theme);
		initilize(context);
	}

	/**
	 * Keeps the context for the resource lookups in the show methods and closes all progress
	 * dialogs. SysabexProgress.close posts the closing to the main thread when it is called from
	 * another thread.
	 */
	private void initilize(Context context) {
		this.context = context;
		SysabexProgress.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A transparent window background lets the layout draw its own shape.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));		
		// requestWindowFeature has to come before setContentView, or Android throws because
		// content was already added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_sysabex_dialog);
		// Touches outside do not close the popup. The back key still can, since cancelable is left
		// at its default.
		setCanceledOnTouchOutside(false);

		// The views exist only after onCreate, which is why each show method calls super.show
		// before using them.
		imgType = (ImageView) findViewById(R.id.dialog_image);
		txtdetail = (TextView) findViewById(R.id.dialog_text);
		btncancel = (Button) findViewById(R.id.button_dialog_cancel);
		btnaccept = (Button) findViewById(R.id.button_dialog_accept);
	}

	/**
	 * The caller's listener replaces dismissal, so the popup stays open unless that listener
	 * closes it.
	 */
	public void showAttentionWithListener(String message, String buttonName,
			View.OnClickListener listener) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_attention));
		// The instance is reused, so the cancel button stays hidden until a show with two buttons
		// makes it visible again.
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(listener);
	}
	
	/**
	 * The button only dismisses the popup.
	 */
	public void showAttention(String message, String buttonName) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_attention));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Same as showAttentionWithListener but with the error icon.
	 */
	public void showErrorWithListener(String message, String buttonName,
			View.OnClickListener listener) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_error));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(listener);
	}

	/**
	 * Error icon with a button that only dismisses.
	 */
	public void showError(String message, String buttonName) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_error));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Same as showAttentionWithListener but with the info icon.
	 */
	public void showInfoWithListener(String message, String buttonName,
			View.OnClickListener listener) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_info));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(listener);
	}

	/**
	 * Info icon with a button that only dismisses.
	 */
	public void showInfo(String message, String buttonName) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_info));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Same as showAttentionWithListener but with the positive icon.
	 */
	public void showPositiveWithListener(String message, String buttonName,
			View.OnClickListener listener) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_positive));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(listener);
	}

	/**
	 * Positive icon with a button that only dismisses.
	 */
	public void showPositive(String message, String buttonName) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_positive));
		btncancel.setVisibility(View.GONE);
		btnaccept.setText(buttonName);
		btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Both buttons get the fixed cancel and OK texts from resources. Neither listener is wrapped,
	 * so closing the popup is left to them.
	 */
	public void showAttentionWithCancel(String message,
			View.OnClickListener cancel, View.OnClickListener ok) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_attention));
		// The instance is reused, so the buttons' texts and the cancel button's visibility are set
		// again here.
		btncancel.setText(R.string.cancel);
		btnaccept.setText(R.string.text_ok);
		btncancel.setVisibility(View.VISIBLE);
		btncancel.setOnClickListener(cancel);
		btnaccept.setOnClickListener(ok);
	}

	/**
	 * Error-icon variant of showAttentionWithCancel.
	 */
	public void showErrorWithCancel(String message,
			View.OnClickListener cancel, View.OnClickListener ok) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_error));
		btncancel.setText(R.string.cancel);
		btnaccept.setText(R.string.text_ok);
		btncancel.setVisibility(View.VISIBLE);
		btncancel.setOnClickListener(cancel);
		btnaccept.setOnClickListener(ok);
	}

	/**
	 * Info-icon variant of showAttentionWithCancel.
	 */
	public void showInfoWithCancel(String message,
			View.OnClickListener cancel, View.OnClickListener ok) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_info));
		btncancel.setText(R.string.cancel);
		btnaccept.setText(R.string.text_ok);
		btncancel.setVisibility(View.VISIBLE);
		btncancel.setOnClickListener(cancel);
		btnaccept.setOnClickListener(ok);
	}

	/**
	 * Positive-icon variant of showAttentionWithCancel.
	 */
	public void showPositiveWithCancel(String message,
			View.OnClickListener cancel, View.OnClickListener ok) {
		super.show();
		txtdetail.setText(message);
		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_positive));
		btncancel.setText(R.string.cancel);
		btnaccept.setText(R.string.text_ok);
		btncancel.setVisibility(View.VISIBLE);
		btncancel.setOnClickListener(cancel);
		btnaccept.setOnClickListener(ok);
	}

	/**
	 * The caller chooses both button texts. The accept button is also made visible, which no other
	 * method hides.
	 */
	public void showCustomInfoPopup(String message, String btnCancelTxt,
			String btnAcceptTxt, View.OnClickListener btnCancelClick,
			View.OnClickListener btnAcceptClick) {

		super.show();

		imgType.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_info));

		txtdetail.setText(message);

		btncancel.setText(btnCancelTxt);
		btnaccept.setText(btnAcceptTxt);

		btncancel.setVisibility(View.VISIBLE);
		btnaccept.setVisibility(View.VISIBLE);

		btncancel.setOnClickListener(btnCancelClick);
		btnaccept.setOnClickListener(btnAcceptClick);

	}

	/**
	 * Like showCustomInfoPopup, but the icon is any drawable resource id the caller passes. The
	 * left and right buttons map to the cancel and accept views.
	 */
	public void showTwoButtonPopup(String message, String leftButtonText,
			String rightButtonText, int imageResourceId,
			View.OnClickListener onLeftButtonClick,
			View.OnClickListener onRightButtonClick) {

		super.show();

		imgType.setImageDrawable(context.getResources().getDrawable(
				imageResourceId));
		txtdetail.setText(message);

		btncancel.setText(leftButtonText);
		btnaccept.setText(rightButtonText);

		btncancel.setVisibility(View.VISIBLE);
		btnaccept.setVisibility(View.VISIBLE);

		btncancel.setOnClickListener(onLeftButtonClick);
		btnaccept.setOnClickListener(onRightButtonClick);

	}
}
