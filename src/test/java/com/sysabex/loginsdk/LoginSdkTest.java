/*
 * Drives LoginSDKMainActivity through its own views under Robolectric, covering GSM and e-mail
 * login, registration with OTP, forgotten e-mail and password, password change and OTP resend,
 * against StandInServer's login service. Each test builds the activity with open, then steps
 * through screens with helpers that type into EditTexts, click, and wait on the main looper until
 * the expected fragment sits in R.id.container. Tokens the SDK returns are checked by asking the
 * server's authenticateSDK which GSM it binds to them. The server's user list is snapshotted
 * before each test and put back after it, because registration, password changes and added e-mails
 * or numbers alter those records.
 */
package com.sysabex.loginsdk;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.fragment.ChangePasswordFragment;
import com.sysabex.loginsdk.fragment.conv.ConvForgotEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvForgotPassEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginGsmFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRegisterGsmFragment;
import com.sysabex.loginsdk.fragment.conv.ConvRemindEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvSendVerifyOtpFragment;
import com.sysabex.loginsdk.fragment.conv.ConvVerifyOtpForgotMailFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;
import com.sysabex.loginsdk.pojo.LoginSDKSession;
import com.talleria.rbtpicker.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login SDK's jobs, acting as a user on LoginSDKMainActivity started as the app starts it,
 * against the login stand-in; tokens are checked at the RBT stand-in's authenticateSDK.
 */
public class LoginSdkTest extends AppTestBase {

    /**
     * Set by open; stays null in tests that never build the SDK activity, which restoreUsers
     * checks before tearing it down.
     */
    private ActivityController<LoginSDKMainActivity> sdkController;
    private LoginSDKMainActivity sdk;
    /** gsm, email, password of each stand-in user before the test, restored after it. */
    private final List<Object[]> users = new ArrayList<>();

    @Before
    public void rememberUsers() throws Exception {
        // Keeps the user object itself plus its three fields, so later edits to the same object
        // can be undone.
        for (Object user : standInUsers()) {
            users.add(new Object[]{user, field(user, "gsm"), field(user, "email"), field(user, "password")});
        }
    }

    @After
    public void restoreUsers() throws Exception {
        // Ends the SDK activity's lifecycle only when one was opened and has not already been
        // destroyed.
        if (sdkController != null && !sdk.isDestroyed()) {
            sdkController.pause().stop().destroy();
        }
        // The server's live list is emptied and refilled with only the snapshotted users, so any
        // user a test registered is dropped.
        List<Object> list = standInUsers();
        list.clear();
        for (Object[] u : users) {
            setField(u[0], "gsm", u[1]);
            setField(u[0], "email", u[2]);
            setField(u[0], "password", u[3]);
            list.add(u[0]);
        }
    }

    @Test
    public void gsmLoginFromTheAppLogsTheUserIn() throws Exception {
        home();
        ShadowActivity.IntentForResult started = loginRequest();
        open(started.intent);
        // The login screen shows both the phone and the e-mail tab labels.
        assertTrue(screenText(sdk).contains("Cep Telefonu") && screenText(sdk).contains("E-posta"));

        loginByGsm(GSM, "Deneme123");
        assertEquals("0", shadowOf(sdk).getResultIntent().getStringExtra("code"));
        // Delivers the SDK's result to MainActivity as the system would after a
        // startActivityForResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        // The app passes the token to authenticateSDK itself; the wait ends once it has stored the
        // returned number.
        waitUntil("authenticateSDK", () -> GSM.equals(app().knownMsisdn));
    }

    @Test
    public void emailLoginReturnsAnAcceptedToken() throws Exception {
        open(appIntent());
        String token = loginByEmail("ayse.yilmaz@example.com", "Deneme123");
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
        assertEquals("5301112233", authenticatedGsm(token));
    }

