/*
 * Runs one relaxation session for the key passed in its arguments. It reads that relax type once
 * from the database, then starts a countdown chronometer and a pair of timers that alternate
 * breathing in and out, drawn as a WaveView filling and emptying. The sound named by the relax
 * type plays in a loop from a local cache file, which is downloaded from Firebase Storage on first
 * use. onStop cancels any download and releases the player, onStart loads the sound again, and
 * onDestroyView stops the animation and every timer. When the chronometer runs out, the activity
 * is finished.
 */
package com.jalrotor.android.blo.screens.relax;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.RelaxType;
import com.jalrotor.android.blo.screens.exercise.ExerciseCallback;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;
import com.jalrotor.android.blo.util.WaveView;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class RelaxStartedFragment extends Fragment {

    private static final String ARG_RELAX_KEY = "relaxKey";


    private DatabaseReference mRelaxReference;

    private Uri mSoundUri;
    private MediaPlayer mpRelax;
    private FileDownloadTask mDownloadTask;

    private TextView mTitleView;
    private TextView mInstructionView;
    private TextView mChronometerView;

    private ImageButton mMuteButton;
    private SeekBar mVolumePicker;
    private WaveView mWaveView;

    private RelaxType mRelaxType;
    private String mRelaxKey;
    /**
     * Breaths per minute, used to size each inhale and exhale. Like mMinutes, it is a fixed value
     * that nothing here changes.
     */
    private int mRPM = 7;
    private int mMinutes = 5;

    /**
     * The chronometer counts the whole session, and the inspiration and expiration timers restart
     * each other. Those two stay null until the data arrives, which onDestroyView checks.
     */
    private CountDownTimer mChronometerTimer;
    private CountDownTimer mInspirationTimer;
    private CountDownTimer mExpirationTimer;
    private ObjectAnimator mWaveShiftAnim;

    private ExerciseCallback mListener;

    /**
     * Sets no arguments, so onCreateView finds no key and only logs; no session or sound starts.
     */
    public static RelaxStartedFragment newInstance() {
        RelaxStartedFragment fragment = new RelaxStartedFragment();
        return fragment;
    }


    /**
     * onCreateView reads the key back and uses it as a child of the relax types location.
     */
    public static RelaxStartedFragment newInstance(String relaxKey) {
        RelaxStartedFragment fragment = new RelaxStartedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RELAX_KEY, relaxKey);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_relax_started, container, false);

        mTitleView = (TextView) root.findViewById(R.id.title);
        mInstructionView = (TextView) root.findViewById(R.id.instruction);
        mChronometerView = (TextView) root.findViewById(R.id.chronometer);
        mMuteButton = (ImageButton) root.findViewById(R.id.mute);
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 0 and 100. setProgress fires onProgressChanged, which applies
                // the volume and swaps the icon, so nothing more is needed here. Any progress
                // other than 0 counts as unmuted and goes to 0.
                if (mVolumePicker.getProgress() == 0) {
                    mVolumePicker.setProgress(100);
                }
                else {
                    mVolumePicker.setProgress(0);
                }
            }
        });
        mVolumePicker = (SeekBar) root.findViewById(R.id.volume);
        mVolumePicker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls alike. setVolume does nothing
                // until a player exists, and the player takes the current level when it is
                // created.
                setVolume();
                if (progress == 0) {
                    mMuteButton.setBackgroundResource(R.drawable.ic_action_volume_mute);
                }
                else {
                    mMuteButton.setBackgroundResource(R.drawable.ic_action_volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The duration is 5 × 60 × 1000 = 300000 ms, ticking each second. The timer is only built
        // here and is started once the relax type loads, so the countdown doesn't begin before
        // there is a session.
        mChronometerTimer = new CountDownTimer(mMinutes * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                mChronometerView.setText(Utilities.msTimeFormatter(millisUntilFinished));
            }

            public void onFinish() {
                // Ends the whole activity when time runs out, not just this fragment.
                getActivity().finish();
            }

        };


        mWaveView = (WaveView) root.findViewById(R.id.waveView);
        mWaveView.setBorder(Utilities.convertDpToPx(getContext(), 2), getResources().getColor(R.color.colorPrimary));
        mWaveView.setShapeType(WaveView.ShapeType.SQUARE);
        // Shifts the wave through one full cycle each second until the view is destroyed. It runs
        // even while no data has loaded.
        mWaveShiftAnim = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
        mWaveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        mWaveShiftAnim.setDuration(1000);
        mWaveShiftAnim.setInterpolator(new LinearInterpolator());
        mWaveShiftAnim.start();
        // With an amplitude ratio of 0.005 the wave stays almost flat, so the shown level comes
        // from the water level that the breathing timers change.
        mWaveView.setAmplitudeRatio(0.005f);
        mWaveView.setShowWave(true);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_RELAX_KEY)) {
            mRelaxKey = arguments.getString(ARG_RELAX_KEY);

            // The reference points at one key, and keepSynced mirrors it locally, as the activity
            // does for the whole location.
            mRelaxReference = FirebaseUtils.getRelaxTypesReference().child(mRelaxKey);
            mRelaxReference.keepSynced(true);
            mRelaxReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Data arriving after the view is gone is dropped, so nothing starts then.
                    if (dataSnapshot.exists() && getView() != null) {
                        mRelaxType = dataSnapshot.getValue(RelaxType.class);
                        mTitleView.setText(mRelaxType.getTitle());


                        // Every breath starts with the "in" instruction, and the timers switch it
                        // at the end of each phase.
                        mInstructionView.setText(getResources().getString(R.string.relax_action_in));
                        // One breath lasts 60000/mRPM ms, divided last so nothing is lost to
                        // truncation. With mRPM 7 and a ratio of 40: 60000×40/700 = 3428 ms in,
                        // 60000×60/700 = 5142 ms out, about 8.6 s a breath.
                        final int inspirationTime = 60000 * mRelaxType.getInspirationRatio() / (mRPM * 100);
                        final int expirationTime = 60000 * (100 - mRelaxType.getInspirationRatio()) / (mRPM * 100);

                        Timber.d("inspirationTime : " + inspirationTime + " / expirationTime : " + expirationTime);

                        // The two timers start each other in onFinish. Breathing alternates, while
                        // the screen is stopped too, until onDestroyView cancels them.
                        mInspirationTimer = new CountDownTimer(inspirationTime, 100) {

                            @Override
                            public void onFinish() {
                                // Leaves the level just below full before the exhale begins: 1 −
                                // 0.005 = 0.995 with the amplitude set above.
                                mWaveView.setWaterLevelRatio(1.0f - mWaveView.getAmplitudeRatio());
                                mInstructionView.setText(getResources().getString(R.string.relax_action_out));
                                mExpirationTimer.start();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Rises from 0 toward 1 with elapsed time, updating every 100 ms.
                                // With 3428 ms in and 1000 ms left, (3428 − 1000) / 3428 ≈ 0.71.
                                mWaveView.setWaterLevelRatio((float)(inspirationTime - millisUntilFinished) / inspirationTime);
                            }
                        };

                        mExpirationTimer = new CountDownTimer(expirationTime, 100) {

                            public void onTick(long millisUntilFinished) {
                                // Falls from 1 toward 0 with the time left. With 5142 ms out and
                                // 2571 ms left, 2571 / 5142 = 0.5.
                                mWaveView.setWaterLevelRatio((float) millisUntilFinished / expirationTime);
                            }

                            public void onFinish() {
                                // Empties fully before the next inhale.
                                mWaveView.setWaterLevelRatio(0.0f);
                                mInstructionView.setText(getResources().getString(R.string.relax_action_in));
                                mInspirationTimer.start();
                            }
                        };

                        mInspirationTimer.start();

                        // Started together with the first inhale, so session time and breathing
                        // begin at once.
                        mChronometerTimer.start();

                        // A sound loaded while the screen is stopped would play unseen; onStart
                        // loads it then.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            loadSound(mRelaxType.getSound());
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e(databaseError.toException(), "can't access relax type " + mRelaxKey);
                    // On a cancelled read the error goes through Utilities.showErrorAndBack, and
                    // no timer has started by then.
                    Utilities.showErrorAndBack(RelaxStartedFragment.this, R.string.error_loading_relax);
                }
            });
        }
        else {
            Timber.e("called without RelaxKey set");
        }

        return root;
    }


    /**
     * Maps the seek bar onto the player through a log curve: volume = 1 − log(max − progress) /
     * log(max). With a max of 100, progress 100 gives 1, progress 90 gives 1 − log 10 / log 100 =
     * 0.5, progress 50 gives about 0.15, and progress 0 gives 0.
     */
    private void setVolume() {
        if (mpRelax != null) {
            int maxVolume = mVolumePicker.getMax();
            int currVolume = mVolumePicker.getProgress();
            float volume;

            // At full progress, max − progress is 0 and its log is undefined, so that case is set
            // straight to full volume.
            if (maxVolume == currVolume) {
                volume = 0;
            } else {
                volume = (float) (Math.log(maxVolume - currVolume) / Math.log(maxVolume));
            }
            mpRelax.setVolume(1 - volume, 1 - volume);
        }
    }


    private void loadSound(final String soundURL) {

        // The cache path mirrors the storage path under the Facebook SDK cache directory, so the
        // same sound name always maps to the same file.
        String cachePath = FacebookSdk.getCacheDir() + "/" + soundURL;
        Timber.d("loading sound to " + cachePath);
        final File localFile = new File(cachePath);
        try {
            // Existence alone decides here: any file at that path is played without a download.
            // That is why every failed or cut-short download deletes the file.
            if (!localFile.exists()) {
                Timber.d("downloading sound " + soundURL);
                localFile.getParentFile().mkdirs();
                // createNewFile needs the parent directories just made. An IOException from this
                // step lands in the catch below, which deletes the file.
                localFile.createNewFile();

                // Downloads the storage object with the same name into the file just created. The
                // task is kept so that onStop can cancel it.
                mDownloadTask = FirebaseUtils.getStorageReference().child(soundURL).getFile(localFile);
                mDownloadTask
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                Timber.d("sound loaded " + soundURL);
                                mSoundUri = Uri.fromFile(localFile);
                                // MediaPlayer.create returns null when the file can't be played,
                                // so only a non-null player gets volume, looping and start.
                                mpRelax = MediaPlayer.create(RelaxStartedFragment.this.getContext(), mSoundUri);
                                if (mpRelax != null) {
                                    setVolume();
                                    // Looping keeps the sound going for the whole session. It
                                    // stops only when onStop releases the player.
                                    mpRelax.setLooping(true);
                                    mpRelax.start();
                                } else {
                                    Timber.d("MediaPLayer.create failed");
                                }

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Timber.e(exception, "fail loading sound file " + soundURL);
                                // Removes the empty or partial file, so a later run downloads it
                                // again instead of taking it for the cached sound.
                                localFile.delete();
                            }
                        });

            } else {
                mSoundUri = Uri.fromFile(localFile);
                mpRelax = MediaPlayer.create(RelaxStartedFragment.this.getContext(), mSoundUri);
                if (mpRelax != null) {
                    setVolume();
                    mpRelax.setLooping(true);
                    mpRelax.start();
                } else {
                    Timber.d("MediaPLayer.create failed");
                }
            }
        } catch (IOException e) {
            Timber.e("Failed to download sound " + mRelaxType.getSound());
            localFile.delete();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onStop() {
        super.onStop();

        // isInProgress leaves out finished downloads, whose file is complete and is kept.
        if (mDownloadTask != null && mDownloadTask.isInProgress()) {
            mDownloadTask.cancel();
            // The cut-short file would pass for the cached sound; onStart downloads it again.
            new File(FacebookSdk.getCacheDir() + "/" + mRelaxType.getSound()).delete();
        }

        if (mpRelax != null) {
            // The player is released; onStart makes a new one from the cached file.
            mpRelax.release();
            mpRelax = null;
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The wave and the session's timers run on while the screen is stopped, and end with the
        // view.
        mWaveShiftAnim.cancel();

        if (mChronometerTimer != null) {
            mChronometerTimer.cancel();
        }

        if (mInspirationTimer != null) {
            mInspirationTimer.cancel();
        }

        if (mExpirationTimer != null) {
            mExpirationTimer.cancel();
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // Plays the sound again after onStop released it. Before the relax type has loaded, the
        // data callback loads it instead.
        if (mRelaxType != null) {
            loadSound(mRelaxType.getSound());
        }
    }
}
