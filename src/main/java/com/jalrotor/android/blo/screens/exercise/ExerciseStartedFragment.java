/*
 * Runs one series of blowing repetitions against a bound BLOService, where readings arrive as
 * broadcasts and each handled reading schedules the next read, forming a polling loop. A reading
 * above START begins a countdown of the series' expiration time. Dropping below FAIL before the
 * countdown ends fails the repetition, while reaching the end records an Exercise and begins a
 * rest pause. Three flags, shared by the receiver, the timer and both handlers, select the phase.
 * Setup in onCreateView only happens when the attached activity implements ExerciseCallback, which
 * supplies the series, texts and video and handles completion.
 */
package com.jalrotor.android.blo.screens.exercise;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.jalrotor.android.blo.model.Exercise;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.util.CircularProgressBar;

import java.io.File;
import java.util.Date;

import timber.log.Timber;

public class ExerciseStartedFragment extends Fragment {
    /**
     * Strength thresholds compared with each reading: above START begins a countdown, below FAIL
     * during a countdown fails it, and MIN is subtracted before the meter shows a value.
     */
    private static int START = 21000;
    private static int STOP = 13000;
    private static int FAIL = 18000;
    private static int MIN = 15000;

    /**
     * Milliseconds between one handled reading and the next read request, and the length of the
     * rest pause after a repetition.
     */
    private static int READ_DELAY = 50;
    private static int INSPIRATION_DELAY = 2000;

    private ExerciseCallback mListener;

    private BLOService mBloService;
    private TextView mTitleView;
    private TextView mExerciseTitleView;
    private TextView mExerciseDescriptionView;
    private TextView mInstructionView;
    private TextView mMouthPieceView;
    private TextView mBloStrengthView;
    private CircularProgressBar mBloTimer;
    private ProgressBar mBloMeter;
    private RatingBar mSeriesCounter;
    private VideoView mVideoView;

    private Series mSeries;

    /**
     * mInspirationDone is false only during the rest after a repetition, mExpirationStarted is
     * true while a countdown runs, and mReadStrength decides whether a reading is handled and the
     * read loop continues.
     */
    private boolean mInspirationDone = true;
    private boolean mExpirationStarted = false;
    private boolean mReadStrength = true;

