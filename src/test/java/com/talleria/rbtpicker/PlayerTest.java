/*
 * Drives MainActivity through the tone preview player, likes, the favourites page and sharing,
 * then checks views, the shared SecureMediaPlayer and the likes set the server keeps for the
 * account. The activity tests start from a home screen through base-class helpers, act with
 * performClick or tapText, and poll with waitUntil or waitPlaying because loading and playback
 * finish later. Two tests destroy the activity while a player load is still pending and pass only
 * if nothing throws. Three tests check JukeBox, the Rbt Parcel round trip and the slider panel
 * without the preview player. The helpers at the end read colours, text and the server's likes
 * set.
 */
package com.talleria.rbtpicker;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.util.JukeBox;
import com.talleria.rbtpicker.util.LayoutHelper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview player, likes, favourites and share, run from MainActivity against the stand-ins.
 */
public class PlayerTest extends AppTestBase {

    /**
     * Plays the first home tone and walks the mini player's controls. It checks that the
     * downloaded preview file is the player's data source and that the playing row is highlighted.
     * Play pauses and resumes, next and previous step through the home list, and tapping the mini
     * view maximises the player. Two back presses then close it, stop playback and restore the row
     * colour.
     */
    @Test
    public void previewPlaysFromAListAndStepsThroughIt() throws Exception {
        homeAsGuest();
        tapText(main.findViewById(R.id.home_container), "İstanbul Geceleri");
        waitPlaying("İstanbul Geceleri");
        ShadowMediaPlayer shadow = Shadow.extract(SecureMediaPlayer.getInstance(main));
        // The shadow's data source must be the local preview file path, so playback comes from the
        // downloaded copy and not from a remote address.
        assertEquals(DataSource.toDataSource(previewFile().getAbsolutePath()), shadow.getDataSource());
        // More than 1000 bytes means real content was written, not an empty file.
        assertTrue("preview downloaded", previewFile().length() > 1000);
        assertEquals(main.getResources().getColor(R.color.list_text_active), color("İstanbul Geceleri"));
        assertEquals(main.getResources().getColor(R.color.list_text_primary), color("Gönül Yarası"));

        main.findViewById(R.id.btnminiplay).performClick();
        assertFalse(SecureMediaPlayer.getInstance(main).isPlaying());
        pass(300);
        main.findViewById(R.id.btnminiplay).performClick();
        assertTrue(SecureMediaPlayer.getInstance(main).isPlaying());

        // Next from the first home tone lands on the second and previous returns to the first, so
        // both buttons follow the home list order.
        main.findViewById(R.id.btnmininext).performClick();
        waitPlaying("Gönül Yarası");
        main.findViewById(R.id.btnminiprev).performClick();
        waitPlaying("İstanbul Geceleri");

        main.findViewById(R.id.miniView).performClick();
        pass(700);
        assertTrue(MainActivity.getMpf().isMaxiPlayer);
        assertEquals("İstanbul Geceleri", text(R.id.trackName));
        assertEquals("Haftanın Favorileri", text(R.id.txtheader));
        // The first back press only shrinks the full player; the second closes the player.
        main.onBackPressed();
        pass(700);
        assertFalse(MainActivity.getMpf().isMaxiPlayer);

        main.onBackPressed();
        pass(700);
        assertFalse(main.isPlayerOpen());
        // No children left in playerView and a gone playerSpace show the player was removed from
        // the layout, not just hidden.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.playerView)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.playerSpace).getVisibility());
        assertFalse(SecureMediaPlayer.getInstance(main).isPlaying());
        assertEquals(main.getResources().getColor(R.color.list_text_primary), color("İstanbul Geceleri"));
    }

