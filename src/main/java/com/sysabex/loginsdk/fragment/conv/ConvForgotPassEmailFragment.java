/*
 * Asks for an email address, validates it, posts a send-password request, and tells the host
 * activity about success once the user closes the confirmation popup. onCreateView runs initViews,
 * setListeners and setUserUIValues in that order, since the last two use the views that the first
 * one finds. The dialogLoader field is shared: it holds the loading dialog while the request runs
 * and is then reassigned to the success popup, so that popup's button can dismiss it. The host
 * must be LoginSDKMainActivity, which initViews casts and uses as the listener.
 */
package com.sysabex.loginsdk.fragment.conv;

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
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.helper.LogUtils;
import com.sysabex.loginsdk.helper.LoginSDKFontEdittext;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.helper.LoginSDKRequestHelper;
import com.sysabex.loginsdk.helper.LoginSdkButton;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.sysabex.loginsdk.service.response.SendPasswordResponse;

import org.json.JSONObject;

public class ConvForgotPassEmailFragment extends BaseFragment {

    private ImageView imageViewHeaderLeft;
    private ImageView imageViewHeaderCenter;
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private LoginSDKFontTextView textViewHeader;
    private LoginSDKFontTextView textViewDescription;
    private LoginSDKSession session;
    private LoginSdkButton buttonContinue;
    private LoginSDKFontEdittext editTextEmail;

    /**
     * Set in initViews to the host activity; it is invoked only after a "0" reply and the user's
     * tap on the information popup.
     */
    private ForgotPassForEmailListener forgotPassForEmailListener;
    private Dialog dialogLoader;
    private LoginSDKMainActivity mActivity;
    /**
     * Property map keys for the hint, title and description; the button label key is passed inline
     * in setUserUIValues.
     */
    public static final String PM_KEY_HINT_EMAIL = "tr.requirepasswordpage.emailtext.hint";
    public static final String PM_KEY_TITLE = "tr.requirepasswordpage.gsm.title";
    public static final String PM_KEY_FORGOT_PASS_DESC = "tr.requirepasswordpage.gsm.description";
    /**
     * Raised once per successful request, after the popup is dismissed, rather than when the reply
     * arrives.
     */
    public interface ForgotPassForEmailListener{
        public void onSendPasswordSuccess();
    }

    public static ConvForgotPassEmailFragment newInstance() {
        // Empty bundle; nothing in this class reads it back.
        Bundle bundle = new Bundle();
        ConvForgotPassEmailFragment convForgotPassEmailFragment = new ConvForgotPassEmailFragment();
        convForgotPassEmailFragment.setArguments(bundle);
        return convForgotPassEmailFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_sdk_fragment_conv_forgotpass_email,container,false);
        initViews(view);
        setListeners();
        setUserUIValues();

        return view;
    }

    private void setUserUIValues(){
        textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
        textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_FORGOT_PASS_DESC));
        editTextEmail.setHint(CommonFunctions.getProperyMapValue(PM_KEY_HINT_EMAIL));
        buttonContinue.setText(CommonFunctions.getProperyMapValue("tr.requirepasswordpage.submit.button.title"));

        relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderTextBackgroundColor());
        textViewHeader.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());

        buttonContinue.setBackgroundDrawable(session.getPositiveButtonDrawable(getContext()));
    }


    private void setListeners(){
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPassword();
            }
        });

        imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Validation has two stages. Empty text shows the "missing" message and returns; otherwise
     * CommonFunctions.isValidEmail decides between posting the request and showing the "format"
     * message.
     */
    private void sendPassword(){
        String email = editTextEmail.getText().toString();
        if(TextUtils.isEmpty(email)){
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,CommonFunctions.getProperyMapValue("tr.email.validation.emailmissing"),getActivity(),null);
            return;
        }
        boolean emailValid = CommonFunctions.isValidEmail(email);
        if(emailValid){
            dialogLoader = CommonFunctions.LoadingPopup(getActivity());
            LoginSDKRequestHelper.postSendPassword(getActivity(),email,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Dismissed before parsing, so the loader closes whatever the reply code is.
                    dialogLoader.dismiss();
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    String responseStr = response.toString();
                    LogUtils.logD("<---response :postSendOTP"+ responseStr + "<---");
                    SendPasswordResponse sendPasswordResponse = gson.fromJson(responseStr,SendPasswordResponse.class);
                    // Code "0" means success; any other code shows the server's message as an
                    // error, and the listener is not called.
                    if (sendPasswordResponse.getCode().equalsIgnoreCase("0")) {
                        // Reassigning dialogLoader lets the popup's own click handler dismiss the
                        // popup before notifying the host; the loading dialog was already
                        // dismissed above.
                        dialogLoader  =  CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation,sendPasswordResponse.getMessage(),getActivity(),new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogLoader.dismiss();
                                forgotPassForEmailListener.onSendPasswordSuccess();
                            }
                        });
                    }else {
                        CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,sendPasswordResponse.getMessage(),getActivity(),null);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport failures show a fixed string resource instead of server
                            // text and never reach the listener.
                            dialogLoader.dismiss();
                            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,getString(R.string.loginServiceOnFailure),getActivity(),null);
                        }
                    });

        }else{
            CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError,CommonFunctions.getProperyMapValue("tr.email.validation.emailformaterror"),getActivity(),null);
        }
    }


    private void initViews(View view){

        session = LoginSDKSession.getSession();
        // Throws ClassCastException if hosted by another activity; the cast result then serves as
        // the success listener.
        mActivity = (LoginSDKMainActivity) getActivity();
        forgotPassForEmailListener = mActivity;
        imageViewHeaderLeft = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderLeft);
        relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) view.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        imageViewHeaderCenter = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderCenter);
        textViewHeader = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewHeader);
        textViewDescription = (LoginSDKFontTextView) view.findViewById(R.id.textViewDescription);
        editTextEmail = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextEmail);
        buttonContinue = (LoginSdkButton) view.findViewById(R.id.lsdkButtonContinue);
        imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_back);

    }

}
