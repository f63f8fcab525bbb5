// Stand-in for the MP3Recorder library (com.czt.mp3recorder.MP3Recorder), which no registry
// serves. The PCM samples (mono, 16 bit, 44100 Hz) that AudioRecord delivers are encoded to MP3
// with jump3r, a Java port of LAME.
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records from the microphone into a file. {@link #start} opens the input and the file and starts
 * a recording thread; {@link #stop} ends it and returns once the file is complete.
 */
public class MP3Recorder {

    private static final String LOG_TAG = "MP3Recorder";

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private final File file;
    private Thread recordingThread;
    private volatile boolean recording;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("Audio input could not be opened");
        }
        final FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            audioRecord.release();
            throw e;
        }

        audioRecord.startRecording();
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                        128, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
                byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        for (int done = 0; done < read; done += encoder.getPCMBufferSize()) {
                            int length = Math.min(read - done, encoder.getPCMBufferSize());
                            out.write(mp3, 0, encoder.encodeBuffer(buffer, done, length, mp3));
                        }
                    }
                    out.write(mp3, 0, encoder.encodeFinish(mp3));
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Writing " + file + " failed: " + e);
                } finally {
                    encoder.close();
                    audioRecord.stop();
                    audioRecord.release();
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Closing " + file + " failed: " + e);
                    }
                }
            }
        }, "MP3Recorder");
        recordingThread.start();
    }

    public void stop() {
        // Nothing to stop when start() failed or was never called.
        if (recordingThread == null) {
            return;
        }
        recording = false;
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordingThread = null;
    }
}
