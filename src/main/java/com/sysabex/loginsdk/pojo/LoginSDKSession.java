/*
 * Holds one process-wide set of login settings and state that the SDK reads: environment and app
 * identifiers, tokens and session values from the backend, error details, UI flags, and theme
 * colors, drawables and a font path. getSession creates the single instance lazily on its first
 * call and returns that same instance afterwards, so readers that go through it share the same
 * values. clearAppSpecificData wipes the per-login values while keeping configuration and theming.
 * The three background getters turn a stored drawable or color into a fresh Drawable on each call,
 * falling back to bundled resources.
 */
package com.sysabex.loginsdk.pojo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.helper.DrawableHelper;
import com.sysabex.loginsdk.helper.LoginSdk;

import java.util.HashMap;
import java.util.Map;

public class LoginSDKSession {

    /**
     * These defaults apply to the instance getSession creates; a host that never calls setUxType
     * or setEnv gets "1" and the test environment key.
     */
    private String uxType = "1";

    private  String env = LoginSdk.KEY_ENV_TEST;
    private String appId;
    private String dll;
    private String authToken;
    private String loginForce;
    private String chainId;

    private Drawable positiveButtonDrawable;
    /**
     * Int fields default to 0 until set. The drawable getters below treat 0 as no custom color,
     * and use a drawable the host set before any color.
     */
    private int positiveButtonColor;
    private int positiveButtonTextColor;
    private int negativeButtonTextColor;
    private Drawable negativeButtonDrawable;
    private int negativeButtonColor;
    private int hintTextColor;
    private Drawable inputBackgroundColorDrawable;
    private int inputBackgroungColor;
    private int pageBackgroundColor;
    private int pageTextColor;

    private int headerBackgroundColor;
    private int headerTextBackgroundColor;
    private String headerTitle;

    private int headerTextColor;

    /**
     * Boolean wrappers stay null until set, so a caller that unboxes a getter result to boolean
     * before any set gets a NullPointerException.
     */
    private Boolean isRememberMeChecked;
    private Boolean showNonSysabexInfo;
    private Boolean showCaptcha;
    private Boolean showCaptchaChangePass;
    private String maskedMsisdn;
    private String errorMessage;
    private String errorCode;
    private String sessionId;

    /**
     * Ints that stay 0 until the host sets them; this class only stores and returns them.
     */
    private int exitButtonDrawable;
    private int backButtonDrawable;
    private int checkedCheckBoxButtonDrawable;
    private int uncheckedCheckBoxButtonDrawable;
    private int captchaButtonDrawable;
    private int sysabexLogoDrawable;

    private String uniqueId;
    private String freeText;
    /**
     * May stay null; getPropertiesMap hides that from callers.
     */
    private Map<String, String> propertiesMap;

    private Boolean skip3gRememberMeScreen;
    private String hidePreloader;
    private String typefacePath;

    private String isDirectLogin;

    private String encMsisdn;

    /**
     * Unlike authToken, this value and the remember-me token below survive clearAppSpecificData.
     */
    private String clientSecretFromBackend;

    private String rememberMeTokenFromBackend;

    /**
     * The one shared instance, assigned only by getSession; being static, it lives as long as the
     * loaded class.
     */
    private static LoginSDKSession sessionVariable;

    /**
     * The first call builds the instance and later calls return it, so defaults are applied once
     * and set values persist until changed.
     */
    public static LoginSDKSession getSession() {

        if(sessionVariable == null){
            sessionVariable = new LoginSDKSession();
        }

        return sessionVariable;
    }

    /**
     * Writes through the static instance, so getSession must have run first or this throws
     * NullPointerException. Only the error code and message, session id, auth token and the two
     * msisdn fields are reset; app id, environment, theming, flags, the backend client secret and
     * the remember-me token stay.
     */
    public void clearAppSpecificData() {

        sessionVariable.setErrorCode(null);
        sessionVariable.setErrorMessage(null);
        sessionVariable.setSessionId(null);
        sessionVariable.setAuthToken(null);
        sessionVariable.setMaskedMsisdn(null);
        sessionVariable.setEncMsisdn(null);
    }

    public String getUxType() {
        return uxType;
    }

