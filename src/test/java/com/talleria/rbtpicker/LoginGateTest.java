/*
 * Robolectric tests of logging in and out and of the two gates: login-level pages start the login
 * SDK activity, and subscription-level pages start the subscription offer. Each test answers those
 * activity requests itself through receiveResult on main's shadow. It then checks the app's login
 * fields, the left menu's last rows and the test server's token store. Some tests route the API
 * through a proxy set with answerWith to force a refused authorization.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.sysabex.loginsdk.helper.LoginSdk;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.List;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in and out from the app, and the login and subscription gates, against the stand-ins.
 */
public class LoginGateTest extends AppTestBase {

    /**
     * Start of the dialog shown after a cancelled forced login, which offers to log in again.
     */
    private static final String RETRY = "Ton ayarlamak, favorilerinizi ve tonlarınızı görmek için giriş yapmanız gerekiyor.";

    @Test
    public void forcedLoginCancelledOffersRetryThenLogsIn() throws Exception {
        home();
        // Home's forced login request is answered as cancelled, and the user stays logged out.
        runLogin(loginRequest(), false);
        assertFalse(app().isLoggedIn);
        assertTrue(dialogText().startsWith(RETRY));

        // The retry button starts a new login request, which is answered successfully this time.
        tapDialog("Giriş Yap");
        runLogin(loginRequest(), true);
        assertEquals(GSM, app().knownMsisdn);
        // The token saved on the device must be one that the server accepts.
        assertTrue(tokenAccepted(token()));
        assertTrue(menuEnd().contains("Çıkış Yap"));
    }

    @Test
    public void logOutFromMenu() throws Exception {
        // logged in through the SDK, so that the token is this device's
        home();
        runLogin(loginRequest(), true);
        // Kept before logging out, to check afterwards that the server no longer accepts it.
        String token = token();
        menu("Çıkış Yap");
        // The logout reaches the server asynchronously, so the check polls.
        waitUntil("token invalidated at the login server", () -> !tokenAccepted(token));
        assertFalse(app().isLoggedIn);
        assertNull(app().knownMsisdn);
        assertTrue(menuEnd().contains("Giriş Yap"));
    }

    @Test
    public void gatedPagesGoThroughLoginThenSubscription() throws Exception {
        homeAsGuest();
        menu("Ayarlar");
        // Settings is login-level: it waits for the login and then opens.
        runLogin(loginRequest(), true);
        waitForPage(SettingsFragment.class);

        click(main, R.id.btnhistory);
        // History is subscription-level: the logged-in user who is not subscribed gets the
        // subscription offer, and the subscription status is known by then.
        ShadowActivity.IntentForResult offer = subscriptionOffer();
        assertTrue(app().isSubStatusKnown);
        assertFalse(app().isSubscriber);
        // Cancelling the offer leaves no page open over Home.
        shadowOf(main).receiveResult(offer.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(page());
    }

    /** A token the login server did not issue logs nobody in. */
    @Test
    public void onlyAnAcceptedLoginLogsIn() throws Exception {
        home();
        ShadowActivity.IntentForResult request = loginRequest();
        // A token that the server never issued.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginSdk.KEY_AUTH_TOKEN, "never-issued"));
        // The progress closes once authenticateSDK has answered, so the checks below run after the
        // refusal.
        waitUntil("authenticateSDK answered", () -> !SysabexProgress.isDialogOpen());
        assertFalse(app().isLoggedIn);
        assertTrue(menuEnd().contains("Giriş Yap"));
    }

    /** The login check closes its progress when the login gave no token or authorization is refused. */
    @Test
    @SuppressWarnings("unchecked")
    public void theLoginCheckClosesItsProgressWithNoTokenOrARefusedAuthorization() throws Exception {
        home();
        ShadowActivity.IntentForResult request = loginRequest();
        // An empty token must close the progress at once, which a plain idle shows.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(LoginSdk.KEY_AUTH_TOKEN, ""));
        idle();
        assertFalse(SysabexProgress.isDialogOpen());

        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        AuthResult refused = new AuthResult();
        refused.result = "false";
        answerWith((proxy, method, args) -> {
            // Every call except authorize goes to the real endpoint.
            if (!method.getName().equals("authorize")) {
                return method.invoke(real, args);
            }
            ((Callback<AuthResult>) args[3]).success(refused, null);
            return null;
        });
        handBackLogin(request);
        idle();
        assertFalse(SysabexProgress.isDialogOpen());
        assertFalse(app().isLoggedIn);
    }

    /** Login level: Settings, Faves, Packages; subscription level: the owned-content pages. */
    @Test
    public void eachPageWaitsForItsLevel() throws Exception {
        homeAsGuest();
        // Each login-level page starts a login request, and cancelling it leaves no page open.
        for (Fragment f : new Fragment[] {new SettingsFragment(), new FavesFragment(), new PackagesFragment()}) {
            open(f);
            shadowOf(main).receiveResult(loginRequest().intent, Activity.RESULT_CANCELED, null);
            idle();
            assertNull(page());
        }
        // Categories need no login: the page opens and no activity is requested.
        open(new CategoriesFragment());
        waitForPage(CategoriesFragment.class);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        menu("Giriş Yap");
        runLogin(loginRequest(), true);
        // After login, each subscription-level page starts the offer instead; the class name
        // labels any failure.
        for (Fragment f : new Fragment[] {new MyRbtsFragment(), new CreateVoiceFragment(), new MyVoicesFragment(),
                new BlockedNumbersFragment(), new MyHistoryFragment()}) {
            open(f);
            shadowOf(main).receiveResult(subscriptionOffer().intent, Activity.RESULT_CANCELED, null);
            idle();
            assertNull(f.getClass().getSimpleName(), page());
        }
        // Adding a tone from Home is gated too, and a cancelled offer opens no modal page.
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        shadowOf(main).receiveResult(subscriptionOffer().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(modal());
    }

    /** The texts of the left menu's last rows (the login / exit entry among them). */
    private List<String> menuEnd() {
        // Scrolls to the last row so that it is laid out before its texts are read, then closes
        // the menu again.
        openMenu();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandablelistview_left_menu);
        list.setSelection(list.getCount() - 1);
        idle();
        List<String> shown = texts(list);
        main.hideMenuSafe();
        return shown;
    }

    private static void open(Fragment page) {
        // Opens a page through the event bus, and idle runs the posted work.
        BusProvider.getInstance().post(new OpenFragmentEvent(page));
        idle();
    }

    private String token() {
        // The saved login token, or "" when none is stored.
        return main.getSharedPreferences("LoginData", Context.MODE_PRIVATE).getString("token", "");
    }

    /** Whether the stand-in's login server still takes the token (as authenticateSDK asks it). */
    private static boolean tokenAccepted(String token) throws Exception {
        // Calls the private msisdnForToken of the server's login component by reflection; a
        // non-null number means the token is still accepted.
        Object login = field(server, "login");
        Method check = login.getClass().getDeclaredMethod("msisdnForToken", String.class);
        check.setAccessible(true);
        return check.invoke(login, token) != null;
    }
}
