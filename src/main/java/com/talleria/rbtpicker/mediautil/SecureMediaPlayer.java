/*
 * Plays a tone from a URL by first downloading it with Ion to a fixed file in external storage and
 * then loading that file into a MediaPlayer. A static field holds the current player and is shared
 * by getInstance, preparePlayer, play and cancelPreparation. preparePlayer replaces that player
 * with a fresh instance once the download finishes. Each new preparation first resets and drops
 * the current player, deletes the old file and cancels pending Ion requests, so only the latest
 * URL goes on to play.
 */
package com.talleria.rbtpicker.mediautil;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.talleria.rbtpicker.MainActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

public class SecureMediaPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener {

    private static String LOG_TAG = "SecureMediaPlayer";
    private static SecureMediaPlayer mp = null;
    private boolean isPrepared = false;
    private Context context;

    protected SecureMediaPlayer(Context context) {
        super();

        this.context = context;

        //Ion logs through android.util.Log; only errors are logged.
        Ion.getDefault(this.context).configure().setLogging(LOG_TAG + ":Ion", android.util.Log.ERROR);

    }

    public static SecureMediaPlayer getInstance(Context context) {
        return getInstance(false, context);
    }

    /**
     * With forceRecreate set, a new player is built even when one exists; the old one is only
     * dropped from the field, not reset or released here.
     */
    public static SecureMediaPlayer getInstance(boolean forceRecreate, Context context) {
        if (forceRecreate || mp == null) {
            mp = new SecureMediaPlayer(context);
        }

        return mp;
    }

    public void preparePlayer(String url) {

        cancelPreparation();

        // The download always goes to the same file name, so each call overwrites what an earlier
        // call stored.
        Ion.with(context)
                .load(url)

                .write(new File(Environment.getExternalStorageDirectory(), "rbt.mp3"))
                .setCallback(new FutureCallback<File>()
                {
                    @Override
                    public void onCompleted(Exception e, File file)
                    {
                        if (e == null) {
                            try {
                                // A new player is built for every downloaded file, and the static
                                // field points at it before play() reads that field.
                                mp = new SecureMediaPlayer(context);
                                mp.setDataSource(file.getAbsolutePath());
                                mp.setOnErrorListener(SecureMediaPlayer.this);

                                mp.setOnPreparedListener(new OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp)
                                    {
                                        ((SecureMediaPlayer) mp).isPrepared = true;
                                    }
                                });
                                // prepare() is synchronous, so the file is ready to start when
                                // play() runs on the next line.
                                mp.prepare();
                                mp.play();

                            } catch (IOException ie) {
                                Log.e(LOG_TAG, "encountered IO " + ie.toString());

                            } catch (IllegalStateException ise) {
                                Log.e(LOG_TAG, "encountered IllegalState " + ise.toString());
                                mp.reset();
                                mp.release();
                                mp = null;

                            }
                        } else {
                            try {
                                // Rethrowing the exception lets the catch block test its type. An
                                // unknown host is treated as having no network and shows the
                                // popup, which requires the context to be a MainActivity.
                                throw e;
                            } catch (Exception ex) {
                                if(ex instanceof UnknownHostException) {
                                    ((MainActivity) context).showNoInternetPopup();
                                }

                                Log.e(LOG_TAG, "encountered unknown exception " + ex.toString());
                            }
                        }
                    }
                });
    }

    public void play() {

        // Works on the static player, not on this instance, and starts it only if it is not
        // already playing.
        if (!mp.isPlaying()) {
            mp.start();
        }
    }

    public void cancelPreparation() {
        if (mp != null) {
            // Called before each new download, so a player that is still playing is stopped by the
            // reset and then forgotten.
            mp.reset();
            mp = null;
        }

        File f = new File(Environment.getExternalStorageDirectory(), "rbt.mp3");
        if (f.exists())
            f.delete();

        Ion.getDefault(context).cancelAll();
    }

    public void pause() {
        super.pause();
    }

    public void stop() {
        super.stop();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        mp.reset();
        return true;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    private enum SecureMediaStates {
        PREPARING,
        PREPARED,
        PLAYING, PAUSED,
        STOPPED,
        DESTROYED
    }
}
