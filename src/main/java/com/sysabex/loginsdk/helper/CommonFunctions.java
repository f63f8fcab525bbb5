/*
 * Static helpers shared by the login screens: debug-gated logging, toasts and styled dialogs,
 * network and carrier checks, keyboard and alpha handling, cookie, MD5 and hash utilities,
 * text-encoding repair, input validation and device identity. Several helpers read the
 * LoginSDKSession singleton for colors, localized property text and the unique id, so their output
 * depends on what that session holds. isProcessPaid combines the carrier check with the connection
 * check. fixEncoding relies on validUTF8 to decide whether to re-decode. showPopupOneButton
 * matches its popup type against the three public type strings declared at the top.
 */
package com.sysabex.loginsdk.helper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Description: common functions commonly used by SDK is collected.
 */

public class CommonFunctions {

    /**
     * Popup type keys are matched case-insensitively by showPopupOneButton; any other value leaves
     * the dialog's icon and title as the layout defines them.
     */
    public static String popupTypeError = "Error";
    public static String popupTypePositive = "Postive";
    public static String popupTypeInformation = "Information";


    /**
     * Output goes to logcat under CommonVariables.TAG only while CommonVariables.DEBUG_MODE is on,
     * so these calls are silent otherwise.
     */
    public static void Log_i_LoginSDK(String i){
        if(CommonVariables.DEBUG_MODE){
            Log.i(CommonVariables.TAG, i);
        }
    }

