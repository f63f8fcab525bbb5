/*
 * Plays a ringback tone preview inside a sliding panel that shows either a compact bar or a
 * full-screen player, and steps through the list of tones it was given. The tone, list and title
 * come from the argument bundle. Views are bound and playback starts 300 ms after the activity is
 * created, and next, previous and a direct playTone(PlayToneEvent) call each swap the current tone
 * and rerun view setup and player start. Playback goes through the SecureMediaPlayer returned by
 * getInstance, while a Handler loop polls it every 100 ms to drive the progress bar and play/pause
 * icons. Favorite state arrives as an UpdateFaveButtonOnPlayerEvent on the bus, which the fragment
 * joins in onResume and leaves in onPause, and the current tone is parked on the application
 * object between onStop and onResume.
 */
package com.talleria.rbtpicker;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.AddFaveEvent;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.DeleteFaveEvent;
import com.talleria.rbtpicker.guievent.PlayToneEvent;
import com.talleria.rbtpicker.guievent.UpdateFaveButtonOnPlayerEvent;
import com.talleria.rbtpicker.listeners.DebouncedOnClickListener;
import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.picassotransformations.StackBlurTransformation;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.JukeBox;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RbtPlayerFragment extends ProtoFragment {

    /**
     * Bundle keys under which newInstance stores the tone to play, the tone list and the list
     * title; onCreateView reads them back with the same keys.
     */
    private static final String RBT2PLAY = "rbt_to_play";
    private static final String TONES_IN_LIST = "tones_in_list";
    private static final String LISTNAME = "list_name";
    private static final String LOG_TAG = "PLAYER";
    /**
     * Root of the inflated layout; initViews and the favorite-button updates look up every view
     * through it.
     */
    View playerView;
    /* Actionbar Layout Things */
    private View actionBar;
    private ImageButton btnminimize;
    private ImageButton btnshare;
    private ImageView imgMiniPlayer;
    private ImageView imgPlayer;
    private ShareFragment shareFragment;

    /* MiniPlayer Things */
    private RelativeLayout playerShell;
    private RelativeLayout maxiPlayerShell;
    private ImageButton btnminiplay;
    private ImageButton btnmininext;
    private ImageButton btnminiprev;
    private TextView txtminisongname;
    private TextView txtminisingername;
    private String listName;

    /* MaxiPlayer Things */
    private TextView txtheader;
    private ImageButton btnplay;
    private ImageButton btnnext;
    private ImageButton btnprev;
    private TextView txtsongname;
    private TextView txtsingername;

    /* Favorite view things */
    private LinearLayout btnfavorites;
    private LinearLayout btnListenToSomeone;

    /* Misc.. */
    public boolean isMaxiPlayer = false;

    /* Player Things */
    private Handler handler;

    private Rbt toneListened;
    /**
     * List handed to JukeBox for next and previous; a PlayToneEvent replaces it together with
     * tone.
     */
    private ArrayList<Rbt> tonesInJukebox;
    /**
     * The tone currently loaded. It is set from the arguments, by next and previous, and by
     * playTone(PlayToneEvent). onResume restores it from the application when it is null, and
     * clearTone replaces it with an empty Rbt.
     */
    private Rbt tone;

    private ImageView image_background;

    private SlidingUpPanelLayout sliding_layout;
    private ProgressBar progressBar;

    /**
     * The polling task built in prepareProgressBar, kept so that removeCallbacks can cancel the
     * exact instance that was posted.
     */
    private Runnable runnable;
    private boolean willApplicationGoBack = false;
    private boolean isFragmentOnFront = true;
    /**
     * Position in ms recorded on each poll while playing; -1 means no poll has yet seen the player
     * playing since this fragment was created. The poll compares it with the current position to
     * tell a pause or finish apart from a player that has not started.
     */
    private int lastPlayingPosition = -1;

    private static final String TAG = "Player Layout";

    Bundle state;

    /**
     * Delay before views are bound and playback starts, used both in onActivityCreated and in
     * playTone(PlayToneEvent).
     */
    private static final int REFRESH_DELAY_TIME = 300;

    /**
     * Convenience overload that passes no adapter.
     */
    public static RbtPlayerFragment newInstance(Rbt tone2play, ArrayList<Rbt> tonesInList, String listName) {
        return newInstance(null, tone2play, tonesInList, listName);
    }

    /**
     * Packs the tone, list and title into the argument bundle so they survive fragment recreation.
     */
    public static RbtPlayerFragment newInstance(RefreshingRbtListAdapter refreshingRbtListAdapter, Rbt tone2play, ArrayList<Rbt> tonesInList, String listName) {
        RbtPlayerFragment fragment = new RbtPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(RBT2PLAY, tone2play);
        bundle.putParcelableArrayList(TONES_IN_LIST, tonesInList);
        bundle.putString(LISTNAME, listName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the HAS_HEADER flag inherited from ProtoFragment before the view exists.
        HAS_HEADER = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are re-read on every view creation, so a recreated view starts from the tone
        // passed to newInstance rather than one reached by next or previous.
        tone = getArguments().getParcelable(RBT2PLAY);
        tonesInJukebox = getArguments().getParcelableArrayList(TONES_IN_LIST);
        listName = getArguments().getString(LISTNAME);
        playerView = inflater.inflate(R.layout.fragment_rbt_player, container, false);
        // The host activity must be MainActivity; the same cast appears in every click-locked
        // action.
        refreshAdaptersOnFragment();
        return playerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Handler h = new Handler();
        // Views are bound only after this 300 ms delay. Anything that runs earlier, such as
        // onPause, sees null view fields, which is why pauseTone checks for null. A player closed
        // within the delay loads nothing.
        h.postDelayed(new Runnable() {
            public void run() {
                if (isAdded())
                    loadPage();
            }
        }, REFRESH_DELAY_TIME);
    }

    /**
     * Order matters: initViews binds every field that setViews and startMediaPlayer use. This also
     * reruns on next and previous, so the images, texts and upload-type visibility follow the new
     * tone. The panel is disabled at the end until minimizePlayer or maximizePlayer enables it.
     */
    private void loadPage() {
        initViews();
        setViews();
        startMediaPlayer();
        sliding_layout.setEnabled(false);
    }

    /** Binds Views with layout */
    private void initViews() {
        sliding_layout = (SlidingUpPanelLayout) playerView.findViewById(R.id.sliding_layout);

        /* Initiating Minimized Player Things */
        imgMiniPlayer = (ImageView) playerView.findViewById(R.id.trackImage);
        txtminisingername = (TextView) playerView.findViewById(R.id.txtminisingername);
        txtminisongname = (TextView) playerView.findViewById(R.id.txtminitrackname);
        btnminiprev = (ImageButton) playerView.findViewById(R.id.btnminiprev);
        btnmininext = (ImageButton) playerView.findViewById(R.id.btnmininext);
        btnminiplay = (ImageButton) playerView.findViewById(R.id.btnminiplay);
        playerShell = (RelativeLayout) playerView.findViewById(R.id.miniView);
        image_background = (ImageView) playerView.findViewById(R.id.image_background);

        /* Initiating Maximized Player Things */
        imgPlayer = (ImageView) playerView.findViewById(R.id.imgalbumbanner);
        btnminimize = (ImageButton) playerView.findViewById(R.id.btnminimize);
        btnshare = (ImageButton) playerView.findViewById(R.id.btnshare);
        btnplay = (ImageButton) playerView.findViewById(R.id.btnplay);
        btnnext = (ImageButton) playerView.findViewById(R.id.btnnext);
        btnprev = (ImageButton) playerView.findViewById(R.id.btnprev);
        txtsongname = (TextView) playerView.findViewById(R.id.trackName);
        txtsingername = (TextView) playerView.findViewById(R.id.singerName);
        txtheader = (TextView) playerView.findViewById(R.id.txtheader);
        btnfavorites = (LinearLayout) playerView.findViewById(R.id.btnfavorites);
        btnListenToSomeone = (LinearLayout) playerView.findViewById(R.id.btnListenToSomeone);
        maxiPlayerShell = (RelativeLayout) playerView.findViewById(R.id.maxiPlayer);
        progressBar = (ProgressBar) playerView.findViewById(R.id.songProgress);
        // Upload type 3 hides share and favorites; any other value, including null, shows them.
        // maximizePlayer repeats this check.
        if (tone.uploadType != null && tone.uploadType == 3) {
            btnshare.setVisibility(View.GONE);
            btnfavorites.setVisibility(View.GONE);
        } else {
            btnshare.setVisibility(View.VISIBLE);
            btnfavorites.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets click listeners and set fields Song image url, song name, singer name, header title
     */
    private void setViews() {
        // Tapping the compact bar opens the full player.
        playerShell.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                maximizePlayer();
            }
        });

        // Touch dragging is off, so the panel moves only through minimizePlayer, maximizePlayer
        // and the collapse callback.
        sliding_layout.setTouchEnabled(false);
        sliding_layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Show the mini player while the panel is slid less than 0.3
                if (slideOffset < 0.3F)
                    playerShell.setVisibility(View.VISIBLE);
                else
                    playerShell.setVisibility(View.GONE);
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.i(TAG, "onPanelExpanded");
                // Sends an analytics event each time the panel finishes expanding.
                CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_full_player), getResources().getString(R.string.curio_event_value_full_player));
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i(TAG, "onPanelCollapsed");

                // Restores the compact bar, disables the panel again and clears isMaxiPlayer,
                // whichever call caused the collapse.
                playerShell.setVisibility(View.VISIBLE);
                sliding_layout.setEnabled(false);
                isMaxiPlayer = false;
                sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.i(TAG, "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.i(TAG, "onPanelHidden");
            }
        });

        // Upload type 3 tones get the built-in record icon for all three images. Other tones load
        // the small cover into the compact bar and the large cover into the full view and the
        // blurred background.
        if (tone.uploadType != null && tone.uploadType == 3) {
            Picasso.with(getActivity()).load(R.drawable.icon_record).into(imgMiniPlayer);
            Picasso.with(getActivity()).load(R.drawable.icon_record).into(imgPlayer);
            Picasso.with(getActivity()).load(R.drawable.icon_record)
                    .transform(new StackBlurTransformation(2))
                    .into(image_background);
        } else {
            Picasso.with(getActivity()).load(tone.smallAlbumCover).into(imgMiniPlayer);
            Picasso.with(getActivity()).load(tone.largeAlbumCover).into(imgPlayer);
            Picasso.with(getActivity()).load(tone.largeAlbumCover)
                    .transform(new StackBlurTransformation(2))
                    .into(image_background);
        }


        txtminisingername.setText(tone.singerName);
        txtminisongname.setText(tone.toneName);

        // Compact and full controls share the same handlers for previous, next and play/pause.
        btnminiprev.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerBefore();
            }
        });

        btnmininext.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerNext();
            }
        });

        btnminiplay.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerStartStop();
            }
        });

        btnminimize.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                minimizePlayer();
            }
        });

        btnshare.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {

                // Opens ShareFragment over the player container with a slide-from-top animation,
                // but only when clicks are not locked; the global interaction blocker is enabled
                // first. The instance is kept in shareFragment so closeIfShareFragmentIsOpen can
                // remove it.
                if (!((MainActivity) getActivity()).isClickLocked()) {
                    ((MainActivity) getActivity()).enableGlobalInteractionBlocker();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
                    shareFragment = ShareFragment.newInstance(tone);
                    ft.add(R.id.playerView, shareFragment);
                    ft.commit();
                }
            }
        });

        // Runs on every tone change, since the favorite state depends on the current toneId.
        arrangeFavorites();

        btnListenToSomeone.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                // Stops the progress loop and installs an error listener that resets the shared
                // player, then AddToneEvent hands the tone to whichever bus subscriber handles it.
                if (handler != null)
                    handler.removeCallbacks(runnable);

                SecureMediaPlayer.getInstance(getActivity()).setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        SecureMediaPlayer.getInstance(getActivity()).reset();
                        Log.d(LOG_TAG, "Listen Button Media Player On Error");
                        return true;
                    }
                });

                BusProvider.getInstance().post(new AddToneEvent(tone));
            }
        });

        btnplay.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerStartStop();
            }
        });

        btnnext.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerNext();
            }
        });

        btnprev.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                playerBefore();
            }
        });

        txtsingername.setText(tone.singerName);
        txtsongname.setText(tone.toneName);
        // The header shows the list title from the arguments or from the last PlayToneEvent.
        txtheader.setText(listName);
    }

    /**
     * Reads the same application login flag that arrangeFavorites checks directly.
     */
    private boolean isUserLoggedIn() {
        return ((AppRbt) (getActivity().getApplication())).isLoggedIn;
    }

    private void startMediaPlayer() {
        // The preview URL is the rbt.preview.url system property, or the built-in default when it
        // is unset, with the toneId appended. The default ends with the rbtid query parameter, so
        // toneId 42 yields a URL ending in rbtid=42.
        String proxyUrl = System.getProperty("rbt.preview.url", "http://media-proxy.example/rbtarti/MediaProxy/preview?rbtid=") + tone.toneId;
        SecureMediaPlayer.getInstance(getActivity()).preparePlayer(proxyUrl);

        // Listeners are set after preparePlayer is called. The prepared callback only logs, and
        // completion stops the player so the next poll sees it as not playing.
        SecureMediaPlayer.getInstance(getActivity()).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.d(LOG_TAG, "Prepared");

            }
        });
        SecureMediaPlayer.getInstance(getActivity()).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
            }
        });

        // The progress loop restarts here only in full view; in compact view it starts when
        // maximizePlayer runs.
        if (isMaxiPlayer)
            prepareProgressBar();

        // playerStartStop toggles, so playback starts only if the shared player is not playing at
        // this point and clicks are not locked. Otherwise this call pauses the player or does
        // nothing.
        playerStartStop();
    }

    public void playTone() {
        // The bar is reset to zero before starting, then both play buttons switch to pause icons
        // with their backgrounds cleared.
        progressBar.setProgress(0);
        SecureMediaPlayer.getInstance(getActivity()).play();
        btnplay.setImageResource(R.drawable.icon_player_pause);
        btnplay.setBackgroundDrawable(null);
        btnminiplay.setImageResource(R.drawable.icon_miniplayer_pause);
        btnminiplay.setBackgroundDrawable(null);
        Log.d(LOG_TAG, "posting NowPlaying Event for tone " + tone.toneName);
    }

    public void pauseTone() {
        // Pausing works even before views are bound; the icons are updated only when both buttons
        // exist.
        SecureMediaPlayer.getInstance(getActivity()).pause();

        if (btnplay != null && btnminiplay != null) {
            btnplay.setImageResource(R.drawable.icon_player_play);
            btnminiplay.setImageResource(R.drawable.icon_miniplayer_play);
        } else {
            Log.e(LOG_TAG, "btnplay is null! No image setting.");
        }
    }

    private void playerNext() {
        // Ignored while MainActivity reports clicks locked. It tears down polling and preparation
        // first, then advances through JukeBox and reruns the whole page setup for the new tone.
        // Finally it reports an analytics event chosen by the current view mode, plus the tone
        // details.
        if (!((MainActivity) getActivity()).isClickLocked()) {
            killMediaPlayer();

            tone = JukeBox.nextSongInJukebox(tone, tonesInJukebox);
            Log.d(LOG_TAG, "next song is " + tone.toneName);

            loadPage();
            refreshAdaptersOnFragment();

            //CURIO
            if (isMaxiPlayer) {
                CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_full_player), getResources().getString(R.string.curio_event_value_full_player));
            } else {
                CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_mini_player), getResources().getString(R.string.curio_event_value_mini_player));
            }
            CurioUtils.sendRbtInfoUserTag(getActivity(), tone, listName);
        }
    }

    /**
     * Same flow as playerNext using JukeBox.prevSongInJukebox, except that no tone-detail tag is
     * sent.
     */
    private void playerBefore() {
        if (!((MainActivity) getActivity()).isClickLocked()) {
            killMediaPlayer();
            Log.d(LOG_TAG, "playerBefore() fired.");
            tone = JukeBox.prevSongInJukebox(tone, tonesInJukebox);
            Log.d(LOG_TAG, "prev song is " + tone.toneName);
            loadPage();
            refreshAdaptersOnFragment();

            //CURIO
            if (isMaxiPlayer) {
                CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_full_player), getResources().getString(R.string.curio_event_value_full_player));
            } else {
                CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_mini_player), getResources().getString(R.string.curio_event_value_mini_player));
            }
        }
    }

    private void playerStartStop() {

        if (!((MainActivity) getActivity()).isClickLocked()) {
            if (SecureMediaPlayer.getInstance(getActivity()).isPlaying()) {
                pauseTone();
            } else {
                playTone();
            }
        }
    }

    private void prepareProgressBar() {
        // The previous loop is cancelled on its own Handler before a new Handler replaces it, so
        // successive calls do not stack loops.
        progressBar.setIndeterminate(false);
        if (handler != null)
            handler.removeCallbacks(runnable);
        handler = new Handler();

        // Polls the shared player every 100 ms and reschedules itself with no end condition. It
        // stops only when removeCallbacks runs here for the next loop, in killMediaPlayer,
        // preparePlayerToClose or the listen button.
        runnable = new Runnable() {
            @Override
            public void run() {
                SecureMediaPlayer smp = SecureMediaPlayer.getInstance(getActivity());
                if (smp.isPlaying()) {
                    // Max is refreshed on every playing poll, so a new tone's duration replaces
                    // the old one.
                    progressBar.setMax(smp.getDuration());
                    progressBar.setProgress(smp.getCurrentPosition());
                    lastPlayingPosition = smp.getCurrentPosition();
                    btnplay.setImageResource(R.drawable.icon_player_pause);
                    btnminiplay.setImageResource(R.drawable.icon_miniplayer_pause);
                } else if (smp.getCurrentPosition() == lastPlayingPosition || (lastPlayingPosition > -1 && (smp.getDuration() - 100) < smp.getCurrentPosition())) {
                    btnplay.setImageResource(R.drawable.icon_player_play);
                    btnminiplay.setImageResource(R.drawable.icon_miniplayer_play);
                    progressBar.setProgress(smp.getDuration());
                }
                handler.postDelayed(runnable, 100);
            }
        };
        handler.postDelayed(runnable, 100);
    }

    protected void arrangeFavorites() {
        Log.d("FavsInPlayer", "Triggered Arrange");
        // Logged-in users first get the add state. An async favorites fetch then switches it to
        // remove through the bus if the current toneId is in the list. No match posts nothing, so
        // the add state stays, and errors are only logged.
        if (((AppRbt) getActivity().getApplication()).isLoggedIn) {
            Log.d("FavsInPlayer", "User Logged In");
            btnfavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    addFavorites();
                }
            });
            ((ImageView) playerView.findViewById(R.id.imgfavorites)).setImageDrawable(getResources().getDrawable(R.drawable.icon_player_like));
            ((TextView) playerView.findViewById(R.id.txtfavorites)).setText("FAVORİLERİME EKLE");

            RbtApiFacade apiFace = new RbtApiFacade(getActivity());

            // Results are delivered on the main thread, and the event they post is handled by
            // onUpdateFaveButtonOnPlayer.
            apiFace.rxGetFavorites().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Rbt>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e(LOG_TAG, "API error during GetFavorites" + e.toString());
                }

                @Override
                public void onNext(List<Rbt> rbts) {
                    Log.d("FavsInPlayer", rbts.toString());
                    for (Rbt rbt : rbts) {
                        if (rbt.toneId.equals(tone.toneId)) {
                            /* The tone is one of the user's favorites */
                            BusProvider.getInstance().post(new UpdateFaveButtonOnPlayerEvent(true));
                            break;
                        }
                    }
                }
            });
        } else {
            Log.d("FavsInPlayer", "User Not Logged In");

            // Logged-out users get the add state through the same bus event.
            BusProvider.getInstance().post(new UpdateFaveButtonOnPlayerEvent(false));
        }

    }

    /**
     * Otto subscriber, called only while registered between onResume and onPause. It swaps the
     * icon, the label and the click action: false wires the button to addFavorites, true to
     * deleteFavorites.
     */
    @Subscribe public void onUpdateFaveButtonOnPlayer(final UpdateFaveButtonOnPlayerEvent event) {
        Log.d("FavsInPlayer", "Result event triggered with: " + event.isAdded());
        if (!event.isAdded()) {
            //Tone is not added to the user's favorites
            ((ImageView) playerView.findViewById(R.id.imgfavorites)).setImageDrawable(getResources().getDrawable(R.drawable.icon_player_like));
            ((TextView) playerView.findViewById(R.id.txtfavorites)).setText("FAVORİLERİME EKLE");
            btnfavorites.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    addFavorites();
                }
            });
        } else {
            btnfavorites.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    deleteFavorites();
                }
            });
            ((ImageView) playerView.findViewById(R.id.imgfavorites)).setImageDrawable(getResources().getDrawable(R.drawable.icon_player_dislike));
            ((TextView) playerView.findViewById(R.id.txtfavorites)).setText("FAVORİLERİMDEN ÇIKAR");
        }
    }

    /**
     * @return the tone that is being played
     */
    public Rbt getTone() {
        return this.tone;
    }

    /**
     * Called directly with an event's tone, list and title. Unlike loadPage it skips initViews, so
     * it relies on views bound earlier. Setup and start still wait REFRESH_DELAY_TIME and are
     * skipped if the fragment was removed in the meantime.
     */
    public void playTone(final PlayToneEvent event) {
        tone = event.getRbt();
        tonesInJukebox = event.tonesInList;
        listName = event.listTitle;
        refreshAdaptersOnFragment();

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    setViews();
                    startMediaPlayer();
                }
            }
        }, REFRESH_DELAY_TIME);

    }

    /**
     * Stops the shared player and leaves an empty Rbt rather than null, so onResume does not
     * restore a parked tone afterwards.
     */
    public void clearTone() {
        if (SecureMediaPlayer.getInstance(getActivity()) != null) {
            SecureMediaPlayer.getInstance(getActivity()).stop();
        }
        this.tone = new Rbt();
    }

    private void addFavorites() {
        // Posts the current tone; no subscriber in this class stores it.
        BusProvider.getInstance().post(new AddFaveEvent(this.tone));
    }

    private void deleteFavorites() {
        // Shows the progress overlay before posting; nothing in this class dismisses it.
        SysabexProgress.show(getActivity());
        BusProvider.getInstance().post(new DeleteFaveEvent(this.tone, true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here is what lets onUpdateFaveButtonOnPlayer receive events. A null tone is
        // taken from the application, where onStop parked it, and the slot is cleared so it is
        // used once.
        BusProvider.getInstance().register(this);
        isFragmentOnFront = true;
        if (tone == null) {
            tone = ((AppRbt) (getActivity().getApplication())).activePlayingRbt;
            ((AppRbt) (getActivity().getApplication())).activePlayingRbt = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters and pauses playback whenever a tone is loaded, so audio stops when the
        // fragment leaves the foreground.
        BusProvider.getInstance().unregister(this);
        isFragmentOnFront = false;
        if (tone != null) {
            pauseTone();
        }
    }

    /**
     * Parks the current tone on the application for onResume and refreshes the list adapters
     * before stopping.
     */
    @Override
    public void onStop() {
        ((AppRbt) (getActivity().getApplication())).activePlayingRbt = tone;
        refreshAdaptersOnFragment();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // killMediaPlayer runs here so the progress loop stops touching views that are being
        // destroyed.
        killMediaPlayer();
    }

    private void killMediaPlayer() {
        // Shared by next, previous and view destruction. It cancels polling, then cancels any
        // pending preparation and sets the close-time error listener; it does not call pause or
        // stop itself.
        if (handler != null)
            handler.removeCallbacks(runnable);
        if (SecureMediaPlayer.getInstance(getActivity()) != null) {
            SecureMediaPlayer.getInstance(getActivity()).cancelPreparation();
            preparePlayerToClose();
        }
    }

    /**
     * Asks MainActivity to refresh its tone lists; called on view creation, on tone changes and on
     * stop.
     */
    private void refreshAdaptersOnFragment() {
        ((MainActivity) getActivity()).refreshRbtListAdapters();
    }

    public void preparePlayerToClose() {
        // Polling is cancelled here only in full view, since only maximizePlayer and a full-view
        // startMediaPlayer start it. Returning true from the error listener marks the error
        // handled, so MediaPlayer does not also call the completion listener.
        if (isMaxiPlayer && handler != null)
            handler.removeCallbacks(runnable);
        SecureMediaPlayer.getInstance(getActivity()).setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                SecureMediaPlayer.getInstance(getActivity()).reset();
                Log.d(LOG_TAG, "Listen Button Media Player On Error");
                return true;
            }
        });

    }

    /**
     * Enables the panel just long enough to collapse; onPanelCollapsed disables it again and
     * restores the compact bar. The progress loop keeps running after minimizing.
     */
    public void minimizePlayer() {
        Log.d(LOG_TAG, "minimizing maxiPlayer");
        sliding_layout.setEnabled(true);
        sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        isMaxiPlayer = false;
    }

    /**
     * Repeats the upload-type visibility check, hides the compact bar, expands the panel and
     * starts the progress loop.
     */
    public void maximizePlayer() {
        Log.d(LOG_TAG, "maximizing maxiPlayer");

        if (tone.uploadType != null && tone.uploadType == 3) {
            btnshare.setVisibility(View.GONE);
            btnfavorites.setVisibility(View.GONE);
        } else {
            btnshare.setVisibility(View.VISIBLE);
            btnfavorites.setVisibility(View.VISIBLE);
        }
        playerShell.setVisibility(View.GONE);
        sliding_layout.setEnabled(true);
        isMaxiPlayer = true;
        sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        prepareProgressBar();
    }

    /**
     * Returns true only when it removed an open ShareFragment; the reference is cleared, so a
     * second call returns false.
     */
    public boolean closeIfShareFragmentIsOpen() {
        if (shareFragment != null && getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            ft.remove(shareFragment);
            ft.commit();
            shareFragment = null;
            return true;
        }
        return false;
    }

}
