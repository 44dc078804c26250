/*
 * Runs a guided blowing exercise driven by a Bluetooth strength device. The fragment binds to
 * BLOService and, while resumed, receives its broadcasts. Each handled strength reading requests
 * the next one, so readings arrive in a continuous loop. The receiver keeps a small state machine:
 * a blow above START begins a countdown of mExpiration seconds, and a drop below FAIL during it
 * resets the series. After a countdown the user must fall below STOP before another blow counts,
 * and each finished countdown adds a star to the series counter until the user is asked to repeat
 * or leave.
 */
package com.jalrotor.android.blo.screens.individual;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.util.CircularProgressBar;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class IndividualStartedFragment extends Fragment {
    /**
     * Raw strength thresholds in the units the service reports, ordered START > FAIL > STOP > MIN.
     * A blow begins above 24000, a running countdown fails below 21000, the next blow is armed
     * below 18000, and 15000 is the meter's zero. Example: a reading of 22000 keeps a running
     * countdown alive but cannot start a new one.
     */
    private static int START = 24000;
    private static int STOP = 18000;
    private static int FAIL = 21000;
    private static int MIN = 15000;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private BLOService mBloService;

    /**
     * Set in onAttach only when the host implements IndividualCallback; onCreateView reads the
     * exercise types through it.
     */
    private IndividualCallback mListener;

    private TextView mTitleView;
    private TextView mExerciseTitleView;
    private TextView mExerciseDescriptionView;
    private TextView mInstructionView;
    private TextView mBloStrengthView;
    private TextView mMouthPieceView;
    private CircularProgressBar mBloTimer;
    private ProgressBar mBloMeter;
    private RatingBar mSeriesCounter;
    private VideoView mVideoView;

    private String mExerciseKey;
    private ExerciseType mExerciseType;
    private CountDownTimer mExpirationTimer;

    /**
     * Countdown length in seconds; the CountDownTimer captures it once in onCreateView, so later
     * changes only affect the ring's max and title.
     */
    private int mExpiration = 7;
    private int mRest = 15;
    /**
     * Blows per series; it sets the star count of the series counter, and reaching that count ends
     * the series.
     */
    private int mRepetitions = 7;
    private int mSeries = 5;

    /**
     * True means the user has relaxed below STOP (or is at the first blow), so a reading above
     * START may start a countdown.
     */
    private boolean mInspirationDone = true;
    /**
     * True only while the countdown runs; readings below FAIL during it fail the blow.
     */
    private boolean mExpirationStarted = false;
    /**
     * False while a failure or end-of-series dialog is up; readings are then dropped and no
     * further read is requested, which halts the loop until a dialog button resumes it.
     */
    private boolean mReadStrength = true;

    private static final String ARG_EXERCISE_KEY = "exerciseKey";

    /**
     * Code for service connection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Timber.d("onServiceConnected");
            // The cast works because the bound in-process service hands back its LocalBinder.
            mBloService = ((BLOService.LocalBinder) service).getService();
            // Starts the read loop if the device was already ready at bind time; otherwise
            // ACTION_BLO_READY starts it later.
            if (mBloService.getState() == BLOService.STATE_READY) mBloService.readBloStrength();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.d("onServiceDisconnected");
            mBloService = null;
        }
    };

    /**
     * Handles the events broadcast by the BLO service:
     * BLO_DISCONNECTED: the device was disconnected.
     * BLO_READY: the device is ready to be read.
     * BLO_DATA_AVAILABLE: a strength value was received from the device.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLOService.ACTION_BLO_DISCONNECTED.equals(action)) {
                Timber.d("Blo device disconnected");
                updateBloMeter(0);
            }
            if (BLOService.ACTION_BLO_READY.equals(action)) {
                Timber.d("Blo device ready");
                boolean status = mBloService.readBloStrength();
                Timber.d("Blo read strength : " + status);
            } else if (BLOService.ACTION_BLO_DATA_AVAILABLE.equals(action)) {
                Timber.d("Blo data available : " + intent.getShortExtra(BLOService.BLO_STRENGTH, (short) 0));
                // A reading that arrives while this is false does not reach the re-read at the
                // end, so the loop stops here.
                if (mReadStrength) {
                    final int strength = intent.getShortExtra(BLOService.BLO_STRENGTH, (short) 0);
                    updateBloMeter(strength);
                    if (mInspirationDone) {
                        // check if expiration failed
                        if (mExpirationStarted && strength < FAIL) {
                            // Later readings are ignored from now on. The read requested at the
                            // end of this call still brings one more reading, which is dropped,
                            // and the loop then rests until OK is pressed.
                            mReadStrength = false;
                            mExpirationStarted = false;
                            mExpirationTimer.cancel();
                            // A failed blow wipes the stars already earned, so the whole series
                            // starts over.
                            mSeriesCounter.setRating(0);
                            mBloTimer.setVisibility(View.GONE);
                            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo_to_start));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.exercice_failure))
                                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mReadStrength = true;
                                            mBloService.readBloStrength();
                                        }
                                    })
                                    .show();
                        }
                        // check if we can start expiration
                        if (!mExpirationStarted && strength > START) {
                            mExpirationStarted = true;
                            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo));
                            startBloTimer();
                        }
                    } else {
                        // check if inspiration can be started
                        if (strength < STOP) {
                            mInspirationDone = true;
                            // Init counters
                            mBloTimer.setMax(mExpiration);
                            mBloTimer.setProgress(mExpiration);
                            mBloTimer.setTitle("" + mExpiration);
                            mBloTimer.setVisibility(View.VISIBLE);
                            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo));
                        }
                    }
                    // read BLO strength again !
                    boolean status = mBloService.readBloStrength();
                    Timber.d("Blo read strength : " + status);
                }
            } else {
                Timber.e("Unwanted action" + action);
            }

        }
    };

    /**
     * Update BLO progress bar
     *
     * @param strength the strength retrieved from the BLO device
     */
    private void updateBloMeter(final int strength) {
        // Posts the view updates to the UI thread. The meter shows strength above MIN: 24000 gives
        // progress 9000, and anything at or below 15000 gives 0.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBloMeter.setProgress(Math.max((strength - MIN), 0));
                mBloStrengthView.setText("" + strength);
            }
        });
    }

    private void startBloTimer() {
        // Resets the ring to full and starts the countdown built in onCreateView; calling start
        // again on a CountDownTimer restarts its full duration.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mBloTimer.setMax(mExpiration);
                mBloTimer.setTitle("" + mExpiration);
                mBloTimer.setVisibility(View.VISIBLE);
                mExpirationTimer.start();
            }
        });
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IndividualStartedFragment.
     */
    public static IndividualStartedFragment newInstance(String exerciseKey) {
        IndividualStartedFragment fragment = new IndividualStartedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXERCISE_KEY, exerciseKey);
        fragment.setArguments(args);
        return fragment;
    }

    public IndividualStartedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Bind connection to BLO service */
        Intent bloServiceIntent = new Intent(getActivity(), BLOService.class);
        // Bound through the application context, and onDestroy unbinds through the same context,
        // so the binding does not depend on the activity instance.
        getActivity().getApplicationContext().bindService(bloServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_exercise_started, container, false);
        mTitleView = (TextView) root.findViewById(R.id.title);
        mExerciseTitleView = (TextView) root.findViewById(R.id.exercise_title);
        mExerciseDescriptionView = (TextView) root.findViewById(R.id.exercise_description);
        mInstructionView = (TextView) root.findViewById(R.id.instruction);
        mMouthPieceView = (TextView) root.findViewById(R.id.mouth_piece);
        mBloStrengthView = (TextView) root.findViewById(R.id.blo_strength);
        // A debug flag in the app's shared preferences decides whether the raw strength number is
        // shown.
        boolean debugMode = getActivity().getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE).getBoolean(MainActivity.DEBUG_MODE, false);
        mBloStrengthView.setVisibility(debugMode ? View.VISIBLE : View.GONE);
        mBloTimer = (CircularProgressBar) root.findViewById(R.id.timer);
        mBloMeter = (ProgressBar) root.findViewById(R.id.bloMeter);
        mSeriesCounter = (RatingBar) root.findViewById(R.id.series);
        mVideoView = (VideoView) root.findViewById(R.id.video);
        // Rewinds and restarts the video each time it ends, so it plays in a loop.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });

        mTitleView.setText(getResources().getString(R.string.program_free_title));

        // get the exercise key argument
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_EXERCISE_KEY)) {
            mExerciseKey = bundle.getString(ARG_EXERCISE_KEY);
            // Needs mListener, which onAttach sets only when the host implements
            // IndividualCallback.
            mExerciseType = mListener.getExerciseTypes().get(mExerciseKey);

            mExerciseTitleView.setText(mExerciseType.getTitle());
            String exerciseDescription;
            // Falls back to a generic text when the exercise has no description.
            if (TextUtils.isEmpty(mExerciseType.getDescription())) {
                exerciseDescription = getResources().getString(R.string.exercise_description);
            } else {
                exerciseDescription = mExerciseType.getDescription();
            }
            mExerciseDescriptionView.setText(exerciseDescription);

            // One star per blow in the series, starting empty.
            mSeriesCounter.setNumStars(mRepetitions);
            mSeriesCounter.setMax(mRepetitions);
            mSeriesCounter.setRating(0);
            mMouthPieceView.setText("");
            mBloTimer.setMax(mExpiration);
            mBloTimer.setProgress(mExpiration);
            mBloTimer.setTitle("" + mExpiration);
            // The ring stays hidden until the first blow starts the countdown.
            mBloTimer.setVisibility(View.GONE);
            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo_to_start));

            //create a countdown timer object that updates the UI
            mExpirationTimer = new CountDownTimer(mExpiration * 1000, 100) {
                public void onTick(long millisUntilFinished) {
                    // Rounds up to whole seconds so the ring counts from mExpiration down to 1.
                    // Example: 6950 ms left shows 7, and 50 ms left shows 1.
                    final int value = (int) (millisUntilFinished / 1000) + 1;
                    mBloTimer.setProgress(value);
                    mBloTimer.setTitle("" + value);
                    mBloTimer.invalidate();
                }

                public void onFinish() {
                    // Disarms the next blow until the user relaxes below STOP, and hides the ring
                    // during the rest phase.
                    mInspirationDone = false;
                    mExpirationStarted = false;
                    mBloTimer.setVisibility(View.GONE);
                    mInstructionView.setText(getResources().getString(R.string.exercise_action_rest));
                    mSeriesCounter.setRating(mSeriesCounter.getRating() + 1);

                    // Ends the series once every star is filled, pausing reads while the dialog
                    // asks whether to repeat.
                    if (mSeriesCounter.getRating() >= mSeriesCounter.getNumStars()) {
                        mReadStrength = false;
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setMessage(getResources().getString(R.string.individual_series_finished))
                                .setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Starts a new series. mInspirationDone stays false, so
                                        // the user must still fall below STOP before the first
                                        // blow of the new series counts.
                                        mSeriesCounter.setRating(0);
                                        // Init counters
                                        mBloTimer.setMax(mExpiration);
                                        mBloTimer.setProgress(mExpiration);
                                        mBloTimer.setTitle("" + mExpiration);
                                        mBloTimer.setVisibility(View.GONE);
                                        mInstructionView.setText(getResources().getString(R.string.exercise_action_blo_to_start));
                                        mReadStrength = true;
                                        mBloService.readBloStrength();
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining leaves the exercise by popping this fragment
                                        // off the back stack.
                                        getFragmentManager().popBackStack();
                                    }
                                }).show();
                    }
                }
            };

            // play the exercise video if there is one
            if (mExerciseType.getVideoFemale() != null) {
                try {
                    // Retrieve the video from the firebase storage service
                    final String videoURL = mExerciseType.getVideoFemale();
                    // The video is cached under the cache directory at its storage path. An
                    // existing file there is played without downloading. The download goes to a
                    // side file that becomes the cache file only once complete.
                    final String path = getActivity().getCacheDir() + "/" + videoURL;
                    Timber.d("loading video to " + path);
                    final File localFile = new File(path);
                    final File partFile = new File(path + ".part");
                    // check if directory file exist and create if not
                    if (!localFile.exists()) {
                        Timber.d("downloading video " + videoURL);
                        // Creates the nested cache folders; createNewFile can throw the
                        // IOException caught below.
                        localFile.getParentFile().mkdirs();
                        partFile.createNewFile();
                        StorageReference videoReference = FirebaseUtils.getStorageReference().child(videoURL);
                        videoReference.getFile(partFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        // Renaming only after a complete download ensures the
                                        // cache file never holds a partial video.
                                        partFile.renameTo(localFile);
                                        mVideoView.setVideoURI(Uri.fromFile(localFile));
                                        mVideoView.start();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        // The cache file is still missing after a failure, so the
                                        // video is downloaded again the next time the view is
                                        // created.
                                        Timber.e(exception, "fail loading video file " + videoURL);
                                    }
                                });
                    } else {
                        mVideoView.setVideoURI(Uri.fromFile(localFile));
                        mVideoView.start();
                    }
                } catch (IOException e) {
                    Timber.e("Failed to download video " + mExerciseType.getVideoFemale());
                }
            }
        } else {
            Timber.e("called without ExerciseKey set");
            // Without a key nothing can be shown, so an error is reported through
            // Utilities.showClosingError.
            Utilities.showClosingError(getActivity(), R.string.error_loading_exercises);
        }
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IndividualCallback) {
            // A host that does not implement the callback leaves mListener null.
            mListener = (IndividualCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not hold the activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with onPause, so device events are ignored
        // while in the background and the read loop they carried is started again here.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Restarts the read loop on resume, but only if the device is ready and no dialog has
        // paused reading.
        if (mBloService != null && mBloService.getState() == BLOService.STATE_READY && mReadStrength) mBloService.readBloStrength();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each register has a matching unregister.
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown so onFinish cannot touch views or show a dialog after the fragment
        // is stopped. The cancelled blow is over, so the next one starts a new countdown.
        mExpirationTimer.cancel();
        mExpirationStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the bind in onCreate, made through the same application context.
        getActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds a settings dialog with three seek bars from 0 to 60, preloaded with the current
     * expiration, rest and repetition values. Saving copies the three positions into the fields,
     * and cancelling leaves them unchanged. The running CountDownTimer keeps the length it was
     * built with.
     */
    private void showSettingsDialog() {
        View npView = getActivity().getLayoutInflater().inflate(R.layout.exercise_settings_dialog, null);
        final SeekBar expirationPicker = (SeekBar) npView.findViewById(R.id.individual_expiration_picker);
        expirationPicker.setMax(60);
        expirationPicker.setProgress(mExpiration);
        final TextView expirationText = (TextView) npView.findViewById(R.id.individual_expiration_text);
        expirationPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                expirationText.setText(progress + " kg");
                // Moves the value label so it follows the thumb's left edge as it slides.
                expirationText.setX(expirationPicker.getThumb().getBounds().left);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                expirationText.setVisibility(View.VISIBLE);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final SeekBar restPicker = (SeekBar) npView.findViewById(R.id.individual_rest_picker);
        restPicker.setMax(60);
        restPicker.setProgress(mRest);
        final TextView restText = (TextView) npView.findViewById(R.id.individual_rest_text);
        restPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                restText.setText(progress + " kg");
                restText.setX(restPicker.getThumb().getBounds().left);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                restText.setVisibility(View.VISIBLE);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final SeekBar repetitionsPicker = (SeekBar) npView.findViewById(R.id.individual_repetitions_picker);
        repetitionsPicker.setMax(60);
        repetitionsPicker.setProgress(mRepetitions);
        final TextView repetitionsText = (TextView) npView.findViewById(R.id.individual_repetitions_text);
        repetitionsPicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repetitionsText.setText(progress + " kg");
                repetitionsText.setX(repetitionsPicker.getThumb().getBounds().left);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                repetitionsText.setVisibility(View.VISIBLE);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Dialog settingsDialog = new AlertDialog.Builder(getActivity())
                .setView(npView)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Copies the chosen values; a position of 0 is stored as is.
                        mExpiration = expirationPicker.getProgress();
                        mRest = restPicker.getProgress();
                        mRepetitions = repetitionsPicker.getProgress();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        settingsDialog.show();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the three actions that the receiver's branches handle.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLOService.ACTION_BLO_READY);
        intentFilter.addAction(BLOService.ACTION_BLO_DATA_AVAILABLE);
        intentFilter.addAction(BLOService.ACTION_BLO_DISCONNECTED);
        return intentFilter;
    }
}
