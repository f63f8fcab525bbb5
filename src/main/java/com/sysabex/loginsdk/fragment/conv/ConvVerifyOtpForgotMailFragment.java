/*
 * Shows an OTP entry screen of four single-character fields together with a three-minute countdown
 * for the given number. When the countdown ends, the fields are hidden and the resend button
 * appears. Resend posts a send-OTP request, using the session's encrypted number when the number
 * shown is masked. A successful reply brings the fields back and starts a new countdown. Editing
 * the fourth field calls verifyOtp, which joins the four fields once all of them hold text. The
 * fragment keeps only the latest timer, which onDestroyView cancels.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.FocusToViewTextWatcher;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.SendOTPResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConvVerifyOtpForgotMailFragment extends BaseFragment {

	/**
	 * Arguments key for the number given to newInstance, read back in initViews.
	 */
	private static final String KEY_MSISDN = "key.msisdn";

	private ImageView imageViewHeaderLeft;
	private ImageView imageViewHeaderCenter;
	private LinearLayout linearLayoutHeaderTextBg;
	private LinearLayout linearLayoutEditTexts;
	private RelativeLayout relativeLayoutHeader;
	private LoginSDKFontTextView textViewHeader;
	private LoginSDKFontTextView textViewDescription;
	private LoginSDKFontTextView textViewMsisdn;
	private LoginSDKFontTextView textViewTimer;
	private LoginSDKFontEdittext editTextOtp1;
	private LoginSDKFontEdittext editTextOtp2;
	private LoginSDKFontEdittext editTextOtp3;
	private LoginSDKFontEdittext editTextOtp4;
	private LoginSdkButton buttonReSend;

	/**
	 * Replaced by each call to startTimer, so only the most recent countdown can be cancelled.
	 */
	private CountDownTimer countDownTimer;

	/**
	 * 180000 ms at 1000 ms ticks gives about 180 updates, counting down from "03:00" to "00:00".
	 */
	private final long TIMER_LENGTH = 180000; // 180 secs
	private final long TIMER_INTERVAL = 1000; //each tick

	private String msisdn;
	private LoginSDKSession session;
	private Dialog dialogLoader;

	/**
	 * The number may be plain or masked; the resend handler decides which form to send based on
	 * it.
	 */
	public static ConvVerifyOtpForgotMailFragment newInstance(String msisdn) {

		Bundle args = new Bundle();
		args.putString(KEY_MSISDN, msisdn);

		ConvVerifyOtpForgotMailFragment fragment = new ConvVerifyOtpForgotMailFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_verifyotp, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown belongs to these views; a new view starts its own.
		countDownTimer.cancel();
	}

	private void initViews(View rootView) {
		msisdn = getArguments().getString(KEY_MSISDN);
		// The session supplies the encrypted number that a resend uses for masked input.
		session = LoginSDKSession.getSession();


		relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
		buttonReSend = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonReSend);
		linearLayoutEditTexts = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutEditTexts);
		linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
		imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
		imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_back);
		imageViewHeaderCenter = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderCenter);
		textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
		textViewHeader.setText(getString(R.string.lsdk_forgot_email_title));
		textViewMsisdn = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewMsisdn);
		// Shown exactly as it was passed in, masked or not.
		textViewMsisdn.setText(msisdn);
		textViewDescription = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkDescription);
		textViewTimer = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewTimer);


		editTextOtp1 = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextOtp1);
		// Focus starts in the first box so typing can begin at once.
		editTextOtp1.requestFocus();
		editTextOtp2 = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextOtp2);
		editTextOtp3 = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextOtp3);
		editTextOtp4 = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextOtp4);


		// Each of the first three fields gets a FocusToViewTextWatcher aimed at the next field;
		// the last field gets its own watcher instead.
		editTextOtp1.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp2, 1));
		editTextOtp2.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp3, 1));
		editTextOtp3.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp4, 1));
		// Only afterTextChanged does anything, and it runs on every edit to the last box,
		// deletions included.
		editTextOtp4.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				verifyOtp();
			}
		});

		buttonReSend.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The popup appears before the request; both callbacks dismiss it even
                        // when the fragment is no longer added.
                        dialogLoader= CommonFunctions.LoadingPopup(getActivity());
						String encMsisdn = null;
						// Exactly one of plainMsisdn and encMsisdn is non-null when postSendOTP is
						// called.
						String plainMsisdn = msisdn;

						// For a masked number, the request carries the session's encrypted number
						// and no plain msisdn; the field keeps the number for the next resend.
						if (CommonFunctions.isMsisdnMasked(msisdn)){
							encMsisdn = session.getEncMsisdn();
							plainMsisdn = null;
						}

						LoginSDKRequestHelper.postSendOTP(getActivity(), plainMsisdn, encMsisdn,
								new Response.Listener<JSONObject>() {
			                        @Override
			                        public void onResponse(JSONObject response) {
			                        	dialogLoader.dismiss();
			                        	// An answer after the screen was left only closes the loader.
			                        	if (!isAdded()) {
			                        		return;
			                        	}
			                        	GsonBuilder gsonBuilder = new GsonBuilder();
	                        			Gson gson = gsonBuilder.create();

	                        			String responseStr = response.toString();
	                        			LogUtils.logD("<---response :postSendOTP" + responseStr + "<---");

	                        			// The reply is parsed into SendOTPResponse; a code of "0"
	                        			// (ignoring case) means a new code was sent.
	                        			SendOTPResponse sendOTPResponse = gson.fromJson(responseStr, SendOTPResponse.class);

			                        	if (sendOTPResponse.getCode().equalsIgnoreCase("0")){

											// Reverses what the timer's onFinish did: the inputs
											// show again and resend hides while the new countdown
											// runs.
											linearLayoutEditTexts.setVisibility(View.VISIBLE);
											buttonReSend.setVisibility(View.GONE);
			                        		// startTimer stores the new timer in countDownTimer,
			                        		// so onDestroyView cancels this one.
			                        		startTimer();
			                        	}else {
			                        		CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, sendOTPResponse.getMessage(), getActivity(), null);
			                        	}
			                        }
			                    },
			                    new Response.ErrorListener() {
			                        @Override
			                        public void onErrorResponse(VolleyError error) {
			                        	dialogLoader.dismiss();
			                        	if (!isAdded()) {
			                        		return;
			                        	}
			                        	CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, getString(R.string.loginServiceOnFailure), getActivity(), null);
			                        }
			                    }
			                );
					}
				});

		// The first countdown starts when the view is built, which also means countDownTimer is
		// set before onDestroyView can use it.
		startTimer();
	}

	/**
	 * Joins the four fields in order only when all of them are non-empty; for example
	 * "1","2","3","4" gives "1234", and if any field is empty the builder stays empty.
	 */
	private void verifyOtp() {
		StringBuilder stringBuilder = new StringBuilder();
		String otp1 = editTextOtp1.getText().toString();
		String otp2 = editTextOtp2.getText().toString();
		String otp3 = editTextOtp3.getText().toString();
		String otp4 = editTextOtp4.getText().toString();

		if (!TextUtils.isEmpty(otp1) && !TextUtils.isEmpty(otp2) && !TextUtils.isEmpty(otp3) && !TextUtils.isEmpty(otp4)){
			stringBuilder.append(otp1);
			stringBuilder.append(otp2);
			stringBuilder.append(otp3);
			stringBuilder.append(otp4);
		}
	}

	private void startTimer() {
		// Ticks run on the main thread, so the callbacks can change views directly.
		countDownTimer = new CountDownTimer(TIMER_LENGTH, TIMER_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				textViewTimer.setText(getFormattedTimeForTimer(millisUntilFinished));
			}

			@Override
			public void onFinish() {
				// Sets "00:00" explicitly because the last onTick may fire with some time still
				// left, which would leave "00:01" on screen.
				textViewTimer.setText(getFormattedTimeForTimer(0));
				// Expiry hides the code inputs and offers resend instead.
				linearLayoutEditTexts.setVisibility(View.GONE);
				buttonReSend.setVisibility(View.VISIBLE);
			}
		};
		countDownTimer.start();
	}

	@NonNull
	private String getFormattedTimeForTimer(long millisUntilFinished) {
		// Format as a duration, so the device's time zone offset must not apply
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return simpleDateFormat.format(new Date(millisUntilFinished));
	}



}
