/*
 * Shows one session of a user's training program and lets the user continue or abort it. Exercise
 * types are read once in onCreate into a map that the series adapter also receives. onCreateView
 * reads the program and session keys from the arguments and starts one-shot Firebase Realtime
 * Database reads that fill the title, image, progress ring and series list. Picking a series plays
 * that exercise's video in a fullscreen dialog, downloading it from Firebase Storage into the
 * cache directory the first time. The continue and abort buttons pass the loaded program to the
 * host's ProgramCallback, which is set in onAttach and cleared in onDetach.
 */
package com.jalrotor.android.blo.screens.program;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.util.CircularProgressBar;
import com.jalrotor.android.blo.util.FirebaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Implements SeriesAdapter.Callback so that taps on list rows arrive in onSeriesSelected.
 */
public class SessionDetailsFragment extends Fragment implements SeriesAdapter.Callback {
    /**
     * Argument keys written by newInstance and read in onCreateView; both must be present for
     * anything to load.
     */
    private static final String ARG_PROGRAM_KEY = "programKey";
    private static final String ARG_SESSION_KEY = "sessionKey";

    /**
     * The host activity, set in onAttach and reset to null in onDetach.
     */
    private ProgramCallback mListener;

    private DatabaseReference mCurrentProgramReference;
    private DatabaseReference mProgramReference;
    private DatabaseReference mSessionReference;
    private DatabaseReference mExerciseTypesReference;

    private String mProgramKey;
    private String mSessionKey;
    private Program mProgram;

    private ListView mSeriesView;
    private SeriesAdapter mSeriesAdapter;

    private ImageView mImageView;
    private TextView mTitleView;

    private TextView mNameView;
    private CircularProgressBar mPercentView;

    private Button mProgramAbort;
    private Button mProgramContinue;

    /**
     * Both point at views inside the most recently opened video dialog; each call to
     * showFullscreenVideo overwrites them.
     */
    private VideoView mVideoView;
    private SeekBar mSeekView;
    /**
     * Runs mUpdateTimeTask on the looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler();

    public SessionDetailsFragment() {
    }

    /**
     * Stores both keys in the arguments bundle so that they are still there when the fragment is
     * recreated.
     */
    public static SessionDetailsFragment newInstance(String programKey, String sessionKey) {
        SessionDetailsFragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROGRAM_KEY, programKey);
        args.putString(ARG_SESSION_KEY, sessionKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentProgramReference = FirebaseUtils.getCurrentProgramReference();
        mCurrentProgramReference.keepSynced(true);

        mExerciseTypesReference = FirebaseUtils.getExerciseTypesReference();
        mExerciseTypesReference.keepSynced(true);
        // A single read, not a live listener: exercise types changed later are not picked up by
        // this fragment instance.
        mExerciseTypesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child key becomes a map key, and a later put with the same key replaces the
                // earlier value.
                if (dataSnapshot != null) {
                    for (DataSnapshot exerciseType : dataSnapshot.getChildren()) {
                        mExerciseTypes.put(exerciseType.getKey(), exerciseType.getValue(ExerciseType.class));
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load exercise types");
            }
        });

