package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.subjects.PublishSubject;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher starts it, against the stand-in servers on 127.0.0.1, and the steps
 * of a user the tests share. The stand-in runs once per test JVM; the app's static state and the
 * seeded user's records are reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.DeviceMediaPlayer.class)
public abstract class AppTestBase {

    /** The seeded login user (password Deneme123). */
    protected static final String GSM = "5301112233";

    protected static StandInServer server;
    protected ActivityController<MainActivity> controller;
    /** The activity launch started. */
    protected MainActivity main;

    /**
     * A device's MediaPlayer with no data source (idle) ignores start, pause and stop and reports
     * 0 for times (its native player drops the error); Robolectric's default would go on and fail.
     * A call in another wrong state errors as on a device (EMULATE, set before each test).
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected void start() {
            if (getState() != State.IDLE) super.start();
        }

        @Implementation
        protected void _pause() {
            if (getState() != State.IDLE) super._pause();
        }

        @Implementation
        protected void _stop() {
            if (getState() != State.IDLE) super._stop();
        }

        @Implementation
        protected int getDuration() {
            return getState() == State.IDLE ? 0 : super.getDuration();
        }

        @Implementation
        protected int getCurrentPosition() {
            return getState() == State.IDLE ? 0 : super.getCurrentPosition();
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startStandInAndResetStatics() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = StandInServer.start(0);
            }
        }
        server.applySystemProperties();
        CookieHandler.setDefault(null);
        setStatic("com.talleria.rbtpicker.api.RbtApiEndpoint", "api", null);
        setStatic("com.talleria.rbtpicker.MainActivity", "fragmentToOpen", null);
        setStatic("com.talleria.rbtpicker.MainActivity", "mpf", null);
        setStatic("com.talleria.rbtpicker.MainActivity", "isLoadingVisibleHome", false);
        setStatic("com.talleria.rbtpicker.mediautil.SecureMediaPlayer", "mp", null);
        setStatic("com.talleria.rbtpicker.widget.SysabexProgress", "progressDialogList", new ArrayList<>());
        setStatic("com.sysabex.loginsdk.pojo.LoginSDKSession", "sessionVariable", null);
        setStatic("com.sysabex.loginsdk.helper.RequestHelper", "requestHelper", null);
        setStatic("com.squareup.picasso.Picasso", "singleton", null);
        ((Map<?, ?>) declared(com.squareup.otto.Bus.class, "handlersByType").get(BusProvider.getInstance())).clear();
        // The seeded user starts unpaid, with no tones, settings, blocked numbers or likes.
        setPaid(false);
        for (String records : new String[] {"bought", "settings", "blacklist", "likes"}) {
            ((Collection<Object>) field(server.account(GSM), records)).clear();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(previewFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(25000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts MainActivity from the launcher intent; the first-run tour counts as seen when asked. */
    protected MainActivity launch(boolean tourSeen) {
        if (tourSeen) {
            RuntimeEnvironment.getApplication().getSharedPreferences("xmlFile", Context.MODE_PRIVATE)
                    .edit().putBoolean("didAppTourOpenedBefore", true).commit();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        main = controller.get();
        return main;
    }

    /* Home and the login */

    /**
     * Launches with the tour seen and waits for Home with its tone lists, and for the login the
     * first Home load asks for (left unanswered).
     */
    protected void home() throws Exception {
        launch(true);
        waitUntil("home and the forced login", () -> main.findViewById(R.id.splashLayout).getVisibility() == View.GONE
                && homeListsLoaded() && shadowOf(main).peekNextStartedActivityForResult() != null);
    }

    private boolean homeListsLoaded() {
        ViewGroup lists = (ViewGroup) main.findViewById(R.id.music_list_container);
        boolean loaded = lists.getChildCount() > 0;
        for (int i = 0; i < lists.getChildCount(); i++) {
            loaded &= texts(lists.getChildAt(i)).size() > 2; // more than its title and "see more"
        }
        return loaded;
    }

    /** Home with the forced login cancelled and its popup answered "continue to the app". */
    protected void homeAsGuest() throws Exception {
        home();
        shadowOf(main).receiveResult(loginRequest().intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialogTexts().contains("Uygulamaya Devam Et"));
        tapDialog(R.id.button_dialog_cancel);
    }

    /**
     * Home with the seeded user logged in: a real login's result handed to the forced login (its
     * token is not this device's, so a logout does not end it: see runLogin).
     */
    protected void homeLoggedIn() throws Exception {
        home();
        handBackLogin(loginRequest());
        waitUntil("logged in", () -> app().isLoggedIn);
    }

    /** Waits for the next activity the one given starts for a result. */
    protected static ShadowActivity.IntentForResult started(Activity from) throws Exception {
        waitUntil("an activity started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The activity the app started for a result, checked by class and request code. */
    protected static ShadowActivity.IntentForResult requested(Activity from, Class<?> activity, int code)
            throws Exception {
        ShadowActivity.IntentForResult request = started(from);
        assertEquals(activity.getName(), request.intent.getComponent().getClassName());
        assertEquals(code, request.requestCode);
        return request;
    }

    protected ShadowActivity.IntentForResult loginRequest() throws Exception {
        return requested(main, LoginSDKMainActivity.class, MainActivity.INTENT_SYSABEX_ID_LOGIN);
    }

    protected ShadowActivity.IntentForResult subscriptionOffer() throws Exception {
        return requested(main, SubscribingActivity.class, MainActivity.INTENT_SUBSCRIBE);
    }

    /** Hands back to the app the result of a real GSM login of the seeded user. */
    protected void handBackLogin(ShadowActivity.IntentForResult request) throws Exception {
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("authToken", loginToken()));
    }

    /**
     * Runs the login SDK on the app's request in front of MainActivity, through its views: the
     * seeded user's GSM login (waiting until the app has it), or back on its first screen; its
     * result goes back to the app.
     */
    protected void runLogin(ShadowActivity.IntentForResult request, boolean logIn) throws Exception {
        controller.pause().stop();
        ActivityController<LoginSDKMainActivity> sdk =
                Robolectric.buildActivity(LoginSDKMainActivity.class, request.intent).setup();
        LoginSDKMainActivity login = sdk.get();
        if (logIn) {
            waitUntil("the GSM tab", () -> login.findViewById(R.id.lsdkEditTextGsmNo) != null);
            ((TextView) login.findViewById(R.id.lsdkEditTextGsmNo)).setText(GSM);
            ((TextView) login.findViewById(R.id.lsdkEditTextPass)).setText("Deneme123");
            login.findViewById(R.id.lsdkButtonLogin).performClick();
        } else {
            login.onBackPressed();
        }
        waitUntil("the login finished", login::isFinishing);
        sdk.pause();
        controller.restart();
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.resume();
        sdk.stop().destroy();
        idle();
        if (logIn) {
            waitUntil("logged in", () -> app().isLoggedIn);
        }
    }

    protected static AppRbt app() {
        return (AppRbt) RuntimeEnvironment.getApplication();
    }

    /* The left menu and the pages */

    /** Opens the left menu by Home's menu button. */
    protected void openMenu() {
        main.findViewById(R.id.home_container).findViewById(R.id.btnleftmenu).performClick();
        pass(800);
    }

    /** Opens the left menu and taps its rows in turn: an entry, or a group and then its sub-entry. */
    protected void menu(String... labels) {
        openMenu();
        for (String label : labels) {
            tapMenu(label);
        }
    }

    /** Taps the row of the open left menu with this label: an entry, or a sub-entry of an open group. */
    protected void tapMenu(String label) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandablelistview_left_menu);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (tapRow(list, adapter.getGroupView(g, list.isGroupExpanded(g), null, list), label,
                    ExpandableListView.getPackedPositionForGroup(g), adapter.getGroupId(g))) {
                return;
            }
            for (int c = 0; list.isGroupExpanded(g) && c < adapter.getChildrenCount(g); c++) {
                if (tapRow(list, adapter.getChildView(g, c, false, null, list), label,
                        ExpandableListView.getPackedPositionForChild(g, c), adapter.getChildId(g, c))) {
                    return;
                }
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    private static boolean tapRow(ExpandableListView list, View row, String label, long packedPosition, long id) {
        if (!texts(row).contains(label)) {
            return false;
        }
        list.performItemClick(row, list.getFlatListPosition(packedPosition), id);
        pass(800);
        return true;
    }

    /** The page shown in frame_container, or null on Home. */
    protected Fragment page() {
        return added(R.id.frame_container);
    }

    /** The tone details over the page, or null. */
    protected Fragment modal() {
        return added(R.id.tone_detail_frame_fragment);
    }

    /** findFragmentById also returns a fragment removed and kept for the back stack. */
    private Fragment added(int container) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(container);
        return f != null && f.isAdded() ? f : null;
    }

    /** The texts of the page in frame_container (none on Home). */
    protected List<String> pageTexts() {
        return texts(main.findViewById(R.id.frame_container));
    }

    /** Waits until a page (or the tone details) of the class is shown and resumed, and its first load. */
    protected <T extends Fragment> T waitForPage(Class<T> type) throws Exception {
        Callable<Fragment> shown = () -> ToneDetailsFragment.class == type ? modal() : page();
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown.call()) && shown.call().isResumed());
        // The page binds its views and loads after the slide (ProtoFragment: slide + 100 ms).
        pass(500);
        waitUntil("the load of " + type.getSimpleName(), () -> !SysabexProgress.isDialogOpen());
        return type.cast(shown.call());
    }

    /** The "see more" button of the n-th tone list on Home. */
    protected View seeMore(int n) {
        return ((ViewGroup) main.findViewById(R.id.music_list_container)).getChildAt(n).findViewById(R.id.button_music_list);
    }

    /* Dialogs */

    /** The dialog shown last, while it shows (null while none does, or the loader has closed). */
    protected static Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The texts of the dialog shown last, none when it does not show. */
    protected static List<String> dialogTexts() {
        return dialog() == null ? Collections.<String>emptyList() : texts(dialog().getWindow().getDecorView());
    }

    /** The message of the app's dialog shown last, or null. */
    protected static String dialogText() {
        TextView message = dialog() == null ? null : (TextView) dialog().findViewById(R.id.dialog_text);
        return message == null ? null : message.getText().toString();
    }

    protected static void waitForDialog(String text) throws Exception {
        waitUntil("dialog " + text, () -> dialogText() != null && dialogText().contains(text));
    }

    /** Presses the button of the dialog shown last (e.g. R.id.button_dialog_accept). */
    protected static void tapDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Presses the button of the dialog shown last that shows the label. */
    protected static void tapDialog(String label) {
        View button = find(dialog().getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " in " + dialogTexts(), button);
        button.performClick();
        idle();
    }

    /* Views */

    /** The first visible TextView under root that shows the text, or null. */
    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest view around the text shown under root that holds the part (a list row), or null. */
    protected static View row(View root, String text, int partId) {
        View v = find(root, text);
        while (v != null && v.findViewById(partId) == null) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** The part (e.g. R.id.rbt_action_add) of the row under root that shows the text, or null. */
    protected static View part(View root, String text, int partId) {
        View row = row(root, text, partId);
        return row == null ? null : row.findViewById(partId);
    }

    /** Clicks the part of the row under root that shows the text. */
    protected static void clickIn(View root, String text, int partId) {
        View part = part(root, text, partId);
        assertNotNull("no " + partId + " for " + text + " in " + texts(root), part);
        part.performClick();
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id in MainActivity. */
    protected String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** The texts of the visible TextViews under the view, in view order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static String screenText(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    /* Time */

    /** Runs the main looper (and its clock) until the condition holds, letting other threads work. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        idle();
    }

    /** Lets the time pass on the main looper's clock (the app's own timers and animations). */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* The phone */

    /** The phone's contacts: the rows (display name, number) a test puts there with contacts(...). */
    public static class Contacts extends ContentProvider {
        static String[][] rows;

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts the contacts (display name, number as stored) on the phone. */
    protected static void contacts(String[]... rows) {
        Contacts.rows = rows;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /* The stand-in, asked directly */

    /** Where SecureMediaPlayer writes the preview it downloads; registered as media before each test. */
    protected static File previewFile() {
        return new File(Environment.getExternalStorageDirectory(), "rbt.mp3");
    }

    /** Sets the stand-in's billing record of the seeded user: what only a purchase could set. Tests only. */
    protected static void setPaid(boolean paid) throws Exception {
        setField(server.account(GSM), "subscriber", paid);
    }

    /** An auth token the login stand-in issues for the seeded user's right GSM / password login. */
    protected static String loginToken() throws Exception {
        String body = "{\"appId\":\"app-tests\",\"username\":\"" + GSM + "\",\"password\":\"Deneme123\"}";
        String answer = new String(answer(request(server.getBaseUrl() + "loginsdk/servicelogin", body, null)),
                StandardCharsets.UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject().get("authToken").getAsString();
    }

    /** A request to the stand-in: a POST of the body (JSON, or a form) with the cookie, or a GET. */
    protected static HttpURLConnection request(String url, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    protected static byte[] answer(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /** A private field's value (the stand-in's records, the app's statics): tests only. */
    protected static Object field(Object target, String name) throws Exception {
        return declared(target.getClass(), name).get(target);
    }

    protected static void setField(Object target, String name, Object value) throws Exception {
        declared(target.getClass(), name).set(target, value);
    }

    /** Replaces the app's shared RbtApi endpoint, for answers the stand-in never gives. */
    protected static void answerWith(InvocationHandler handler) throws Exception {
        setStatic("com.talleria.rbtpicker.api.RbtApiEndpoint", "api",
                Proxy.newProxyInstance(RbtApi.class.getClassLoader(), new Class<?>[] {RbtApi.class}, handler));
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        declared(Class.forName(className), field).set(null, value);
    }

    private static Field declared(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /* Leaving while a request waits */

    /**
     * Holds back the answers of the named RbtApi calls (Observable ones), as a slow network does:
     * each comes, the stand-in's own, when the returned subject emits, if still asked for then.
     */
    protected PublishSubject<Object> holdAnswers(String... calls) throws Exception {
        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        PublishSubject<Object> release = PublishSubject.create();
        answerWith((proxy, method, args) -> {
            Object answer = method.invoke(real, args);
            return Arrays.asList(calls).contains(method.getName())
                    ? release.first().map(go -> ((Observable<?>) answer).toBlocking().single()) : answer;
        });
        return release;
    }

    /** The system closes the activity the user has left (the app gone to the background). */
    protected void closeApp() {
        controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * Closes the app while the page of the type waits for the held answers, then lets them come:
     * nothing may reach the gone page (a page's subscriber logs the exception that fails it), and no
     * progress may stay open.
     */
    protected void closeAppThenAnswer(Class<? extends Fragment> type, PublishSubject<Object> held)
            throws Exception {
        waitUntil(type.getSimpleName() + " asking", () -> type.isInstance(page()) && held.hasObservers());
        closeApp();
        ShadowLog.clear();
        held.onNext(true);
        idle();
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertTrue(log.tag + ": " + log.msg, !String.valueOf(log.msg).contains("Exception"));
        }
        assertTrue("no progress left open", !SysabexProgress.isDialogOpen());
    }
}
