package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.util.JukeBox;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview player, likes, favourites and share, run from MainActivity against the stand-ins.
 */
@Config(shadows = PlayerTest.DeviceMediaPlayer.class)
public class PlayerTest extends AppTestBase {

    /**
     * A device's MediaPlayer with no data source (idle) ignores start, pause and stop and reports
     * 0 for times (its native player drops the error); Robolectric's default would go on and fail.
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

    @After
    public void clearLikes() throws Exception {
        likes().clear();
    }

    @Test
    public void previewPlaysFromAListAndStepsThroughIt() throws Exception {
        final MainActivity main = home(this);
        tapText(main.findViewById(R.id.home_container), "İstanbul Geceleri");
        waitPlaying(main, "İstanbul Geceleri");
        DeviceMediaPlayer shadow = Shadow.extract(SecureMediaPlayer.getInstance(main));
        assertEquals(DataSource.toDataSource(previewFile().getAbsolutePath()), shadow.getDataSource());
        assertTrue("preview downloaded", previewFile().length() > 1000);
        assertEquals(main.getResources().getColor(R.color.appa_text_active), color(main, "İstanbul Geceleri"));
        assertEquals(main.getResources().getColor(R.color.appa_text_primary), color(main, "Gönül Yarası"));

        main.findViewById(R.id.btnminiplay).performClick();
        assertFalse(SecureMediaPlayer.getInstance(main).isPlaying());
        pass(300);
        main.findViewById(R.id.btnminiplay).performClick();
        assertTrue(SecureMediaPlayer.getInstance(main).isPlaying());

        main.findViewById(R.id.btnmininext).performClick();
        waitPlaying(main, "Gönül Yarası");
        main.findViewById(R.id.btnminiprev).performClick();
        waitPlaying(main, "İstanbul Geceleri");

        main.findViewById(R.id.miniView).performClick();
        pass(700);
        assertTrue(MainActivity.getMpf().isMaxiPlayer);
        assertEquals("İstanbul Geceleri", text(main, R.id.trackName));
        assertEquals("Haftanın Favorileri", text(main, R.id.txtheader));
        main.onBackPressed();
        pass(700);
        assertFalse(MainActivity.getMpf().isMaxiPlayer);

        main.onBackPressed();
        pass(700);
        assertFalse(main.isPlayerOpen());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.playerView)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.playerSpace).getVisibility());
        assertFalse(SecureMediaPlayer.getInstance(main).isPlaying());
        assertEquals(main.getResources().getColor(R.color.appa_text_primary), color(main, "İstanbul Geceleri"));
    }

    @Test
    public void likeFromFullPlayerLogsInFirstThenUnlike() throws Exception {
        likes().clear();
        final MainActivity main = home(this);
        openFullPlayer(main, "İstanbul Geceleri");
        assertEquals("FAVORİLERİME EKLE", text(main, R.id.txtfavorites));

        main.findViewById(R.id.btnfavorites).performClick();
        logInThroughScreens(main, loginRequest(main));
        waitUntil("liked", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.infoaction_addfave_success).equals(dialogText());
            }
        });
        tapDialog(R.id.button_dialog_accept);
        assertEquals("FAVORİLERİMDEN ÇIKAR", text(main, R.id.txtfavorites));
        assertEquals("[102]", likes().toString());

        main.findViewById(R.id.btnfavorites).performClick();
        waitUntil("unliked", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.infoaction_deletefave_success).equals(dialogText());
            }
        });
        tapDialog(R.id.button_dialog_accept);
        assertEquals("FAVORİLERİME EKLE", text(main, R.id.txtfavorites));
        assertTrue(likes().isEmpty());
    }

    @Test
    public void toneAlreadyLikedIsNotLikedAgainAfterLogin() throws Exception {
        likes().clear();
        likes().add(102L);
        final MainActivity main = home(this);
        openFullPlayer(main, "İstanbul Geceleri");
        main.findViewById(R.id.btnfavorites).performClick();
        Intent login = loginRequest(main);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("authToken", loginToken()));
        waitUntil("the notice", new Callable<Boolean>() {
            public Boolean call() {
                return "Bu parça zaten favorileriniz arasında mevcut.".equals(dialogText());
            }
        });
        tapDialog(R.id.button_dialog_accept);
        assertEquals(null, dialogText());
        assertEquals("FAVORİLERİMDEN ÇIKAR", text(main, R.id.txtfavorites));
        assertEquals("[102]", likes().toString());
    }

    @Test
    public void favouritesPlayAndDeleteInEditModeUntilTheEmptyNotice() throws Exception {
        likes().clear();
        likes().add(102L);
        likes().add(104L);
        final MainActivity main = homeLoggedIn(this);
        menu(main, main.getString(R.string.left_menu_settings));
        waitPage(main, SettingsFragment.class).getView().findViewById(R.id.btnfavorites).performClick();
        final FavesFragment faves = waitPage(main, FavesFragment.class);
        final ListView list = (ListView) faves.getView().findViewById(R.id.tone_listview);
        waitUntil("the favourites", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).equals(Arrays.asList("İstanbul Geceleri", "Deniz Aksoy", "Gönül Yarası", "Elif Kaya"));
            }
        });
        assertEquals(View.VISIBLE, row(list, "Gönül Yarası").findViewById(R.id.rbt_action_add).getVisibility());
        assertEquals(View.GONE, row(list, "Gönül Yarası").findViewById(R.id.rbt_action_delete).getVisibility());

        row(list, "Gönül Yarası").findViewById(R.id.rbt_description).performClick();
        waitPlaying(main, "Gönül Yarası");
        assertEquals(main.getResources().getColor(R.color.sysabex_blue),
                ((TextView) find(list, "Gönül Yarası")).getCurrentTextColor());

        faves.getView().findViewById(R.id.btnsearch).performClick();
        pass(100);
        assertEquals(View.VISIBLE, row(list, "Gönül Yarası").findViewById(R.id.rbt_action_delete).getVisibility());
        row(list, "Gönül Yarası").findViewById(R.id.rbt_action_delete).performClick();
        waitUntil("one favourite", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).equals(Arrays.asList("İstanbul Geceleri", "Deniz Aksoy"));
            }
        });
        assertEquals("[102]", likes().toString());
        row(list, "İstanbul Geceleri").findViewById(R.id.rbt_action_delete).performClick();
        waitUntil("the empty notice", new Callable<Boolean>() {
            public Boolean call() {
                return texts(faves.getView()).contains(main.getString(R.string.empty_faves_list_title));
            }
        });
        assertTrue(likes().isEmpty());
    }

    @Test
    public void shareOpensOverTheFullPlayerAndHandsTheLinkToTheShareSheet() throws Exception {
        final MainActivity main = home(this);
        openFullPlayer(main, "Gönül Yarası");
        main.findViewById(R.id.btnshare).performClick();
        pass(100);
        assertEquals("Gönül Yarası", text(main, R.id.share_tone_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.globalInteractionBlocker).getVisibility());

        main.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.getBaseUrl() + "rbtarti/ton/104", send.getStringExtra(Intent.EXTRA_TEXT));

        main.onBackPressed();
        pass(700);
        main.onBackPressed();
        pass(700);
        assertEquals(null, main.findViewById(R.id.share_tone_name));
        assertEquals(View.GONE, main.findViewById(R.id.globalInteractionBlocker).getVisibility());
        assertTrue(main.isPlayerOpen());
    }

    @Test
    public void jukeBoxWrapsAtTheListEndsAndKeepsAToneOutsideTheList() {
        Rbt a = tone("101");
        Rbt b = tone("102");
        Rbt c = tone("103");
        List<Rbt> list = Arrays.asList(a, b, c);
        assertEquals(a, JukeBox.nextSongInJukebox(c, list));
        assertEquals(c, JukeBox.prevSongInJukebox(a, list));
        assertEquals(b, JukeBox.nextSongInJukebox(tone("101"), list));
        Rbt alone = tone("110");
        assertEquals(alone, JukeBox.nextSongInJukebox(alone, new ArrayList<Rbt>()));
        assertEquals(alone, JukeBox.prevSongInJukebox(alone, list));
    }

    private static Rbt tone(String id) {
        Rbt rbt = new Rbt();
        rbt.toneId = id;
        return rbt;
    }

    // ---- helpers, shared with PushTest ----

    static final String GSM = "5301112233";

    /** Launches to home and hands back a successful login's result for the forced login. */
    static MainActivity homeLoggedIn(AppTestBase test) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(previewFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(25000, 0));
        final MainActivity main = test.launch(true);
        Intent login = loginRequest(main);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("authToken", loginToken()));
        waitUntil("home, logged in", new Callable<Boolean>() {
            public Boolean call() {
                return ((AppRbt) main.getApplication()).isLoggedIn && screenText(main).contains("Haftanın Favorileri");
            }
        });
        return main;
    }

    /** Opens the left menu from the home header and taps the entry. */
    static void menu(MainActivity main, String entry) {
        main.findViewById(R.id.home_container).findViewById(R.id.btnleftmenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.expandablelistview_left_menu);
        View row = find(menu, entry);
        while (row.getParent() != menu) {
            row = (View) row.getParent();
        }
        int position = menu.getPositionForView(row);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the page in frame_container and its first load. */
    static <T> T waitPage(final MainActivity main, final Class<T> page) throws Exception {
        waitUntil(page.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
                return page.isInstance(f) && f.isResumed();
            }
        });
        pass(500);
        waitUntil("the load", new Callable<Boolean>() {
            public Boolean call() {
                return !SysabexProgress.isDialogOpen();
            }
        });
        return page.cast(main.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /** The row of a list that shows the text. */
    static View row(ListView list, String text) {
        View row = find(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Plays a tone from home and maximises the player. */
    static void openFullPlayer(MainActivity main, String tone) throws Exception {
        tapText(main.findViewById(R.id.home_container), tone);
        waitPlaying(main, tone);
        main.findViewById(R.id.miniView).performClick();
        pass(700);
        assertTrue(MainActivity.getMpf().isMaxiPlayer);
    }

    /** The login screen the app started for a result (request 4). */
    static Intent loginRequest(final MainActivity main) throws Exception {
        waitUntil("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginSDKMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.requestCode);
        return started.intent;
    }

    /** Runs the login screens in front of MainActivity, logs in by GSM and hands the result back. */
    void logInThroughScreens(MainActivity main, Intent request) throws Exception {
        controller.pause().stop();
        ActivityController<LoginSDKMainActivity> sdk =
                Robolectric.buildActivity(LoginSDKMainActivity.class, request).setup();
        final LoginSDKMainActivity login = sdk.get();
        waitUntil("the GSM tab", new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(R.id.lsdkEditTextGsmNo) != null;
            }
        });
        ((TextView) login.findViewById(R.id.lsdkEditTextGsmNo)).setText(GSM);
        ((TextView) login.findViewById(R.id.lsdkEditTextPass)).setText("Deneme123");
        login.findViewById(R.id.lsdkButtonLogin).performClick();
        waitUntil("the login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        sdk.pause();
        controller.restart();
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        controller.resume();
        sdk.stop().destroy();
    }

    /** An auth token the login stand-in issues for a right GSM / password login. */
    static String loginToken() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "loginsdk/servicelogin").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"appId\":\"player-tests\",\"username\":\"" + GSM + "\",\"password\":\"Deneme123\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().get("authToken").getAsString();
        }
    }

    /** The stand-in's likes of the user (its own record, read by the test). */
    @SuppressWarnings("unchecked")
    static Set<Long> likes() throws Exception {
        Object account = server.account(GSM);
        Field likes = account.getClass().getDeclaredField("likes");
        likes.setAccessible(true);
        return (Set<Long>) likes.get(account);
    }

    /** Where SecureMediaPlayer writes the preview it downloads; the test registers it as media. */
    static File previewFile() {
        return new File(Environment.getExternalStorageDirectory(), "rbt.mp3");
    }

    /** Launches to home and leaves the forced login by back, then closes its popup: logged out. */
    static MainActivity home(AppTestBase test) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(previewFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(25000, 0));
        final MainActivity main = test.launch(true);
        waitUntil("home and the forced login", new Callable<Boolean>() {
            public Boolean call() {
                return screenText(main).contains("Haftanın Favorileri")
                        && shadowOf(main).peekNextStartedActivityForResult() != null;
            }
        });
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        tapDialog(R.id.button_dialog_cancel);
        return main;
    }

    static void waitPlaying(final MainActivity main, final String tone) throws Exception {
        waitUntil(tone + " playing", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.txtminitrackname) != null
                        && tone.equals(text(main, R.id.txtminitrackname))
                        && SecureMediaPlayer.getInstance(main).isPlaying();
            }
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int color(MainActivity main, String text) {
        return ((TextView) find(main.findViewById(R.id.home_container), text)).getCurrentTextColor();
    }

    /** Lets the given time pass on the main looper's clock. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's dialog (NiceDialog) on screen, or null. */
    static Dialog niceDialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof NiceDialog && dialog.isShowing()) shown = dialog;
        }
        return shown;
    }

    /** The message of the app's dialog on screen, or null. */
    static String dialogText() {
        Dialog dialog = niceDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    static void tapDialog(int buttonId) {
        niceDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the nearest clickable view around the first visible text. */
    static void tapText(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