        // Built in onCreate, which runs once per instance, so every view created later by
        // onCreateView reuses the same adapter. It receives the same map object, which the read
        // above fills after this line runs.
        mSeriesAdapter = new SeriesAdapter(this, mExerciseTypes);
    }

    /**
     * Declared below onCreate but initialised together with the instance, so it already exists
     * when onCreate uses it. It is keyed by exercise type key and looked up with
     * Series.getExerciseType.
     */
    Map<String, ExerciseType> mExerciseTypes = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_session_details, container, false);

        mSeriesView = (ListView) root.findViewById(R.id.series_list);
        // The no_series view shows while the adapter has no rows, for example before the session
        // read returns or when the session has no series.
        mSeriesView.setEmptyView(root.findViewById(R.id.no_series));
        mSeriesView.setAdapter(mSeriesAdapter);

        mProgramContinue = (Button) root.findViewById(R.id.program_continue);
        mProgramContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.continueProgram(mProgram);
            }
        });

        mProgramAbort = (Button) root.findViewById(R.id.program_abort);
        mProgramAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button aborts; the negative button has no listener and only
                // closes the dialog.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.program_abort_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mListener.abortProgram(mProgram);
                            }
                        })
                        .setNegativeButton(R.string.action_no, null)
                        .show();

            }
        });

        mTitleView = (TextView) root.findViewById(R.id.program_title);
        mImageView = (ImageView)  root.findViewById(R.id.program_image);



        mNameView = (TextView) root.findViewById(R.id.session_name);
        mPercentView = (CircularProgressBar) root.findViewById(R.id.session_percent);


        Bundle arguments = getArguments();
        // Without both keys no read starts, and the views keep their layout defaults.
        if (arguments != null && arguments.containsKey(ARG_PROGRAM_KEY) && arguments.containsKey(ARG_SESSION_KEY)) {
            mProgramKey = arguments.getString(ARG_PROGRAM_KEY);
            mSessionKey = arguments.getString(ARG_SESSION_KEY);

            mProgramReference = FirebaseUtils.getUserProgramReference(mProgramKey);
            mProgramReference.keepSynced(true);
            // One-shot read, so edits to the program made after this are not shown until the view
            // is created again.
            mProgramReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // mProgram stays null until this callback runs. Continue and abort hand
                    // whatever value it holds at that moment to the listener. A missing program,
                    // or a screen left before the read completed, leaves it null.
                    if (!dataSnapshot.exists() || !isAdded()) {
                        return;
                    }
                    mProgram = dataSnapshot.getValue(Program.class);
                    // The key is not part of the stored value, so it is copied from the snapshot.
                    mProgram.setKey(dataSnapshot.getKey());
                    mTitleView.setText(mProgram.getTitle());
                    // The image field is a path resolved against the storage root. Glide bound to
                    // this fragment ties the load to the fragment's lifecycle.
                    if (mProgram.getImage() != null) {
                        Glide.with(SessionDetailsFragment.this)
                                .using(new FirebaseImageLoader())
                                .load(FirebaseUtils.getStorageReference().child(mProgram.getImage()))
                                .into(mImageView);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("can't get access to program " + mProgramKey);
                }
            });

            mSessionReference = FirebaseUtils.getUserProgramSessionReference(mProgramKey, mSessionKey);
            mSessionReference.keepSynced(true);
            mSessionReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing session leaves the name, the progress ring and the list untouched.
                    if (dataSnapshot.exists()) {
                        Session session = dataSnapshot.getValue(Session.class);
                        mNameView.setText(session.getName());
                        List<Series> series = session.getSeries();
                        // A session with no series shows 0% with both progress and max at zero.
                        if (series == null) {
                            mPercentView.setTitle("0%");
                            mPercentView.setProgress(0);
                            mPercentView.setMax(0);
                        } else {
                            // Integer division truncates: step 3 of 4 series gives 300 / 4 = 75,
                            // shown as "75%"; step 1 of 3 gives 100 / 3 = 33.
                            int percent = (session.getStep() * 100) / series.size();
                            mPercentView.setTitle(percent + "%");
                            mPercentView.setProgress(session.getStep());
                            // Progress is counted in steps, not percent, so max is the series
                            // count: 3 of 4 fills three quarters of the ring.
                            mPercentView.setMax(series != null ? series.size() : 0);
                        }

                        // The adapter gets the list (possibly null) and is told to redraw.
                        mSeriesAdapter.setData(series);
                        mSeriesAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("can't access to session " + mSessionKey + " of program " + mProgramKey);
                }
            });
        } else {
            Timber.e("called without ProgramKey and SessionKey set");
        }
        return root;
    }

    @Override
    public void onSeriesSelected(Series series) {
        Timber.d("series selected " + series.getName());

        // Does nothing if the series' exercise type is not in the map, which includes taps made
        // before the exercise type read has returned.
        if (mExerciseTypes.containsKey(series.getExerciseType())) {
            // Only the female video field is used as the storage path of the video.
            final String videoURL = mExerciseTypes.get(series.getExerciseType()).getVideoFemale();
            final String title = mExerciseTypes.get(series.getExerciseType()).getTitle();
            if (videoURL != null) {
                try {
                    // The storage path is appended below the cache directory, so a path with
                    // folders creates matching subfolders, which mkdirs makes below.
                    final String filePath =  getContext().getCacheDir() + "/" + videoURL;
                    Timber.d("lodaing video to " + filePath);
                    final File localFile = new File(filePath);
                    // An existing cached file is played right away without contacting Storage.
                    if (localFile.exists()) {
                        showFullscreenVideo(localFile, title);
                    } else {
                        Timber.d("downloading video " + videoURL);
                        localFile.getParentFile().mkdirs();
                        // createNewFile and mkdirs run before the download starts; an IOException
                        // from createNewFile is caught and logged below, and then no download
                        // starts.
                        localFile.createNewFile();
                        StorageReference videoReference = FirebaseUtils.getStorageReference().child(videoURL);
                        // The download is asynchronous. The dialog opens only from the success
                        // callback, if the screen is still shown. A failure is logged and removes
                        // the empty file, so the next tap downloads again.
                        videoReference.getFile(localFile)
                                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        if (isAdded()) {
                                            showFullscreenVideo(localFile, title);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        Timber.e(exception, "fail loading video file " + videoURL);
                                        localFile.delete();
                                    }
                                });
                    }
                } catch (IOException exception) {
                    Timber.e(exception, "can't download file");
                }
            }
        }
    }

    /**
     * Ticker that copies the video position into the seek bar and schedules itself again every 100
     * ms until it is removed on cancel or on completion. Max is set again on each tick so that the
     * bar picks up the duration once the player reports it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            mSeekView.setMax(mVideoView.getDuration());
            mSeekView.setProgress(mVideoView.getCurrentPosition());
            mSeekView.invalidate();
            mHandler.postDelayed(this, 100);
        }
    };

    private void showFullscreenVideo(File file, String title) {
        // The black theme with no title bar makes the dialog cover the screen.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.video_fullscreen);
        dialog.setCancelable(true);

        // Cancelling with the back key or the close button stops the seek bar ticker.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        });

        // Closing with the button calls cancel rather than dismiss so that the cancel listener
        // above also runs.
        ImageButton closeView = (ImageButton) dialog.findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        mVideoView = (VideoView) dialog.findViewById(R.id.videoView);
        // Plays the local cached file, not a stream from Storage.
        mVideoView.setVideoURI(Uri.fromFile(file));
        mVideoView.requestFocus();
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp){
                // When playback ends naturally the ticker stops, and the bar stays at the last
                // position.
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        });


        mSeekView = (SeekBar) dialog.findViewById(R.id.seekView);
        // Starting max value; the ticker updates it from the first tick onward.
        mSeekView.setMax(mVideoView.getDuration());
        // The first tick runs 100 ms after opening, and later ticks are scheduled from inside the
        // runnable.
        mHandler.postDelayed(mUpdateTimeTask, 100);

        // Playback is started before the dialog is shown.
        mVideoView.start();
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ProgramCallback fails at once with a RuntimeException,
        // rather than later on a button click.
        if (context instanceof ProgramCallback) {
            mListener = (ProgramCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ProgramCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Only calls super; the seek bar ticker is removed only when a dialog is cancelled or
        // playback completes.
        super.onDestroy();
    }

}