    public static void Log_e_LoginSDK(String e){
        if(CommonVariables.DEBUG_MODE){
            Log.e(CommonVariables.TAG, e);
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the calling app's own ApplicationInfo; if the package lookup
     * fails, appInfo stays null and the result is false.
     */
    public static boolean isDebuggable(Context context){
        boolean debuggable = false;
        PackageManager pacMan = context.getPackageManager();
        String pacName = context.getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pacMan.getApplicationInfo(pacName,0);
        } catch (PackageManager.NameNotFoundException e) {
            Log_e_LoginSDK("NameNotFoundException: isDebuggable - Could not find package");
            e.printStackTrace();
        }
        if(appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debuggable = true;
        }

        return debuggable;
    }

    /**
     * Only plain spaces are removed, so "0532 123 45 67" becomes "05321234567"; tabs and dashes
     * stay, and a null argument throws.
     */
    public static String numberSpaceRemover(String phoneNumber){
        return phoneNumber.replaceAll(" ", "");
    }

    public static void showToastMessageFailure(Context context, String errorCode, String errorMessage){
        Toast.makeText(context, CommonFunctions.getStringFromXml(context, "serviceOnFailure"), Toast.LENGTH_LONG).show();
    }

    public static void showToastMessageFailure(Context context){
        Toast.makeText(context, CommonFunctions.getStringFromXml(context, "serviceOnFailure"), Toast.LENGTH_LONG).show();
    }

    public static void showToastMessageSuccessError(Context context, String errorCode, String errorMessage){
        // Shows the code and the message on separate lines of a long toast.
        Toast.makeText(context, "ERROR CODE \n code: "+errorCode+"\n message:  "+errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Scales by the display density; for example 10 dip at density 2.0 gives 20 px, and the cast
     * truncates any fraction.
     */
    public static int convertDipToPx(int dip, Resources resource){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resource.getDisplayMetrics());
    }

    /**
     * Looks up a string resource by name at runtime in the calling app's package; a null context
     * returns the empty string without a lookup.
     */
    public static String getStringFromXml(Context context, String value){
        String stringValue = "";
        if (context!=null) {
            int resId = context.getResources().getIdentifier(value, "string", context.getPackageName());
            stringValue = context.getString(resId);
        }

        return stringValue;
    }

    /**
     * True only when an active network exists and reports itself both available and connected; the
     * active network is fetched anew for each test.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean connectionIsWifi(Context context){
        return !connectionIs3G(context);
    }

    /**
     * The result is true only when Wi-Fi is neither connected nor connecting while mobile is
     * connected or connecting.
     */
    public static boolean connectionIs3G(Context context){
        boolean is3g = false;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //mobile
        if(conMan!=null && conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null && conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()!=null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()!=null) {
            NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if(wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING && (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING))
                is3g = true;
        }

        return is3g;
    }


    /**
     * Focus is cleared first, then the soft keyboard is hidden using the field's window token;
     * HIDE_NOT_ALWAYS keeps a keyboard that was shown forcibly.
     */
    public static void clearfocusAndHideKeyboard(Context context, EditText editText){
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideKeyboard(Activity activity){
        // Changes the window's soft input mode rather than hiding the keyboard directly, so it
        // acts through the window's input state.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @SuppressLint("NewApi")
    public static void setAlpha(View view, float alpha) {
        // Before Honeycomb View.setAlpha is not available, so a zero-length AlphaAnimation with
        // fill-after holds the alpha instead; a later animation started on the view replaces it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnim=new AlphaAnimation(alpha,alpha);
            alphaAnim.setDuration(0);
            alphaAnim.setFillAfter(true);// Tell it to persist after the animation ends
            //add this so..new transperency is not overwitten on next animation
            view.startAnimation(alphaAnim);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static boolean carrierIsSysabex(Context context){
        boolean isSysabex = false;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The operator code begins with a three-digit country code followed by the network code;
        // the first five characters are split 3 and 2, so "28601..." yields "286" and "01".
        String netWorkOperatorName = telManager.getNetworkOperatorName();
        String mcc_mnc1 = telManager.getNetworkOperator();

        Log_i_LoginSDK("networkOperator: "+mcc_mnc1);
        Log_i_LoginSDK("netWorkOperatorName: "+netWorkOperatorName);

        if(mcc_mnc1 != null && netWorkOperatorName != null && mcc_mnc1 != null && mcc_mnc1.length()>=5){
            String mcc = mcc_mnc1.substring(0, 3);
            String mnc = mcc_mnc1.substring(3, 5);

            // The name, country code and network code must all match, the name ignoring case; a
            // code shorter than five characters or a null value leaves the result false.
            if(netWorkOperatorName.equalsIgnoreCase("sysabex") && mcc.equalsIgnoreCase("286") && mnc.equalsIgnoreCase("01"))
                isSysabex = true;
            else
                isSysabex = false;
        }
        return isSysabex;
    }

    /**
     * True only on the matching carrier while mobile data, not Wi-Fi, carries the connection as
     * judged by connectionIs3G.
     */
    public static boolean isProcessPaid(Context context){
        return (carrierIsSysabex(context) && connectionIs3G(context));
    }

    public static String getCookie(String siteName,String CookieName){
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        // A site without cookies has none to search.
        if (cookies == null)
            return null;
        String[] temp = cookies.split("[;]");
        // When several entries contain the name, the last one wins; no match returns null. The
        // value is all after the first '=', empty when nothing follows it.
        for (String ar : temp){
            if(ar.contains(CookieName)){
                String[] temp1 = ar.split("[=]", 2);
                CookieValue = temp1.length > 1 ? temp1[1] : "";
            }
        }
        return CookieValue;
    }
    /**
     * Each digest byte is masked to 0..255 and ORed with 0x100 so toHexString always gives three
     * digits, then the leading 1 is cut; for example 0x0A becomes "10a" and then "0a". Input bytes
     * use the platform default charset, and the result is null if MD5 is unavailable.
     */
    public static String getMd5String(String text) {
        String value = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            value = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return value;
    }

    public static Dialog showPopupOneButton(String popupType, String messsage, Context context, final View.OnClickListener actionPositive){
        // Built non-cancelable, so the button is the only way to close it.
        final Dialog common_one_button_popup = new Dialog(context);
        common_one_button_popup.setCancelable(false);
        common_one_button_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        common_one_button_popup.setContentView(R.layout.login_sdk_popup_one_button);
        common_one_button_popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imageViewCommonPopupType = (ImageView) common_one_button_popup.findViewById(R.id.imageViewCommonPopupType);
        LoginSDKFontTextView textViewCommonPopupType = (LoginSDKFontTextView) common_one_button_popup.findViewById(R.id.loginSdkCommonPopupType);
        LoginSDKFontTextView textViewCommonPopupInfo = (LoginSDKFontTextView) common_one_button_popup.findViewById(R.id.loginSdkCommonPopupInfo);
        LoginSDKFontTextView buttonCommonPopup = (LoginSDKFontTextView) common_one_button_popup.findViewById(R.id.buttonCommonPopup);

        buttonCommonPopup.setBackgroundDrawable(LoginSDKSession.getSession().getPositiveButtonDrawable(context));
        buttonCommonPopup.setTextColor(LoginSDKSession.getSession().getPositiveButtonTextColor());

        // The error title comes from the session's property map, while the other two titles come
        // from string resources.
        if(popupTypeError.equalsIgnoreCase(popupType)){
            imageViewCommonPopupType.setImageResource(R.drawable.lsdk_icon_error);
            textViewCommonPopupType.setText(getProperyMapValue("tr.alert.error.title"));
        }else if(popupTypePositive.equalsIgnoreCase(popupType)){
            imageViewCommonPopupType.setImageResource(R.drawable.lsdk_icon_positive);
            textViewCommonPopupType.setText(CommonFunctions.getStringFromXml(context, "commonPopupHeaderPositive"));
        }else if(popupTypeInformation.equalsIgnoreCase(popupType)){
            imageViewCommonPopupType.setImageResource(R.drawable.lsdk_icon_info);
            textViewCommonPopupType.setText(CommonFunctions.getStringFromXml(context, "commonPopupHeaderInfo"));
        }

        textViewCommonPopupInfo.setText(messsage);

        textViewCommonPopupInfo.setTextColor(LoginSDKSession.getSession().getPageTextColor());
        buttonCommonPopup.setText(getProperyMapValue("tr.common.ok"));
        // Without a listener the button just dismisses; a supplied listener replaces that
        // behaviour, so it must dismiss the returned Dialog itself if the popup should close.
        if(actionPositive == null){
            buttonCommonPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    common_one_button_popup.dismiss();
                }
            });
        }
        else{
            buttonCommonPopup.setOnClickListener(actionPositive);
        }
        common_one_button_popup.show();
        return common_one_button_popup;
    }

    /**
     * Shows a non-cancelable dialog with an endlessly rotating image and returns it; back presses
     * and outside touches do not close it, so the caller must dismiss the returned Dialog.
     */
    public static Dialog LoadingPopup(Context context){
        Dialog common_progress_popup = new Dialog(context);
        common_progress_popup.setCancelable(false);
        common_progress_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        common_progress_popup.setContentView(R.layout.login_sdk_progress_loader);
        common_progress_popup.setCanceledOnTouchOutside(false);
        ImageView imageViewCustomDialogCircle = (ImageView) common_progress_popup.findViewById(R.id.imageViewCustomDialogCircle);
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely);
        imageViewCustomDialogCircle.startAnimation(rotation);
        common_progress_popup.show();
        return common_progress_popup;
    }

    public static void deleteRememberMeParams(){

    }

    public static void deleteAccountParams(){

    }

    /**
     * Encodes the text to ISO-8859-3 bytes and, if those bytes form valid UTF-8, decodes them as
     * UTF-8, so UTF-8 bytes that had been read as ISO-8859-3 characters become the intended
     * characters. Plain ASCII comes back unchanged, and invalid UTF-8 or an unsupported charset
     * returns the input.
     */
    public static String fixEncoding(String in){
        String out = in;
        try {
            byte ptext[] = in.getBytes("ISO-8859-3");
            if(validUTF8(ptext)){
                out = new String(ptext, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }
        return out;
    }

    /**
     * Scans byte by byte after skipping a leading byte-order mark; each lead byte sets how many
     * continuation bytes follow (110xxxxx one, 1110xxxx two, 11110xxx three), and each must match
     * 10xxxxxx. For example 0xC3 0xA9 passes, while 0xC3 alone fails because the sequence runs
     * past the end.
     */
    public static boolean validUTF8(byte[] input) {
        int i = 0;
        // Check for BOM
        if (input.length >= 3 && (input[0] & 0xFF) == 0xEF
                && (input[1] & 0xFF) == 0xBB & (input[2] & 0xFF) == 0xBF) {
            i = 3;
        }

        int end;
        for (int j = input.length; i < j; ++i) {
            // The byte is sign-extended into an int, but every mask tests only the low eight bits,
            // so the checks see the original bit pattern.
            int octet = input[i];
            if ((octet & 0x80) == 0) {
                continue; // ASCII
            }

            // Check for UTF-8 leading byte
            if ((octet & 0xE0) == 0xC0) {
                end = i + 1;
            } else if ((octet & 0xF0) == 0xE0) {
                end = i + 2;
            } else if ((octet & 0xF8) == 0xF0) {
                end = i + 3;
            } else {
                // A stray continuation byte, or a lead byte starting with five one-bits, is
                // rejected.
                return false;
            }

            while (i < end) {
                i++;
                if (i >= j) {
                    // Sequence cut off at the end of the input
                    return false;
                }
                octet = input[i];
                if ((octet & 0xC0) != 0x80) {
                    // Not a valid trailing byte
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidPhoneNumber(String phoneNumber){
        return Patterns.PHONE.matcher(phoneNumber).matches();
    }
    public static final boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    public static boolean isMsisdnMasked(String msisdn)
    {
        return msisdn.contains("*");
    }
    /**
     * Requires 10 or 11 characters, an 11-character number must start with '0', and the text must
     * match the platform phone pattern; for example "05321234567" passes while "15321234567" fails
     * the leading-zero rule.
     */
    public static boolean isMsisdnValid(String msisdn) {
        return ((!TextUtils.isEmpty(msisdn)) &&
                (msisdn.length()>=10 && msisdn.length()<=11) &&
                (msisdn.length()!=11 || msisdn.charAt(0) == '0') &&
                Patterns.PHONE.matcher(msisdn).matches());
    }
    /**
     * A missing key returns the key itself, so the UI shows text such as "tr.common.ok" rather
     * than null.
     */
    public static String getProperyMapValue(String property){
        Map<String, String> propertiesMap = LoginSDKSession.getSession().getPropertiesMap();
        if(propertiesMap.containsKey(property))
            return propertiesMap.get(property);
        else
            return property;
    }

    /**
     * Returns the name of the last account of the checked type whose name matches the email
     * pattern; without the GET_ACCOUNTS permission or any match it returns null.
     */
    public static String getUserEmailAddress(Context context){
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        if(isAppHasPermission(context,Manifest.permission.GET_ACCOUNTS )) {
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    if (emailPattern.matcher(account.name).matches()) {
                        possibleEmail = account.name;
                    }
                }
            }
        }
        return possibleEmail;
    }

    private static boolean isAppHasPermission(Context context, String permission){
        // Passes when either the calling process or this app holds the permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }



    /*
        64-bit string hash; null or empty strings give 0
     */
    public static long hashCodeLong(String string)
    {
        // Starts at 1 and folds in each char as hash = 63 * hash + c, wrapping on overflow; "ab"
        // gives 63*1+97 = 160, then 63*160+98 = 10178.
        long hash = 1;
        if(string != null && string.length()>0) {
            for (int i = 0; i < string.length(); i++) {
                hash = 63 * hash + string.charAt(i);
            }
        } else {
            hash = 0;
        }
        return hash;
    }

    /**
     * Before Android M the id joins ANDROID_ID with a UUID whose high 64 bits are hashCodeLong of
     * ANDROID_ID and whose low 64 bits are the device id hash shifted into the upper half, ORed
     * with the SIM serial hash. From M on the id is ANDROID_ID alone. Either way it is stored in
     * the session, and a null source value becomes the text "null" through string concatenation.
     */
    public static void generateAndSetUniqueId(Context context){
        String uniqueId = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, tmSerial, androidId;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            UUID deviceUuid = new UUID(hashCodeLong(androidId), ((long) tmDevice.hashCode() << 32)
                    | tmSerial.hashCode());
            uniqueId = (androidId + "-" + deviceUuid.toString());
        } else {
            final String androidId = "" + android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            uniqueId = androidId;
        }
        LoginSDKSession.getSession().setUniqueId(uniqueId);
    }
}
