package com.talleria.rbtpicker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.talleria.rbtpicker.constants.RedirectablePageEnum;
import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.push.PushNotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static com.talleria.rbtpicker.PlayerTest.dialogText;
import static com.talleria.rbtpicker.PlayerTest.home;
import static com.talleria.rbtpicker.PlayerTest.tapDialog;
import static com.talleria.rbtpicker.PlayerTest.text;
import static com.talleria.rbtpicker.PlayerTest.waitPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deep links and push messages, delivered to MainActivity as the system would.
 */
@Config(shadows = PlayerTest.DeviceMediaPlayer.class)
public class PushTest extends AppTestBase {

    @Test
    public void deepLinkOpensTheFullPlayerOnTheTone() throws Exception {
        final MainActivity main = home(this);
        controller.newIntent(delivered(new Intent(Intent.ACTION_VIEW, Uri.parse("rbtslider://tone/110"))));
        waitFullPlayer(main, "Güneşli Sabah");
    }

    @Test
    public void pushPopsUpInFrontAndNotifiesInTheBackgroundThenOpensThePage() throws Exception {
        final MainActivity main = home(this);
        push("Haftanın yeni favorileri", "201");
        waitUntil("the popup", new Callable<Boolean>() {
            public Boolean call() {
                return "Haftanın yeni favorileri".equals(dialogText());
            }
        });
        tapDialog(R.id.button_dialog_accept);
        PickerFragment list = waitPage(main, PickerFragment.class);
        assertEquals(201, list.getListId());
        assertTrue(texts(list.getView()).containsAll(java.util.Arrays.asList("Haftanın Favorileri", "Eski Plaklar")));
        main.onBackPressed();

        controller.pause().stop();
        push("Kerem Şahin'den yeni tonlar", "Kerem Şahin");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Kerem Şahin'den yeni tonlar", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(delivered(opened)).restart().resume();
        PickerFragment artist = waitPage(main, PickerFragment.class);
        assertEquals("Kerem Şahin", artist.getArtistName());
        assertTrue(texts(artist.getView()).containsAll(java.util.Arrays.asList("Eski Plaklar", "Kalbimin Sesi", "Sevdalı Rüzgar")));
    }

    @Test
    public void openedPushRedirectsToANamedPageAndToTheFullPlayer() throws Exception {
        final MainActivity main = home(this);
        open("CATEGORIES_MOOD");
        CategoriesFragment moods = waitPage(main, CategoriesFragment.class);
        assertTrue(texts(moods.getView()).containsAll(java.util.Arrays.asList("Moduna Göre", "Neşeli", "Hüzünlü", "Romantik")));
        main.onBackPressed();

        open(RedirectablePageEnum.FULL_PLAYER + "-110");
        waitFullPlayer(main, "Güneşli Sabah");
    }

    /** Opening a push notification: its intent to the running MainActivity. */
    private void open(String page) {
        controller.newIntent(delivered(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(PushNotificationIntentService.GCM_COLLAPSE_KEY, "Yeni tonlar")
                .putExtra(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER, page)));
    }

    /** A GCM message as GCM delivers it: ordered broadcast to the receiver, which starts the service. */
    private void push(String text, String page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("from", "123456789")
                .putExtra(PushNotificationIntentService.GCM_COLLAPSE_KEY, text)
                .putExtra(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER, page);
        app.sendOrderedBroadcast(gcm, null);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushNotificationIntentService.class, started).create().startCommand(0, 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as the system hands it over: through a Parcel. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static void waitFullPlayer(final MainActivity main, final String tone) throws Exception {
        waitUntil("the full player on " + tone, new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.getMpf() != null && MainActivity.getMpf().isMaxiPlayer
                        && tone.equals(text(main, R.id.trackName))
                        && SecureMediaPlayer.getInstance(main).isPlaying();
            }
        });
    }
}