    /**
     * Liking as a guest goes through login first, and after a successful login the like is sent.
     * The dialog confirms, the button text flips to the remove wording, and the server holds tone
     * 102. A second click unlikes and leaves the set empty.
     */
    @Test
    public void likeFromFullPlayerLogsInFirstThenUnlike() throws Exception {
        homeAsGuest();
        openFullPlayer("İstanbul Geceleri");
        assertEquals("FAVORİLERİME EKLE", text(R.id.txtfavorites));

        main.findViewById(R.id.btnfavorites).performClick();
        // The like button raises the login request; completing it with success is what lets the
        // pending like go on.
        runLogin(loginRequest(), true);
        waitUntil("liked", () -> main.getString(R.string.infoaction_addfave_success).equals(dialogText()));
        tapDialog(R.id.button_dialog_accept);
        assertEquals("FAVORİLERİMDEN ÇIKAR", text(R.id.txtfavorites));
        assertEquals("[102]", likes().toString());

        main.findViewById(R.id.btnfavorites).performClick();
        waitUntil("unliked", () -> main.getString(R.string.infoaction_deletefave_success).equals(dialogText()));
        tapDialog(R.id.button_dialog_accept);
        assertEquals("FAVORİLERİME EKLE", text(R.id.txtfavorites));
        assertTrue(likes().isEmpty());
    }

    /**
     * The server already holds 102 before the app starts, so after login the app shows the
     * already-a-favourite notice instead of adding it again, and the set keeps its single entry.
     */
    @Test
    public void toneAlreadyLikedIsNotLikedAgainAfterLogin() throws Exception {
        likes().add(102L);
        homeAsGuest();
        openFullPlayer("İstanbul Geceleri");
        main.findViewById(R.id.btnfavorites).performClick();
        handBackLogin(loginRequest());
        waitUntil("the notice", () -> "Bu parça zaten favorileriniz arasında mevcut.".equals(dialogText()));
        tapDialog(R.id.button_dialog_accept);
        // Null dialog text after accepting shows the notice was the last dialog, with no other
        // dialog left open.
        assertEquals(null, dialogText());
        assertEquals("FAVORİLERİMDEN ÇIKAR", text(R.id.txtfavorites));
        assertEquals("[102]", likes().toString());
    }

    /**
     * With likes 102 and 104 seeded, a logged-in user opens favourites from settings. Rows show
     * the add action until edit mode, and tapping a row plays it with a blue highlight. Each
     * delete removes the tone from the list and from the server until the empty notice appears.
     */
    @Test
    public void favouritesPlayAndDeleteInEditModeUntilTheEmptyNotice() throws Exception {
        likes().add(102L);
        likes().add(104L);
        homeLoggedIn();
        menu(main.getString(R.string.left_menu_settings));
        waitForPage(SettingsFragment.class).getView().findViewById(R.id.btnfavorites).performClick();
        final FavesFragment faves = waitForPage(FavesFragment.class);
        final ListView list = (ListView) faves.getView().findViewById(R.id.tone_listview);
        // Each row gives its tone name and a second text, so two likes yield four texts, in the
        // order the likes were added.
        waitUntil("the favourites", () -> texts(list).equals(
                Arrays.asList("İstanbul Geceleri", "Deniz Aksoy", "Gönül Yarası", "Elif Kaya")));
        assertEquals(View.VISIBLE, part(list, "Gönül Yarası", R.id.rbt_action_add).getVisibility());
        assertEquals(View.GONE, part(list, "Gönül Yarası", R.id.rbt_action_delete).getVisibility());

        part(list, "Gönül Yarası", R.id.rbt_description).performClick();
        waitPlaying("Gönül Yarası");
        assertEquals(main.getResources().getColor(R.color.sysabex_blue),
                ((TextView) find(list, "Gönül Yarası")).getCurrentTextColor());

        // On this page btnsearch switches to edit mode, which swaps the add action for the delete
        // action.
        faves.getView().findViewById(R.id.btnsearch).performClick();
        pass(100);
        assertEquals(View.VISIBLE, part(list, "Gönül Yarası", R.id.rbt_action_delete).getVisibility());
        part(list, "Gönül Yarası", R.id.rbt_action_delete).performClick();
        // Deleting the second favourite leaves only 102 on the server.
        waitUntil("one favourite", () -> texts(list).equals(Arrays.asList("İstanbul Geceleri", "Deniz Aksoy")));
        assertEquals("[102]", likes().toString());
        part(list, "İstanbul Geceleri", R.id.rbt_action_delete).performClick();
        waitUntil("the empty notice",
                () -> texts(faves.getView()).contains(main.getString(R.string.empty_faves_list_title)));
        assertTrue(likes().isEmpty());
    }

