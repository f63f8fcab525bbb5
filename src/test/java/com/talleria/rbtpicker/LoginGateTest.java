package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sysabex.loginsdk.helper.LoginSdk;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in and out from the app, and the login and subscription gates, against the stand-ins.
 */
public class LoginGateTest extends GateTestBase {

    private static final String RETRY = "Ton ayarlamak, favorilerinizi ve tonlarınızı görmek için giriş yapmanız gerekiyor.";

    @Test
    public void forcedLoginCancelledOffersRetryThenLogsIn() throws Exception {
        MainActivity main = home();
        runLogin(main, loginRequest(main), false);
        assertFalse(app(main).isLoggedIn);
        assertTrue(dialogText().startsWith(RETRY));

        dialogButton("Giriş Yap");
        runLogin(main, loginRequest(main), true);
        waitUntil("logged in", () -> app(main).isLoggedIn);
        assertEquals(GSM, app(main).knownMsisdn);
        assertTrue(tokenAccepted(token(main)));
        assertTrue(menuEnd(main).contains("Çıkış Yap"));
    }

    @Test
    public void logOutFromMenu() throws Exception {
        MainActivity main = homeLoggedIn();
        String token = token(main);
        menu(main, "Çıkış Yap");
        waitUntil("token invalidated at the login server", () -> !tokenAccepted(token));
        assertFalse(app(main).isLoggedIn);
        assertNull(app(main).knownMsisdn);
        assertTrue(menuEnd(main).contains("Giriş Yap"));
    }

    @Test
    public void gatedPagesGoThroughLoginThenSubscription() throws Exception {
        MainActivity main = home();
        runLogin(main, loginRequest(main), false);
        dialogButton("Uygulamaya Devam Et");

        menu(main, "Ayarlar");
        runLogin(main, loginRequest(main), true);
        shown(main, SettingsFragment.class);

        click(main, R.id.btnhistory);
        ShadowActivity.IntentForResult offer = subscriptionOffer(main);
        assertTrue(app(main).isSubStatusKnown);
        assertFalse(app(main).isSubscriber);
        shadowOf(main).receiveResult(offer.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(page(main));
    }

    /** Only a RESULT_OK login counts; a token the login server did not issue logs nobody in. */
    @Test
    public void onlyAnAcceptedLoginLogsIn() throws Exception {
        MainActivity main = home();
        ShadowActivity.IntentForResult request = loginRequest(main);
        // What the SDK's free-text button returns.
        Intent freeText = new Intent().putExtra(LoginSdk.KEY_CODE, LoginSdk.FREE_TEXT_CLICK)
                .putExtra(LoginSdk.KEY_MESSAGE, LoginSdk.FREE_TEXT_CLICK);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, freeText);
        idle();
        assertEquals("", token(main));
        assertTrue(dialogText().startsWith(RETRY));

        dialogButton("Giriş Yap");
        request = loginRequest(main);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginSdk.KEY_AUTH_TOKEN, "never-issued"));
        waitUntil("authenticateSDK answered", () -> !SysabexProgress.isDialogOpen());
        assertFalse(app(main).isLoggedIn);
        assertTrue(menuEnd(main).contains("Giriş Yap"));
    }

    /** Login level: Settings, Faves, Packages; subscription level: the owned-content pages. */
    @Test
    public void eachPageWaitsForItsLevel() throws Exception {
        MainActivity main = home();
        runLogin(main, loginRequest(main), false);
        dialogButton("Uygulamaya Devam Et");
        for (Fragment f : new Fragment[] {new SettingsFragment(), new FavesFragment(), new PackagesFragment()}) {
            open(f);
            shadowOf(main).receiveResult(loginRequest(main).intent, Activity.RESULT_CANCELED, null);
            idle();
            assertNull(page(main));
        }
        open(new CategoriesFragment());
        shown(main, CategoriesFragment.class);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        menu(main, "Giriş Yap");
        runLogin(main, loginRequest(main), true);
        waitUntil("logged in", () -> app(main).isLoggedIn);
        for (Fragment f : new Fragment[] {new MyRbtsFragment(), new CreateVoiceFragment(), new MyVoicesFragment(),
                new BlockedNumbersFragment(), new MyHistoryFragment()}) {
            open(f);
            shadowOf(main).receiveResult(subscriptionOffer(main).intent, Activity.RESULT_CANCELED, null);
            idle();
            assertNull(f.getClass().getSimpleName(), page(main));
        }
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        shadowOf(main).receiveResult(subscriptionOffer(main).intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(modal(main));
    }

    private static void open(Fragment page) {
        BusProvider.getInstance().post(new OpenFragmentEvent(page));
        idle();
    }

    private static String token(Activity activity) {
        return activity.getSharedPreferences("LoginData", 0).getString("token", "");
    }

    /** Whether the stand-in's login server still takes the token (as authenticateSDK asks it). */
    private static boolean tokenAccepted(String token) throws Exception {
        Object login = field(server, "login");
        Method check = login.getClass().getDeclaredMethod("msisdnForToken", String.class);
        check.setAccessible(true);
        return check.invoke(login, token) != null;
    }
}
