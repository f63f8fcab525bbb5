/*
 * Plays a streamed preview of one tone with MediaPlayer, shown either as a small bar or as a full
 * player; the two layouts swap inside the same container. onCreateView prepares the player and
 * returns the layout selected by isMaxiPlayer. isPlayerOn records whether playback was asked for
 * and isPrepared whether the stream is ready; start and pause reach MediaPlayer only when both
 * agree, and otherwise onPrepared decides. The full player polls the position once a second and
 * walks the nextInPlayList chain. Its buttons post favourite and add events on the bus. onPause
 * pauses playback, onDestroy stops polling and releases the player, and onDetach removes both
 * layouts.
 */
package com.talleria.rbtpicker;

import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.guievent.AddFaveEvent;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.picassotransformations.StackBlurTransformation;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

@Deprecated
public class PlayerFragment extends Fragment {
    private static final String RBT2PLAY = "rbt_to_play";
    private Rbt tone;
    /**
     * Whether playback is requested, not whether MediaPlayer is actually playing.
     */
    private boolean isPlayerOn = false;
    private ViewGroup container;
    private MediaPlayer mediaPlayer;
    /**
     * False from each new MediaPlayer until its onPrepared runs.
     */
    private boolean isPrepared = false;
    private View miniPlayerLayout; // mini player layout
    private View maxiPlayerLayout; // maxi player layout

    private ImageButton btnminimize;
    private ImageButton btnplay;
    private ImageButton btnnext;
    private ImageButton btnprev;
    private RelativeLayout btnmainplayer;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private Handler handler;
    private Runnable runnable;



    /**
     * Selects the layout that onCreateView and switchPlayers build; true means the full player.
     */
    boolean isMaxiPlayer = false;

    public static PlayerFragment newInstance(Rbt tone2play) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(RBT2PLAY, tone2play);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tone comes from the serializable argument set by newInstance.
        tone = (Rbt) getArguments().getSerializable(RBT2PLAY);
        this.inflater = inflater;


        // Kept so switchPlayers can add and remove the two layouts directly.
        this.container = container;
        // The player is set up before a layout is built, and the layout builders need tone already
        // read from the arguments.
        startMediaPlayer();
        View mPlayer;
        if (isMaxiPlayer) {

            mPlayer = getMaxiPlayer();


        } else {
            mPlayer = getMiniPlayer();
        }

