package com.talleria.rbtpicker;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a voice (My Voice), saving and uploading it, and the My Voices list. */
public class VoiceTest extends SignedInTestBase {

    @Before
    public void microphoneAndPlayer() {
        // the host's microphone: a little silence every 10 ms, so the recording thread keeps pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(sizeInBytes, 64);
            }
        });
        // the host's media player: every file plays for 4 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
        // and, like a device, reports a call in the wrong state to its error listener
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            }
        });
    }

    @After
    public void releaseMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingCountsDownRefusesAStopBefore3SecondsAndEndsAt30OnSaveVoice() throws Exception {
        launchSignedIn();
        setPaid(true);
        chooseFromMenu("Sesimi Dinlet", null);
        final CreateVoiceFragment create = waitForPage(CreateVoiceFragment.class);
        final View page = create.getView();
        assertTrue(texts(page).contains("KAYDA BAŞLA"));

        page.findViewById(R.id.textview_start_record).performClick();
        waitUntil("a second of recording", new Callable<Boolean>() {
            public Boolean call() {
                return "00:29".equals(((TextView) page.findViewById(R.id.textview_record_second)).getText().toString());
            }
        });
        assertTrue(((ProgressBar) page.findViewById(R.id.progressbar_record)).getProgress() >= 1000);
        page.findViewById(R.id.textview_stop_record).performClick();
        assertEquals("En az kayıt süresi 3 saniyedir.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(page).contains("KAYDI BİTİR"));

        SaveVoiceFragment save = waitForPage(SaveVoiceFragment.class);
        assertEquals("Yeni Kayıt 1", ((TextView) save.getView().findViewById(R.id.edittext_voicename)).getText().toString());
        assertEquals("00:04", ((TextView) save.getView().findViewById(R.id.textview_duration)).getText().toString());
        assertTrue(recording().length() > 0);
    }

    @Test
    public void savingChecksTheNamePlaysAsksBeforeCancelUploadsAndOffersTheToneDetails() throws Exception {
        SaveVoiceFragment save = recordAndStop();
        final View page = save.getView();
        TextView name = (TextView) page.findViewById(R.id.edittext_voicename);
        assertEquals("Yeni Kayıt 1", name.getText().toString());
        name.setText("");
        page.findViewById(R.id.button_save).performClick();
        assertEquals("Kayıt adını giriniz.", ShadowToast.getTextOfLatestToast());

        final android.widget.ImageView play = (android.widget.ImageView) page.findViewById(R.id.imageview_play);
        play.performClick();
        assertEquals(R.drawable.button_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        waitUntil("a second of playing", new Callable<Boolean>() {
            public Boolean call() {
                return "00:01".equals(((TextView) page.findViewById(R.id.textview_duration)).getText().toString());
            }
        });
        play.performClick();
        assertEquals(R.drawable.button_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("00:04", ((TextView) page.findViewById(R.id.textview_duration)).getText().toString());

        page.findViewById(R.id.button_cancel).performClick();
        assertEquals(main.getString(R.string.save_voice_new_record_message), dialogText());
        tapDialog(R.id.button_dialog_cancel);
        assertTrue(recording().exists());

        name.setText("Annemin Sesi");
        page.findViewById(R.id.button_save).performClick();
        waitUntil("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return dialogText() != null && dialogText().startsWith("Annemin Sesi başarı ile kaydedilmiştir.");
            }
        });
        tapDialog(R.id.button_dialog_accept);
        waitUntil("the tone details", new Callable<Boolean>() {
            public Boolean call() {
                return toneDetails() != null && toneDetails().getView() != null
                        && texts(toneDetails().getView()).contains("Annemin Sesi");
            }
        });
        String toneId = toneDetails().getArguments().getString("toneId");
        assertArrayEquals(java.nio.file.Files.readAllBytes(recording().toPath()),
                http("GET", server.getPreviewUrl() + toneId, null));
    }

    @Test
    public void myVoicesListsPlaysSetsAndDeletesTheUploadedVoice() throws Exception {
        SaveVoiceFragment save = recordAndStop();
        ((TextView) save.getView().findViewById(R.id.edittext_voicename)).setText("Babamın Sesi");
        save.getView().findViewById(R.id.button_save).performClick();
        waitUntil("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return dialogText() != null && dialogText().startsWith("Babamın Sesi başarı");
            }
        });
        tapDialog(R.id.button_dialog_cancel);
        CreateVoiceFragment create = waitForPage(CreateVoiceFragment.class);
        create.getView().findViewById(R.id.imagebutton_custom).performClick();
        final MyVoicesFragment voices = waitForPage(MyVoicesFragment.class);
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        final View row = rowWith(voices.getView(), "Babamın Sesi", R.id.rbt_action_delete);
        assertTrue(texts(row).contains(today));

        row.findViewById(R.id.rbt_description).performClick();
        waitUntil("the player", new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.getMpf() != null && MainActivity.getMpf().getTone() != null
                        && "Babamın Sesi".equals(MainActivity.getMpf().getTone().toneName);
            }
        });

        row.findViewById(R.id.rbt_action_add).performClick();
        waitUntil("the tone details", new Callable<Boolean>() {
            public Boolean call() {
                return toneDetails() != null && toneDetails().getView() != null
                        && texts(toneDetails().getView()).contains("Babamın Sesi");
            }
        });
        main.onBackPressed();
        idle();

        voices.getView().findViewById(R.id.btnsearch).performClick();
        idle();
        View delete = rowWith(voices.getView(), "Babamın Sesi", R.id.rbt_action_delete).findViewById(R.id.rbt_action_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitUntil("the row gone", new Callable<Boolean>() {
            public Boolean call() {
                return !texts(voices.getView()).contains("Babamın Sesi") && !com.talleria.rbtpicker.widget.SysabexProgress.isDialogOpen();
            }
        });
    }

    /** Starts My Voice, records 4 seconds and stops: the SaveVoice page. */
    private SaveVoiceFragment recordAndStop() throws Exception {
        launchSignedIn();
        setPaid(true);
        chooseFromMenu("Sesimi Dinlet", null);
        final View page = waitForPage(CreateVoiceFragment.class).getView();
        page.findViewById(R.id.imageview_start_record).performClick();
        waitUntil("4 seconds of recording", new Callable<Boolean>() {
            public Boolean call() {
                return "00:26".equals(((TextView) page.findViewById(R.id.textview_record_second)).getText().toString());
            }
        });
        page.findViewById(R.id.imageview_stop_record).performClick();
        return waitForPage(SaveVoiceFragment.class);
    }

    private android.support.v4.app.Fragment toneDetails() {
        return main.getSupportFragmentManager().findFragmentById(R.id.tone_detail_frame_fragment);
    }

    /** The recording in the cache folder (the newest). */
    private java.io.File recording() {
        java.io.File newest = null;
        for (java.io.File f : main.getCacheDir().listFiles()) {
            if (f.getName().startsWith("tempvoice") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }
}
