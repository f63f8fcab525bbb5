/*
 * Collects a phone number on a recovery screen and, once the number passes checks, hands it to the
 * host activity through ForgotEmailListener without making any network call itself. onCreateView
 * inflates the layout, lets initViews bind the views and click handlers, and then calls
 * setUserUIValues to fill texts from the property map and apply session colours. That order
 * matters because setUserUIValues uses the views that initViews finds. The host must be
 * LoginSDKMainActivity, since initViews casts getActivity() to it and uses it as the listener.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

public class ConvForgotEmailFragment extends BaseFragment{

    private ImageView imageViewHeaderCenter, imageViewHeaderLeft;
    private LoginSDKFontTextView textViewHeader,textViewEmail,textViewDescription;
    private LoginSDKFontEdittext editTextGsmNo;
    private LoginSdkButton buttonContinue;
    private LoginSDKSession session;
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private LoginSDKMainActivity mActivity;
    private ForgotEmailListener forgotEmailListener;

    /**
     * Property map keys, looked up through CommonFunctions.getProperyMapValue, for the title,
     * description, hint and button label.
     */
    public static final String PM_KEY_HINT_GSM = "tr.requirepasswordpage.gsmtext.hint";
    public static final String PM_KEY_SUBMIT_BUTTON_TEXT = "tr.requirepasswordpage.submit.button.title";
    public static final String PM_KEY_FORGOT_EMAIl_DESC = "tr.requirepasswordpage.email.description";
    public static final String PM_KEY_TITLE = "tr.requirepasswordpage.email.title";


    /**
     * Called only with a non-empty number that CommonFunctions.isMsisdnValid accepted.
     */
    public interface ForgotEmailListener{
        public void onGsmEntered(String gsmNo);
    }


    public ConvForgotEmailFragment(){

    }

    public static ConvForgotEmailFragment newInstance() {
        // An empty arguments bundle is attached; this class reads no arguments back.
        Bundle bundle = new Bundle();
        ConvForgotEmailFragment fragment = new ConvForgotEmailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_sdk_fragment_conv_forgotemail,container,false);
        initViews(view);
        setUserUIValues();
        return view;
    }


    /**
     * Must run after initViews, because every view field used here is null until then.
     */
    private void setUserUIValues(){
        textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
        textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_FORGOT_EMAIl_DESC));
        editTextGsmNo.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_GSM));
        buttonContinue.setText(CommonFunctions.getProperyMapValue(PM_KEY_SUBMIT_BUTTON_TEXT));

        relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderTextBackgroundColor());
        textViewHeader.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());

        buttonContinue.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));

    }

    private void initViews(View view){

        // Throws ClassCastException if the fragment is hosted by any other activity.
        mActivity = (LoginSDKMainActivity) getActivity();
        session = LoginSDKSession.getSession();

        forgotEmailListener = mActivity;

        editTextGsmNo = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextGsmNo);
        relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) view.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        imageViewHeaderLeft = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewHeaderCenter = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderCenter);
        textViewHeader = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewHeader);
        textViewEmail = (LoginSDKFontTextView) view.findViewById(R.id.textViewEmail);
        textViewDescription = (LoginSDKFontTextView) view.findViewById(R.id.textViewDescription);
        buttonContinue = (LoginSdkButton) view.findViewById(R.id.lsdkButtonContinue);
        imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_back);



        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msisdn = editTextGsmNo.getText().toString();
                // Empty input is checked before format validation so that a missing number and a
                // badly formatted one show different messages.
                if(TextUtils.isEmpty(msisdn)){
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,CommonFunctions.getProperyMapValue("tr.gsm.validation.gsmmissing"),getActivity(),null);
                    return;
                }
                boolean isMsisdnValid = CommonFunctions.isMsisdnValid(msisdn);
                if(isMsisdnValid){
                    forgotEmailListener.onGsmEntered(msisdn);
                }else{
                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,CommonFunctions.getProperyMapValue("tr.gsm.validation.gsmformaterror"),getActivity(),null);
                }
            }
        });

        imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon leaves navigation entirely to the activity's own back handling.
                getActivity().onBackPressed();
            }
        });

    }

}