    @Test
    public void registerWithOtpThenTheNewUserLogsIn() throws Exception {
        open(appIntent());
        // The register button lives on the GSM tab page.
        click(tab(ConvLoginGsmFragment.class), R.id.lsdkButtonRegister);
        Fragment register = waitForScreen(ConvRegisterFragment.class);
        type(register, R.id.lsdkEditTextGsmNo, "05551234567");
        type(register, R.id.lsdkEditTextEmail, "yeni.uye@example.com");
        type(register, R.id.lsdkEditTextPassword, "Yeni1234");
        type(register, R.id.lsdkEditTextRePassword, "Yeni1234");
        click(register, R.id.lsdkButtonContinue);
        typeOtp(waitForScreen(ConvSendVerifyOtpFragment.class));
        // The success popup appears only after the OTP verifies.
        assertEquals("Üyeliğiniz oluşturuldu. GSM numaranız ya da e-posta adresinizle giriş yapabilirsiniz.", popup());
        ok();
        waitForScreen(ConvLoginFragment.class);
        String token = loginByGsm("5551234567", "Yeni1234");
        assertEquals("5551234567", authenticatedGsm(token));
    }

    @Test
    public void forgotEmailShowsTheMaskedEmailAfterTheOtp() throws Exception {
        open(appIntent());
        // button2 of the can't-access dialog leads to the forgotten-e-mail flow here; button1
        // leads to the forgotten-password flow.
        cantAccess(R.id.button2);
        Fragment forgot = waitForScreen(ConvForgotEmailFragment.class);
        type(forgot, R.id.lsdkEditTextGsmNo, "5301112233");
        click(forgot, R.id.lsdkButtonContinue);
        // A wrong code keeps the OTP screen; correcting the last box verifies again.
        Fragment otp = waitForScreen(ConvSendVerifyOtpFragment.class);
        String code = otpSent(otp);
        // Changes only the last digit: for code 4829 it types 4820, for 4825 it types 4826, so the
        // code is always wrong.
        typeOtp(otp, code.substring(0, 3) + (code.charAt(3) == '9' ? '0' : (char) (code.charAt(3) + 1)));
        assertEquals("Doğrulama kodu hatalı. Lütfen tekrar deneyin.", popup());
        ok();
        // Identity check: the very same OTP fragment is still shown, not a new one.
        assertTrue(screen() == otp);
        // The first three boxes still hold correct digits, so fixing the fourth makes the full
        // code right and verification runs again.
        type(otp, R.id.lsdkEditTextOtp4, code.substring(3));
        Fragment remind = waitForScreen(ConvRemindEmailFragment.class);
        assertEquals("a***@example.com", text(remind.getView(), R.id.textViewEmail));
        click(remind, R.id.lsdkButtonContinue);
        waitForScreen(ConvLoginFragment.class);
    }

    @Test
    public void forgotPasswordByEmailIsSent() throws Exception {
        open(appIntent());
        cantAccess(R.id.button1);
        Fragment forgot = waitForScreen(ConvForgotPassEmailFragment.class);
        type(forgot, R.id.lsdkEditTextEmail, "ayse.yilmaz@example.com");
        click(forgot, R.id.lsdkButtonContinue);
        assertEquals("Şifre hatırlatma bilgileri e-posta adresinize gönderildi.", popup());
        ok();
        waitForScreen(ConvLoginFragment.class);
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        open(appIntent());
        click(changePassword(), R.id.buttonChangePassword);
        assertEquals(sdk.getString(R.string.changePassword_Success), popup());
        ok();
        sdk.onBackPressed();
        waitForScreen(ConvLoginFragment.class);
        String token = loginByGsm("5301112233", "Degisik99");
        assertEquals("5301112233", authenticatedGsm(token));
    }

    @Test
    public void aPasswordChangeAnsweredAfterBackIsStillReported() throws Exception {
        open(appIntent());
        // Clicks without idling, so the password-change answer is still pending when back is
        // pressed.
        changePassword().getView().findViewById(R.id.buttonChangePassword).performClick();
        sdk.onBackPressed();
        assertEquals(sdk.getString(R.string.changePassword_Success), popup());
        ok();
        waitForScreen(ConvLoginFragment.class);
    }

    @Test
    public void theLoginHeaderShowsTheTitleTheHostSets() throws Exception {
        // Set on the SDK session before the screen is built.
        LoginSDKSession.getSession().setHeaderTitle("Hesabım");
        open(appIntent());
        assertEquals("Hesabım", text(screen().getView(), R.id.lsdkTextViewHeader));
    }

