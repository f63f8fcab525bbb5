package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.talleria.rbtpicker.api.RbtApi;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the login, gate, subscription and buy/set tests: home after the splash, the login
 * SDK run through its own views, the left menu, dialogs, and the stand-in's records of a user.
 */
public abstract class GateTestBase extends AppTestBase {

    static final String GSM = "5301112233";

    /**
     * The stand-in lives as long as the test JVM: each test starts with the user unpaid, with no
     * tones, settings, blocked numbers or likes. Also lets the shadowed MediaPlayer play the
     * previews, a wrong-state call erroring as on a device.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void freshUserAndPreviewMedia() throws Exception {
        billing(GSM, false);
        for (String records : new String[] {"bought", "settings", "blacklist", "likes"}) {
            ((java.util.Collection<Object>) field(server.account(GSM), records)).clear();
        }
        String path = new File(Environment.getExternalStorageDirectory(), "rbt.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(25000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Launches the app and waits for home with the splash gone. */
    protected MainActivity home() throws Exception {
        MainActivity main = launch(true);
        waitUntil("home", () -> main.findViewById(R.id.splashLayout).getVisibility() == View.GONE
                && screenText(main).contains("Haftanın Favorileri"));
        return main;
    }

    /** Home, logged in through the forced login of the first home load. */
    protected MainActivity homeLoggedIn() throws Exception {
        MainActivity main = home();
        runLogin(main, loginRequest(main), true);
        waitUntil("logged in", () -> app(main).isLoggedIn);
        return main;
    }

    /** The activity the app started for a result, checked by class and request code. */
    protected static ShadowActivity.IntentForResult requested(Activity from, Class<?> activity, int code)
            throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(activity.getSimpleName() + " started",
                () -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        assertEquals(activity.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(code, started[0].requestCode);
        return started[0];
    }

    protected static ShadowActivity.IntentForResult loginRequest(MainActivity main) throws Exception {
        return requested(main, LoginSDKMainActivity.class, 4);
    }

    protected static ShadowActivity.IntentForResult subscriptionOffer(MainActivity main) throws Exception {
        return requested(main, SubscribingActivity.class, 2);
    }

    /** Runs the login SDK on the app's intent: GSM login through its views, or back on its first screen. */
    protected void runLogin(MainActivity main, ShadowActivity.IntentForResult request, boolean logIn)
            throws Exception {
        controller.pause();
        ActivityController<LoginSDKMainActivity> sdk =
                Robolectric.buildActivity(LoginSDKMainActivity.class, request.intent).setup();
        LoginSDKMainActivity login = sdk.get();
        if (logIn) {
            waitUntil("login tabs", () -> login.findViewById(R.id.lsdkEditTextGsmNo) != null);
            ((TextView) login.findViewById(R.id.lsdkEditTextGsmNo)).setText(GSM);
            ((TextView) login.findViewById(R.id.lsdkEditTextPass)).setText("Deneme123");
            login.findViewById(R.id.lsdkButtonLogin).performClick();
        } else {
            login.onBackPressed();
        }
        waitUntil("login finished", login::isFinishing);
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        sdk.pause().stop().destroy();
        controller.resume();
        idle();
    }

    /** Opens the left menu as the header's menu button does and clicks the entry with the text. */
    protected static void menu(MainActivity main, String entry) throws Exception {
        ExpandableListView list = openMenu(main);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (texts(row).contains(entry)) {
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    idle();
                    return;
                }
            }
            list.setSelection(list.getCount() - 1);
            idle();
        }
        throw new AssertionError("no menu entry " + entry + " in " + texts(list));
    }

    /** The texts of the menu's last rows (the login / exit entry among them). */
    protected static List<String> menuEnd(MainActivity main) throws Exception {
        ExpandableListView list = openMenu(main);
        list.setSelection(list.getCount() - 1);
        idle();
        List<String> shown = texts(list);
        main.hideMenuSafe();
        return shown;
    }

    private static ExpandableListView openMenu(MainActivity main) throws Exception {
        main.showMenuSafe();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandablelistview_left_menu);
        waitUntil("menu", () -> list.getChildCount() > 2);
        return list;
    }

    /** The page shown in frame_container (null on home). */
    protected static Fragment page(MainActivity main) {
        return added(main.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    protected static Fragment modal(MainActivity main) {
        return added(main.getSupportFragmentManager().findFragmentById(R.id.tone_detail_frame_fragment));
    }

    /** findFragmentById also returns removed fragments kept for the back stack. */
    private static Fragment added(Fragment f) {
        return f != null && f.isAdded() ? f : null;
    }

    /** Waits until a page (or modal) of the class is shown and resumed. */
    protected static <T extends Fragment> T shown(MainActivity main, Class<T> type) throws Exception {
        waitUntil(type.getSimpleName(), () -> {
            Fragment f = ToneDetailsFragment.class == type ? modal(main) : page(main);
            return type.isInstance(f) && f.isResumed();
        });
        // The page binds its views and loads after the slide (ProtoFragment: slide + 100 ms).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return type.cast(ToneDetailsFragment.class == type ? modal(main) : page(main));
    }

    protected static AppRbt app(Activity activity) {
        return (AppRbt) activity.getApplication();
    }

    /**
     * Sets the stand-in's billing record of the user: what only a purchase could set. Tests only.
     */
    protected static void billing(String gsm, boolean paid) throws Exception {
        Object account = server.account(gsm);
        Field subscriber = account.getClass().getDeclaredField("subscriber");
        subscriber.setAccessible(true);
        subscriber.setBoolean(account, paid);
    }

    /** Replaces the app's shared RbtApi endpoint, for answers the stand-in never gives. */
    protected static void answerWith(InvocationHandler handler) throws Exception {
        Field api = Class.forName("com.talleria.rbtpicker.api.RbtApiEndpoint").getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(RbtApi.class.getClassLoader(), new Class<?>[] {RbtApi.class}, handler));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
        idle();
    }

    /** Clicks the control with the id in the row (or tile) under root that shows the text. */
    protected static void clickIn(View root, String text, int id) {
        View action = actionOf(root, text, id);
        assertNotNull("no " + id + " for " + text + " in " + texts(root), action);
        action.performClick();
        idle();
    }

    protected static View actionOf(View root, String text, int id) {
        for (View v = withText(root, text); v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    /** The texts of the dialog on screen, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.join(" | ", texts(dialog.getWindow().getDecorView())) : "";
    }

    protected static void waitForDialog(String text) throws Exception {
        waitUntil("dialog " + text, () -> dialogText().contains(text));
    }

    /** Presses the button of the dialog on screen that shows the text. */
    protected static void dialogButton(String text) {
        View button = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("no button " + text + " in " + dialogText(), button);
        button.performClick();
        idle();
    }

    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The stand-in's records of a user: "bought" gives tone ids; "settings" gives
     * toneIds/timeType/caller/start/end.
     */
    @SuppressWarnings("unchecked")
    protected static List<String> record(String gsm, String what) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object item : (List<Object>) field(server.account(gsm), what)) {
            if (what.equals("bought")) {
                out.add(String.valueOf(field(field(item, "tone"), "id")));
            } else {
                StringBuilder tones = new StringBuilder();
                for (Object owned : (List<Object>) field(item, "tones")) {
                    tones.append(field(field(owned, "tone"), "id"));
                }
                out.add(tones + "/" + field(item, "timeType") + "/" + field(item, "callerNumber") + "/"
                        + field(item, "startTime") + "/" + field(item, "endTime"));
            }
        }
        return out;
    }

    protected static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