    /**
     * Answers for obsGetLikedRbts are held back, so the favourites page opens while its load is
     * still pending. closeAppThenAnswer then gets the page class and the held answers.
     */
    @Test
    public void favouritesClosedWhileLoadingTakeNoLateAnswer() throws Exception {
        homeLoggedIn();
        PublishSubject<Object> answers = holdAnswers("obsGetLikedRbts");
        menu(main.getString(R.string.left_menu_settings));
        waitForPage(SettingsFragment.class).getView().findViewById(R.id.btnfavorites).performClick();
        closeAppThenAnswer(FavesFragment.class, answers);
    }

    /**
     * Sharing from the full player opens a share panel over it and shows the interaction blocker.
     * Its button starts a chooser wrapping an ACTION_SEND whose text is the server base URL plus
     * rbtarti/ton/ and the tone id, 104 here.
     */
    @Test
    public void shareOpensOverTheFullPlayerAndHandsTheLinkToTheShareSheet() throws Exception {
        homeAsGuest();
        openFullPlayer("Gönül Yarası");
        main.findViewById(R.id.btnshare).performClick();
        pass(100);
        assertEquals("Gönül Yarası", text(R.id.share_tone_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.globalInteractionBlocker).getVisibility());

        main.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.getBaseUrl() + "rbtarti/ton/104", send.getStringExtra(Intent.EXTRA_TEXT));