    @Test
    public void theRegisterOtpOfAMaskedNumberCountsDownAndIsSentAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone whose offset is not a whole hour (UTC+5:30); the timer must still read as minutes
        // and seconds, and finally restores the default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            open(appIntent());
            // Registers the user straight on the server, so an OTP step for this number has a
            // pending registration to complete.
            answer(request(server.getBaseUrl() + "loginsdk/register", "{\"appId\":\"YOUR_LOGIN_SDK_APP_ID\","
                    + "\"msisdn\":\"5551234567\",\"email\":\"yeni.uye@example.com\",\"password\":\"Yeni1234\"}", null));
            LoginSDKSession.getSession().setEncMsisdn("enc-5551234567");
            // The host opens the step through the plain factory, with the number masked.
            show(ConvSendVerifyOtpFragment.newInstance("555****567"));
            Fragment otp = waitForScreen(ConvSendVerifyOtpFragment.class);
            otpSent(otp);
            // Any value from 00:00 to 03:59.
            assertTrue(text(otp.getView(), R.id.lsdkTextViewTimer).matches("0[0-3]:[0-5][0-9]"));
            // Three minutes on the looper clock, so the countdown runs out before the resend is
            // tapped.
            pass(180000);
            click(otp, R.id.lsdkButtonReSend);
            waitUntil("the code boxes", () -> otp.getView().findViewById(R.id.lsdkLinearLayoutEditTexts).getVisibility() == View.VISIBLE);
            // The resend issued a new code; the last one sent is the valid one.
            typeOtp(otp, StandInServer.lastOtp());
            assertEquals("Üyeliğiniz oluşturuldu. GSM numaranız ya da e-posta adresinizle giriş yapabilirsiniz.", popup());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theForgotMailOtpOfAMaskedNumberIsSentAgainUntilTheUserLeaves() throws Exception {
        open(appIntent());
        // The first server user's encrypted number, read through reflection, as the session value
        // the OTP screen sends.
        LoginSDKSession.getSession().setEncMsisdn((String) field(standInUsers().get(0), "encryptedMsisdn"));
        show(ConvVerifyOtpForgotMailFragment.newInstance("530****233"));
        final Fragment otp = waitForScreen(ConvVerifyOtpForgotMailFragment.class);
        // Two rounds check that resending works more than once.
        for (int i = 0; i < 2; i++) {
            pass(180000);
            click(otp, R.id.lsdkButtonReSend);
            waitUntil("the code boxes", () -> otp.getView().findViewById(R.id.lsdkLinearLayoutEditTexts).getVisibility() == View.VISIBLE);
        }
        // A resend that fails once the user has gone back only closes its loader.
        pass(180000);
        // Nothing listens on port 1, so the next resend's request fails to connect.
        System.setProperty("loginsdk.prod.url", "http://127.0.0.1:1/");
        // Clicked without idling, so the failure arrives after the user has gone back.
        otp.getView().findViewById(R.id.lsdkButtonReSend).performClick();
        sdk.onBackPressed();
        waitUntil("the loader closed", () -> dialog() == null);
        waitForScreen(ConvLoginFragment.class);
    }

