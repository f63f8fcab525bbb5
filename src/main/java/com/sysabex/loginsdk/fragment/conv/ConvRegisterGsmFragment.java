/*
 * Collects a phone number, checks it with CommonFunctions.isMsisdnValid, and posts it through
 * LoginSDKRequestHelper.postUpdateGsmNo. A loading popup stays up until Volley answers. On a
 * response whose code is "0", the hosting activity is told through UpdateGSMListener, with the
 * number in its normalized form. Any other outcome shows a one-button error popup and keeps the
 * screen open for another try. All visible texts except the back action come from the property
 * map, applied after the views are bound.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.service.response.UpdateGsmResponse;

import org.json.JSONObject;

public class ConvRegisterGsmFragment extends BaseFragment {


	/**
	 * Keys into the property map that setDefaultValues reads, so the screen's texts come from
	 * runtime configuration and not from string resources.
	 */
	public static final String PM_KEY_REQUIER_GSM_DESC = "tr.requireregisterpage.gsm.description";
    public static final String PM_KEY_HINT_GSM = "tr.requireregisterpage.gsmtext.hint";
    public static final String PM_KEY_REQUIRE_SUBMIT = "tr.requireregisterpage.submit.button.title";
    public static final String PM_KEY_TITLE = "tr.requireregisterpage.gsm.title";

	/**
	 * Implemented by the host activity; it receives the number without a leading 0 when the input
	 * had 11 digits.
	 */
	public interface UpdateGSMListener{
		void onGsmUpdated(String msisdnPlain);
	}

	private UpdateGSMListener updateGSMListener;

	private ImageView imageViewHeaderLeft;
	private ImageView imageViewHeaderCenter;
	private LinearLayout linearLayoutHeaderTextBg;
	private RelativeLayout relativeLayoutHeader;
	private LoginSDKFontTextView textViewDescription;
	private LoginSDKFontTextView textViewHeader;
	private LoginSDKFontTextView textViewEmail;
	private LoginSdkButton buttonContinue;
	private LoginSDKFontEdittext editTextGsmNo;
	private Dialog dialogLoader;

	private LoginSDKMainActivity mActivity;


	/**
	 * The arguments bundle is empty; this screen needs no input from its caller.
	 */
	public static ConvRegisterGsmFragment newInstance() {

		Bundle args = new Bundle();

		ConvRegisterGsmFragment fragment = new ConvRegisterGsmFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_registergsm, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		// The cast requires the host to be a LoginSDKMainActivity. Any other host throws
		// ClassCastException when the view is created.
		mActivity = (LoginSDKMainActivity) getActivity();
		// The host serves as the listener, so LoginSDKMainActivity has to implement
		// UpdateGSMListener for this assignment to compile.
		updateGSMListener = mActivity;
		editTextGsmNo = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextGsmNo);

		relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
		linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
		imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
		imageViewHeaderCenter = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderCenter);
		textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
		textViewEmail = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewEmail);
		textViewDescription = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewDescription);
		buttonContinue = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonContinue);

		imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// setDefaultValues runs later in this method and replaces this with the property-map
		// title, so the resource string shows only if that lookup gives nothing usable.
		textViewHeader.setText(getString(R.string.lsdk_register_gsm_title));

		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text goes on unchanged; validation and the leading-0 handling happen in
				// updateGsmNo.
				String gsmNo = editTextGsmNo.getText().toString();
				updateGsmNo(gsmNo);
			}
		});
		setDefaultValues();
	}

	private void setDefaultValues() {
		textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
		editTextGsmNo.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_GSM));
		textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_REQUIER_GSM_DESC));
		buttonContinue.setText(CommonFunctions.getProperyMapValue(PM_KEY_REQUIRE_SUBMIT));
	}

	/**
	 * Validates, normalizes, then posts; the three outcomes are success, server rejection and
	 * transport failure, and only success leaves the screen through the listener.
	 */
	private void updateGsmNo(String gsmNo) {
		// Only input that passes isMsisdnValid reaches the network; for example "01234567890"
		// becomes "1234567890" below, while a 10-digit "1234567890" passes unchanged.
		if (CommonFunctions.isMsisdnValid(gsmNo)) {
			// Drop the leading 0 of an 11-digit number, keeping the last 10 digits
			final String msisdn = gsmNo.length() == 11 && gsmNo.charAt(0) == '0'
					? gsmNo.substring(gsmNo.length() - 10, gsmNo.length()) : gsmNo;
			// The popup is created before the request, and each of the two Volley callbacks
			// dismisses it first thing.
			dialogLoader = CommonFunctions.LoadingPopup(getActivity());
			LoginSDKRequestHelper.postUpdateGsmNo(getActivity(), msisdn,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							dialogLoader.dismiss();
							GsonBuilder gsonBuilder = new GsonBuilder();
							Gson gson = gsonBuilder.create();

							String responseStr = response.toString();
							LogUtils.logD("<---response :postSendOTP" + responseStr + "<---");

							UpdateGsmResponse updateGsmResponse = gson.fromJson(
									responseStr, UpdateGsmResponse.class);

							// A code of "0", compared without regard to case, counts as success;
							// any other code is shown as an error.
							if (updateGsmResponse.getCode().equalsIgnoreCase("0")) {

								// Passes the normalized msisdn, not the text as typed, so the host
								// sees the same value that was sent.
								updateGSMListener.onGsmUpdated(msisdn);

							} else {
								// The message text comes from the server response; the entered
								// number stays in the field.
								CommonFunctions.showPopupOneButton(
										CommonFunctions.popupTypeError,
										updateGsmResponse.getMessage(),
										getActivity(), null);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dialogLoader.dismiss();
							// Transport errors get a fixed message from resources, not the Volley
							// error details.
							CommonFunctions.showPopupOneButton(
									CommonFunctions.popupTypeError,
									getString(R.string.loginServiceOnFailure),
									getActivity(), null);
						}
					});
		} else {
			// Invalid input never triggers a request; the error text is looked up in the property
			// map.
			CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,
					CommonFunctions.getProperyMapValue("tr.gsm.validation.gsmformaterror"), getActivity(), null);
		}
	}

}