        return mPlayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume isPlayerOn is false, so playback is requested; if the stream is
        // still preparing, onPrepared starts it. After onPause sets the flag false, returning also
        // restarts playback.
        if (!isPlayerOn) {

            startPlayingTone();
        }
    }

    /**
     * Releases the player before, then prepares the stream off the UI thread; onPrepared starts it
     * if playing was asked for meanwhile. If an IOException is thrown, the player is left without
     * a prepared source, is never started, and the user sees an alert.
     */
    private void startMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        isPrepared = false;

        if (!isPlayerOn) {
            // The preview address comes from the rbt.preview.url system property, with a built-in
            // default, and the tone id is appended to it as is.
            String url = System.getProperty("rbt.preview.url", "http://media-proxy.example/rbtarti/MediaProxy/preview?rbtid=")+tone.toneId;
            try {


                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        isPrepared = true;
                        if (isMaxiPlayer) {
                            progressBar.setMax(mp.getDuration());
                        }
                        if (isPlayerOn) {
                            mp.start();
                        }
                    }
                });
                mediaPlayer.prepareAsync();
                // Set after prepareAsync, which returns at once, so it is in place before any
                // playback can finish.
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                stopPlayingTone();
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                Crouton.makeText(getActivity(),"Media Player failed to play music link", Style.ALERT).show();
            }

        }

    }

    private View getMiniPlayer() {


        // The action bar is shown for the small bar and hidden by getMaxiPlayer.
        getActivity().getActionBar().show();
        miniPlayerLayout = inflater.inflate(R.layout.fragment_mini_player, container,
                false);
        // A single flip of the bar about its vertical axis, from -180 to 0 degrees.
        ObjectAnimator animation = ObjectAnimator.ofFloat(miniPlayerLayout,
                "rotationY", -180f, 0f);
        animation.setRepeatCount(0);
        animation.start();



        btnmainplayer = (RelativeLayout) miniPlayerLayout
                .findViewById(R.id.mini_player);
        btnmainplayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is cleared first so that a second tap cannot switch layouts again
                // before the swap.
                btnmainplayer.setOnClickListener(null);
                isMaxiPlayer = true;
                switchPlayers(isMaxiPlayer);

            }
        });

        ImageView imgTrack = (ImageView) miniPlayerLayout.findViewById(R.id.trackImage);
        Picasso.with(getActivity()).load(tone.smallAlbumCover).into(imgTrack);
        TextView txtSingerName = (TextView) miniPlayerLayout
                .findViewById(R.id.singerName);
        TextView txtTrackName = (TextView) miniPlayerLayout
                .findViewById(R.id.trackName);
        btnplay = (ImageButton) miniPlayerLayout.findViewById(R.id.btnplay);
        btnnext = (ImageButton) miniPlayerLayout.findViewById(R.id.btnnext);

        // Clicks

        btnplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlayerOn) {
                    stopPlayingTone();
                } else {
                    startPlayingTone();
                }
            }
        });
        btnnext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayingTone();
                if (tone.nextInPlayList != null) {
                    FragmentTransaction ft = getActivity()

                            .getSupportFragmentManager().beginTransaction();
                    if(MainActivity.mpf != null)
                        ft.detach(MainActivity.mpf);
                    ft.add(R.id.frame_container,MainActivity.mpf);
                    ft.commit();
                }
            }
        });

        // The icon follows isPlayerOn, so a bar rebuilt during playback shows pause.
        if (isPlayerOn) {
            btnplay.setImageResource(R.drawable.icon_player_pause);

        } else {

            btnplay.setImageResource(R.drawable.icon_player_play);
        }

        txtSingerName.setText(tone.singerName);
        txtTrackName.setText(tone.toneName);

        return miniPlayerLayout;
    }

    private View getMaxiPlayer() {
        maxiPlayerLayout = inflater.inflate(R.layout.fragment_player, container, false);
        getActivity().getActionBar().hide();
        setMaxiSongData();

        // getMaxiPlayer calls setMaxiSongData before these lookups; setMaxiSongData may call
        // startPlayingTone, which uses the btnplay that the earlier layout left behind.
        btnprev = (ImageButton) maxiPlayerLayout.findViewById(R.id.btnprev);
        btnplay = (ImageButton) maxiPlayerLayout.findViewById(R.id.btnplay);
        btnnext = (ImageButton) maxiPlayerLayout.findViewById(R.id.btnnext);
        LinearLayout btnfavorites = (LinearLayout) maxiPlayerLayout
                .findViewById(R.id.btnfavorites);
        LinearLayout btnlistentosomeone = (LinearLayout) maxiPlayerLayout
                .findViewById(R.id.btnListenToSomeone);

        RbtApiEndpoint.provideEndpoint(getActivity());

        btnfavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only posts the current tone; whoever listens on the bus handles the favourite.
                BusProvider.getInstance().post(new AddFaveEvent(tone));

            }
        });

        btnlistentosomeone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the preview and brings the action bar back before handing the tone to the
                // add flow.
                stopPlayingTone();
                getActivity().getActionBar().show();
                BusProvider.getInstance().post(new AddToneEvent(tone));


            }
        });

        btnprev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks forward along nextInPlayList, as its message says, and reloads the view
                // from the new tone.
                stopPlayingTone();
                if (tone.nextInPlayList != null) {
                    Crouton.makeText(getActivity(), "There is no previous song in modal. Player will play next song now.", Style.INFO).show();
                    tone = tone.nextInPlayList;
                    setMaxiSongData();
                } else {
                    Crouton.makeText(getActivity(), "There is no next song.", Style.INFO).show();
                }
            }
        });

        btnplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlayerOn) {
                    stopPlayingTone();
                } else {
                    startPlayingTone();
                }
            }
        });
        btnnext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: the pause sets isPlayerOn false while isMaxiPlayer is true, so
                // setMaxiSongData then builds a new player for the next tone and starts it.
                stopPlayingTone();
                if (tone.nextInPlayList != null) {
                    tone = tone.nextInPlayList;
                    setMaxiSongData();
                } else {
                    Crouton.makeText(getActivity(), "There is no next song.", Style.INFO).show();
                }

            }
        });

        return maxiPlayerLayout;

    }

    private void setMaxiSongData() {


        // Only the full player builds a new MediaPlayer here, and only when nothing is requested
        // to play, so rebinding a view during playback keeps the stream.
        if (!isPlayerOn && isMaxiPlayer) {
            startMediaPlayer();
            startPlayingTone();
        }

        // The medium cover, blurred with radius 20, fills the background cropped to its bounds.
        Picasso.with(getActivity()).load(tone.mediumAlbumCover)
                .transform(new StackBlurTransformation(20)).fit().centerCrop().into((ImageView) maxiPlayerLayout.findViewById(R.id.image_background));


        btnminimize = (ImageButton) maxiPlayerLayout.findViewById(R.id.btnminimize);
        ImageButton btnshare = (ImageButton) maxiPlayerLayout.findViewById(R.id.btnshare);

        btnshare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ShareFragment sfr = new ShareFragment();
                ft.add(R.id.frame_container, sfr);
                ft.commit();
            }
        });

        btnminimize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same single-tap guard as on the small bar.
                btnminimize.setOnClickListener(null);
                isMaxiPlayer = false;
                switchPlayers(isMaxiPlayer);

            }
        });

        ImageView imgalbumbanner = (ImageView) maxiPlayerLayout
                .findViewById(R.id.imgalbumbanner);
        Picasso.with(getActivity()).load(tone.largeAlbumCover).into(imgalbumbanner);

        TextView txtSingerName = (TextView) maxiPlayerLayout
                .findViewById(R.id.singerName);
        TextView txtTrackName = (TextView) maxiPlayerLayout
                .findViewById(R.id.trackName);

        txtSingerName.setText(tone.singerName);
        txtTrackName.setText(tone.toneName);

        // Each rebind restarts polling against the freshly inflated progress bar.
        prepareProgressBar();

    }

    private void prepareProgressBar() {
        progressBar = (ProgressBar) maxiPlayerLayout.findViewById(R.id.songProgress);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(false);


        // The runnable reposts itself every 1000 ms; the loop of the call before is removed first,
        // so one loop runs.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        // polls the playback position once a second
        runnable = new Runnable() {
            @Override
            public void run() {
                // The position is in milliseconds like the bar's maximum; for a 30000 ms preview
                // at 15000 ms the bar is half full.
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(runnable, 1000);
            }
        };

        handler.postDelayed(runnable, 1000);
    }

    private void switchPlayers(boolean toMaxiPlayer) {
        // Both are removed whichever is showing; removing a view that is not a child of the
        // container has no effect.
        container.removeView(maxiPlayerLayout);
        container.removeView(miniPlayerLayout);

        if (toMaxiPlayer) {

            View view = getMaxiPlayer();
            container.addView(view);
            if(isMaxiPlayer && isPrepared){
                // Uses the duration in milliseconds, the same unit as the polled position. A
                // player still preparing sets it in onPrepared.
                progressBar.setMax(mediaPlayer.getDuration());
            }
            prepareProgressBar();

        } else {

            View view = getMiniPlayer();
            container.addView(view);
        }

    }

    public void startPlayingTone() {
        // A player still preparing is started by onPrepared.
        if (isPrepared) {
            mediaPlayer.start();
        }
        isPlayerOn = true;


        btnplay.setImageResource(R.drawable.icon_player_pause);
        // Clears the button background along with the icon swap.
        btnplay.setBackgroundDrawable(null);

    }

    public void stopPlayingTone() {
        // Only a prepared player can pause; one still preparing is not started, as isPlayerOn
        // turns false.
        if (isPrepared) {
            mediaPlayer.pause();
        }
        isPlayerOn = false;
        btnplay.setImageResource(R.drawable.icon_player_play);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling before the release, because a queued run would read the position from
        // the released player.
        stopPlayingTone();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        mediaPlayer.release();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Takes both layouts out of the container and restores the action bar the full player had
        // hidden.
        container.removeView(maxiPlayerLayout);
        container.removeView(miniPlayerLayout);
        if (isMaxiPlayer) {
            getActivity().getActionBar().show();
            isMaxiPlayer = false;
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses; onResume sees isPlayerOn false and starts playback again.
        stopPlayingTone();
    }

}
