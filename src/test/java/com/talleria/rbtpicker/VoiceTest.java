/*
 * Records a voice through CreateVoiceFragment and then follows it through the save page, the
 * upload and the My Voices list. The before hook installs a microphone source and a media player
 * info provider on static shadow state, and the after hook clears the source again. With these,
 * recording counts down in real time, and every file reports a 4 s length. The upload test
 * compares the preview bytes the server returns with the recorded file. ClosedMicrophone makes the
 * buffer-size query fail, which is used to check a recording that cannot start.
 */
package com.talleria.rbtpicker;

import android.media.AudioRecord;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rx.subjects.PublishSubject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a voice (My Voice), saving and uploading it, and the My Voices list. */
public class VoiceTest extends AppTestBase {

    @Before
    public void microphoneAndPlayer() {
        // the host's microphone: a little silence every 10 ms, so the recording thread keeps pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Each read waits 10 ms, so the recording thread advances with time instead of
                    // spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Each read reports at most 64 bytes, and audioData is left as it is.
                return Math.min(sizeInBytes, 64);
            }
        });
        // the host's media player: every file plays for 4 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 4000 ms and no preparation delay, which is where every "00:04" below
                // comes from.
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
    }

    @After
    public void releaseMicrophone() {
        // The source is static shadow state, so it is cleared to keep it from carrying into other
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingCountsDownRefusesAStopBefore3SecondsAndEndsAt30OnSaveVoice() throws Exception {
        homeLoggedIn();
        setPaid(true);
        menu("Sesimi Dinlet");
        final CreateVoiceFragment create = waitForPage(CreateVoiceFragment.class);
        final View page = create.getView();
        assertTrue(texts(page).contains("KAYDA BAŞLA"));

        page.findViewById(R.id.textview_start_record).performClick();
        // The counter runs down from 30, so "00:29" means one second has been recorded. The
        // progress check below expects at least 1000 by that point.
        waitUntil("a second of recording", () -> "00:29".equals(text(page, R.id.textview_record_second)));
        assertTrue(((ProgressBar) page.findViewById(R.id.progressbar_record)).getProgress() >= 1000);
        // A stop before 3 seconds is refused with a toast, and the page keeps showing the stop
        // label.
        page.findViewById(R.id.textview_stop_record).performClick();
        assertEquals("En az kayıt süresi 3 saniyedir.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(page).contains("KAYDI BİTİR"));

        // Since the stop was refused, the save page only comes once the 30 seconds run out. Its
        // duration still reads 00:04, from the media info.
        SaveVoiceFragment save = waitForPage(SaveVoiceFragment.class);
        assertEquals("Yeni Kayıt 1", text(save.getView(), R.id.edittext_voicename));
        assertEquals("00:04", text(save.getView(), R.id.textview_duration));
        assertTrue(recording().length() > 0);
    }

    @Test
    public void savingChecksTheNamePlaysAsksBeforeCancelUploadsAndOffersTheToneDetails() throws Exception {
        SaveVoiceFragment save = recordAndStop();
        final View page = save.getView();
        TextView name = (TextView) page.findViewById(R.id.edittext_voicename);
        assertEquals("Yeni Kayıt 1", name.getText().toString());
        // An empty name must be refused with a toast.
        name.setText("");
        page.findViewById(R.id.button_save).performClick();
        assertEquals("Kayıt adını giriniz.", ShadowToast.getTextOfLatestToast());

        final android.widget.ImageView play = (android.widget.ImageView) page.findViewById(R.id.imageview_play);
        play.performClick();
        assertEquals(R.drawable.button_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        waitUntil("a second of playing", () -> "00:01".equals(text(page, R.id.textview_duration)));
        play.performClick();
        assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Stopping playback swaps the icon back and resets the duration to the full 4 s.
        assertEquals("00:04", text(page, R.id.textview_duration));

        page.findViewById(R.id.button_cancel).performClick();
        assertEquals(main.getString(R.string.save_voice_new_record_message), dialogText());
        // Cancelling the confirmation dialog keeps the recording file.
        tapDialog(R.id.button_dialog_cancel);
        assertTrue(recording().exists());

        name.setText("Annemin Sesi");
        page.findViewById(R.id.button_save).performClick();
        waitUntil("the upload", () -> dialogText() != null && dialogText().startsWith("Annemin Sesi başarı ile kaydedilmiştir."));
        tapDialog(R.id.button_dialog_accept);
        waitUntil("the tone details", () -> modal() != null && modal().getView() != null
                && texts(modal().getView()).contains("Annemin Sesi"));
        String toneId = modal().getArguments().getString("toneId");
        // The preview bytes downloaded for the new toneId must equal the file on disk, which shows
        // the upload sent the recording unchanged.
        assertArrayEquals(java.nio.file.Files.readAllBytes(recording().toPath()),
                answer(request(server.getPreviewUrl() + toneId, null, null)));
    }

    @Test
    public void myVoicesListsPlaysSetsAndDeletesTheUploadedVoice() throws Exception {
        SaveVoiceFragment save = recordAndStop();
        ((TextView) save.getView().findViewById(R.id.edittext_voicename)).setText("Babamın Sesi");
        save.getView().findViewById(R.id.button_save).performClick();
        waitUntil("the upload", () -> dialogText() != null && dialogText().startsWith("Babamın Sesi başarı"));
        tapDialog(R.id.button_dialog_cancel);
        CreateVoiceFragment create = waitForPage(CreateVoiceFragment.class);
        create.getView().findViewById(R.id.imagebutton_custom).performClick();
        final MyVoicesFragment voices = waitForPage(MyVoicesFragment.class);
        // The row must show today's date in dd.MM.yyyy format.
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        final View row = row(voices.getView(), "Babamın Sesi", R.id.rbt_action_delete);
        assertTrue(texts(row).contains(today));

        row.findViewById(R.id.rbt_description).performClick();
        // Tapping the description must load this tone into MainActivity's player.
        waitUntil("the player", () -> MainActivity.getMpf() != null && MainActivity.getMpf().getTone() != null
                && "Babamın Sesi".equals(MainActivity.getMpf().getTone().toneName));

        row.findViewById(R.id.rbt_action_add).performClick();
        waitUntil("the tone details", () -> modal() != null && modal().getView() != null
                && texts(modal().getView()).contains("Babamın Sesi"));
        main.onBackPressed();
        idle();

        // After the page's btnsearch is tapped, the row's delete action is expected to be visible.
        voices.getView().findViewById(R.id.btnsearch).performClick();
        idle();
        View delete = part(voices.getView(), "Babamın Sesi", R.id.rbt_action_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The wait also covers the progress dialog closing, so the delete has finished before the
        // test ends.
        waitUntil("the row gone", () -> !texts(voices.getView()).contains("Babamın Sesi") && !SysabexProgress.isDialogOpen());
    }

    /** A microphone the recorder cannot open (busy, or not allowed): its input gives no buffer size. */
    @Implements(AudioRecord.class)
    public static class ClosedMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // AudioRecord.ERROR as the minimum buffer size leaves the recorder unable to start.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ClosedMicrophone.class)
    public void aRecordingThatCannotStartRunsNoCountdownAndHandsOnNoFile() throws Exception {
        homeLoggedIn();
        setPaid(true);
        menu("Sesimi Dinlet");
        View page = waitForPage(CreateVoiceFragment.class).getView();
        page.findViewById(R.id.textview_start_record).performClick();
        assertTrue(texts(page).contains("KAYDA BAŞLA"));
        // 31 s is longer than the 30 s limit. The page must still be CreateVoiceFragment, with no
        // save page opened.
        pass(31000);
        assertTrue(page() instanceof CreateVoiceFragment);
    }

    @Test
    public void myVoicesClosedWhileLoadingTakeNoLateAnswer() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // The answers to these two calls are held on the subject until closeAppThenAnswer releases
        // them after the app closes.
        PublishSubject<Object> answers = holdAnswers("obsGetBoughtRbts", "obsGetSettings");
        menu("Sesimi Dinlet");
        waitForPage(CreateVoiceFragment.class).getView().findViewById(R.id.imagebutton_custom).performClick();
        closeAppThenAnswer(MyVoicesFragment.class, answers);
    }

    /** Starts My Voice, records 4 seconds and stops: the SaveVoice page. */
    private SaveVoiceFragment recordAndStop() throws Exception {
        homeLoggedIn();
        setPaid(true);
        menu("Sesimi Dinlet");
        final View page = waitForPage(CreateVoiceFragment.class).getView();
        page.findViewById(R.id.imageview_start_record).performClick();
        // "00:26" is 4 seconds into the 30-second countdown.
        waitUntil("4 seconds of recording", () -> "00:26".equals(text(page, R.id.textview_record_second)));
        page.findViewById(R.id.imageview_stop_record).performClick();
        return waitForPage(SaveVoiceFragment.class);
    }

    /** The recording in the cache folder (the newest). */
    private java.io.File recording() {
        java.io.File newest = null;
        for (java.io.File f : main.getCacheDir().listFiles()) {
            // With >=, a later-listed file wins a tie on modification time. The result is null if
            // no file starts with tempvoice.
            if (f.getName().startsWith("tempvoice") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }
}
