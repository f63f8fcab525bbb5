/*
 * Drives a four-box one-time-code screen for three flows, chosen by a type string stored in the
 * arguments: registration, retrieving a forgotten email, and a GSM number update. Creating the
 * view reads the arguments, wires the boxes and posts a send-code request for the flow. A
 * successful send reveals the boxes and starts a countdown; when the countdown runs out, the boxes
 * hide and a resend button appears. Once all four boxes hold text, editing the fourth box joins
 * them into one code and posts the flow's verify request. Results go to the hosting activity
 * through OtpListener, and server or network errors show as one-button popups.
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
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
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
import com.sysabex.loginsdk.service.response.VerifyOTPForEmailRetrieveResponse;
import com.sysabex.loginsdk.service.response.VerifyOTPRegisterResponse;
import com.sysabex.loginsdk.service.response.VerifyOTPResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The fragment instance outlives its views, so msisdn, type and countDownTimer keep their values
 * when the view is rebuilt, while initViews assigns the view fields again each time.
 */
public class ConvSendVerifyOtpFragment extends BaseFragment {

    /**
     * Flow selectors stored under KEY_TYPE. Both sendOtp and verifyOtp switch on them, so a new
     * flow needs a case in both switches, or it silently sends and verifies nothing.
     */
    private static final String TYPE_REGISTER = "register";
    private static final String TYPE_FORGOT_MAIL = "forgot_mail";
    private static final String TYPE_REGISTER_GSM = "register_gsm";

    /**
     * Argument keys written by the factories and read back in initViews and sendOtp.
     */
    private static final String KEY_MSISDN = "key.msisdn";
    private static final String KEY_TYPE = "type";

    /**
     * Property map keys for the texts that setUserUIValues fills in.
     */
    public static final String PM_KEY_TITLE = "tr.verifyotp.title";
    public static final String PM_KEY_VERIFY_DESC = "tr.verifyotp.description";
    public static final String PM_KEY_VERIFY_RESEND = "tr.verifyotp.resend.button.title";


    private final long TIMER_LENGTH = 120000;
    /**
     * Tick spacing of the countdown: onTick fires about once a second, so the timer text changes
     * each second.
     */
    private final long TIMER_INTERVAL = 1000;

    /**
     * Number shown on screen and posted with each send request. A masked argument is kept as is,
     * and an 11-digit argument starting with 0 loses that digit. sendOtp sets it to null whenever
     * the argument is masked.
     */
    private String msisdn;
    private String type;

    private LoginSDKMainActivity mActivity;
    private LoginSDKSession session;

    /**
     * Current error popup of a send step. Its own click handler reads this field to dismiss it, so
     * it must hold the result of the popup call.
     */
    private Dialog dialog;
    /**
     * Loading popup of the request in flight. Each request overwrites it, and a successful
     * register verify also reuses it for its information popup.
     */
    private Dialog dialogLoader;
    private ImageView imageViewHeaderLeft;
    private ImageView imageViewHeaderCenter;

    private LoginSDKFontEdittext editTextOtp1;
    private LoginSDKFontEdittext editTextOtp2;
    private LoginSDKFontEdittext editTextOtp3;
    private LoginSDKFontEdittext editTextOtp4;

    private LoginSdkButton buttonReSend;

    private LoginSDKFontTextView textViewHeader;
    private LoginSDKFontTextView textViewMsisdn;
    private LoginSDKFontTextView textViewDescription;
    private LoginSDKFontTextView textViewTimer;
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private LinearLayout linearLayoutEditTexts;
    private LinearLayout linearLOtpMain;

    /**
     * Countdown of the current code. startTimer creates it after each successful send; resend and
     * onDestroyView cancel it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set from the hosting activity in initViews; the assignment compiles only because
     * LoginSDKMainActivity implements this interface.
     */
    private OtpListener otpListener;

    /**
     * Host callbacks, made only after a verify request returns code 0. The forgot-mail flow passes
     * the masked email from the response. The register flow calls only after the user confirms an
     * information popup. The GSM flow passes the whole response.
     */
    public interface OtpListener {
        void onOtpVerifiedForForgotMail(String maskedMail);

        void onOtpVerifiedForRegister();

        void onOtpVerifiedForUpdateGsm(VerifyOTPRegisterResponse verifyOTPRegisterResponse);
    }

