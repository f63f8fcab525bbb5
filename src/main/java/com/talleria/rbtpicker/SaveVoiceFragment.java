/*
 * Page for naming, previewing and uploading a recorded voice file, which setVoiceFile must supply
 * before the view is created. onCreateView reads the file's length, and the play button toggles a
 * MediaPlayer whose position is polled every 100 ms. Save uploads the file under the entered name.
 * On success it advances a stored counter used for default names and offers to go back or to fetch
 * the new tone and post an AddToneEvent. Cancel deletes the file and goes back. The player is
 * stopped on save, cancel, pause and stop.
 */
package com.talleria.rbtpicker;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.UploadCapsule;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.util.SharedPrefUtils;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import rx.Subscriber;

public class SaveVoiceFragment extends ProtoFragment {

	/**
	 * Preference key of the counter used to build default names such as "Yeni Kayıt 3".
	 */
	private static final String SHARED_KEY_TONENAME_LAST_NUMBER = "sesimidinlet_tonename_last_number";
	private File voiceFile;
	private EditText editTextVoiceName;
	private ImageView imageViewPlay;
	private ProgressBar progressBarPlay;
	private TextView textViewDuration;
	private MediaPlayer mediaPlayer;
	private Handler handler;
	private Runnable runnable;
	private int lastNumber;
	/**
	 * Set to true once the page is leaving after a successful upload or a confirmed cancel.
	 */
	public boolean goBack = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here so ProtoFragment.onActivityCreated builds a header with a back arrow and no
		// search icon.
		HAS_HEADER = true;
		PAGE_TITLE = "Kayıt Oluştur";
		HAS_SEARCH_ICON = false;
		IS_INNER_PAGE = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_savevoice, container, false);
		
		editTextVoiceName = (EditText) view.findViewById(R.id.edittext_voicename);
		imageViewPlay = (ImageView) view.findViewById(R.id.imageview_play);
		progressBarPlay = (ProgressBar) view.findViewById(R.id.progressbar_play);
		textViewDuration = (TextView) view.findViewById(R.id.textview_duration);
		Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
		Button buttonSave = (Button) view.findViewById(R.id.button_save);
		
		// Needs voiceFile and textViewDuration already set, so it runs after the lookups.
		setTotalDuration();
		
		imageViewPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null player means nothing is playing, because setTotalDuration and stopPlayer
				// both leave the field null; a second tap stops the preview.
				if(mediaPlayer == null) {
					try {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				        // If this or prepare throws, the player is released and left null, so the
				        // next click tries to play again.
				        mediaPlayer.setDataSource(voiceFile.getAbsolutePath());
				        mediaPlayer.prepare();
				        mediaPlayer.start();
				        play();
					} catch (IOException e) {
						e.printStackTrace();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				} else {
					stopPlayer();
				}
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCancel();
			}
		});
		
		updateEditTextName();
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty name is rejected; a name of spaces is uploaded as is.
				if(editTextVoiceName.getText().toString().equals("")) {
					Toast.makeText(getActivity(), "Kayıt adını giriniz.", Toast.LENGTH_LONG).show();
				} else {
					stopPlayer();
					
					SysabexProgress.show(getActivity());
					
					// The date of the upload, day.month.four-digit-year, is sent in the singer
					// field.
					Date today = Calendar.getInstance().getTime();
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
					String singerName = formatter.format(today);
					TypedFile typedFile = new TypedFile("audio/mpeg", voiceFile);
					RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());
					api.uploadTone(editTextVoiceName.getText().toString(), singerName, "3", "", typedFile, new Callback<UploadCapsule>() {
						
						@Override
						public void success(final UploadCapsule uploadCapsule, Response response) {
							if(uploadCapsule != null) {
								// lastNumber is the stored counter read by updateEditTextName, not
								// a number parsed from the name typed, so saving under default
								// number 4 stores 5.
								SharedPrefUtils.setSharedInteger(getActivity(), SHARED_KEY_TONENAME_LAST_NUMBER, lastNumber + 1);
								SysabexProgress.close();
								goBack = true;
								
								stopPlayer();
								
								NiceDialog niceDialog = NiceDialog.getInstance(getActivity());
								// Not cancelable, so the user must pick one of the two buttons.
								niceDialog.setCancelable(false);
								
								niceDialog.showTwoButtonPopup(editTextVoiceName.getText().toString() + " başarı ile kaydedilmiştir. Bu kaydı sizi arayanlara dinletmek ister misiniz?",
										"Hayır",
										"Dinlet",
										R.drawable.icon_positive,
										new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// Left button: goes back to the previous page
												// without adding the tone.
												NiceDialog.getInstance(getMainActivity()).dismiss();
												getMainActivity().setFragmentOpenedFromBackStack(true);
												SysabexProgress.show(getActivity());
												getMainActivity().onBackPressed();
											}

										},
										new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// Right button: authorizes, then fetches the
												// uploaded tone by the ID returned in the upload
												// result; the second runnable only closes the
												// progress.
												SysabexProgress.show(getActivity());
												NiceDialog.getInstance(getMainActivity()).dismiss();
												
												final RbtApiFacade apiFace = new RbtApiFacade(getActivity());
												apiFace.authorize(new Runnable() {
													
													@Override
													public void run() {
														apiFace.getRbtNew(uploadCapsule.result.toneID).subscribe(new Subscriber<Rbt>() {

															@Override
															public void onCompleted() {
																SysabexProgress.close();
																// Refreshes the name so it shows the counter
																// advanced by the upload.
																updateEditTextName();
															}

															@Override
															public void onError(Throwable e) {
																SysabexProgress.close();
																e.printStackTrace();
																updateEditTextName();
															}

															@Override
															public void onNext(final Rbt rbt) {
																// The progress is closed in every ending of the
																// fetch; a null tone gets an error dialog instead of
																// the event.
																SysabexProgress.close();
																
																if(rbt != null) {
																	BusProvider.getInstance().post(new AddToneEvent(rbt));
																} else {
																	RDALogger.error("rbt is null!");
																	NiceDialog.getInstance(getActivity()).showErrorWithListener("Rbt bulunamadı.", "Tamam",
															        		new OnClickListener() {
															                    
															                    @Override
															                    public void onClick(View arg0) {
															                    	NiceDialog.getInstance(getActivity()).dismiss();
															                    }
															        		}
															        );
																}
															}
														});
														
													}
												}, new Runnable() {
													
													@Override
													public void run() {
														SysabexProgress.close();
													}
												});
											}

										});

								RDALogger.debug("Success uploadCapsule: " + uploadCapsule.toString());
							} else {
								// An empty response body is handled as a failure, with a null
								// error, so nothing is logged below.
								this.failure(null);
							}
						}
						
						@Override
						public void failure(RetrofitError error) {
							SysabexProgress.close();
							
							NiceDialog.getInstance(getActivity()).showErrorWithListener(
									getActivity().getString(R.string.save_voice_upload_fail_message),
									getActivity().getString(R.string.text_ok),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											NiceDialog.getInstance(getActivity()).dismiss();
										}
							});
							
							if(error != null) {
								RDALogger.error("error: " + error.getMessage());
								RDALogger.error("error: " + error.toString());
							}
						}
					});
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Same counter step as a successful upload, followed by a name refresh.
	 */
	private void increaseLastNumber() {
		SharedPrefUtils.setSharedInteger(getActivity(), SHARED_KEY_TONENAME_LAST_NUMBER, lastNumber + 1);
		updateEditTextName();
	}

	private void updateEditTextName() {
		lastNumber = SharedPrefUtils.getSharedInteger(getActivity(), SHARED_KEY_TONENAME_LAST_NUMBER);
		// A stored 0 becomes 1, so the first default name is "Yeni Kayıt 1"; a stored 3 gives
		// "Yeni Kayıt 3".
		lastNumber = (lastNumber == 0) ? 1 : lastNumber;
		editTextVoiceName.setText("Yeni Kayıt " + lastNumber);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The custom header button opens the saved recordings page, showing progress while it
		// loads.
		showCustomRightSideIcon(getActivity().getResources().getDrawable(R.drawable.icon_ustbar_kayitlarim), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SysabexProgress.show(getActivity());
				BusProvider.getInstance().post(new OpenFragmentEvent(new MyVoicesFragment(), false));
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(mediaPlayer != null) {
			stopPlayer();
		}
	}
	
	public void showCancel() {
		stopPlayer();

		NiceDialog.getInstance(getActivity()).showTwoButtonPopup(
				getActivity().getString(R.string.save_voice_new_record_message),
				getActivity().getString(R.string.cancel),
				getActivity().getString(R.string.text_ok),
				R.drawable.icon_info, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NiceDialog.getInstance(getActivity()).dismiss();
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						NiceDialog.getInstance(getActivity()).dismiss();
						getMainActivity().setFragmentOpenedFromBackStack(true);
						SysabexProgress.show(getActivity());
						// The recording is deleted before leaving, and the result of delete is
						// only logged.
						deleteFile();
						goBack = true;
						getMainActivity().onBackPressed();
					}
				});
	}
	
	private void deleteFile() {
		boolean isFileDeleted = voiceFile.delete();
		RDALogger.debug("isFileDeleted: " + isFileDeleted);
	}
	
	private void play() {
		imageViewPlay.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.button_stop));
		// Maximum and progress are both scaled by 100, so the bar moves in step with the position;
		// a 12000 ms clip gives a maximum of 1200000.
		progressBarPlay.setMax(mediaPlayer.getDuration() * 100);
		
		handler = new Handler();
		
		runnable = new Runnable() {
			
			@Override
			public void run() {
				if(mediaPlayer == null) {
					RDALogger.error("mediaPlayer is null!");
				} else {
					RDALogger.debug("mediaPlayer.getDuration(): " + mediaPlayer.getDuration());
					RDALogger.debug("mediaPlayer.getCurrentPosition(): " + mediaPlayer.getCurrentPosition());
					
					// Whole seconds of position after the "00:" prefix, padded below 10; 7400 ms
					// shows "00:07".
					int second = mediaPlayer.getCurrentPosition() / 1000;

					textViewDuration.setText("00:" + ((second < 10) ? "0" + second : second));
					progressBarPlay.setProgress(mediaPlayer.getCurrentPosition() * 100);
					
					// Polling ends and the player is stopped when the position reaches the length
					// or playback stops on its own; otherwise it polls again in 100 ms.
					if(mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration() || !mediaPlayer.isPlaying()) {
						RDALogger.error("mediaplayer is stopped!");
						stopPlayer();
					} else {
						handler.postDelayed(runnable, 100);
					}
				}
			}
		};
		
		handler.postDelayed(runnable, 100);
	}

	@Override
	protected void updateViewConditionally() {
		super.updateViewConditionally();
		// Closes any progress left open, once ProtoFragment's post-slide delay has passed.
		SysabexProgress.close();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopPlayer();
	}

	/**
	 * Opens a throwaway player only to read the clip length and releases it at once; 23500 ms
	 * shows "00:23". It overwrites the mediaPlayer field, so it must run only after any preview
	 * player is released.
	 */
	private void setTotalDuration() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mediaPlayer.setDataSource(voiceFile.getAbsolutePath());
	        mediaPlayer.prepare();
	        
			int second = mediaPlayer.getDuration() / 1000;
			textViewDuration.setText("00:" + ((second < 10) ? "0" + second : second));
			
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Also works when nothing is playing, since the player and handler are checked for null. It
	 * ends by restoring the total-length text that the preview replaced.
	 */
	private void stopPlayer() {
		imageViewPlay.setImageDrawable(getMainActivity().getResources().getDrawable(R.drawable.button_play));
		progressBarPlay.setProgress(0);
		
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if(handler != null) {
			handler.removeCallbacks(runnable);
		}
		
		setTotalDuration();
	}
	
	/**
	 * Must be called before onCreateView, which reads the file's length.
	 */
	public void setVoiceFile(File voiceFile) {
		this.voiceFile = voiceFile;
	}
	
}
