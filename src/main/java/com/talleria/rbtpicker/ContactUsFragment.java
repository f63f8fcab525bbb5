/*
 * Runs a contact form that sends an e-mail address, a phone number and a message to the backend.
 * The e-mail field is prefilled from the device's first default account, and the number from the
 * application's known value, which also locks that field. On Send, the fields are trimmed and
 * checked in a fixed order. If they pass, the message is extended with app and device details, a
 * progress indicator is shown and sendMessageToApi posts it. A failed post, by error or by a
 * result other than "true", goes to a retry runnable that resends up to a limit and then shows an
 * error dialog.
 */
package com.talleria.rbtpicker;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.DeviceUtils;
import com.talleria.rbtpicker.util.Utils;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.sysabex.curio.CurioClient;

import rx.Subscriber;

public class ContactUsFragment extends ProtoFragment implements View.OnClickListener, View.OnFocusChangeListener {

	private EditText editTxtEMail;
	private EditText editTxtMsisdn;
	private EditText editTxtMessage;
	private Button buttonSend;
	/**
	 * Counts send attempts for the current click. It is set to 1 before the first send and raised
	 * by the retry runnable after each failure.
	 */
	private int requestRepeatNumber;

	private static final String FOOTPRINT_INFO_APP_VERSION = "App. Version: ";
	private static final String FOOTPRINT_INFO_MSISDN = "MSISDN: ";
	private static final String FOOTPRINT_INFO_OPERATOR = "Operator(Carrier): ";
	private static final String FOOTPRINT_INFO_DEVICE = "Device: ";
	private static final String FOOTPRINT_INFO_OS = "Device OS: Android - ";
	private static final String FOOTPRINT_INFO_LANGUAGE = "Language: ";
	private static final String FOOTPRINT_INFO_INTERFACE = "Interface: ";

	/**
	 * Chosen by Utils.is3G: true gives "3G" and false gives "Wifi".
	 */
	private static final String INTERFACE_VALUE_WIFI = "Wifi";
	private static final String INTERFACE_VALUE_G3 = "3G";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HAS_HEADER = true;
		// The same title names the Curio screen started in onStart and ended in onStop.
		PAGE_TITLE = "Bize Ulaşın";
		HAS_SEARCH_ICON = false;
		IS_INNER_PAGE = true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

		TextView textViewFormLabel = (TextView) rootView.findViewById(R.id.textViewFormLabel);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Sysabex Satura Bold.ttf");
		textViewFormLabel.setTypeface(font);

		editTxtEMail =  (EditText) rootView.findViewById(R.id.editTextEmail);
		editTxtMsisdn =  (EditText) rootView.findViewById(R.id.editTextMsisdn);
		editTxtEMail.setText(Utils.getFirstDefaultAccountEmail(getActivity()));

		//fill and passive known msisdn;
		String msisdn = ((AppRbt)getActivity().getApplication()).knownMsisdn;
		// A null or empty known number leaves the field blank and editable.
		if(msisdn!=null && !msisdn.equalsIgnoreCase(""))
		{
			editTxtMsisdn.setText(msisdn);
			editTxtMsisdn.setEnabled(false);
		}

		editTxtMessage = (EditText) rootView.findViewById(R.id.editTextMessage);
		// All three fields share onFocusChange, which decides after focus moves whether the
		// keyboard should close.
		editTxtEMail.setOnFocusChangeListener(this);
		editTxtMsisdn.setOnFocusChangeListener(this);
		editTxtMessage.setOnFocusChangeListener(this);

		buttonSend = (Button) rootView.findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(this);

