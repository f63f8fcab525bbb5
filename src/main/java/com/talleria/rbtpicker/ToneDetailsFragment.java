/*
 * A screen that previews one ringback tone, lets the user choose who hears it and for how long,
 * and sends that choice to the backend. The preview streams through the shared SecureMediaPlayer,
 * and a 100 ms handler loop keeps the progress bar and the play/pause icon in step with it. A
 * two-sided switch moves between a "to all" side and a "special" side, tracked by
 * didChooseOneSelected; the special side shows the contact picker, and its numbers come back
 * through addPhoneNumber or addPhoneNumbers. When an existing ToneSetting is passed in, the switch
 * and contacts are dimmed and Accept deletes that setting before adding it again with the new
 * duration.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.helpers.PhoneNumberHelper;
import com.talleria.rbtpicker.listeners.DebouncedOnClickListener;
import com.talleria.rbtpicker.listeners.OnSwipeTouchListener;
import com.talleria.rbtpicker.mediautil.SecureMediaPlayer;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.Contact;
import com.talleria.rbtpicker.modelwrapper.ToneSetting;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.DateUtil;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.CustomSeekbar;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.squareup.picasso.Picasso;
import com.sysabex.curio.CurioClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Activities that contain this fragment must implement the
 * {@link ToneDetailsFragment.OnContactsRequestListener} interface
 * to handle interaction events.
 * Use the {@link ToneDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ToneDetailsFragment extends ProtoFragment implements MediaPlayer.OnErrorListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Alpha applied in edit mode to the views that can no longer be changed, leaving them visible
     * at 30% opacity.
     */
    private static final float DISABLED_EDIT_VIEWS_OPACITY = 0.3f;

    private static String LOG_TAG = "ToneFrag";
    private ImageButton buttonPlayPause;
    private CustomSeekbar seekDuration;
    private ProgressBar playerProgessBar;
    private TextView txtToneName;
    private TextView txtSingerName;
    private TextView txtInfoTotalNumber;
    private TextView txtDurationInfo;
    private TextView txtDurationLeftSide;
    private TextView txtDurationRightSide;
    private ImageView imgAlbumCover;
    private Button buttonContacts;
    private boolean isPlayerOn = false;
    private boolean isFragmentOnFront = true;

    /**
     * The handler and the runnable together form the progress polling loop; both are replaced on
     * each prepareProgressBar call and removed in killMediaPlayer.
     */
    private Handler handler;
    private Runnable runnable;

    private String toneId;
    private String toneName;
    private String singerName;
    private String largeAlbumCover;
    private Integer uploadType;

    RelativeLayout chooseOne;
    RelativeLayout chooseTwo;
    LinearLayout swipeArea;
    ProgressBar progressBar;

    /**
     * Last player position seen while playing, or -1 before any tick has seen the player playing;
     * the polling loop compares against it to tell a stop or pause from a preview that is still
     * loading.
     */
    private int lastPlayingPosition = -1;

    private OnContactsRequestListener mListener;
    private List<String> rbtTimeTextList;
    /**
     * Numbers picked for the special side; being a set, a number picked twice is sent once.
     */
    private Set<String> phoneNumbers;
    private View rootView;

    /**
     * Null means the page creates a new setting; non-null means it edits this existing setting,
     * and most branches below switch on that.
     */
    private ToneSetting editingToneSetting;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param toneId the id of the tone
     * @param toneName the name of the tone
     * @param singerName the singer of the tone
     * @param largeAlbumCover the URL of the album cover
     * @return A new instance of fragment ToneDetailsFragment.
     */
    public static ToneDetailsFragment newInstance(String toneId, String toneName,
                                                  String singerName, String largeAlbumCover,
                                                  Integer uploadType, ToneSetting toneSetting) {
        ToneDetailsFragment fragment = new ToneDetailsFragment();
        Bundle args = new Bundle();
        args.putString("toneId", toneId);
        args.putString("toneName", toneName);
        args.putString("singerName", singerName);
        args.putString("largeAlbumCover", largeAlbumCover);

        // When uploadType is null the key is left out, and onCreate then reads it as 0, because
        // Bundle.getInt returns 0 for a missing key.
        if (uploadType != null) {
            args.putInt("uploadType", uploadType);
        }
        fragment.setArguments(args);
        // The setting is held in a field, not in the arguments Bundle, so only this instance
        // carries it.
        fragment.setEditingToneSetting(toneSetting);
        return fragment;
    }

    public void setEditingToneSetting(ToneSetting toneSetting) {
        editingToneSetting = toneSetting;
    }

    public ToneDetailsFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instance flags of this page only: no header block, and the left menu stays closed.
        HAS_HEADER = false;
        LEFT_MENU_CAN_OPEN = false;
        // Arguments are copied into fields here so onCreateView can bind the texts and the cover
        // image.
        if (getArguments() != null) {
            toneId = getArguments().getString("toneId");
            toneName = getArguments().getString("toneName");
            singerName = getArguments().getString("singerName");
            largeAlbumCover = getArguments().getString("largeAlbumCover");
            // Never null after this line: a missing key gives 0, so only an uploadType of 3
            // selects the record icon in onCreateView.
            uploadType = getArguments().getInt("uploadType");
        }
        phoneNumbers = new HashSet<>();
        // Seekbar labels indexed by progress; index 0 and the last index are the two ends, and the
        // last index also counts as "always" when the analytics event is chosen on Accept.
        rbtTimeTextList = Arrays.asList(getResources().getStringArray(R.array.tone_details_rbt_time_seekbar));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Empties the host container before inflating, so this page is the only content in it.
        container.removeAllViews();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tone_details, container, false);

        buttonPlayPause = (ImageButton) rootView.findViewById(R.id.button_play_pause);
        ImageButton btnclose = (ImageButton)rootView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        imgAlbumCover = (ImageView) rootView.findViewById(R.id.album_cover);
        txtToneName = (TextView) rootView.findViewById(R.id.toneName);
        txtSingerName = (TextView) rootView.findViewById(R.id.singerName);
        txtInfoTotalNumber = (TextView) rootView.findViewById(R.id.txt_info_number_of_msisdn);
        txtDurationInfo = (TextView) rootView.findViewById(R.id.txt_time_note);
        txtDurationLeftSide = (TextView) rootView.findViewById(R.id.txt_left_side);
        txtDurationRightSide = (TextView) rootView.findViewById(R.id.txt_right_side);
        playerProgessBar = (ProgressBar) rootView.findViewById(R.id.songProgress);

        txtToneName.setText(toneName);
        txtSingerName.setText(singerName);
        Button buttonCancel = (Button) rootView.findViewById(R.id.button_cancel);
        Button buttonAccept = (Button) rootView.findViewById(R.id.button_accept);
        buttonContacts = (Button) rootView.findViewById(R.id.button_pick_contact);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode passes the seek position as a string, e.g. progress 3 becomes "3", to
                // updateSettingTime, which deletes the old setting and adds it again.
                if (editingToneSetting != null) {
                    SysabexProgress.show(getActivity());
                    updateSettingTime(editingToneSetting, ""+seekDuration.getProgress());
                } else {
                    int durationChoice = seekDuration.getProgress();
                    RbtApiFacade apiFace = new RbtApiFacade(getActivity());
                    Log.d(LOG_TAG, " call setRbt toneId:" + toneId + " durationChoice:" + durationChoice);
                    // On the special side with no number picked, the user gets an attention dialog
                    // and nothing is sent.
                    if (!didChooseOneSelected && phoneNumbers.size() <= 0) {
                        NiceDialog.getInstance(myctx)
                            .showAttention(getResources().getString(R.string.guide_select_number), "Tamam");
                    } else {

                        // Example: with 8 labels, progress 7 sends the "always" event value, and
                        // any other progress sends the "period" value.
                        int valueResId = durationChoice == rbtTimeTextList.size() - 1 ?
                            R.string.curio_event_value_tone_detail_for_always
                            : R.string.curio_event_value_tone_detail_for_period;

                        if (didChooseOneSelected) {
                            CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_tone_detail_set_all),
                                getResources().getString(valueResId));
                            // The "to all" choice sends an empty number set, so numbers picked
                            // earlier on the special side are dropped here.
                            phoneNumbers.clear();
                        } else {
                            CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_tone_detail_private),
                                getResources().getString(valueResId));
                        }
                        CurioUtils.sendRbtInfoUserTag(getActivity(), toneName, singerName, "", toneId, "", "", "");
                        SysabexProgress.show(getActivity());
                        // The progress dialog is opened right before the request; this method has
                        // no code that closes it.
                        apiFace.rxSetRbt(toneId, "" + durationChoice, true, phoneNumbers);
                    }
                }
            }
        });
        // The 200 ms debounce keeps a quick double tap from toggling play and pause twice; the
        // branch follows the player's real state, not the icon.
        buttonPlayPause.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                if (SecureMediaPlayer.getInstance(getActivity()).isPlaying()) {
                    Log.d(LOG_TAG, "Paused");
                    pausePlayingTone();
                } else {
                    Log.d(LOG_TAG, "Started");
                    startPlayingTone();
                }
            }
        });
        txtDurationInfo.setText("SÜREKLİ");
        seekDuration = (CustomSeekbar) rootView.findViewById(R.id.seekbar_duration_choice);
        // Only progress changes matter; each one moves and recolours the duration labels.
        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDurationTitle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // prepareSwitch runs before the edit block so txtToAll and txtSpecial are bound before any
        // switch animation uses them.
        prepareSwitch();
        // This is the same songProgress view as playerProgessBar; the polling loop draws through
        // this field.
        progressBar = (ProgressBar) rootView.findViewById(R.id.songProgress);
        progressBar.setProgress(0);

        if (editingToneSetting != null) {
            showOnlySettingEditViews();

            // A per-person setting shows a fixed "one person" text with the contacts button dimmed
            // and made non-clickable; a for-everyone setting leaves both views as the layout sets
            // them.
            if (!editingToneSetting.isForEveryone) {
                txtInfoTotalNumber.setText(getResources().getString(R.string.one_person_selected));
                txtInfoTotalNumber.setAlpha(DISABLED_EDIT_VIEWS_OPACITY);
                buttonContacts.setAlpha(DISABLED_EDIT_VIEWS_OPACITY);
                buttonContacts.setClickable(false);
                txtInfoTotalNumber.setVisibility(View.VISIBLE);
                buttonContacts.setVisibility(View.VISIBLE);
            }

            final int seekValue;
            // A timetype of "1" maps to progress 7; any other timetype has its end time turned
            // into a seek position by DateUtil.
            if (editingToneSetting.timetype.equals("1")) {
                seekValue = 7;
            } else {
                seekValue = DateUtil.convertDateStringToSeekbarValue(editingToneSetting.endTime,
                        getActivity().getResources());
            }
            RDALogger.debug("seekValue: " + seekValue);
            seekDuration.setProgress(seekValue);
            // The title is updated again 100 ms later, after the bar has handled the new progress,
            // because updateDurationTitle places the label by the thumb's bounds.
            seekDuration.postDelayed(new Runnable() {
                public void run() {
                    updateDurationTitle(seekValue);
                }
            }, 100);
        }

        // An uploadType of 3 shows the record icon; any other value loads the cover URL, with the
        // default cover shown until it arrives or if it fails.
        if (uploadType != null && uploadType == 3) {
            Picasso.with(getActivity()).load(R.drawable.icon_record).into(imgAlbumCover);
        } else {
            Picasso.with(getActivity()).load(largeAlbumCover).placeholder(R.drawable.default_album_cover_large).into(imgAlbumCover);
        }

        // Return the View
        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, so the switch for a per-person setting slides to the
        // special side; in edit mode moveToRight only swaps the backgrounds and keeps
        // didChooseOneSelected true.
        if (editingToneSetting != null && !editingToneSetting.isForEveryone) {
            moveToRight();
        }
    }

    /**
     * At either end the floating label is hidden and that end's side label turns black; in between
     * the label shows the matching text, both side labels get the default colour, and the label is
     * centred over the thumb.
     */
    private void updateDurationTitle(int progress) {
        if (progress == 0) {
            txtDurationInfo.setVisibility(View.GONE);
            txtDurationLeftSide.setTextColor(getResources().getColor(android.R.color.black));
        } else if (progress == rbtTimeTextList.size() - 1) {
            txtDurationInfo.setVisibility(View.GONE);
            txtDurationRightSide.setTextColor(getResources().getColor(android.R.color.black));
        } else {
            txtDurationInfo.setVisibility(View.VISIBLE);
            txtDurationInfo.setText(rbtTimeTextList.get(progress));
            txtDurationLeftSide.setTextColor(getResources().getColor(R.color.tone_details_time_label_color));
            txtDurationRightSide.setTextColor(getResources().getColor(R.color.tone_details_time_label_color));
            // translate txtTimeNote to follow the thumb
            Rect thumbRect = seekDuration.getSeekBarThumb().getBounds();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtDurationInfo.getLayoutParams();
            // Left margin equals thumb centre minus half the label width, e.g. thumb left 120 and
            // width 40 with a label 100 wide gives 120 + 20 - 50 = 90; the label width is read
            // from its layout params, so the layout must give it a fixed pixel width.
            int x = thumbRect.left + (thumbRect.width() / 2) - txtDurationInfo.getLayoutParams().width/2;
            params.setMargins(x, 0, 0, 0);
            txtDurationInfo.setLayoutParams(params);
        }
    }

    /**
     * Binds both switch halves and their texts; in edit mode it returns before any listener is
     * attached, so the switch cannot be changed.
     */
    private void prepareSwitch() {
        chooseOne = (RelativeLayout) rootView.findViewById(R.id.switchChooseOne);
        chooseTwo = (RelativeLayout) rootView.findViewById(R.id.switchChooseTwo);

        txtToAll = (TextView) rootView.findViewById(R.id.txt_tone_details_to_all);
        txtSpecial = (TextView) rootView.findViewById(R.id.txt_tone_details_special);

        // The text views are assigned above this return because onActivityCreated may animate them
        // in edit mode.
        if (editingToneSetting != null) {
            return;
        }

        chooseOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToLeft();
            }
        });

        chooseTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToRight();
            }
        });

        prepareSwipe();
    }

    /**
     * Only the selected half gets a swipe listener, pointing toward the other side, and the other
     * half's touch listener is cleared, so a swipe always leads to the side not yet chosen.
     */
    private void prepareSwipe() {
        if (didChooseOneSelected) {
            chooseOne.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                public void onSwipeRight() {
                    moveToRight();
                }

                public void onSwipeLeft() {
                }

                public void onSwipeBottom() {
                }

                public void onSwipeTop() {
                }

                // Each touch goes straight to the listener's gesture detector, which calls the
                // swipe methods above.
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }

            });
            chooseTwo.setOnTouchListener(null);
        } else {
            chooseTwo.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                public void onSwipeRight() {

                }

                public void onSwipeLeft() {
                    moveToLeft();
                }

                public void onSwipeBottom() {
                }

                public void onSwipeTop() {
                }

                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }

            });
            chooseOne.setOnTouchListener(null);
        }
    }

    /**
     * Does nothing unless the special side is selected; slides chooseTwo left by its own x over
     * 500 ms, swaps the text colours at the start, and applies the new state when the slide ends.
     */
    private void moveToLeft() {
        if (!didChooseOneSelected) {
            TranslateAnimation anim = new TranslateAnimation(0, (-1) * chooseTwo.getX(), 0, 0);
            anim.setDuration(500);
            chooseTwo.startAnimation(anim);
            // State changes wait for onAnimationEnd, so didChooseOneSelected and the listeners
            // only switch over after the 500 ms slide.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    animateChooseTextView(txtToAll, true);
                    animateChooseTextView(txtSpecial, false);
                }

                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation) {
                    chooseOne.setBackgroundDrawable(
                            getActivity().getResources().getDrawable(R.drawable.custom_switch_selected_bg)
                    );
                    chooseTwo.setBackgroundDrawable(null);
                    // From here on Accept treats the choice as "to all", and the contacts button
                    // and count text are hidden.
                    didChooseOneSelected = true;

                    // hide contacts button and number info
                    buttonContacts.setVisibility(View.GONE);
                    txtInfoTotalNumber.setVisibility(View.GONE);

                    // Reset Listeners according to last Choice
                    chooseOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            moveToLeft();
                        }
                    });
                    chooseTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            moveToRight();
                        }
                    });
                    // Swipe listeners are rebuilt for the new side, the duration is reset to
                    // progress 7, and the page scrolls to the bottom.
                    prepareSwipe();
                    seekDuration.setProgress(7);
                    scrollDownDelayed(0);
                }
            });
        }
    }

    /**
     * Mirror of moveToLeft: runs only while the "to all" side is selected, sliding chooseOne right
     * by chooseTwo's x over 500 ms.
     */
    private void moveToRight() {
        if (didChooseOneSelected) {
            TranslateAnimation anim = new TranslateAnimation(0, chooseTwo.getX(), 0, 0);
            anim.setDuration(500);
            chooseOne.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    animateChooseTextView(txtToAll, false);
                    animateChooseTextView(txtSpecial, true);
                }
                @Override public void onAnimationRepeat(Animation animation) {

                }
                @Override public void onAnimationEnd(Animation animation) {
                    chooseTwo.setBackgroundDrawable(
                            getActivity().getResources().getDrawable(R.drawable.custom_switch_selected_bg)
                    );

                    chooseOne.setBackgroundDrawable(null);
                    // In edit mode only the backgrounds move; the flag, listeners, duration and
                    // contacts button stay as they were.
                    if (editingToneSetting == null) {
                        didChooseOneSelected = false;

                        // show contacts button and number info, if it has
                        buttonContacts.setVisibility(View.VISIBLE);
                        // The count text is shown again only if a number was picked before, since
                        // it stays empty until addPhoneNumber or addPhoneNumbers sets it.
                        if (!txtInfoTotalNumber.getText().equals("")) {
                            txtInfoTotalNumber.setVisibility(View.VISIBLE);
                        }

                        // Reset Listeners according to last Choice
                        chooseOne.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moveToLeft();
                            }
                        });
                        chooseTwo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                moveToRight();
                            }
                        });
                        prepareSwipe();
                        seekDuration.setProgress(7);
                        scrollDownDelayed(0);
                    }
                }
            });
        }
    }

    /**
     * True means the "to all" side is selected, which is the starting state of a new setting.
     */
    boolean didChooseOneSelected = true;
    private TextView txtToAll;
    private TextView txtSpecial;

    /**
     * A 250 ms fade-out, then the colour change (white when active, black otherwise), then a 250
     * ms fade-in, so the text swap lasts the same 500 ms as the switch slide.
     */
    public void animateChooseTextView(final TextView txtView, final Boolean willItBeActive) {
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        out.setDuration(250);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                txtView.setTextColor(getActivity().getResources().getColor(willItBeActive ? android.R.color.white : android.R.color.black));

                // Define In Animation
                Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                in.setDuration(250);
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        txtView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                txtView.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        txtView.startAnimation(out);
    }

    /**
     * The base fragment's hook for refreshing this page; here it restarts the preview.
     */
    @Override protected void updateViewConditionally() {
        startMediaPlayer();
    }

    /**
     * Stops any playing tone, prepares the preview stream for toneId and starts it, then sets a
     * completion listener that stops the player at the end of the tone.
     */
    protected void startMediaPlayer() {
        if (SecureMediaPlayer.getInstance(getActivity()) != null) {
            SecureMediaPlayer.getInstance(getActivity()).setOnErrorListener(this);
        }
        if(SecureMediaPlayer.getInstance(getActivity()).isPlaying()) {
            SecureMediaPlayer.getInstance(getActivity()).stop();
        }
        // The preview address is the system property rbt.preview.url, or the built-in default when
        // it is unset, with toneId appended.
        String url = System.getProperty("rbt.preview.url", "http://media.example/rbtarti/MediaProxy/preview?rbtid=") + toneId;
        SecureMediaPlayer.getInstance(getActivity()).preparePlayer(url);
        startPlayingTone();
        SecureMediaPlayer.getInstance(getActivity()).setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp){
                mp.stop();
            }
        });
    }

    /**
     * play is called right after preparePlayer by startMediaPlayer; the polling loop started here
     * fixes up the icon if playback does not run.
     */
    public void startPlayingTone() {
        Log.d(LOG_TAG,"Triggered");
        SecureMediaPlayer.getInstance(getActivity()).play();

        prepareProgressBar();

        buttonPlayPause.setImageResource(R.drawable.icon_player_pause);
    }

    /**
     * Polls the player every 100 ms and reschedules itself until killMediaPlayer removes the
     * callback. The loop of the call before is removed first, so one loop runs.
     */
    private void prepareProgressBar() {
        progressBar.setIndeterminate(false);
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        // Update the progress bar
        handler = new Handler();

        runnable = new Runnable() {
            @Override public void run() {
                // Updating progress bar
                SecureMediaPlayer smp = SecureMediaPlayer.getInstance(getActivity());
                // While playing, the bar's max and progress follow the player, and the position is
                // stored for the stopped-state check below.
                if(smp.isPlaying()) {
                    progressBar.setMax(smp.getDuration());
                    progressBar.setProgress(smp.getCurrentPosition());
                    lastPlayingPosition = smp.getCurrentPosition();
                    buttonPlayPause.setImageResource(R.drawable.icon_player_pause);
                } else {
                    // this much is certain to have stopped
                    // check if resource has ended or
                    // play triggered while worked in background
                    if (smp.getCurrentPosition() == lastPlayingPosition
                            || (lastPlayingPosition > -1 && smp.getDuration() == smp.getCurrentPosition())) {
                        // Reached when the position did not move since the last playing tick
                        // (pause or stop), or when a position was seen and the player sits at its
                        // duration (end of tone); the play icon is shown and the bar is set to the
                        // full duration. Example: paused at 12000 ms, the next tick still reads
                        // 12000, so this branch runs.
                        buttonPlayPause.setImageResource(R.drawable.icon_player_play);
                        progressBar.setProgress(smp.getDuration());
                    }

                }
                // Run again after 100 milliseconds
                handler.postDelayed(runnable, 100);
            }
        };
        // The first tick runs after 100 ms, and each tick posts the next one, so the loop runs
        // until its callback is removed.
        handler.postDelayed(runnable, 100);
    }

    /**
     * Pausing only stops output and changes the icon; the polling loop keeps running and sees the
     * pause on its next tick.
     */
    public void pausePlayingTone(){
        if(SecureMediaPlayer.getInstance(getActivity()) != null) {
            SecureMediaPlayer.getInstance(getActivity()).pause();
        }
        buttonPlayPause.setImageResource(R.drawable.icon_player_play);
    }

    /**
     * Host activity saved in onAttach; dialogs use it, and onResume casts it to MainActivity.
     */
    Context myctx;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        myctx = activity;
        try {
            // A host that does not implement OnContactsRequestListener fails here with a
            // ClassCastException naming the host.
            mListener = (OnContactsRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactsRequestedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is no longer held; the contacts flow calls it only while
        // the fragment is still added.
        mListener = null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer is in Error State! Resetting it!");
        // Any player error restarts the preview from the start; returning true marks the error as
        // handled, so the player does not go on to call its completion listener.
        startMediaPlayer();
        return true;
    }

    /**
     * Returns the live set, so changes by a caller are seen by Accept.
     */
    public Set<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void addPhoneNumber(String msisdn) {
        Log.d(LOG_TAG,"received MSISDN:" + msisdn);
        // A number that is already in the set leaves the count unchanged; the count text is
        // updated and shown each time.
        phoneNumbers.add(msisdn);
        Log.d(LOG_TAG,phoneNumbers.size() + " numbers are in list");
        txtInfoTotalNumber.setText(phoneNumbers.size() + " KİŞİ SEÇİLDİ");
        txtInfoTotalNumber.setVisibility(View.VISIBLE);
    }

    public void addPhoneNumbers(ArrayList<String> lst) {
        // Replaces the whole selection with the given list; duplicates in the list fold into one
        // entry.
        phoneNumbers.clear();
        phoneNumbers.addAll(lst);
        txtInfoTotalNumber.setText(phoneNumbers.size() + " KİŞİ SEÇİLDİ");
        txtInfoTotalNumber.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen tracking opens here and is closed in onStop with the same PAGE_TITLE.
        CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);
    }

    @Override public void onResume() {
        super.onResume();

        // After the slide duration, clicks on MainActivity are unlocked, also when this page has
        // been left by then. The host must be a MainActivity.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) myctx).setIsClickLocked(false);
                scrollDownDelayed(0);
            }
        }, getResources().getInteger(R.integer.slide_hide_show_duration));

        // Bus registration is paired with the unregister in onPause, so bus events reach this page
        // only while it is resumed.
        BusProvider.getInstance().register(this);
        isFragmentOnFront = true;

        // The contacts listener is set again on each resume because a successful request clears
        // it, so the button can ask for contacts at most once per resume.
        if (editingToneSetting == null) {
            buttonContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SysabexProgress.show(getActivity());
                    final Activity activity = getActivity();
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The contact list is read on a worker thread, and the UI work is
                            // posted back to the main thread; a page left meanwhile only closes
                            // the progress.
                            final ArrayList<Contact> contacts = PhoneNumberHelper.getAllPhoneNumbers(activity.getContentResolver());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SysabexProgress.close();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // An empty address book shows a dialog whose button only
                                    // dismisses it.
                                    if (contacts.size() <= 0) {
                                        NiceDialog.getInstance(getActivity())
                                            .showAttentionWithListener(
                                                "Rehberinizde kayıtlı kişi bulunmamaktadır.",
                                                "Tamam",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        NiceDialog.getInstance(getActivity())
                                                            .dismiss();
                                                    }
                                                }
                                            );
                                    } else {
                                        // The button's own listener is removed so repeated taps
                                        // cannot open the picker twice; onResume sets it up again.
                                        v.setOnClickListener(null);
                                        mListener.onContactsRequest();
                                        // The scroll waits 1800 ms so it happens after the picker
                                        // has been opened.
                                        scrollDownDelayed(1800);
                                    }
                                }
                            });
                        }
                    })).start();
                }
            });
        }
        // Closes any progress dialog left open when the page resumes.
        SysabexProgress.close();
        Log.d(LOG_TAG,"registered to Otto EventBus on Resume");

        CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_tone_detail),
                getResources().getString(R.string.curio_event_value_tone_detail_visited));
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayingTone();
        // Pausing here stops the preview when the page leaves the foreground.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, the polling loop must stop because it touches the progress bar and
        // the play button.
        killMediaPlayer();
    }

    /**
     * Removes the pending poll so the loop stops, then cancels any player preparation still
     * running.
     */
    private void killMediaPlayer() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if(SecureMediaPlayer.getInstance(getActivity()) != null) {
            SecureMediaPlayer.getInstance(getActivity()).cancelPreparation();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment so that it can ask them to open the contact picker.
     */
    public interface OnContactsRequestListener {
        public void onContactsRequest();
    }

    /**
     * Posts on a main-thread handler, so even a delay of 0 waits until the current UI work is
     * done; the scroll view is looked up on each run.
     */
    public void scrollDownDelayed(long delayMillis) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.scrollview_tone_details);
                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, delayMillis);
    }

    /**
     * Dims the switch title and frame and marks them non-clickable; the halves inside have no
     * click listeners in edit mode because prepareSwitch returns early.
     */
    private void showOnlySettingEditViews() {
        TextView textView = (TextView) rootView.findViewById(R.id.textview_switch_title);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.framelayout_switch);

        textView.setAlpha(DISABLED_EDIT_VIEWS_OPACITY);
        frameLayout.setAlpha(DISABLED_EDIT_VIEWS_OPACITY);
        textView.setClickable(false);
        frameLayout.setClickable(false);
    }

    /**
     * Edits a setting in two ordered steps: deleting the old setting, then adding one with the
     * same tone and target and the new time choice.
     */
    private void updateSettingTime(final ToneSetting toneSetting, final String timeChoice) {
        final RbtApiFacade apiFace = new RbtApiFacade(getActivity());
        final Runnable runnableAddSetting = new Runnable() {
            @Override
            public void run() {
                Set<String> hashSet = new HashSet<String>();
                // A per-person setting is added again for its single caller number; a for-everyone
                // setting uses an empty set.
                if (!toneSetting.isForEveryone) {
                    hashSet.add(toneSetting.callerNumber);
                }
                apiFace.rxSetRbt(toneSetting.toneId, timeChoice, true, hashSet);
            }
        };

        // The add runs only in onCompleted, so a failed delete leaves the old setting and adds
        // nothing.
        apiFace.deleteRbtSetting(toneSetting)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<AuthResult>() {
                @Override
                public void onCompleted() {
                    // Runs on the main thread because of observeOn above, with the same
                    // RbtApiFacade used for the delete.
                    runnableAddSetting.run();
                }

                @Override
                public void onError(Throwable e) {
                    // On a failed delete the error is only logged and the progress dialog is
                    // closed.
                    Log.d(LOG_TAG, " deleteRbtSetting ERROR " + e.toString());
                    SysabexProgress.close();
                }

                @Override
                public void onNext(AuthResult authResult) {
                    Log.d(LOG_TAG, " deleteRbtSetting result:" + authResult);
                }
            });
    }
}
