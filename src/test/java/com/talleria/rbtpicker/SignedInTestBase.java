package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started from the launcher with the seeded user 5301112233 logged in through the forced
 * login (the result of a real login at the stand-in handed back), plus what the tests of the
 * voice, blocked-number, settings and help pages do as a user: the menu, dialogs, paying.
 */
public abstract class SignedInTestBase extends AppTestBase {

    protected static final String GSM = "5301112233";
    protected MainActivity main;

    @After
    public void backToUnpaid() throws Exception {
        setPaid(false);
    }

    /** Launches, waits for home and the forced login, and hands back a successful login's result. */
    protected MainActivity launchSignedIn() throws Exception {
        main = launch(true);
        waitUntil("the forced login", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivityForResult() != null;
            }
        });
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("authToken", loginToken()));
        waitUntil("the login", new Callable<Boolean>() {
            public Boolean call() {
                return ((AppRbt) main.getApplication()).isLoggedIn && main.findViewById(R.id.splashLayout).getVisibility() == View.GONE;
            }
        });
        return main;
    }

    /** The auth token the login stand-in issues for a right GSM / password login. */
    protected static String loginToken() throws Exception {
        String body = "{\"appId\":\"signed-in-tests\",\"username\":\"" + GSM + "\",\"password\":\"Deneme123\"}";
        JsonObject answer = JsonParser.parseString(new String(http("POST",
                server.getBaseUrl() + "loginsdk/servicelogin", body.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        return answer.get("authToken").getAsString();
    }

    protected static byte[] http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    /** Makes the stand-in's billing record of the user paid (or not): tests only. */
    protected static void setPaid(boolean paid) throws Exception {
        Object account = server.account(GSM);
        Field subscriber = account.getClass().getDeclaredField("subscriber");
        subscriber.setAccessible(true);
        subscriber.setBoolean(account, paid);
    }

    /** Opens the left menu from home and taps the entry (and then its sub-entry when given). */
    protected void chooseFromMenu(String entry, String subEntry) throws Exception {
        main.findViewById(R.id.home_container).findViewById(R.id.btnleftmenu).performClick();
        tapMenu(entry, subEntry);
    }

    /** Taps an entry (and then its sub-entry when given) of the open left menu. */
    protected void tapMenu(String entry, String subEntry) throws Exception {
        idle();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.expandablelistview_left_menu);
        int group = -1;
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            MenuFragment.LeftMenuItem item = (MenuFragment.LeftMenuItem) menu.getExpandableListAdapter().getGroup(g);
            if (!item.isUserInfoItem() && main.getString(item.getTextResourceId()).equals(entry)) {
                group = g;
            }
        }
        tap(menu, ExpandableListView.getPackedPositionForGroup(group));
        if (subEntry != null) {
            for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(group); c++) {
                MenuFragment.BaseMenuItem item = (MenuFragment.BaseMenuItem) menu.getExpandableListAdapter().getChild(group, c);
                if (main.getString(item.getTextResourceId()).equals(subEntry)) {
                    tap(menu, ExpandableListView.getPackedPositionForChild(group, c));
                }
            }
        }
    }

    private static void tap(ExpandableListView list, long packedPosition) {
        idle();
        int flat = list.getFlatListPosition(packedPosition);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        idle();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits until the page in frame_container is of the class and its first load has run. */
    protected <T> T waitForPage(final Class<T> page) throws Exception {
        waitUntil(page.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return page.isInstance(currentPage()) && currentPage().isResumed();
            }
        });
        // the page loads its content after the slide (ProtoFragment), then the calls return
        waitUntil("the load of " + page.getSimpleName(), new Callable<Boolean>() {
            final long end = System.currentTimeMillis() + 700;
            public Boolean call() {
                return System.currentTimeMillis() > end && !com.talleria.rbtpicker.widget.SysabexProgress.isDialogOpen();
            }
        });
        return page.cast(currentPage());
    }

    /** The page shown in frame_container, or null (a page left for another stays known to the back stack). */
    protected android.support.v4.app.Fragment currentPage() {
        android.support.v4.app.Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return page != null && page.isAdded() ? page : null;
    }

    /** The nearest view above the text shown under root that holds the part (e.g. a list row), or null. */
    protected static View rowWith(View root, String text, int partId) {
        View v = textView(root, text);
        while (v != null && v.findViewById(partId) == null) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    private static View textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the dialog on screen, or null. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
        return text == null ? null : text.getText().toString();
    }

    /** Taps a button of the dialog on screen (R.id.button_dialog_cancel or button_dialog_accept). */
    protected static void tapDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }
}