    /**
     * Each factory stores the flow type and the raw number in the arguments, and initViews and
     * sendOtp read them back. The fragment must therefore be built through a factory; with the
     * bare constructor, getArguments returns null there.
     */
    public static ConvSendVerifyOtpFragment newInstanceForRegister(String msisdn) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_REGISTER);
        bundle.putString(KEY_MSISDN, msisdn);
        ConvSendVerifyOtpFragment convSendVerifyOtpFragment = new ConvSendVerifyOtpFragment();
        convSendVerifyOtpFragment.setArguments(bundle);
        return convSendVerifyOtpFragment;
    }

    public static ConvSendVerifyOtpFragment newInstanceForForgotEmail(String msisdn) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_FORGOT_MAIL);
        bundle.putString(KEY_MSISDN, msisdn);
        ConvSendVerifyOtpFragment convSendVerifyOtpFragment = new ConvSendVerifyOtpFragment();
        convSendVerifyOtpFragment.setArguments(bundle);
        return convSendVerifyOtpFragment;
    }

    public static ConvSendVerifyOtpFragment newInstanceForRegisterGSM(String msisdn) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_REGISTER_GSM);
        bundle.putString(KEY_MSISDN, msisdn);
        ConvSendVerifyOtpFragment convSendVerifyOtpFragment = new ConvSendVerifyOtpFragment();
        convSendVerifyOtpFragment.setArguments(bundle);
        return convSendVerifyOtpFragment;
    }

    /**
     * The register flow, as newInstanceForRegister.
     */
    public static ConvSendVerifyOtpFragment newInstance(String msisdn) {

        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, TYPE_REGISTER);
        bundle.putString(KEY_MSISDN, msisdn);
        ConvSendVerifyOtpFragment convSendVerifyOtpFragment = new ConvSendVerifyOtpFragment();
        convSendVerifyOtpFragment.setArguments(bundle);
        return convSendVerifyOtpFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Order matters. initViews sets type, session, msisdn and the view fields that sendOtp and
        // setUserUIValues use. setUserUIValues runs last, so its property map title replaces the
        // string resource title that initViews put in the header.
        View rootView = inflater.inflate(R.layout.login_sdk_fragment_verifyotp, container, false);
        initViews(rootView);
        // The send request is asynchronous; the OTP panel and boxes appear only when its success
        // callback runs.
        sendOtp();
        setUserUIValues();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown belongs to these views; a new view sends and starts its own.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    //region setUserUIValues
    private void setUserUIValues() {

        // Texts come from the property map by key, and header colors come from the session
        // singleton; only the timer color is a fixed resource.
        textViewHeader.setText(CommonFunctions.getProperyMapValue(PM_KEY_TITLE));
        textViewDescription.setText(CommonFunctions.getProperyMapValue(PM_KEY_VERIFY_DESC));
        buttonReSend.setText(CommonFunctions.getProperyMapValue(PM_KEY_VERIFY_RESEND));

        relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderTextBackgroundColor());
        textViewHeader.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());
        textViewTimer.setTextColor(getResources().getColor(R.color.lsdk_defaultHeaderColor));
    }
    //endregion

    //region initViews
    private void initViews(View view) {

        // The cast requires the host to be a LoginSDKMainActivity; any other activity throws
        // ClassCastException here.
        mActivity = (LoginSDKMainActivity) getActivity();
        otpListener = mActivity;
        String tmpMsisdn = getArguments().getString(KEY_MSISDN);
        // Example: an argument of 01234567890 (11 characters, leading 0) becomes 1234567890, while
        // 1234567890 or a masked number is kept unchanged. A null or empty argument leaves msisdn
        // as it was.
        if (CommonFunctions.isMsisdnMasked(tmpMsisdn)) {
            msisdn = tmpMsisdn;
        } else {
            if (!TextUtils.isEmpty(tmpMsisdn)) {
                // Drop the leading 0 of an 11-digit number
                if (tmpMsisdn.length() == 11 && tmpMsisdn.charAt(0) == '0') {
                    msisdn = tmpMsisdn.substring(tmpMsisdn.length() - 10, tmpMsisdn.length());
                } else {
                    msisdn = tmpMsisdn;
                }
            }
        }
        // Read before sendOtp runs, because its switch needs a non-null type.
        type = getArguments().getString(KEY_TYPE);
        session = LoginSDKSession.getSession();
        linearLOtpMain = (LinearLayout) view.findViewById(R.id.linearLOtpMain);
        relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.lsdkRelativeLayoutHeader);
        buttonReSend = (LoginSdkButton) view.findViewById(R.id.lsdkButtonReSend);
        linearLayoutEditTexts = (LinearLayout) view.findViewById(R.id.lsdkLinearLayoutEditTexts);
        linearLayoutHeaderTextBg = (LinearLayout) view.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        imageViewHeaderLeft = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewHeaderCenter = (ImageView) view.findViewById(R.id.lsdkImageViewHeaderCenter);
        textViewHeader = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewHeader);
        textViewMsisdn = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewMsisdn);
        textViewDescription = (LoginSDKFontTextView) view.findViewById(R.id.lsdkDescription);
        textViewTimer = (LoginSDKFontTextView) view.findViewById(R.id.lsdkTextViewTimer);
        editTextOtp1 = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextOtp1);
        editTextOtp2 = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextOtp2);
        editTextOtp3 = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextOtp3);
        editTextOtp4 = (LoginSDKFontEdittext) view.findViewById(R.id.lsdkEditTextOtp4);
        // Placeholder title only; setUserUIValues overwrites it during the same onCreateView.
        textViewHeader.setText(getString(R.string.lsdk_send_otp_title));
        // Set before sendOtp, which may set msisdn to null for a masked argument; this order keeps
        // the masked number on screen.
        textViewMsisdn.setText(msisdn);
        //    Open keyboard
        editTextOtp1.requestFocus();


        imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_back);
        // Boxes one to three each get a watcher that holds the next box. The fourth box has its
        // own watcher, which starts verification.
        editTextOtp1.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp2, 1));
        editTextOtp2.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp3, 1));
        editTextOtp3.addTextChangedListener(new FocusToViewTextWatcher(editTextOtp4, 1));
        editTextOtp4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including deletions and the clears done by resend.
                // verifyOtp returns early while any box is empty, so only a change that leaves all
                // four boxes filled sends a request.
                verifyOtp();
            }
        });

        buttonReSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on a successful send having created countDownTimer. The old timer is
                // cancelled so its onFinish cannot hide the boxes while the new code's countdown
                // runs. Clearing box four triggers its watcher, which finds empty boxes and sends
                // nothing.
                countDownTimer.cancel();
                editTextOtp1.getText().clear();
                editTextOtp2.getText().clear();
                editTextOtp3.getText().clear();
                editTextOtp4.getText().clear();
                sendOtp();
            }
        });

        imageViewHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow leaves the screen the same way as the system back key.
                getActivity().onBackPressed();
            }
        });
    }
    //endregion

    //region sendOtp
    private void sendOtp() {

        // Stays null for an unmasked number, so the register request then carries only msisdn.
        String encMsisdn = null;

        // For a masked number, the encrypted number from the session is sent instead and msisdn is
        // cleared. Only the register flow passes encMsisdn on. The arguments keep the masked
        // number for a resend.
        if (CommonFunctions.isMsisdnMasked(getArguments().getString(KEY_MSISDN))) {
            encMsisdn = session.getEncMsisdn();
            msisdn = null;
        }

        // Precondition: type is non-null. A switch on a null String throws NullPointerException;
        // every factory stores a type. Unknown types fall through and send nothing.
        switch (type) {

            case TYPE_REGISTER:
                sendOtpForRegister(encMsisdn);
                break;
            case TYPE_FORGOT_MAIL:
                sendOtpForForgotMail();
                break;
            case TYPE_REGISTER_GSM:
                sendOtpForGsmUpdate();
                break;
            default:
                break;
        }
    }
    //endregion

    //region sendOtpForRegister
    private void sendOtpForRegister(final String encMsisdn) {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // Success is code "0", compared case-insensitively. It shows the white OTP panel and the
        // boxes, hides resend and starts a fresh countdown. Any other code shows the server
        // message and goes back once the user confirms.
        LoginSDKRequestHelper.postSendOTPForRegister(getActivity(), msisdn, encMsisdn, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :sendOtpForRegister" + jsonOutput + "<---");
                // Parsed with a default Gson into the send response type; only its code and
                // message are read.
                SendOTPResponse sendOTPResponse = gson.fromJson(jsonOutput, SendOTPResponse.class);

                if (sendOTPResponse.getCode().equalsIgnoreCase("0")) {

                    linearLOtpMain.setVisibility(View.VISIBLE);
                    linearLOtpMain.setBackgroundResource(R.color.lsdk_white);
                    linearLayoutEditTexts.setVisibility(View.VISIBLE);
                    buttonReSend.setVisibility(View.GONE);
                    startTimer();

                } else {
                    dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, sendOTPResponse.getMessage(), getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Going back leaves a screen whose code was never sent, so nothing
                            // could be verified there.
                            mActivity.onBackPressed();
                        }
                    });
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failure: dismiss the loader, show the generic failure text,
                // and on confirm go back, the same as a rejected send. An answer that comes after
                // the screen was left only closes the loader, in every callback here.
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mActivity.onBackPressed();
                    }
                });
            }
        });
    }
    //endregion

    //region sendOtpForForgotMail
    private void sendOtpForForgotMail() {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // Same handling as the register send, but only msisdn is posted, and for a masked argument
        // msisdn is null at this point.
        LoginSDKRequestHelper.postSendOTPForForgotEmail(getActivity(), msisdn, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :sendOtpForForgotMail" + jsonOutput + "<---");
                SendOTPResponse sendOTPResponse = gson.fromJson(jsonOutput, SendOTPResponse.class);

                if (sendOTPResponse.getCode().equalsIgnoreCase("0")) {

                    linearLOtpMain.setVisibility(View.VISIBLE);
                    linearLOtpMain.setBackgroundResource(R.color.lsdk_white);
                    linearLayoutEditTexts.setVisibility(View.VISIBLE);
                    buttonReSend.setVisibility(View.GONE);
                    startTimer();

                } else {
                    dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, sendOTPResponse.getMessage(), getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            mActivity.onBackPressed();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mActivity.onBackPressed();
                    }
                });
            }
        });
    }
    //endregion

    //region sendOtpForGsmUpdate
    private void sendOtpForGsmUpdate() {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // Same success and failure handling as the other send steps, also posting only msisdn.
        LoginSDKRequestHelper.postSendOTPForUpdateGsm(getActivity(), msisdn, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :sendOtpForGsmUpdate" + jsonOutput + "<---");
                SendOTPResponse sendOTPResponse = gson.fromJson(jsonOutput, SendOTPResponse.class);

                if (sendOTPResponse.getCode().equalsIgnoreCase("0")) {

                    linearLOtpMain.setVisibility(View.VISIBLE);
                    linearLOtpMain.setBackgroundResource(R.color.lsdk_white);
                    linearLayoutEditTexts.setVisibility(View.VISIBLE);
                    buttonReSend.setVisibility(View.GONE);
                    startTimer();

                } else {
                    dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, sendOTPResponse.getMessage(), getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            mActivity.onBackPressed();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                dialog = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        mActivity.onBackPressed();
                    }
                });
            }
        });
    }
    //endregion

    //region verifyOtp
    private void verifyOtp() {

        // Joins the four boxes in order; for example, boxes holding 1, 2, 3 and 4 give 1234. Only
        // emptiness is checked here, not length, so the code is whatever the boxes hold.
        StringBuilder otpStringBuilder = new StringBuilder();

        String otp1 = editTextOtp1.getText().toString();
        String otp2 = editTextOtp2.getText().toString();
        String otp3 = editTextOtp3.getText().toString();
        String otp4 = editTextOtp4.getText().toString();

        if (!TextUtils.isEmpty(otp1) && !TextUtils.isEmpty(otp2) && !TextUtils.isEmpty(otp3) && !TextUtils.isEmpty(otp4)) {

            otpStringBuilder.append(otp1);
            otpStringBuilder.append(otp2);
            otpStringBuilder.append(otp3);
            otpStringBuilder.append(otp4);

        } else {

            // Some box is empty: no request and no message, so the user simply keeps typing.
            return;
        }

        // Same type switch as sendOtp, so each flow verifies through its own request.
        switch (type) {

            case TYPE_REGISTER:
                verifyOtpForRegister(otpStringBuilder);
                break;
            case TYPE_FORGOT_MAIL:
                verifyOtpForForgotMail(otpStringBuilder);
                break;
            case TYPE_REGISTER_GSM:
                verifyOtpForGsmUpdate(otpStringBuilder);
                break;
            default:
                break;
        }
    }
    //endregion

    //region verifyOtpForForgotMail
    private void verifyOtpForForgotMail(StringBuilder otpStringBuilder) {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // Only the typed code is posted here. On code 0 the masked email goes to the host.
        // Otherwise a popup with no click handler shows the message, the screen stays and the
        // boxes keep their digits, so editing the fourth box retries.
        LoginSDKRequestHelper.postVerifyOTPForForgotMail(getActivity(), otpStringBuilder.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :verifyOtpForForgotMail" + jsonOutput + "<---");
                VerifyOTPForEmailRetrieveResponse verifyOTPResponse = gson.fromJson(jsonOutput, VerifyOTPForEmailRetrieveResponse.class);

                if (verifyOTPResponse.getCode().equalsIgnoreCase("0")) {

                    otpListener.onOtpVerifiedForForgotMail(verifyOTPResponse.getMaskedEmail());

                } else {

                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, verifyOTPResponse.getMessage(), getActivity(), null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), null);
            }
        });
    }
    //endregion

    //region verifyOtpForGsmUpdate
    private void verifyOtpForGsmUpdate(StringBuilder otpStringBuilder) {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // On code 0 the whole parsed response goes to the host for the GSM update; failures behave
        // as in the forgot-mail verify.
        LoginSDKRequestHelper.postVerifyOTPForUpdateGsm(getActivity(), otpStringBuilder.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :verifyOtpForGsmUpdate" + jsonOutput + "<---");
                VerifyOTPRegisterResponse verifyOTPResponse = gson.fromJson(jsonOutput, VerifyOTPRegisterResponse.class);

                if (verifyOTPResponse.getCode().equalsIgnoreCase("0")) {

                    otpListener.onOtpVerifiedForUpdateGsm(verifyOTPResponse);

                } else {

                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, verifyOTPResponse.getMessage(), getActivity(), null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), null);
            }
        });
    }
    //endregion

    //region verifyOtpForRegister
    private void verifyOtpForRegister(StringBuilder otpStringBuilder) {

        dialogLoader = CommonFunctions.LoadingPopup(getActivity());
        // Unlike the other flows, success waits for the user: an information popup shows the
        // server message, and the host is told only from its button.
        LoginSDKRequestHelper.postVerifyOTPForRegister(getActivity(), otpStringBuilder.toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                String jsonOutput = response.toString();
                LogUtils.logD("<---response :verifyOtpForRegister" + jsonOutput + "<---");
                VerifyOTPResponse verifyOTPResponse = gson.fromJson(jsonOutput, VerifyOTPResponse.class);

                if (verifyOTPResponse.getCode().equalsIgnoreCase("0")) {// SUCCESS

                    // Stored in dialogLoader so its click handler can close it before notifying
                    // the host.
                    dialogLoader = CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeInformation, verifyOTPResponse.getMessage(), getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogLoader.dismiss();
                            otpListener.onOtpVerifiedForRegister();
                        }
                    });

                } else {

                    CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, verifyOTPResponse.getMessage(), getActivity(), null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialogLoader.dismiss();
                if (!isAdded()) {
                    return;
                }
                CommonFunctions.showPopupOneButton(CommonFunctions.popupTypeError, ConvSendVerifyOtpFragment.this.getString(R.string.loginServiceOnFailure), getActivity(), null);
            }
        });
    }
    //endregion

    //region startTimer
    private void startTimer() {

        // The value is read as whole seconds. Long.valueOf throws NumberFormatException for
        // anything that is not a plain integer, so the configured period must be digits only.
        String time = CommonFunctions.getProperyMapValue("otp.period");
        Long otpPeriod = 0l;
        // The key itself comes back when the property is missing; default to 180 seconds
        if ("otp.period".equals(time)) {
            otpPeriod = 180l;
        } else {
            otpPeriod = Long.valueOf(time);
        }


        // Example: an otp.period of 90 gives 90000 ms with ticks every 1000 ms, so the text counts
        // down from about 01:30. The default of 180 starts at about 03:00.
        countDownTimer = new CountDownTimer(otpPeriod * 1000, TIMER_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                textViewTimer.setText(getFormattedTimeForTimer(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // A last tick at zero is not guaranteed, so the text is set to 00:00 here. The
                // expired code can no longer be typed, and resend becomes the only way forward.
                textViewTimer.setText(getFormattedTimeForTimer(0));
                linearLayoutEditTexts.setVisibility(View.GONE);
                buttonReSend.setVisibility(View.VISIBLE);
            }

        }.start();
    }
    //endregion

    //region getFormattedTimeForTimer
    @NonNull
    private String getFormattedTimeForTimer(long millis) {

        // Formats the milliseconds as minutes and seconds of a Date at that epoch offset; UTC
        // keeps any local zone offset out of the minutes. Example: 125000 ms gives 02:05. Minutes
        // wrap every hour, so 3600000 ms shows 00:00, and periods must stay under an hour to read
        // correctly.
        final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date resultdate = new Date(millis);
        return sdf.format(resultdate);
    }
    //endregion

}
