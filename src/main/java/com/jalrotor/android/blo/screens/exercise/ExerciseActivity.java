/*
 * Drives one workout screen: it reads the signed-in user's score, current program, current session
 * and unlocked exercises from the Firebase Realtime Database, then prepares one series at a time
 * for the exercise fragment. Each read is a single-value listener, and the program read feeds a
 * nested chain: program key, then program, then session, then the first unfinished series, then
 * that series' exercise type and its optional cached video. Three loaded flags gate
 * loadMainFragment, so the fragment appears only once score, unlocked list and series data have
 * all arrived. The fragment calls back through ExerciseCallback to read the series and texts, and
 * to report progress. Finished series, sessions and score are written back whole, and a rest
 * countdown sits between series.
 */
package com.jalrotor.android.blo.screens.exercise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.storage.FileDownloadTask;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.screens.bluetooth.BluetoothFragment;
import com.jalrotor.android.blo.screens.individual.IndividualActivity;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.CircularProgressBar;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Serves as the ExerciseCallback for ExerciseStartedFragment, which pulls its title, texts, level,
 * video and series through the getters near the end of the class.
 */
public class ExerciseActivity extends BaseActivity
    implements BluetoothFragment.Callback, ExerciseCallback {

    /**
     * Points at the key of the user's current program. It is read once in onCreate, and the key it
     * holds chooses mProgramReference.
     */
    private DatabaseReference mCurrentProgramKeyReference;

    /**
     * Set from the program key; the program is written back through it when the current session
     * index moves on or the program gets a finished date.
     */
    private DatabaseReference mProgramReference;
    private Program mProgram;
    /**
     * Copied from the program when it loads and handed out unchanged by getExerciseLevel.
     */
    private int mLevel;

    /**
     * Child of the program named by the current session index as text, such as "2" for index 2;
     * loadNextSession points it at the next index.
     */
    private DatabaseReference mSessionReference;
    /**
     * In-memory copy of the session; series inside it are changed in place and the whole session
     * is then written back through mSessionReference.
     */
    private Session mSession;

    /**
     * Taken from mSession's own series list, so a completed date set on it is saved when mSession
     * is written.
     */
    private Series mSeries;
    private DatabaseReference mExerciseTypeReference;
    private ExerciseType mExerciseType;

    private DatabaseReference mUnlockedExercisesReference;
    /**
     * Exercise type keys the user has unlocked; being a set, a key added twice is kept once, and
     * it is written back as a list.
     */
    private Set<String> mUnlockedExercises;

    private DatabaseReference mUserScoreReference;
    /**
     * Running total of the user's score; each change writes the whole value, not an increment.
     */
    private int mScore;

    /**
     * Built by loadSeries for each series and returned by the fragment getters.
     */
    private String mTitle;
    private String mExerciseTitle;
    private String mExerciseDescription;
    /**
     * File Uri of the cached video for the current series, or null when the exercise type has no
     * video or the download failed.
     */
    private Uri mVideoUri;

    private String mCurrentProgramKey;

    private FrameLayout mContainerView;
    /**
     * Non-null only while a rest countdown between series is pending; onFinish clears it.
     */
    private CountDownTimer mNextSeriesTimer;

    /**
     * loadMainFragment waits for all three flags; none is ever reset, so after the first full load
     * each later loadSeries alone reaches the fragment step again.
     */
    private boolean mScoreLoaded;
    private boolean mProgramLoaded;
    private boolean mUnlockedLoaded;

    /**
     * The unlocked set is created here so the unlocked listener can add to it whenever it fires.
     */
    public ExerciseActivity() {
        super();

        mScoreLoaded = false;
        mProgramLoaded = false;
        mUnlockedLoaded = false;

        mUnlockedExercises = new HashSet<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(
            "com.jalrotor.android.blo.screens.exercise.ExerciseActivity"
        );
        // Calls the superclass before touching the fragment manager, which restores saved
        // fragments during that call.
        super.onCreate(savedInstanceState);
        // After recreation the restored exercise fragment would ask for a series not read yet;
        // it is dropped, and loadFragment adds a new one once the series is read again below.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("exerciseStarted");
        if (restored != null) {
            getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
        }
        setContentView(R.layout.activity_exercise);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContainerView = findViewById(R.id.container);

        // keepSynced keeps a local copy of each location current, so these reads can be answered
        // from the device cache.
        mCurrentProgramKeyReference = FirebaseUtils.getCurrentProgramReference();
        mCurrentProgramKeyReference.keepSynced(true);
        mUserScoreReference = FirebaseUtils.getUserScoreReference();
        mUserScoreReference.keepSynced(true);

        // A missing score node starts the user at 0 rather than failing; only a cancelled read is
        // reported as an error.
        ValueEventListener scoreListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // Unboxes straight into the int field, so the stored value must be an integer.
                    mScore = dataSnapshot.getValue(Integer.class);
                } else {
                    Timber.d("user score doesn't exist");
                    mScore = 0;
                }
                mScoreLoaded = true;
                loadMainFragment();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load user score");
                Utilities.showClosingError(
                    ExerciseActivity.this, R.string.error_loading_current_program
                );
            }
        };
        // Each listener is recorded in the inherited mListeners map alongside its reference before
        // it is attached.
        mListeners.put(mUserScoreReference, scoreListener);
        // A single-value listener fires once with the current data and is then detached by
        // Firebase, so none of these reads follow later changes.
        mUserScoreReference.addListenerForSingleValueEvent(scoreListener);

        // Starts the nested chain: key, then program, then session, each read attached only once
        // the previous one has data.
        ValueEventListener programKeyListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    mCurrentProgramKey = dataSnapshot.getValue(String.class);
                    // The stored key names the user's program node; an absent key ends the screen
                    // through Utilities.showClosingError.
                    mProgramReference =
                        FirebaseUtils.getUserProgramReference(mCurrentProgramKey);
                    mProgramReference.keepSynced(true);
                    ValueEventListener programListener = new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {
                                mProgram = dataSnapshot.getValue(Program.class);
                                // The program title becomes the activity title, and its level is
                                // kept for getExerciseLevel.
                                ExerciseActivity.this.setTitle(mProgram.getTitle());
                                mLevel = mProgram.getLevel();

                                // The session index is turned into a child key by string
                                // concatenation, so index 3 reads the child "3".
                                mSessionReference =
                                    FirebaseUtils.getUserProgramSessionReference(
                                        mCurrentProgramKey, mProgram.getCurrentSession() + "");
                                mSessionReference.keepSynced(true);
                                ValueEventListener sessionListener = new ValueEventListener() {

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if(dataSnapshot.exists()) {
                                            mSession = dataSnapshot.getValue(Session.class);
                                            // A session read for the first time gets its started
                                            // date set and saved at once.
                                            if(mSession.getDateStarted() == null) {
                                                // mark session started
                                                mSession.setStarted_date(new Date());
                                                mSessionReference.setValue(mSession);
                                            }
                                            // Scans the series in list order and keeps the first
                                            // one with no completed date; mSeries stays null when
                                            // every series has one.
                                            if(mSession.getSeries() != null) {
                                                for (Series series : mSession.getSeries()) {
                                                    if (series.getCompleted_date() == null) {
                                                        mSeries = series;
                                                        break;
                                                    }
                                                }
                                                // With a series picked, its exercise type is read
                                                // next; otherwise the session is treated as fully
                                                // done.
                                                if(mSeries != null) {
                                                    loadSeries();
                                                } else {
                                                    Timber.d("All series completed");
                                                    // check if the session was completed today
                                                    if(DateUtils.isToday(
                                                        mSession.getCompleted_date().getTime()
                                                    )) {
                                                        Timber.d("Session was finished today," +
                                                            " just let user redo exercises on" +
                                                            " free program");
                                                        // Offers to redo the exercise type of the session's
                                                        // first series in the individual screen.
                                                        startIndividual(
                                                            mSession.getSeries().get(0).getExerciseType()
                                                        );
                                                    } else {
                                                        // With 5 sessions and current index 3, 3 < 4 moves
                                                        // to session 4; at index 4 the program is treated as
                                                        // complete.
                                                        Timber.d("Loading next session");
                                                        // check if we are at the last session already
                                                        // if not, load the next one
                                                        if (
                                                            mProgram.getCurrentSession() <
                                                            mProgram.getSessionsCount() - 1
                                                        ) {
                                                            loadNextSession();
                                                        } else {
                                                            // program complete
                                                            Utilities.showClosingError(
                                                                ExerciseActivity.this,
                                                                R.string.program_finished_change
                                                            );
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A session with no series list cannot be run, so
                                                // the screen shows its error instead of guessing a
                                                // series.
                                                Timber.e("no series in current session " +
                                                    mProgram.getCurrentSession() +
                                                    " for program " +
                                                    mCurrentProgramKey
                                                );
                                                Utilities.showClosingError(
                                                    ExerciseActivity.this,
                                                    R.string.error_loading_current_program
                                                );
                                            }
                                        } else {
                                            Timber.e("current session " +
                                                mProgram.getCurrentSession() +
                                                " for program " +
                                                mCurrentProgramKey +
                                                " doesn't exists"
                                            );
                                            Utilities.showClosingError(
                                                ExerciseActivity.this,
                                                R.string.error_loading_current_program
                                            );
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        Timber.e(databaseError.toException(),
                                            "can't access current session " +
                                                mProgram.getCurrentSession() +
                                                " for program " +
                                                mCurrentProgramKey
                                        );
                                        Utilities.showClosingError(
                                            ExerciseActivity.this,
                                            R.string.error_loading_current_program
                                        );
                                    }
                                };
                                // The session listener is attached only after the program has
                                // loaded, because its path needs the session index from the
                                // program.
                                mListeners.put(mSessionReference, sessionListener);
                                mSessionReference.addListenerForSingleValueEvent(sessionListener);
                            } else {
                                Timber.e("current program " +
                                    mCurrentProgramKey + " doesn't exists");
                                Utilities.showClosingError(
                                    ExerciseActivity.this,
                                    R.string.error_loading_current_program
                                );
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.e(databaseError.toException(),
                                "can't access current program " + mCurrentProgramKey
                            );
                            Utilities.showClosingError(
                                ExerciseActivity.this,
                                R.string.error_loading_current_program
                            );
                        }
                    };
                    mListeners.put(mProgramReference, programListener);
                    mProgramReference.addListenerForSingleValueEvent(programListener);
                } else {
                    Timber.e("current program key doesn't exists");
                    Utilities.showClosingError(
                        ExerciseActivity.this, R.string.error_loading_current_program
                    );
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't access current program key");
                Utilities.showClosingError(
                    ExerciseActivity.this, R.string.error_loading_current_program
                );
            }
        };
        mListeners.put(mCurrentProgramKeyReference, programKeyListener);
        mCurrentProgramKeyReference.addListenerForSingleValueEvent(programKeyListener);

        // Read in parallel with the program chain; its result only sets the third flag.
        mUnlockedExercisesReference = FirebaseUtils.getUnlockedExercises();
        mUnlockedExercisesReference.keepSynced(true);
        ValueEventListener unlockedListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty or missing node still counts as loaded, so a new user with no unlocked
                // exercises reaches the fragment.
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Timber.d("user unlocked exercises found");
                    for (DataSnapshot exerciseSnapshot : dataSnapshot.getChildren()) {
                        // Each child is read as a String exercise type key and added to the set,
                        // so duplicates collapse.
                        mUnlockedExercises.add(exerciseSnapshot.getValue(String.class));
                    }
                    mUnlockedLoaded = true;
                    loadMainFragment();
                } else {
                    Timber.d("no user unlocked exercises");
                    mUnlockedLoaded = true;
                    loadMainFragment();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load user unlocked exercises");
                Utilities.showClosingError(
                    ExerciseActivity.this, R.string.error_loading_current_program
                );
            }
        };
        mListeners.put(mUnlockedExercisesReference, unlockedListener);
        mUnlockedExercisesReference.addListenerForSingleValueEvent(unlockedListener);
    }

    /**
     * Prepares the texts and video for mSeries. It runs for the first series, and again after a
     * rest countdown, a session switch or a move to the next session. Every path that does not end
     * in an error sets mProgramLoaded and calls loadMainFragment.
     */
    private void loadSeries() {

        // The title format receives the session name, the series name and the number of series in
        // the session.
        mTitle = getResources().getString(
            R.string.exercise_title,
            mSession.getName(),
            mSeries.getName(),
            mSession.getSeries().size()
        );
        Timber.d("load series : " + mTitle);

        // The series names its exercise type by key; that node supplies the title, description,
        // video and image.
        mExerciseTypeReference =
            FirebaseUtils.getExerciseTypeReference(mSeries.getExerciseType());
        mExerciseTypeReference.keepSynced(true);
        ValueEventListener exerciseTypeListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    mExerciseType = dataSnapshot.getValue(ExerciseType.class);
                    mExerciseTitle = mExerciseType.getTitle();
                    // The previous series' video does not carry over to this one.
                    mVideoUri = null;
                    // An empty or null description falls back to a generic text from resources.
                    if(TextUtils.isEmpty(mExerciseType.getDescription())) {
                        mExerciseDescription = getResources().getString(
                            R.string.exercise_description
                        );
                    } else {
                        mExerciseDescription = mExerciseType.getDescription();
                    }
                    // The video is optional. With no female video, the series is counted as loaded
                    // right away without a video URI.
                    if(mExerciseType.getVideoFemale() != null) {
                        // Any exception while setting up the cache files or starting the download
                        // falls into the catch below, so the series still loads without a video.
                        try {
                            final String videoURL = mExerciseType.getVideoFemale();
                            // The cache file path repeats the storage path under the cache
                            // directory, so the same video is downloaded only once. The download
                            // goes to a side file that becomes the cache file only once complete,
                            // so a failed or cut download is not taken for a cached video.
                            final String path = getCacheDir() + "/" + videoURL;
                            // With a videoURL of "videos/a.mp4", the cache file is
                            // cacheDir/videos/a.mp4 and the side file is
                            // cacheDir/videos/a.mp4.part.
                            final File partFile = new File(path + ".part");
                            Timber.d("checking video on cache " + path);

                            final File localFile = new File(path);
                            // Only the finished cache file counts as cached; a leftover .part file
                            // alone leads to a new download.
                            if (!localFile.exists()) {
                                // download file from Firebase storage to cache directory
                                Timber.d("video not in cache : downloading from " + videoURL);
                                // The storage path can contain folders, so the matching
                                // directories are created under the cache directory first.
                                localFile.getParentFile().mkdirs();
                                partFile.createNewFile();
                                // Firebase Storage writes the download into the .part file, not
                                // into the final cache file.
                                FileDownloadTask downloadTask =
                                    FirebaseUtils.getStorageReference().child(videoURL).getFile(partFile);
                                // The task is added to the inherited mDownloadTasks list.
                                mDownloadTasks.add(downloadTask);
                                downloadTask
                                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            // The rename marks the download complete; from then on
                                            // the file exists check above finds it as cached.
                                            partFile.renameTo(localFile);
                                            mVideoUri = Uri.fromFile(localFile);
                                            mProgramLoaded = true;
                                            loadMainFragment();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            Timber.e(exception, "fail downloading video file " + videoURL);
                                            // A failed download still lets the exercise open, just
                                            // without a video URI.
                                            mProgramLoaded = true;
                                            loadMainFragment();
                                        }
                                    });
                            } else {
                                // load from cache
                                Timber.d("Loading video from cache " + path);
                                // A cached file is used at once with no network access.
                                mVideoUri = Uri.fromFile(localFile);
                                mProgramLoaded = true;
                                loadMainFragment();
                            }
                        } catch(Exception e) {
                            // Reached from the catch block; the screen goes on with mVideoUri
                            // still null.
                            Timber.e(e,"Failed to load video "+
                                mExerciseType.getVideoFemale());
                            mProgramLoaded = true;
                            loadMainFragment();
                        }
                    } else {
                        // No female video is set, so there is nothing to fetch.
                        mProgramLoaded = true;
                        loadMainFragment();
                    }
                } else {
                    // A series pointing at a missing exercise type ends the screen with the
                    // loading error.
                    Timber.e("exercise type doesn't exists " +
                        mSeries.getExerciseType()
                    );
                    Utilities.showClosingError(
                        ExerciseActivity.this, R.string.error_loading_current_program
                    );
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(),
                    "Can't access exerciseType " +
                        mSeries.getExerciseType()
                );
                Utilities.showClosingError(
                    ExerciseActivity.this, R.string.error_loading_current_program
                );
            }
        };
        mListeners.put(mExerciseTypeReference, exerciseTypeListener);
        mExerciseTypeReference.addListenerForSingleValueEvent(exerciseTypeListener);

    }

    /**
     * Both answers close this screen; only "yes" first opens the individual exercise for the given
     * type.
     */
    private void startIndividual(final String exerciseType) {
        // already done today, ask the user if it really needs to redo the
        // same exercise
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
            R.string.session_already_finished
        ).setPositiveButton(
            getResources().getString(R.string.action_yes),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IndividualActivity.startExercise(
                        ExerciseActivity.this,
                        exerciseType
                    );
                    finish();
                }
            }
        ).setNegativeButton(
            getResources().getString(R.string.action_no),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }
        ).show();
    }


    /**
     * Swaps the contents of the current session and the next one while each position keeps its
     * name. With session 3 named "A" holding X and session 4 named "B" holding Y, session 3 ends
     * up "A" holding Y, started now, and session 4 ends up "B" holding X with no start date and
     * its switched count raised by 1. The current session index does not change.
     */
    private void switchSession() {
        // Keeps the current session object before mSession is overwritten by the next session's
        // data.
        final Session switchedSession = mSession;
        // Reads the session one index ahead; the current session index in the program is not
        // changed.
        int nextSession = mProgram.getCurrentSession() + 1;
        final DatabaseReference switchedSessionReference =
            FirebaseUtils.getUserProgramSessionReference(
                mCurrentProgramKey, nextSession + "");
        switchedSessionReference.keepSynced(true);
        ValueEventListener switchSessionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The session read from the next slot takes the current slot's name and is
                    // written to the current slot through mSessionReference.
                    mSession = dataSnapshot.getValue(Session.class);
                    String switchedName = mSession.getName();
                    mSession.setName(switchedSession.getName());
                    // mark session started
                    mSession.setStarted_date(new Date());
                    mSessionReference.setValue(mSession);

                    // The displaced session loses its start date, takes the next slot's name and
                    // counts one more switch before it is written into the next slot.
                    switchedSession.setStarted_date(null);
                    switchedSession.setName(switchedName);
                    switchedSession.setSwitched(switchedSession.getSwitched() + 1);
                    switchedSessionReference.setValue(switchedSession);

                    // Exercise starts from the first series of the swapped-in session, not from
                    // the first unfinished one.
                    if (mSession.getSeries() != null) {
                        mSeries = mSession.getSeries().get(0);
                        loadSeries();
                    } else {
                        Timber.e("no series in current session " +
                            mProgram.getCurrentSession() +
                            " for program " +
                            mCurrentProgramKey
                        );
                        Utilities.showClosingError(
                            ExerciseActivity.this,
                            R.string.error_loading_current_program
                        );
                    }
                } else {
                    Timber.e("current session " +
                        mProgram.getCurrentSession() +
                        " for program " +
                        mCurrentProgramKey +
                        " doesn't exists"
                    );
                    Utilities.showClosingError(
                        ExerciseActivity.this,
                        R.string.error_loading_current_program
                    );
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(),
                    "can't access current session " +
                        mProgram.getCurrentSession() +
                        " for program " +
                        mCurrentProgramKey
                );
                Utilities.showClosingError(
                    ExerciseActivity.this,
                    R.string.error_loading_current_program
                );
            }
        };
        mListeners.put(switchedSessionReference, switchSessionListener);
        switchedSessionReference.addListenerForSingleValueEvent(switchSessionListener);
    }

    /**
     * Moves the program to the following session index, saves the program, then reads and starts
     * that session from its first series.
     */
    private void loadNextSession() {
        // The index is raised before the reference is rebuilt, so the new reference points at the
        // next session; for example 2 becomes 3 and child "3" is read.
        mProgram.setCurrentSession(mProgram.getCurrentSession() + 1);
        mProgramReference.setValue(mProgram);

        // Drops the entry for the old session reference before mSessionReference is replaced.
        mListeners.remove(mSessionReference);
        mSessionReference = FirebaseUtils.getUserProgramSessionReference(
            mCurrentProgramKey, mProgram.getCurrentSession() + ""
        );
        mSessionReference.keepSynced(true);
        ValueEventListener nextSessionListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    mSession = dataSnapshot.getValue(Session.class);
                    // mark session started
                    mSession.setStarted_date(new Date());
                    mSessionReference.setValue(mSession);
                    if (mSession.getSeries() != null) {
                        // A newly loaded session always starts at its first series.
                        mSeries = mSession.getSeries().get(0);
                        loadSeries();
                    } else {
                        Timber.e("no series in current session " +
                            mProgram.getCurrentSession() +
                            " for program " +
                            mCurrentProgramKey
                        );
                        Utilities.showClosingError(
                            ExerciseActivity.this,
                            R.string.error_loading_current_program
                        );
                    }
                } else {
                    Timber.e("current session " +
                        mProgram.getCurrentSession() +
                        " for program " +
                        mCurrentProgramKey +
                        " doesn't exists"
                    );
                    Utilities.showClosingError(
                        ExerciseActivity.this,
                        R.string.error_loading_current_program
                    );
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(),
                    "can't access current session " +
                        mProgram.getCurrentSession() +
                        " for program " +
                        mCurrentProgramKey
                );
                Utilities.showClosingError(
                    ExerciseActivity.this,
                    R.string.error_loading_current_program
                );
            }
        };
        mListeners.put(mSessionReference, nextSessionListener);
        mSessionReference.addListenerForSingleValueEvent(nextSessionListener);
    }

    /**
     * Does nothing until all three loaded flags are set, so whichever read finishes last opens the
     * fragment. Once open, it picks one of three paths. A switchable session asks whether to keep
     * this exercise or switch sessions. A locked exercise type is unlocked and announced.
     * Otherwise the fragment opens directly.
     */
    private void loadMainFragment() {
        if(mProgramLoaded && mScoreLoaded && mUnlockedLoaded) {
            // canSwitch is asked each time this runs, including after later series load, since the
            // flags stay set.
            if (mSession.canSwitch()) {
                View npView = getLayoutInflater().inflate(R.layout.exercise_dialog, null);
                String message;
                // The message tells the user whether keeping the exercise will unlock it or
                // whether it is already unlocked.
                if(!mUnlockedExercises.contains(mSeries.getExerciseType())) {
                    message =
                        getResources().
                            getString(R.string.exercise_unlocked_switchable);
                } else {
                    message =
                        getResources().
                            getString(R.string.exercise_switchable);
                }
                ((TextView)npView.findViewById(R.id.message)).setText(message);
                ((TextView)npView.findViewById(R.id.exercise_title)).
                    setText(mExerciseType.getTitle());
                // The image is optional; Glide loads it from Firebase Storage through
                // FirebaseImageLoader into the dialog view.
                if(mExerciseType.getImageFemale() != null) {
                    Glide.with(npView.getContext())
                        .using(new FirebaseImageLoader())
                        .load(FirebaseUtils.getStorageReference().child(mExerciseType.getImageFemale()))
                        .into(((ImageView)npView.findViewById(R.id.exercise_image)));
                }
                // Choosing "yes" keeps this exercise and opens the fragment; choosing "no" swaps
                // sessions and loads the other session's first series.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(npView).setTitle(
                    getResources().getString(R.string.exercise_switchable_title)
                ).setPositiveButton(
                    getResources().getString(R.string.action_yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeping the exercise unlocks it, as the dialog says, and opens the
                            // exercise fragment with the series already loaded.
                            if (mUnlockedExercises.add(mSeries.getExerciseType()))
                                mUnlockedExercisesReference.setValue(new ArrayList<>(mUnlockedExercises));
                            loadFragment();
                        }
                    }
                ).setNegativeButton(
                    getResources().getString(R.string.action_no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reached only from this dialog; after the swap, loadSeries brings the
                            // flow back here with the new session.
                            switchSession();
                        }
                    }
                ).show();
            } else if(!mUnlockedExercises.contains(mSeries.getExerciseType())){
                // This exercise type is not in the set yet, so it is unlocked before the dialog
                // shows.
                Timber.d("Add exercise type " + mSeries.getExerciseType() +
                    " to unlocked exercises");
                mUnlockedExercises.add(mSeries.getExerciseType());
                // The whole set is written back as a list; the list order follows the set's
                // iteration order.
                mUnlockedExercisesReference.setValue(new ArrayList<>(mUnlockedExercises));
                View npView = getLayoutInflater().inflate(R.layout.exercise_dialog, null);
                ((TextView)npView.findViewById(R.id.message)).setText(
                    getResources().getString(R.string.exercise_unlocked)
                );
                ((TextView)npView.findViewById(R.id.exercise_title)).
                    setText(mExerciseType.getTitle());
                if(mExerciseType.getImageFemale() != null) {
                    Glide.with(npView.getContext())
                        .using(new FirebaseImageLoader())
                        .load(FirebaseUtils.getStorageReference().child(mExerciseType.getImageFemale()))
                        .into(((ImageView)npView.findViewById(R.id.exercise_image)));
                }
                // Only after the user confirms the unlock message is the exercise fragment opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(npView).setPositiveButton(
                        getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadFragment();
                            }
                        }
                    ).show();
            } else {
                // A session that cannot be switched, with an exercise already unlocked, goes
                // straight to the fragment.
                loadFragment();
            }
        }
    }

    /**
     * Opens ExerciseStartedFragment in the container under the "exerciseStarted" tag, the same tag
     * onCreate looks for after recreation.
     */
    private void loadFragment() {
        Timber.d("loading ExerciseStartedFragment");
        // Clears any views added to the container directly before the fragment replaces its
        // contents.
        mContainerView.removeAllViews();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ExerciseStartedFragment.newInstance(),
                         "exerciseStarted").commit();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the rest countdown so that onFinish does not load the next series while the
        // activity is stopped; onStart runs it again.
        if(mNextSeriesTimer != null) {
            mNextSeriesTimer.cancel();
        }
    }

    /**
     * Handles the end of a series reported by the fragment. A series finished for the first time
     * gets its completed date, any positive score and a saved session. After that, either a rest
     * countdown leads to the next series, or the session, and possibly the program, is marked
     * finished.
     */
    @Override
    public void onCompleteSeries() {
        // A series already carrying a completed date is not scored again, so reporting it twice
        // adds its score once.
        if(mSeries.getCompleted_date() == null) {
            // series completed, add score and update
            mSeries.setCompleted_date(new Date());
            // Only a positive score is added and saved; zero or a negative value leaves mScore
            // untouched.
            int score = mSeries.getScore();
            if(score > 0) {
                mScore += score;
                // save new score
                mUserScoreReference.setValue(mScore);
            }
            // save series progress
            mSessionReference.setValue(mSession);
        } else {
            Timber.d("mSeries already completed");
        }

        // The position of the current series decides whether another series follows in this
        // session.
        final int index = mSession.getSeries().indexOf(mSeries);
        Timber.d("series index : "+index+
                "-> "+mSeries.getName()+"/"+mSession.getSeries().size());
        // With 4 series, index 0 to 2 leads to a rest before the next series, and index 3 ends the
        // session.
        if(index < mSession.getSeries().size()-1) {
            View npView = getLayoutInflater().inflate(R.layout.next_series_dialog, null);
            final CircularProgressBar timer = npView.findViewById(R.id.timer);
            // The progress bar counts seconds; rest_time is used both as the maximum and as the
            // starting value.
            timer.setMax(mSeries.getRest_time());
            timer.setProgress(mSeries.getRest_time());
            timer.setTitle("" + mSeries.getRest_time());
            // Cancelling the rest dialog closes the whole screen instead of going on to the next
            // series.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setNegativeButton(
                        getResources().getString(R.string.action_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }
                    ).setView(npView).show();
            // Rest time in seconds is turned into milliseconds for the countdown, with a tick each
            // second.
            mNextSeriesTimer = new CountDownTimer(mSeries.getRest_time() * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down, so adding 1 shows 30 for 29990 ms left and 1
                    // for the final 999 ms.
                    int left = (int)(millisUntilFinished / 1000) + 1;
                    timer.setProgress(left);
                    timer.setTitle("" + left);
                    timer.invalidate();
                }

                public void onFinish() {
                    Timber.d("Rest time ended, launching next series " + (index + 1));
                    // A finished countdown is not started again by onStart.
                    mNextSeriesTimer = null;
                    // Closes the rest dialog before the next series loads through loadSeries and
                    // loadMainFragment.
                    dialog.cancel();
                    mSeries = mSession.getSeries().get(index + 1);
                    loadSeries();
                }

            };
            mNextSeriesTimer.start();
        } else {
            // Only the first completion stamps and saves the session date; a repeat only shows the
            // finished message.
            if(mSession.getCompleted_date() == null) {
                // session completed
                mSession.setCompleted_date(new Date());
                mSessionReference.setValue(mSession);
                // The current session index is not advanced here. On the next launch the
                // all-series-completed path in onCreate either offers a redo, when the session was
                // finished today, or moves on through loadNextSession.
                if (
                    mProgram.getCurrentSession() <
                        mProgram.getSessionsCount() - 1
                ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(
                        getResources().getString(R.string.session_finished)
                    ).setPositiveButton(
                        getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                    ).show();
                } else {
                    // program completed
                    mProgram.setFinished_date(new Date());
                    // The finished date is saved on the program only when the last session was the
                    // one just completed.
                    mProgramReference.setValue(mProgram);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(
                        getResources().getString(R.string.program_finished)
                    ).setPositiveButton(
                        getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                    ).show();
                }
            } else {
                // The session was already completed before, so nothing is written.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getResources().getString(R.string.session_finished)
                ).setPositiveButton(
                        getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                ).show();
            }
        }
    }

    @Override
    public Uri getVideoUri() {
        // Null until a video is found in the cache or downloaded for the current series.
        return mVideoUri;
    }

    @Override
    public String getFragmentTitle() {
        return mTitle;
    }

    @Override
    public String getExerciseTitle() {
        return mExerciseTitle;
    }

    @Override
    public String getExerciseDescription() {
        return mExerciseDescription;
    }

    @Override
    public int getExerciseLevel() {
        return mLevel;
    }

    /**
     * Returns the series to exercise. A completed current series moves mSeries to the next one in
     * the list. After the last series, the session is completed and saved, the program advances or
     * gets a finished date, and the method returns null.
     */
    @Override
    public Series getSeries() {
        if(mSeries.isCompleted()) {
            // loop to next series
            int position = mSession.getSeries().indexOf(mSeries);
            // With 5 series, a completed series at position 4 ends the session, while position 2
            // moves on to position 3.
            if(position >= mSession.getSeries().size() - 1) {
                mSession.setCompleted_date(new Date());
                // update session progress
                updateSession(0);
                // Unlike onCompleteSeries, this path advances the program's current session right
                // away.
                int index = mProgram.getCurrentSession();
                if (index < mProgram.getSessionsCount() - 1) {
                    // go to next
                    mProgram.setCurrentSession(mProgram.getCurrentSession() + 1);
                } else {
                    mProgram.setFinished_date(new Date());
                }
                mProgramReference.setValue(mProgram);
                return null;
            } else {
                mSeries = mSession.getSeries().get(position + 1);
            }
        }
        return mSeries;
    }

    /**
     * Adds a positive score to the running total and saves it; the session is saved whatever the
     * score is.
     */
    @Override
    public void updateSession(int score) {
        if(score > 0) {
            mScore += score;
            // save new score
            mUserScoreReference.setValue(mScore);
        }
        // save series progress
        mSessionReference.setValue(mSession);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back button.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(
            "com.jalrotor.android.blo.screens.exercise.ExerciseActivity"
        );
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(
            "com.jalrotor.android.blo.screens.exercise.ExerciseActivity"
        );
        super.onStart();
        // A rest countdown stopped by onStop starts again, from the full rest time.
        if(mNextSeriesTimer != null) {
            mNextSeriesTimer.start();
        }
    }
}
