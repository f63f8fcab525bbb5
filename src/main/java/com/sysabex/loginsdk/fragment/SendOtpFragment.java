/*
 * Shows a screen where the user either confirms a prefilled masked phone number or types another
 * one, then asks the server to send a one-time code and reports the outcome to the host activity.
 * onAttach binds the host as the SendOTPListener. onCreateView then inflates the layout and hands
 * it to initViews, which reads styling and the masked number from the shared LoginSDKSession and
 * wires the three click handlers. The msisdn and msisdnIsMasked fields are shared between those
 * handlers and the network callbacks, so the number reported on success is whatever msisdn holds
 * when the response arrives.
 */
package com.sysabex.loginsdk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.SendOTPResponse;

import org.json.JSONObject;

public class SendOtpFragment extends BaseFragment {

	private LoginSDKFontEdittext editTextMsisdn;
	private LoginSdkButton buttonRememberMe;
	private LoginSdkButton buttonOtherMsisdn;
	private ImageView imageViewHeaderLeft;
	private LoginSDKSession session;
	private LoginSDKFontTextView textViewHeader;
	private RelativeLayout relativeLayoutHeader;
	private LinearLayout linearLayoutHeaderTextBg;
	private ImageView imageViewHeaderCenter;
	private Dialog dialogLoader;
	private String msisdn;
	private String encryptedMsisdn;
	/**
	 * True only while the session's masked number is shown. It decides whether the send request
	 * carries the encrypted number instead of the typed one, and the "other number" button sets it
	 * back to false.
	 */
	private boolean msisdnIsMasked = false;
	/**
	 * Host activity cast in onAttach; it receives the result of every server reply whose code is
	 * "0" or "200".
	 */
	private SendOTPListener mCallback;

	// Container Activity must implement this interface
	public interface SendOTPListener {
		public void onOtpSend(String msisdn);

		public void onOtpNotSend();
	}

	public SendOtpFragment() {

	}

	public static SendOtpFragment newInstance() {
		SendOtpFragment fragment = new SendOtpFragment();
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.login_sdk_fragment_sendotp,
				container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Runs before onCreateView, so mCallback is set before any button on this screen can
			// be pressed.
			mCallback = (SendOTPListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SendOTPListener");
		}
	}

	private void initViews(View view) {

		session = LoginSDKSession.getSession();

		relativeLayoutHeader = (RelativeLayout) view
				.findViewById(R.id.lsdkRelativeLayoutHeader);
		linearLayoutHeaderTextBg = (LinearLayout) view
				.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
		imageViewHeaderLeft = (ImageView) view
				.findViewById(R.id.lsdkImageViewHeaderLeft);
		imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_close);
		imageViewHeaderCenter = (ImageView) view
				.findViewById(R.id.lsdkImageViewHeaderCenter);
		textViewHeader = (LoginSDKFontTextView) view
				.findViewById(R.id.lsdkTextViewHeader);
		textViewHeader.setText(getString(R.string.lsdk_otp_gsm_title));

		editTextMsisdn = (LoginSDKFontEdittext) view
				.findViewById(R.id.lsdkEditTextEmail);

		buttonRememberMe = (LoginSdkButton) view
				.findViewById(R.id.lsdkButtonRememberMe);
		buttonOtherMsisdn = (LoginSdkButton) view
				.findViewById(R.id.lsdkButtonOtherMsisdn);

		buttonRememberMe.setBackgroundDrawable(session
				.getPositiveButtonDrawable(getContext()));
		buttonRememberMe.setTextColor(session.getPositiveButtonTextColor());

		buttonOtherMsisdn.setBackgroundDrawable(session
				.getNegativeButtonDrawable(getContext()));
		buttonOtherMsisdn.setTextColor(session.getNegativeButtonTextColor());

		// When the session holds a masked number, it is shown read-only and the "other number"
		// button is revealed; otherwise the field starts empty and editable.
		if (!TextUtils.isEmpty(session.getMaskedMsisdn())) {
			msisdnIsMasked = true;
			msisdn = session.getMaskedMsisdn();
			editTextMsisdn.setText(msisdn);
			editTextMsisdn.setFocusableInTouchMode(false);
			buttonOtherMsisdn.setVisibility(View.VISIBLE);
		}