        // The first back press closes only the share panel and the second only shrinks the full
        // player, so the player is still open afterwards.
        main.onBackPressed();
        pass(700);
        main.onBackPressed();
        pass(700);
        assertEquals(null, main.findViewById(R.id.share_tone_name));
        assertEquals(View.GONE, main.findViewById(R.id.globalInteractionBlocker).getVisibility());
        assertTrue(main.isPlayerOpen());
    }

    /** The app closed (e.g. turned) before the player's delayed load (300 ms): nothing fails. */
    @Test
    public void appClosedRightAfterThePlayerOpens() throws Exception {
        homeAsGuest();
        pass(600);
        tapText(main.findViewById(R.id.home_container), "İstanbul Geceleri");
        assertTrue(main.isPlayerOpen());
        // After the activity is destroyed the controller is set to null; pass(350) then runs past
        // the 300 ms delay, and the test passes only if nothing throws.
        controller.pause().stop().destroy();
        controller = null;
        pass(350);
    }

    /** The app closed right after the player changes tone (its load waits 300 ms too). */
    @Test
    public void appClosedRightAfterThePlayerChangesTone() throws Exception {
        homeAsGuest();
        pass(600);
        tapText(main.findViewById(R.id.home_container), "İstanbul Geceleri");
        waitPlaying("İstanbul Geceleri");
        pass(500);
        // Tapping a second tone while the first plays starts a tone change, and its delayed load
        // is still pending when the activity is destroyed.
        tapText(main.findViewById(R.id.home_container), "Gönül Yarası");
        controller.pause().stop().destroy();
        controller = null;
        pass(350);
    }

    /**
     * The shared player tells it is prepared; a preview the device cannot set up plays nothing,
     * and the play button then still answers.
     */
    @Test
    public void sharedPlayerIsPreparedAndAPreviewThatCannotBeSetUpIsLeft() throws Exception {
        homeAsGuest();
        tapText(main.findViewById(R.id.home_container), "İstanbul Geceleri");
        waitPlaying("İstanbul Geceleri");
        assertTrue(SecureMediaPlayer.getInstance(main).isPrepared());

        // Any MediaPlayer given the preview file path now throws on setup, so the next tone cannot
        // be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(previewFile().getAbsolutePath()),
                new IllegalStateException("no player"));
        List<MediaPlayer> players = new ArrayList<>();
        // Players created from here on emulate invalid-state behaviour and are collected, so the
        // test can see one reach END, the state after release, once setup fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        main.findViewById(R.id.btnmininext).performClick();
        waitUntil("the preview set up and let go", () -> players.stream()
                .anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
        // Play still responds after the failed setup: the mini player names the second tone and
        // nothing plays.
        main.findViewById(R.id.btnminiplay).performClick();
        assertEquals("Gönül Yarası", text(R.id.txtminitrackname));
        assertFalse(SecureMediaPlayer.getInstance(main).isPlaying());
    }

    /**
     * Next from the last tone wraps to the first, and previous from the first wraps to the last. A
     * fresh Rbt with id 101 finds the first entry, so matching is by value, not identity. A tone
     * missing from the list, or an empty list, gives back the same tone.
     */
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

    /** A tone read back from a Parcel (as screens hand it on) lists its settings like any other. */
    @Test
    public void aToneReadFromAParcelListsItsSettings() {
        Parcel parcel = Parcel.obtain();
        tone("101").writeToParcel(parcel, 0);
        // The data position must go back to 0 before reading; otherwise the read starts where
        // writing ended.
        parcel.setDataPosition(0);
        Rbt read = Rbt.CREATOR.createFromParcel(parcel);
        assertEquals("101", read.toneId);
        // A tone with nothing but its id gives an empty settings string, also after the Parcel
        // round trip.
        assertEquals("", read.settingsToString());
    }

    /** The slider's player panel comes up to the bottom of the screen and moves the page by its height. */
    @Test
    public void sliderPlayerPanelShowsAtTheBottomOfTheScreen() throws Exception {
        home();
        // The 80 is in dp. The panel's height equals dpToPixel of 80, its bottom sits at the
        // visible frame's bottom, and the content's parent starts that many pixels down.
        main.getSlider().showPlayer(80);
        pass(600);
        Rect frame = new Rect();
        main.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = LayoutHelper.dpToPixel(main, 80);
        View panel = main.findViewById(R.id.layoutSliderMenu);
        assertEquals(frame.bottom, panel.getBottom());
        assertEquals(height, panel.getHeight());
        assertEquals(height, ((View) main.findViewById(android.R.id.content).getParent()).getTop());
    }

    /**
     * Builds a bare Rbt with only toneId set, which is all JukeBox and the Parcel test read here.
     */
    private static Rbt tone(String id) {
        Rbt rbt = new Rbt();
        rbt.toneId = id;
        return rbt;
    }

    /** Plays a tone from home and maximises the player. */
    private void openFullPlayer(String tone) throws Exception {
        tapText(main.findViewById(R.id.home_container), tone);
        waitPlaying(tone);
        main.findViewById(R.id.miniView).performClick();
        pass(700);
        assertTrue(MainActivity.getMpf().isMaxiPlayer);
    }

    private void waitPlaying(String tone) throws Exception {
        // The null check covers the time before the mini player's name view exists. The wait ends
        // only when that view shows this tone and the shared player is playing.
        waitUntil(tone + " playing", () -> main.findViewById(R.id.txtminitrackname) != null
                && tone.equals(text(R.id.txtminitrackname)) && SecureMediaPlayer.getInstance(main).isPlaying());
    }

    private int color(String text) {
        // Current text colour of the first home view showing this text, which the tests compare
        // with the active and primary list colours.
        return ((TextView) find(main.findViewById(R.id.home_container), text)).getCurrentTextColor();
    }

    /** The stand-in's likes of the user (its own record, read by the test). */
    @SuppressWarnings("unchecked")
    private static Set<Long> likes() throws Exception {
        // The account's likes field for GSM, which the tests seed before the app starts and check
        // after each action.
        return (Set<Long>) field(server.account(GSM), "likes");
    }

    /** Clicks the nearest clickable view around the first visible text. */
    private static void tapText(View root, String text) {
        View v = find(root, text);
        // The click goes to the found view itself or its nearest ancestor that has a click
        // listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }
}