    public void setUxType(String uxType) {
        this.uxType = uxType;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getLoginForce() {
        return loginForce;
    }

    public void setLoginForce(String loginForce) {
        this.loginForce = loginForce;
    }

    public String getDll() {
        return dll;
    }

    public void setDll(String dll) {
        this.dll = dll;
    }

    public String getChainId() {
        return chainId;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    /**
     * Returns 0 when never set, since nothing here maps it to a default.
     */
    public int getPageBackgroundColor() {
        return pageBackgroundColor;
    }

    public void setPageBackgroundColor(int pageBackgroundColor) {
        this.pageBackgroundColor = pageBackgroundColor;
    }

    /**
     * LoginSdkButton.setUserValues passes this straight to setTextColor, so an unset 0 is applied
     * unchanged.
     */
    public int getPageTextColor() {
        return pageTextColor;
    }

    public void setPageTextColor(int pageTextColor) {
        this.pageTextColor = pageTextColor;
    }

    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public int getHeaderTextBackgroundColor() {
        return headerTextBackgroundColor;
    }

    public void setHeaderTextBackgroundColor(int headerTextBackgroundColor) {
        this.headerTextBackgroundColor = headerTextBackgroundColor;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public int getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(int headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public Drawable getPositiveButtonDrawable(Context context) {
        // A drawable set by the host wins, a copy for each view. Otherwise 0 (never set) or -1
        // keeps the bundled yellow selector. Any other value is passed on to build a selector.
        if (positiveButtonDrawable != null) {
            // Building from the constant state gives each caller its own bounds and state while
            // sharing the underlying image data, so one view's pressed state does not show on
            // another.
            return positiveButtonDrawable.getConstantState().newDrawable();
        } else if (positiveButtonColor == -1 || positiveButtonColor == 0) {
            return context.getResources().getDrawable(R.drawable.lsdk_button_yellow_bg_selector);
        } else {
            // A new selector is built on every call, so nothing is cached between views.
            return DrawableHelper.generateButtonSelectorDrawable(context, positiveButtonColor);
        }
    }

    /**
     * Once non-null this takes precedence over any positive button color; setting null falls back
     * to the color again.
     */
    public void setPositiveButtonDrawable(Drawable positiveButtonDrawable) {
        this.positiveButtonDrawable = positiveButtonDrawable;
    }

    public int getPositiveButtonTextColor() {
        return positiveButtonTextColor;
    }

    public void setPositiveButtonTextColor(int positiveButtonTextColor) {
        this.positiveButtonTextColor = positiveButtonTextColor;
    }

    public Drawable getNegativeButtonDrawable(Context context) {
        // A drawable set by the host wins, a copy for each view. Otherwise 0 (never set) or -1
        // keeps the bundled gray selector. Any other value is passed on to build a selector.
        if (negativeButtonDrawable != null) {
            return negativeButtonDrawable.getConstantState().newDrawable();
        } else if (negativeButtonColor == -1 || negativeButtonColor == 0) {
            return context.getResources().getDrawable(R.drawable.lsdk_button_gray_bg_selector);
        } else {
            // Example: with no drawable set, setNegativeButtonColor(5) skips both 0 and -1 and
            // reaches DrawableHelper unchanged.
            return DrawableHelper.generateButtonSelectorDrawable(context, negativeButtonColor);
        }
    }

    public void setNegativeButtonDrawable(Drawable negativeButtonDrawable) {
        this.negativeButtonDrawable = negativeButtonDrawable;
    }

    public int getNegativeButtonTextColor() {
        return negativeButtonTextColor;
    }

    public void setNegativeButtonTextColor(int negativeButtonTextColor) {
        this.negativeButtonTextColor = negativeButtonTextColor;
    }

    public Drawable getInputBackgroundColorDrawable(Context context) {

        // A drawable set by the host wins, a copy for each view. Otherwise 0 (never set) and -1
        // both mean no custom color and select the bundled rounded background.
        if(inputBackgroundColorDrawable != null){
            return inputBackgroundColorDrawable.getConstantState().newDrawable();
        }
        else if(inputBackgroungColor == -1 || inputBackgroungColor == 0){
            return context.getResources().getDrawable(R.drawable.shape_rounded_edittext_without_background);
        }
        else{
            GradientDrawable drawable = new GradientDrawable();
            // GradientDrawable takes the radius in pixels, so this 8 does not scale with screen
            // density.
            drawable.setCornerRadius(8);
            // The stored int is resolved as a color resource id, unlike the button getters that
            // pass their int on as is, so setInputBackgroungColor needs an id for this branch.
            drawable.setColor(context.getResources().getColor(inputBackgroungColor));

            return drawable;
        }
   }

    /**
     * Once non-null this takes precedence over inputBackgroungColor.
     */
    public void setInputBackgroundColorDrawable(Drawable inputBackgroundColorDrawable) {
        this.inputBackgroundColorDrawable = inputBackgroundColorDrawable;
    }

    public Boolean getIsRememberMeChecked() {
        return isRememberMeChecked;
    }

    public void setIsRememberMeChecked(Boolean rememberMeChecked) {
        isRememberMeChecked = rememberMeChecked;
    }

    public Boolean getShowNonSysabexInfo() {
        return showNonSysabexInfo;
    }

    public void setShowNonSysabexInfo(Boolean showNonSysabexInfo) {
        this.showNonSysabexInfo = showNonSysabexInfo;
    }

    public Boolean getShowCaptcha() {
        return showCaptcha;
    }

    public void setShowCaptcha(Boolean showCaptcha) {
        this.showCaptcha = showCaptcha;
    }

    public Boolean getShowCaptchaChangePass() {
        return showCaptchaChangePass;
    }

    public void setShowCaptchaChangePass(Boolean showCaptchaChangePass) {
        this.showCaptchaChangePass = showCaptchaChangePass;
    }

    /**
     * Reset to null by clearAppSpecificData, together with encMsisdn.
     */
    public String getMaskedMsisdn() {
        return maskedMsisdn;
    }

    public void setMaskedMsisdn(String maskedMsisdn) {
        this.maskedMsisdn = maskedMsisdn;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Reset to null by clearAppSpecificData along with the message and session id, so read it
     * before that runs.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getExitButtonDrawable() {
        return exitButtonDrawable;
    }

    public void setExitButtonDrawable(int exitButtonDrawable) {
        this.exitButtonDrawable = exitButtonDrawable;
    }

    public int getBackButtonDrawable() {
        return backButtonDrawable;
    }

    public void setBackButtonDrawable(int backButtonDrawable) {
        this.backButtonDrawable = backButtonDrawable;
    }

    public int getCheckedCheckBoxButtonDrawable() {
        return checkedCheckBoxButtonDrawable;
    }

    public void setCheckedCheckBoxButtonDrawable(int checkedCheckBoxButtonDrawable) {
        this.checkedCheckBoxButtonDrawable = checkedCheckBoxButtonDrawable;
    }

    public void setUncheckedCheckBoxButtonDrawable(int uncheckedCheckBoxButtonDrawable) {
        this.uncheckedCheckBoxButtonDrawable = uncheckedCheckBoxButtonDrawable;
    }

    public int getUncheckedCheckBoxButtonDrawable() {
        return uncheckedCheckBoxButtonDrawable;
    }

    public int getSysabexLogoDrawable() {
        return sysabexLogoDrawable;
    }

    public void setSysabexLogoDrawable(int sysabexLogoDrawable) {
        this.sysabexLogoDrawable = sysabexLogoDrawable;
    }

    public int getCaptchaButtonDrawable() {
        return captchaButtonDrawable;
    }

    public void setCaptchaButtonDrawable(int captchaButtonDrawable) {
        this.captchaButtonDrawable = captchaButtonDrawable;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public String getIsDirectLogin() {
        return isDirectLogin;
    }

    public void setIsDirectLogin(String isDirectLogin) {
        this.isDirectLogin = isDirectLogin;
    }

    public Boolean getSkip3gRememberMeScreen() {
        return skip3gRememberMeScreen;
    }

    public void setSkip3gRememberMeScreen(Boolean skip3gRememberMeScreen) {
        this.skip3gRememberMeScreen = skip3gRememberMeScreen;
    }

    /**
     * With no map set, a new empty map is returned on each call, so entries put into it are lost;
     * after setPropertiesMap the same map object is returned, so edits to it are seen by later
     * callers.
     */
    public Map<String, String> getPropertiesMap() {
        return propertiesMap != null ? propertiesMap : new HashMap<String, String>();
    }

    /**
     * Stores the reference as given; null restores the getter's empty-map behaviour.
     */
    public void setPropertiesMap(Map<String, String> propertiesMap) {
        this.propertiesMap = propertiesMap;
    }

    public String getHidePreloader() {
        return hidePreloader;
    }

    public void setHidePreloader(String hidePreloader) {
        this.hidePreloader = hidePreloader;
    }

    public int getHintTextColor() {
        return hintTextColor;
    }

    public void setHintTextColor(int hintTextColor) {
        this.hintTextColor = hintTextColor;
    }

    public String getEncMsisdn() {
        return encMsisdn;
    }

    public void setEncMsisdn(String encMsisdn) {
        this.encMsisdn = encMsisdn;
    }

    /**
     * Kept across clearAppSpecificData, like the remember-me token.
     */
    public String getClientSecretFromBackend() {
        return clientSecretFromBackend;
    }

    public void setClientSecretFromBackend(String clientSecretFromBackend) {
        this.clientSecretFromBackend = clientSecretFromBackend;
    }

    public String getRememberMeTokenFromBackend() {
        return rememberMeTokenFromBackend;
    }

    public void setRememberMeTokenFromBackend(String rememberMeTokenFromBackend) {
        this.rememberMeTokenFromBackend = rememberMeTokenFromBackend;
    }

    public String getTypefacePath() {
        return typefacePath;
    }

    /**
     * LoginSdkButton reads this in its constructor, so a new path only affects buttons created
     * after the call; an empty or null path skips straight to the attribute-based font.
     */
    public void setTypefacePath(String typefacePath) {
        this.typefacePath = typefacePath;
    }

    public int getInputBackgroungColor() {
        return inputBackgroungColor;
    }

    /**
     * Per getInputBackgroundColorDrawable, 0 and -1 mean no custom color and any other value must
     * be a color resource id.
     */
    public void setInputBackgroungColor(int inputBackgroungColor) {
        this.inputBackgroungColor = inputBackgroungColor;
    }

    public int getNegativeButtonColor() {
        return negativeButtonColor;
    }

    /**
     * 0 and -1 keep the bundled gray selector; ignored while a negative button drawable is set.
     */
    public void setNegativeButtonColor(int negativeButtonColor) {
        this.negativeButtonColor = negativeButtonColor;
    }

    public int getPositiveButtonColor() {
        return positiveButtonColor;
    }

    /**
     * 0 and -1 keep the bundled yellow selector; ignored while a positive button drawable is set.
     */
    public void setPositiveButtonColor(int positiveButtonColor) {
        this.positiveButtonColor = positiveButtonColor;
    }
}