    @Test
    public void aSiteWithoutCookiesOrWithAnEmptyOneHasNoValue() {
        // No cookie for the site gives null; a cookie with an empty value gives an empty string.
        assertNull(CommonFunctions.getCookie("http://127.0.0.1/", "token"));
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "token=");
        assertEquals("", CommonFunctions.getCookie("http://127.0.0.1/", "token"));
    }

    @Test
    public void gsmLoginWithoutEmailAddsOneThenLogsIn() throws Exception {
        open(appIntent());
        Fragment gsm = tab(ConvLoginGsmFragment.class);
        type(gsm, R.id.lsdkEditTextGsmNo, "5327654321");
        type(gsm, R.id.lsdkEditTextPass, "Sifre456");
        click(gsm, R.id.lsdkButtonLogin);
        Fragment addEmail = waitForScreen(ConvRegisterEmailFragment.class);
        // On the add-e-mail screen too the address field carries the id lsdkEditTextGsmNo.
        type(addEmail, R.id.lsdkEditTextGsmNo, "mehmet.kaya@example.com");
        click(addEmail, R.id.lsdkButtonContinue);
        assertEquals("E-posta adresiniz kaydedildi. Şimdi giriş yapabilirsiniz.", popup());
        ok();
        waitForScreen(ConvLoginFragment.class);
        String token = loginByGsm("5327654321", "Sifre456");
        assertEquals("5327654321", authenticatedGsm(token));
    }

    @Test
    public void emailLoginWithoutGsmAddsOneWithOtpAndLogsIn() throws Exception {
        open(appIntent());
        selectEmailTab();
        Fragment email = tab(ConvLoginEmailFragment.class);
        type(email, R.id.lsdkEditTextGsmNo, "can.demir@example.com");
        type(email, R.id.lsdkEditTextPass, "Parola789");
        click(email, R.id.lsdkButtonLogin);
        Fragment addGsm = waitForScreen(ConvRegisterGsmFragment.class);
        type(addGsm, R.id.lsdkEditTextGsmNo, "05449876543");
        click(addGsm, R.id.lsdkButtonContinue);
        typeOtp(waitForScreen(ConvSendVerifyOtpFragment.class));
        // Adding the number ends the login directly, with no popup in between.
        waitForFinish();
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
        assertEquals("5449876543", authenticatedGsm(shadowOf(sdk).getResultIntent().getStringExtra("authToken")));
    }

    @Test
    public void emptyGsmIsRefusedAndBackOnTheTabsCancels() throws Exception {
        open(appIntent());
        // Counts dialogs already shown, such as any from start-up, so only the ones this step adds
        // are measured.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Fragment gsm = tab(ConvLoginGsmFragment.class);
        type(gsm, R.id.lsdkEditTextPass, "Deneme123");
        click(gsm, R.id.lsdkButtonLogin);
        assertEquals("Lütfen cep telefonu numaranızı giriniz.", popup());
        // Only the message: the loader shown before every request never opened.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        ok();

        // Back on the tabs screen finishes the SDK with RESULT_CANCELED and no result intent.
        sdk.onBackPressed();
        assertTrue(sdk.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sdk).getResultCode());
        assertNull(shadowOf(sdk).getResultIntent());
    }

    /* The user's steps */

    /** The intent MainActivity.sysabexLogin builds. */
    private Intent appIntent() {
        // All extras are strings, including the flags "true" and "false".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginSDKMainActivity.class);
        intent.putExtra("Env", "PROD");
        intent.putExtra("appId", "YOUR_LOGIN_SDK_APP_ID");
        intent.putExtra("dll", "false");
        intent.putExtra("showLoginPage", "true");
        intent.putExtra("isDirectLogin", "false");
        intent.putExtra("loginForce", "true");
        return intent;
    }

    /** Starts the SDK screen and waits for the login tabs (after getappconfig). */
    private void open(Intent intent) throws Exception {
        // setup takes the activity through create, start, resume and visible.
        sdkController = Robolectric.buildActivity(LoginSDKMainActivity.class, intent).setup();
        sdk = sdkController.get();
        waitForScreen(ConvLoginFragment.class);
    }

    private String loginByGsm(String gsm, String password) throws Exception {
        Fragment tab = tab(ConvLoginGsmFragment.class);
        type(tab, R.id.lsdkEditTextGsmNo, gsm);
        type(tab, R.id.lsdkEditTextPass, password);
        click(tab, R.id.lsdkButtonLogin);
        return result();
    }

    private String loginByEmail(String email, String password) throws Exception {
        selectEmailTab();
        Fragment tab = tab(ConvLoginEmailFragment.class);
        // The e-mail tab's address field carries the id lsdkEditTextGsmNo.
        type(tab, R.id.lsdkEditTextGsmNo, email);
        type(tab, R.id.lsdkEditTextPass, password);
        click(tab, R.id.lsdkButtonLogin);
        return result();
    }

    private void selectEmailTab() {
        ((TabLayout) screen().getView().findViewById(R.id.tablayout)).getTabAt(1).select();
        idle();
    }

    /** The change-password screen from the GSM tab, filled in for the seeded user. */
    private Fragment changePassword() throws Exception {
        click(tab(ConvLoginGsmFragment.class), R.id.linearLayoutChangepass);
        Fragment change = waitForScreen(ChangePasswordFragment.class);
        type(change, R.id.editTextChangePassMsisdn, "5301112233");
        type(change, R.id.editTextChangePassOld, "Deneme123");
        type(change, R.id.editTextChangePassNew, "Degisik99");
        type(change, R.id.editTextChangePassNewRe, "Degisik99");
        return change;
    }

    /** A screen a host opens through a factory, as the SDK shows its screens. */
    private void show(Fragment screen) {
        // addToBackStack lets onBackPressed return to the screen beneath, which the resend test
        // relies on.
        sdk.getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).addToBackStack(null).commit();
        idle();
    }

    /** E-mail tab, "can't access my account", then one of the dialog's buttons. */
    private void cantAccess(int button) {
        selectEmailTab();
        click(tab(ConvLoginEmailFragment.class), R.id.lsdkRextViewCantAccess);
        tapDialog(button);
    }

    /** Waits for the OTP boxes, then types the code the stand-in sent. */
    private void typeOtp(Fragment otp) throws Exception {
        typeOtp(otp, otpSent(otp));
    }

    /** Waits for the OTP boxes and returns the code the stand-in sent. */
    private String otpSent(final Fragment otp) throws Exception {
        // The boxes show once the send request has been answered, so the server's last code is
        // then the one for this screen.
        waitUntil("the OTP boxes", () -> otp.getView().findViewById(R.id.linearLOtpMain).getVisibility() == View.VISIBLE);
        return StandInServer.lastOtp();
    }

    /** Types the code into the four boxes, digit by digit. */
    private static void typeOtp(Fragment otp, String code) {
        int[] boxes = {R.id.lsdkEditTextOtp1, R.id.lsdkEditTextOtp2, R.id.lsdkEditTextOtp3, R.id.lsdkEditTextOtp4};
        // The code must hold at least four characters; a shorter one makes substring throw.
        for (int i = 0; i < 4; i++) {
            type(otp, boxes[i], code.substring(i, i + 1));
        }
    }

    /** Waits for the SDK to finish with RESULT_OK and returns its authToken. */
    private String result() throws Exception {
        waitForFinish();
        assertEquals(Activity.RESULT_OK, shadowOf(sdk).getResultCode());
        String token = shadowOf(sdk).getResultIntent().getStringExtra("authToken");
        assertNotNull(token);
        return token;
    }

    private void waitForFinish() throws Exception {
        waitUntil("the SDK result", () -> sdk.isFinishing());
    }

    private Fragment screen() {
        return sdk.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment waitForScreen(final Class<? extends Fragment> type) throws Exception {
        // A screen only counts once its view exists and the activity is not finishing.
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null && !sdk.isFinishing());
        return screen();
    }

    /** A page of the login tabs. */
    private Fragment tab(Class<? extends Fragment> type) {
        // The tab pages are children of the login screen's own fragment manager; the first page of
        // the class is returned.
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment screen, int id) {
        // A hidden button fails the test here instead of being clicked silently.
        assertEquals(View.VISIBLE, screen.getView().findViewById(id).getVisibility());
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /** Waits for the one-button popup and returns its message. */
    private static String popup() throws Exception {
        // Waits for a shown dialog that has the popup's message view, so the loader does not
        // count.
        waitUntil("a popup", () -> dialog() != null && dialog().findViewById(R.id.loginSdkCommonPopupInfo) != null);
        return text(dialog().getWindow().getDecorView(), R.id.loginSdkCommonPopupInfo);
    }

    private static void ok() {
        tapDialog(R.id.buttonCommonPopup);
    }

    /* The RBT stand-in's view of a token, and the login stand-in's users */

    /** The GSM the RBT stand-in's authenticateSDK binds to the token; null when it refuses it. */
    private static String authenticatedGsm(String token) throws Exception {
        // Authorizes with the app's credentials to get the session cookie authenticateSDK needs.
        HttpURLConnection authorize = request(server.getRbtApiUrl() + "authorize",
                "agent=YOUR_APP_ID&apikey=YOUR_APP_ID&apipass=YOUR_APP_SECRET", null);
        // Only name=value before the first semicolon is sent back as the Cookie header.
        String cookie = authorize.getHeaderField("Set-Cookie").split(";")[0];
        // Reads the body to complete the authorize exchange.
        answer(authorize);
        String answer = new String(answer(request(server.getRbtApiUrl() + "mobile/authenticateSDK",
                "token=" + URLEncoder.encode(token, "UTF-8") + "&newSDK=true", cookie)), StandardCharsets.UTF_8);
        JsonElement msisdn = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").get("msisdn");
        // null when the result has no msisdn or it is JSON null.
        return msisdn == null || msisdn.isJsonNull() ? null : msisdn.getAsString();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> standInUsers() throws Exception {
        // The server's own user list, not a copy, so restoreUsers changes the server's records
        // directly.
        return (List<Object>) field(field(server, "login"), "users");
    }
}
