/*
 * Records a voice clip of up to 30 seconds into a temporary MP3 file and hands the file to
 * SaveVoiceFragment. Tapping start swaps to the recording layout, creates the file in the cache
 * directory and starts the recorder, then a countdown that refreshes the seconds label and
 * progress bar. Tapping stop after at least three seconds, or the countdown running out, calls
 * saveRecord, which stops everything and posts an OpenFragmentEvent for the save page. Pausing the
 * fragment stops recording without handing the file on.
 */
package com.talleria.rbtpicker;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.czt.mp3recorder.MP3Recorder;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.io.File;

public class CreateVoiceFragment extends ProtoFragment {
    private LinearLayout layoutStartRecord;
    private LinearLayout layoutRecording;
    private MP3Recorder recorder;
    /**
     * True only between a successful recorder start and stopRecordSafe. saveRecord does nothing
     * while it is false.
     */
    private boolean isRecording = false;
    private TextView textViewRecordSecond;

    /**
     * Recording limit in seconds. The countdown runs totalSecond * 1000 = 30000 ms.
     */
    private static final int totalSecond = 30;
    private int remainingSeconds = 0;
    private CountDownTimer countDownTimer;
    private ProgressBar progressBarRecord;
    /**
     * The current temp file. A new one is created on each recording start.
     */
    private File voiceFile;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HAS_HEADER = true;
		PAGE_TITLE = "Kayıt Oluştur";
		HAS_SEARCH_ICON = false;
		IS_INNER_PAGE = true;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createvoice, container, false);

        layoutStartRecord = (LinearLayout)view.findViewById(R.id.createvoice_layout1);
        layoutRecording = (LinearLayout)view.findViewById(R.id.createvoice_layout2);

        ImageView imageViewEqualizer = (ImageView)view.findViewById(R.id.imageview_equalizer);
        ImageView imageViewStartRecord = (ImageView)view.findViewById(R.id.imageview_start_record);
        final TextView textViewStartRecord = (TextView)view.findViewById(R.id.textview_start_record);

        View.OnClickListener onClickListenerStartRecord = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutStartRecord.setVisibility(View.GONE);
                layoutRecording.setVisibility(View.VISIBLE);
                startRecording();
            }
        };
        imageViewStartRecord.setOnClickListener(onClickListenerStartRecord);
        textViewStartRecord.setOnClickListener(onClickListenerStartRecord);

        ImageView imageViewStopRecord = (ImageView)view.findViewById(R.id.imageview_stop_record);
        TextView textViewStopRecord = (TextView)view.findViewById(R.id.textview_stop_record);
        textViewRecordSecond = (TextView)view.findViewById(R.id.textview_record_second);
        progressBarRecord = (ProgressBar)view.findViewById(R.id.progressbar_record);

        View.OnClickListener onClickListenerStopRecord = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remainingSeconds holds the seconds remaining, rounded up. After 2.5 s, 27500 ms
                // remain, which gives 27 + 1 = 28. Since 30 - 28 = 2 < 3, the stop is refused.
                if(totalSecond - remainingSeconds <3){
                    Toast.makeText(getActivity(), "En az kayıt süresi 3 saniyedir.", Toast.LENGTH_LONG).show();
                }else{
                    saveRecord();
                }

            }
        };
        imageViewStopRecord.setOnClickListener(onClickListenerStopRecord);
        textViewStopRecord.setOnClickListener(onClickListenerStopRecord);

        // The equalizer frame animation starts when the view is built, whether or not recording is
        // running.
        imageViewEqualizer.setBackgroundResource(R.drawable.sesimidinlet_eq);
        AnimationDrawable frameAnimation = (AnimationDrawable) imageViewEqualizer.getBackground();
        frameAnimation.start();

		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The right header icon shows progress and opens MyVoicesFragment through a bus event.
        showCustomRightSideIcon(getActivity().getResources().getDrawable(R.drawable.icon_ustbar_kayitlarim), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysabexProgress.show(getActivity());
                BusProvider.getInstance().post(new OpenFragmentEvent(new MyVoicesFragment(), false));
            }
        });
        
        // Returning from the back stack only clears the flag and leaves the progress indicator as
        // it is. A fresh open closes it here.
        if(getMainActivity().isFragmentOpenedFromBackStack()) {
            getMainActivity().setFragmentOpenedFromBackStack(false);
        } else {
            SysabexProgress.close();
        }
    }

	@Override
	protected void updateViewConditionally() {
		super.updateViewConditionally();
		SysabexProgress.close();
	}

    private void saveRecord(){
        // Both the stop button and the countdown's onFinish end up here. Once stopRecordSafe has
        // cleared isRecording, a later call only logs and returns, so the save page is not opened
        // twice.
        if(!isRecording){
            RDALogger.error("recorder is not recording! recorder: " + recorder);
            return;
        }
		RDALogger.debug("remainingSeconds: " + remainingSeconds);
        // The recorder is stopped before the file is passed to SaveVoiceFragment, so that page
        // receives the file after recording has ended.
        stopRecordSafe();
        SysabexProgress.show(getActivity());

        SaveVoiceFragment saveVoiceFragment = new SaveVoiceFragment();
        saveVoiceFragment.setVoiceFile(voiceFile);
        BusProvider.getInstance().post(new OpenFragmentEvent(saveVoiceFragment, false));
    }

    /**
     * Restores the start layout, resets the bar and clears isRecording whether or not anything was
     * recording. Null checks skip a missing timer or recorder.
     */
    private void stopRecordSafe(){
        layoutStartRecord.setVisibility(View.VISIBLE);
        layoutRecording.setVisibility(View.GONE);
        progressBarRecord.setProgress(0);
        if(countDownTimer!=null)
            countDownTimer.cancel();

        if(recorder != null){
            try{
                recorder.stop();
                recorder = null;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        isRecording = false;
    }

    private void startCountDown(){
        // Ticks every 25 ms over 30000 ms, and each tick updates the label and the bar.
        countDownTimer = new CountDownTimer(totalSecond * 1000, 25) {
            @Override
            public void onTick(long millisUntilFinished) {
				RDALogger.debug("millisUntilFinished: " + millisUntilFinished);
                // Integer division drops the fraction and the runnable adds one, so the label
                // shows seconds rounded up. For example, 9400 ms gives 9, then 10, shown as
                // "00:10". 4200 ms gives 4, then 5, shown as "00:05".
                remainingSeconds = (int)(millisUntilFinished/1000);
				RDALogger.debug("remainingSeconds: " + remainingSeconds);
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remainingSeconds++;
                        textViewRecordSecond.setText("00:" + (remainingSeconds<10?("0" + remainingSeconds):remainingSeconds));
                        // The bar holds elapsed milliseconds. With 27500 ms remaining it is set to
                        // 30000 - 27500 = 2500.
                        progressBarRecord.setProgress(totalSecond*1000 - ((int)millisUntilFinished));
                    }
                });

            }

            @Override
            public void onFinish() {
                // At the 30-second limit the recording is saved without a tap.
                saveRecord();
            }
        }.start();
    }

	private void startRecording(){
		try {
			// createTempFile puts a unique part between the "tempvoice" prefix and ".mp3", so each
			// recording gets its own file in the cache directory.
			voiceFile = File.createTempFile("tempvoice", ".mp3", getMainActivity().getCacheDir());
			try{
				recorder = new MP3Recorder(voiceFile);
				recorder.start();
			}catch(Exception e){
				e.printStackTrace();
				// A recorder that failed to start (microphone busy or not allowed) ends the try
				// here: the start layout comes back, no countdown runs and no file is handed on.
				stopRecordSafe();
				return;
			}
			// Set only after the start succeeded, so the countdown never runs for a recorder that
			// failed to start.
			isRecording = true;
			startCountDown();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Anything that pauses the page stops the recorder and timer and shows the start layout
		// again. The recorded file is not passed on.
		stopRecordSafe();
	}
}