		buttonOtherMsisdn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns the screen to manual entry, so the next send validates and posts the
				// typed text.
				editTextMsisdn.setText("");
				editTextMsisdn.setFocusableInTouchMode(true);
				buttonOtherMsisdn.setVisibility(View.GONE);
				msisdnIsMasked = false;
			}
		});

		buttonRememberMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isMsisdnValid = true;

				// The masked path skips validation because the server receives the session's
				// encrypted number, not the displayed text.
				if (msisdnIsMasked) {
					msisdn = session.getEncMsisdn();
				} else {
					msisdn = editTextMsisdn.getText().toString();
					isMsisdnValid = CommonFunctions.isMsisdnValid(msisdn);
				}

				if (isMsisdnValid) {
					dialogLoader = CommonFunctions
							.LoadingPopup(getActivity());
					// Exactly one of the two values is non-null when posted. In the typed case
					// msisdn is sent and encryptedMsisdn is null; in the masked case
					// encryptedMsisdn is sent and msisdn is null.
					encryptedMsisdn = null;
					if(msisdnIsMasked){
						encryptedMsisdn = session.getEncMsisdn();
						msisdn = null;
					}
					LoginSDKRequestHelper.postSendOTP(getActivity(),msisdn, encryptedMsisdn,
																new Response.Listener<JSONObject>() {
																	@Override
																	public void onResponse(JSONObject response) {
																		// The loader is dismissed first in both the success
																		// and error callbacks, so it closes whatever the
																		// outcome.
																		dialogLoader.dismiss();
																		GsonBuilder gsonBuilder = new GsonBuilder();
																		Gson gson = gsonBuilder.create();
																		String responseStr = response.toString();
																		LogUtils.logD("<---response :postSendOTP"+ responseStr + "<---");
																		SendOTPResponse sendOTPResponse = gson.fromJson(responseStr,SendOTPResponse.class);
																		// Example: on the masked path msisdn is null here,
																		// so TextUtils.isEmpty is true and the listener gets
																		// session.getMaskedMsisdn(). If "5551234567" was
																		// typed, that string is passed instead.
																		if (sendOTPResponse.getCode().equalsIgnoreCase("0")) {
																			if (!TextUtils.isEmpty(msisdn))
																				mCallback.onOtpSend(msisdn);
																			else
																				mCallback.onOtpSend(session.getMaskedMsisdn());

																		} else if (sendOTPResponse.getCode().equalsIgnoreCase("200")) {
																			mCallback.onOtpNotSend();
																		} else {
																			// Any other code shows the server's own message in
																			// an error popup and leaves the screen unchanged.
																			CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,sendOTPResponse.getMessage(),getActivity(),null);
																		}
																	}
																},
																new Response.ErrorListener() {
																	@Override
																	public void onErrorResponse(VolleyError error) {
																		dialogLoader.dismiss();
																		// Network or HTTP failures show a fixed failure
																		// string rather than text from the server.
																		CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,getString(R.string.loginServiceOnFailure),getActivity(),null);
																	}
																}
										);
				} else {
					// Reached only for typed numbers that CommonFunctions.isMsisdnValid rejected.
					CommonFunctions.showPopupOneButton(
							CommonFunctions.popupTypeError, getString(R.string.lsdkLoginCheckUsername), getActivity(), null);
				}

			}
		});

		// The close icon set earlier is replaced by the session's back drawable at the end of
		// initViews.
		imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// Header colours, logo and back icon are read from the session once, when the view is
		// created.
		relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession()
				.getHeaderBackgroundColor());
		linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession()
				.getHeaderTextBackgroundColor());
		textViewHeader.setTextColor(LoginSDKSession.getSession()
				.getHeaderTextColor());
		imageViewHeaderCenter.setImageResource(LoginSDKSession.getSession()
				.getSysabexLogoDrawable());
		imageViewHeaderLeft.setImageResource(LoginSDKSession.getSession()
				.getBackButtonDrawable());
	}
}