    private Handler mReadHandler = new Handler();
    /**
     * Requests the next reading, whose reply comes back as an ACTION_BLO_DATA_AVAILABLE broadcast;
     * the service may have disconnected since this was posted, hence the null check.
     */
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mBloService) {
                boolean result = mBloService.readBloStrength();
                Timber.d("Blo read strength : " + result);
            }
        }
    };

    private Handler mInspirationHandler = new Handler();
    private Runnable mInspirationRunnable = new Runnable() {
        @Override
        public void run() {
            inspirationDone();
        }
    };

    /**
     * Built in onCreateView from the series' expiration time, so it is null until the view has
     * been created with a listener.
     */
    private CountDownTimer mExpirationTimer;

    public static ExerciseStartedFragment newInstance() {
        return new ExerciseStartedFragment();
    }

    /**
     * Readings below MIN show an empty meter: strength 21000 gives progress 6000, while 12000
     * gives 0. The raw value also goes to a text view that is visible only in debug mode.
     */
    private void updateBloMeter(final int strength) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBloMeter.setProgress(Math.max(strength - MIN, 0));
                mBloStrengthView.setText(strength + "");
            }
        });
    }

    /**
     * Only sets max and title, because the progress was already reset to the full time by
     * onCreateView or inspirationDone.
     */
    private void startBloTimer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBloTimer.setMax(mSeries.getExpiration_time());
                mBloTimer.setTitle(mSeries.getExpiration_time() + "");
                mBloTimer.setVisibility(View.VISIBLE);
                mExpirationTimer.start();
            }
        });
    }

    /**
     * Ends the rest pause by re-enabling reading and calling the service directly, since the loop
     * stopped when the rest began; the timer is shown full while it waits for the next blow.
     */
    private void inspirationDone() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInspirationDone = true;
                mReadStrength = true;
                mBloService.readBloStrength();
                mBloTimer.setMax(mSeries.getExpiration_time());
                mBloTimer.setProgress(mSeries.getExpiration_time());
                mBloTimer.setTitle(mSeries.getExpiration_time() + "");
                mBloTimer.setVisibility(View.VISIBLE);
                mInstructionView.setText(getResources().getString(R.string.exercise_action_blo));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding through the application context keeps the binding apart from the activity
        // instance, so onDestroy must unbind with that same context.
        Intent bloServiceIntent = new Intent(getActivity(), BLOService.class);
        getActivity().getApplicationContext().bindService(bloServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_exercise_started, container, false);
        mTitleView = (TextView) root.findViewById(R.id.title);
        mExerciseTitleView = (TextView) root.findViewById(R.id.exercise_title);
        mExerciseDescriptionView = (TextView) root.findViewById(R.id.exercise_description);
        mInstructionView = (TextView) root.findViewById(R.id.instruction);
        mMouthPieceView = (TextView) root.findViewById(R.id.mouth_piece);
        mBloStrengthView = (TextView) root.findViewById(R.id.blo_strength);

        // Debug mode only decides whether the raw strength text is shown.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.jalrotor.android.blo", Context.MODE_PRIVATE);
        boolean debug = sharedPreferences.getBoolean(MainActivity.DEBUG_MODE, false);
        mBloStrengthView.setVisibility(debug ? View.VISIBLE : View.GONE);

        mBloTimer = (CircularProgressBar) root.findViewById(R.id.timer);
        mBloMeter = (ProgressBar) root.findViewById(R.id.bloMeter);
        mSeriesCounter = (RatingBar) root.findViewById(R.id.series);
        mVideoView = (VideoView) root.findViewById(R.id.video);
        // Loops the demonstration video by restarting it from the beginning each time it ends.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Timber.d("video completed restart");
                mVideoView.seekTo(0);
                mVideoView.start();
            }
        });

        // A playback error deletes the file at the callback's video path so a bad cached copy is
        // not reused; returning false does not mark the error as handled.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Timber.d("video error remove file from cache");
                File cachedFile = new File(mListener.getVideoUri().getPath());
                cachedFile.delete();
                return false;
            }
        });

        // Without a listener the labels stay empty and no timer or video is set up.
        if (null != mListener) {
            mTitleView.setText(mListener.getFragmentTitle());
            mExerciseTitleView.setText(mListener.getExerciseTitle());
            mExerciseDescriptionView.setText(mListener.getExerciseDescription());
            mSeries = mListener.getSeries();
            // Clearing the stored exercises makes every view creation start the series at zero
            // completed repetitions.
            mSeries.getExercises().clear();

            // One star per repetition, with the rating counting the completed ones.
            mSeriesCounter.setNumStars(mSeries.getRepetitions());
            mSeriesCounter.setMax(mSeries.getRepetitions());
            mSeriesCounter.setRating((mSeries.getExercises() == null) ? 0 : mSeries.getExercises().size());

            mMouthPieceView.setText(mSeries.getMouthPieceString());
            mBloTimer.setMax(mSeries.getExpiration_time());
            mBloTimer.setProgress(mSeries.getExpiration_time());
            mBloTimer.setTitle(mSeries.getExpiration_time() + "");
            mBloTimer.setVisibility(View.GONE);

            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo_to_start));

            // Counts down the expiration time, given in seconds, in 100 ms ticks.
            mExpirationTimer = new CountDownTimer(mSeries.getExpiration_time() * 1000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds up to whole seconds so the last second reads 1: 4950 ms left shows 5,
                    // and 999 ms shows 1.
                    int left = (int) (millisUntilFinished / 1000) + 1;
                    mBloTimer.setProgress(left);
                    mBloTimer.setTitle(left + "");
                    mBloTimer.invalidate();
                }

                @Override
                public void onFinish() {
                    // A finished countdown is a successful repetition and starts the rest phase.
                    // mReadStrength stays true, so the next reading reaches the rest branch of the
                    // receiver.
                    mInspirationDone = false;
                    mExpirationStarted = false;
                    mBloTimer.setVisibility(View.GONE);
                    mInstructionView.setText(getResources().getString(R.string.exercise_action_rest));

                    Exercise exercise = new Exercise();
                    exercise.setDate(new Date());
                    // Score is mouth piece times expiration time times level: for example 2 × 5 ×
                    // 3 gives 30.
                    exercise.setScore(mSeries.getMouth_piece() * mSeries.getExpiration_time() * mListener.getExerciseLevel());
                    mSeries.getExercises().add(exercise);
                    mSeriesCounter.setRating(mSeries.getExercises().size());

                    // On the last repetition reading stops for good and the host is told.
                    if (mSeries.isCompleted()) {
                        mReadStrength = false;
                        mListener.onCompleteSeries();
                    }

                }
            };

            mVideoView.setVideoURI(mListener.getVideoUri());
            mVideoView.start();
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an activity implementing ExerciseCallback becomes the listener; otherwise it stays
        // null.
        if (context instanceof ExerciseCallback) {
            mListener = (ExerciseCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Readings are handled only between onResume and onPause. Broadcasts sent while paused are
        // not received, so the read loop they carried is started again here.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Restarts only when the service is bound and ready and reading is allowed, so after a
        // failure or a completed series the loop stays off.
        if (null != mBloService && mBloService.getState() == BLOService.STATE_READY && mReadStrength) {
            mBloService.readBloStrength();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the countdown and the pending read so no repetition completes while the fragment
        // is stopped. The cancelled expiration is over, so the next blow starts a new one.
        mExpirationTimer.cancel();
        mExpirationStarted = false;
        mReadHandler.removeCallbacks(mReadRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The rest pause ends with the fragment; its callback needs the activity.
        mInspirationHandler.removeCallbacks(mInspirationRunnable);
        getActivity().getApplicationContext().unbindService(mServiceConnection);
    }

    /**
     * Once bound, starts the read loop right away if the device is already ready; otherwise the
     * loop waits for an ACTION_BLO_READY broadcast.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Timber.d("onServiceConnected");
            mBloService = ((BLOService.LocalBinder) service).getService();
            if (mBloService.getState() == BLOService.STATE_READY) {
                mBloService.readBloStrength();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.d("onServiceDisconnected");
            // Cleared so the posted read and onResume skip their requests while unbound.
            mBloService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLOService.ACTION_BLO_DISCONNECTED.equals(action)) {
                Timber.d("Blo device disconnected");
                // On disconnect the meter drops to zero and pending read and inspiration callbacks
                // are discarded. A rest pause cut short this way starts again from the first
                // reading once the device is ready.
                updateBloMeter(0);
                mReadHandler.removeCallbacks(mReadRunnable);
                mInspirationHandler.removeCallbacks(mInspirationRunnable);
                if (!mInspirationDone && !mSeries.isCompleted()) {
                    mReadStrength = true;
                }
            }
            if (BLOService.ACTION_BLO_READY.equals(action)) {
                Timber.d("Blo device ready");
                // A device becoming ready starts the read loop.
                boolean result = mBloService.readBloStrength();
                Timber.d("Blo read strength : " + result);
            } else if (BLOService.ACTION_BLO_DATA_AVAILABLE.equals(action)) {
                Timber.d("Blo data available : " + intent.getShortExtra(BLOService.BLO_STRENGTH, (short) 0));
                // Readings that arrive while mReadStrength is false are only logged. Not posting
                // another read is what ends the loop.
                if (mReadStrength) {
                    int strength = intent.getShortExtra(BLOService.BLO_STRENGTH, (short) 0);
                    updateBloMeter(strength);

                    if (mInspirationDone) {
                        // A running countdown fails when strength falls below FAIL. Reading stops
                        // until the dialog's OK restarts it, and the repetition is not recorded.
                        if (mExpirationStarted && strength < FAIL) {
                            mReadStrength = false;
                            mExpirationStarted = false;
                            mExpirationTimer.cancel();
                            mBloTimer.setVisibility(View.GONE);
                            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo_to_start));
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(getResources().getString(R.string.exercice_failure))
                                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mReadStrength = true;
                                            mBloService.readBloStrength();
                                        }
                                    })
                                    .show();
                        }

                        // With no countdown running, a reading above START begins one. A reading
                        // at or below START never starts a countdown, and one at or above FAIL
                        // never fails it.
                        if (!mExpirationStarted && strength > START) {
                            mExpirationStarted = true;
                            mInstructionView.setText(getResources().getString(R.string.exercise_action_blo));
                            startBloTimer();
                        }
                    } else {
                        // The first reading after a repetition stops reading handling and waits
                        // INSPIRATION_DELAY before inspirationDone allows the next blow.
                        mReadStrength = false;
                        mInspirationHandler.postDelayed(mInspirationRunnable, INSPIRATION_DELAY);
                    }

                    // Runs after every handled reading, including the two branches that just
                    // cleared mReadStrength. In those branches the reply to this one extra read is
                    // ignored.
                    mReadHandler.postDelayed(mReadRunnable, READ_DELAY);
                }
            } else {
                Timber.e("Unwanted action" + action);
            }
        }
    };

    /**
     * Lists the three actions the receiver checks for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLOService.ACTION_BLO_READY);
        intentFilter.addAction(BLOService.ACTION_BLO_DATA_AVAILABLE);
        intentFilter.addAction(BLOService.ACTION_BLO_DISCONNECTED);
        return intentFilter;
    }
}