		return rootView;
	}

	@Override
	protected void updateViewConditionally() {
		super.updateViewConditionally();
		SysabexProgress.close();
	}

	@Override
	public void onClick(View v) {
		// The click event is logged before validation, so invalid submissions are counted too.
		CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_contact_us), getResources().getString(R.string.curio_event_value_contact_us_send_btn_clicked));

		final String email = editTxtEMail.getText().toString().trim();
		final String msisdn = editTxtMsisdn.getText().toString().trim();
		final String message = editTxtMessage.getText().toString().trim();

		if (checkIsFormDataCorrect(email, msisdn, message))
		{
			final StringBuilder footprint = new StringBuilder();
			footprint.append(message);
			// The body is the message, a blank line, then one "label value" line per detail joined
			// by <br />, with no break after the last line. For the message "Hi" it starts "Hi<br
			// /><br />App. Version: " followed by the version name.
			footprint.append("<br /><br />");

			footprint.append(FOOTPRINT_INFO_APP_VERSION).append(Utils.getAppVersionName(getActivity()));
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_MSISDN).append(msisdn);
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_OPERATOR).append(Utils.getOperatorName(getActivity()));
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_DEVICE).append(DeviceUtils.getDeviceMarkModel());
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_OS).append(Utils.getAndroidSDKName());
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_LANGUAGE).append(Utils.getDeviceLanguage());
			footprint.append("<br />");

			footprint.append(FOOTPRINT_INFO_INTERFACE).append((Utils.is3G(getActivity()))?INTERFACE_VALUE_G3:INTERFACE_VALUE_WIFI);

			// With requestRepeatNumber starting at 1, the first failure sees 1 < 3, resends and
			// raises the counter to 2. The second sees 2 < 3, resends and raises it to 3. The
			// third sees 3 < 3 as false, closes progress and shows the error dialog. So at most
			// three sends happen per click.
			final Runnable unSuccessCallback = new Runnable() {
				@Override
				public void run() {
					if(requestRepeatNumber < 3)
					{
						// Here this is the runnable itself, so every retry reports its failure
						// back to the same callback, which reads the fragment's shared counter.
						sendMessageToApi(email, msisdn, footprint.toString(), this);
					}
					else
					{
						SysabexProgress.close();

						Resources res = getActivity().getResources();
						NiceDialog.getInstance(getActivity()).showError(
								res.getString(R.string.contact_us_send_result_unseccessful),
								res.getString(R.string.contact_us_dialog_button_text));
					}
					requestRepeatNumber++;
				}
			};
			// The counter is reset on each click, so every press of Send gets its own three
			// attempts.
			requestRepeatNumber = 1;

			SysabexProgress.show(getActivity());
			sendMessageToApi(email, msisdn, footprint.toString(), unSuccessCallback);
		}
	}

	/**
	 * Each attempt uses a new RbtApiFacade. onError runs unSuccessCallback. onNext closes the
	 * progress indicator before looking at the result, then shows the success dialog or runs
	 * unSuccessCallback.
	 */
	private void sendMessageToApi(String email, String msisdn, String message, final Runnable unSuccessCallback)
	{
		RbtApiFacade apiFace = new RbtApiFacade(getActivity());
		apiFace.sendMessage(email,msisdn, message, new Subscriber<AuthResult>() {

			@Override
			public void onCompleted() {
				// nothing to do in here.
			}

			@Override
			public void onError(Throwable e) {
				unSuccessCallback.run();
			}

			@Override
			public void onNext(AuthResult ar) {
				SysabexProgress.close();

				// parseBoolean returns true only for "true" in any letter case. Null or any other
				// text counts as a failure and takes the retry path.
				if (Boolean.parseBoolean(ar.result))
				{
					CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_contact_us), getResources().getString(R.string.curio_event_value_contact_us_sent_successfully));

					Resources res = getActivity().getResources();
					NiceDialog.getInstance(getActivity()).showPositiveWithListener(
							res.getString(R.string.contact_us_send_result_seccessful),
							res.getString(R.string.contact_us_dialog_button_text),
							new View.OnClickListener(){
								@Override
								public void onClick(View view) {
									// Exceptions here, such as a null activity after the fragment
									// is detached, are printed instead of escaping the click
									// handler.
									try{
										NiceDialog.getInstance(getActivity()).dismiss();
										getActivity().onBackPressed();
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
				}
				else
				{
					unSuccessCallback.run();
				}
			}
		});
	}

	/**
	 * Checks run in a fixed order and only the first problem is reported: e-mail empty, e-mail
	 * invalid, number empty, number invalid, message empty. With an empty e-mail and an empty
	 * message, only the e-mail error appears. The method returns true only when every check
	 * passes.
	 */
	private boolean checkIsFormDataCorrect(String email, String msisdn, String message)
	{
		boolean result = false;

		if(email.isEmpty())
		{
			Resources res = getActivity().getResources();
			NiceDialog.getInstance(getActivity()).showError(
					res.getString(R.string.contact_us_error_email_empty),
					res.getString(R.string.contact_us_dialog_button_text));
		}
		else if (!Utils.isEmailValid(email))
		{
			Resources res = getActivity().getResources();
			NiceDialog.getInstance(getActivity()).showError(
					res.getString(R.string.contact_us_error_email_invalid),
					res.getString(R.string.contact_us_dialog_button_text));
		}
		else if (msisdn.isEmpty())
		{
			Resources res = getActivity().getResources();
			NiceDialog.getInstance(getActivity()).showError(
					res.getString(R.string.contact_us_error_msisdn_empty),
					res.getString(R.string.contact_us_dialog_button_text));
		}
		else if (!Utils.isMsisdnValid(msisdn))
		{
			Resources res = getActivity().getResources();
			NiceDialog.getInstance(getActivity()).showError(
					res.getString(R.string.contact_us_error_msisdn_invalid),
					res.getString(R.string.contact_us_dialog_button_text));
		}
		else if (message.isEmpty())
		{
			Resources res = getActivity().getResources();
			NiceDialog.getInstance(getActivity()).showError(
					res.getString(R.string.contact_us_error_message_empty),
					res.getString(R.string.contact_us_dialog_button_text));

		}
		else
			result = true;

		return result;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only focus loss matters here. The check is posted 5 ms later, so it reads the focus
		// after this change rather than during it. If an EditText now holds focus the keyboard
		// stays open, otherwise it closes.
		if(!hasFocus)
		{
			final Handler handler = new Handler();
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// The check is skipped when the fragment has been detached within those 5 ms.
					if (getActivity() != null)
					{
						if(!(getActivity().getCurrentFocus() instanceof EditText))
							DeviceUtils.closeKeyboard(getActivity());
					}
				}
			};
			handler.postDelayed(run, 5);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);
	}

	@Override
	public void onStop() {
		super.onStop();
		CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
	}
}
