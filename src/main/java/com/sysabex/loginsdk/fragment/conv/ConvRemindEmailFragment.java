/*
 * Tells the user the masked email address that was passed in when the fragment was created. The
 * address is shown as given, and the header, description and button texts come from the property
 * map. The continue button does nothing on its own and hands the action to the host activity
 * through RemindEmailListenrr. onCreateView must bind the views in initViews before
 * setDefultValues writes texts into them.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSdkButton;

public class ConvRemindEmailFragment extends BaseFragment {

	public static final String PM_KEY_TITLE = "tr.maskedmailpage.title";
    public static final String PM_KEY_REMINDEMAIL_DESC = "tr.maskedmailpage.description";
    public static final String PM_KEY_REMINDEMAIL_SUBMIT = "tr.maskedmailpage.return.button.title";

	/**
	 * The host activity has to implement this; initViews casts getActivity() to it.
	 */
	public interface RemindEmailListenrr{
		void onContinueClicked();
	}

	private RemindEmailListenrr remindEmailListenrr;
	/**
	 * Read from the arguments under KEY_INTENT_ITEM and shown as is, with no masking applied here.
	 */
	private String maskedEmail;

	private ImageView imageViewHeaderLeft;
	private ImageView imageViewHeaderCenter;
	private LinearLayout linearLayoutHeaderTextBg;
	private RelativeLayout relativeLayoutHeader;
	private LoginSDKFontTextView textViewDescription;
	private LoginSDKFontTextView textViewHeader;
	private LoginSDKFontTextView textViewEmail;
	private LoginSdkButton buttonContinue;
	private LoginSDKFontEdittext editTextGsmno;


	/**
	 * Stores the masked email under KEY_INTENT_ITEM, where initViews reads it back.
	 */
	public static ConvRemindEmailFragment newInstance(String maskedEmail) {

		Bundle args = new Bundle();
		args.putString(KEY_INTENT_ITEM, maskedEmail);

		ConvRemindEmailFragment fragment = new ConvRemindEmailFragment();
		fragment.setArguments(args);
		return fragment;
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_sdk_fragment_conv_remind_email, container, false);
		initViews(rootView);
		// Must follow initViews, because it writes into the views that initViews looks up; the
		// property-map title it sets replaces the resource title set there.
		setDefultValues();
		return rootView;
	}

	private void setDefultValues() {
		textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
		textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_REMINDEMAIL_DESC));
		buttonContinue.setText(CommonFunctions.getProperyMapValue(PM_KEY_REMINDEMAIL_SUBMIT));
	}


	private void initViews(View rootView) {
		// A host that does not implement RemindEmailListenrr makes this cast throw
		// ClassCastException while the view is being created.
		remindEmailListenrr = (RemindEmailListenrr) getActivity();
		// Null if the fragment was not built through newInstance, since no other path puts this
		// key in the bundle.
		maskedEmail = getArguments().getString(KEY_INTENT_ITEM);

		relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
		linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
		imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
		imageViewHeaderCenter = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderCenter);
		textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
		textViewEmail = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewEmail);
		textViewDescription = (LoginSDKFontTextView) rootView.findViewById(R.id.textViewDescription);
		editTextGsmno = (LoginSDKFontEdittext) rootView.findViewById(R.id.lsdkEditTextGsmNo);
		buttonContinue = (LoginSdkButton) rootView.findViewById(R.id.lsdkButtonContinue);


		imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_back);
		// Only the value shown until setDefultValues runs right after initViews.
		textViewHeader.setText(getString(R.string.lsdk_remind_email_title));


		/**
		 * Continue button clicked callback to be handle in activity
		 */
		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remindEmailListenrr.onContinueClicked();
			}
		});

		// The masked address is displayed without formatting.
		textViewEmail.setText(maskedEmail);

	}

}
