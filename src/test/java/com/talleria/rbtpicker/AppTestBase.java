package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher starts it, against the stand-in servers on 127.0.0.1. The stand-in
 * runs once per test JVM; the app's static state is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;
    protected ActivityController<MainActivity> controller;

    @Before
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
        setStatic("com.sysabex.loginsdk.pojo.LoginSDKSession", "sessionVariable", null);
        setStatic("com.sysabex.loginsdk.helper.RequestHelper", "requestHelper", null);
        setStatic("com.squareup.picasso.Picasso", "singleton", null);
        Field handlers = com.squareup.otto.Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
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
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("xmlFile", 0)
                    .edit().putBoolean("didAppTourOpenedBefore", true).commit();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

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
        shadowOf(Looper.getMainLooper()).idle();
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

    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
