/*
 * Delivers deep links, GCM pushes and opened notifications to MainActivity and checks where each
 * lands: the full player on a tone, a list page, an artist page or a category page. Every intent
 * passes through delivered, which writes it to a Parcel and reads a copy back, as the system hands
 * intents over. push sends the GCM intent as an ordered broadcast, then runs
 * PushNotificationIntentService with the intent the receiver started. In front a push shows a
 * popup; after pause and stop it posts a notification, whose content intent is fed back to the
 * activity.
 */
package com.talleria.rbtpicker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.talleria.rbtpicker.constants.RedirectablePageEnum;
import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.push.PushNotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links and push messages, delivered to MainActivity as the system would.
 */
public class PushTest extends AppTestBase {

    @Test
    public void deepLinkOpensTheFullPlayerOnTheTone() throws Exception {
        homeAsGuest();
        controller.newIntent(delivered(new Intent(Intent.ACTION_VIEW, Uri.parse("rbtslider://tone/110"))));
        waitFullPlayer("Güneşli Sabah");
    }

    /**
     * While the app is in front, a push shows its text in a dialog, and accepting it opens list
     * 201. After pause and stop, the next push posts notification 1. Feeding that notification's
     * content intent back through newIntent, restart and resume opens the artist page named in the
     * push.
     */
    @Test
    public void pushPopsUpInFrontAndNotifiesInTheBackgroundThenOpensThePage() throws Exception {
        homeAsGuest();
        push("Haftanın yeni favorileri", "201");
        waitUntil("the popup", () -> "Haftanın yeni favorileri".equals(dialogText()));
        tapDialog(R.id.button_dialog_accept);
        PickerFragment list = waitForPage(PickerFragment.class);
        assertEquals(201, list.getListId());
        assertTrue(texts(list.getView()).containsAll(java.util.Arrays.asList("Haftanın Favorileri", "Eski Plaklar")));
        main.onBackPressed();

        // Pausing and stopping puts the activity in the background, which makes the next push post
        // a notification instead of a popup.
        controller.pause().stop();
        push("Kerem Şahin'den yeni tonlar", "Kerem Şahin");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notification", () -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Kerem Şahin'den yeni tonlar", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent gives the intent the PendingIntent wraps, as if the user tapped the
        // notification.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(delivered(opened)).restart().resume();
        PickerFragment artist = waitForPage(PickerFragment.class);
        assertEquals("Kerem Şahin", artist.getArtistName());
        assertTrue(texts(artist.getView()).containsAll(java.util.Arrays.asList("Eski Plaklar", "Kalbimin Sesi", "Sevdalı Rüzgar")));
    }

    /**
     * The redirect parameter can name a page, as CATEGORIES_MOOD opens the mood categories. It can
     * also be FULL_PLAYER joined by a dash to a tone id, which opens the full player on that tone.
     */
    @Test
    public void openedPushRedirectsToANamedPageAndToTheFullPlayer() throws Exception {
        homeAsGuest();
        open("CATEGORIES_MOOD");
        CategoriesFragment moods = waitForPage(CategoriesFragment.class);
        assertTrue(texts(moods.getView()).containsAll(java.util.Arrays.asList("Moduna Göre", "Neşeli", "Hüzünlü", "Romantik")));
        main.onBackPressed();

        open(RedirectablePageEnum.FULL_PLAYER + "-110");
        waitFullPlayer("Güneşli Sabah");
    }

    /** Opening a push notification: its intent to the running MainActivity. */
    private void open(String page) {
        // Carries the collapse key beside the redirect parameter, the same two extras push puts on
        // the GCM intent.
        controller.newIntent(delivered(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(PushNotificationIntentService.GCM_COLLAPSE_KEY, "Yeni tonlar")
                .putExtra(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER, page)));
    }

    /** A GCM message as GCM delivers it: ordered broadcast to the receiver, which starts the service. */
    private void push(String text, String page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The RECEIVE action with the package as category is how GCM delivers a message. The
        // collapse-key extra carries the message text, and the redirect parameter names the page
        // to open.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("from", "123456789")
                .putExtra(PushNotificationIntentService.GCM_COLLAPSE_KEY, text)
                .putExtra(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER, page);
        app.sendOrderedBroadcast(gcm, null);
        idle();
        // Robolectric only records service starts from the broadcast, so the recorded intent is
        // checked to target PushNotificationIntentService and then run through a built service.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushNotificationIntentService.class, started).create().startCommand(0, 1);
    }

    /** The intent as the system hands it over: through a Parcel. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The activity gets a fresh copy rebuilt from the parcel, not the test's own Intent
        // object, and the parcel is recycled once read.
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private void waitFullPlayer(String tone) throws Exception {
        // The null check on getMpf covers the time before the player exists. The wait ends only
        // when it is maximised, shows this tone and the shared player is playing.
        waitUntil("the full player on " + tone, () -> MainActivity.getMpf() != null && MainActivity.getMpf().isMaxiPlayer
                && tone.equals(text(R.id.trackName)) && SecureMediaPlayer.getInstance(main).isPlaying());
    }
}
