/*
 * Loads the signed-in user's profile, programs and program sessions from Firebase, computes
 * training totals from them off the main thread, then shows StatsFragment, which reads the data
 * back through the StatsCallback methods. Each of the three one-shot reads sets its own loaded
 * flag and calls loadMainFragment, so the CalculateStats task starts only once the last read has
 * arrived, in whatever order they come. The task fills mDays, mSeries, mExpirations and
 * mProgramPoints, and its completion on the main thread adds the fragment, so the getters are read
 * only once the totals are final. onDestroy cancels a task still running.
 */
package com.jalrotor.android.blo.screens.stats;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Exercise;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Serves as the StatsCallback for StatsFragment and ProgramAdapter, which receive the maps below
 * themselves, not copies of them.
 */
public class StatsActivity extends BaseActivity implements StatsCallback {

    private DatabaseReference mUserProfileReference;
    private DatabaseReference mUserProgramsReference;
    private DatabaseReference mUserSessionsReference;

    private boolean mProfileLoaded = false;
    private boolean mProgramsLoaded = false;
    /**
     * Programs keyed by their database key; the same keys index mSessions and mProgramPoints.
     */
    private Map<String, Program> mPrograms = new HashMap<>();
    private boolean mSessionsLoaded = false;
    private Map<String, List<Session>> mSessions = new HashMap<>();
    private Profile mUserProfile;

    private FrameLayout mContainerView;
    /**
     * Totals accumulated by CalculateStats; they start at zero and mean something only after it
     * has finished.
     */
    private int mDays = 0;
    private int mSeries = 0;
    private int mExpirations = 0;
    private CalculateStats mCalculate;
    private Map<String, Integer> mProgramPoints = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity's class name to the Firebase Performance app start trace; onStart
        // and onResume below do the same for their steps.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalrotor.android.blo.screens.stats.StatsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContainerView = (FrameLayout) findViewById(R.id.container);

        // Used only in the log messages of the listeners below.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // load the user sessions
        mUserSessionsReference = FirebaseUtils.getUserProgramSessionsReference();
        // keepSynced keeps a local copy of this location up to date, so the single read below can
        // be answered from it.
        mUserSessionsReference.keepSynced(true);
        final ValueEventListener userSessionsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Timber.d("user sessions found for user " + user.getUid() + " " + user.getEmail());
                    // Sessions are stored under their program's key, and each program's children
                    // become a list in snapshot order, so index n is the session that
                    // CalculateStats compares with the program's current session number.
                    for (DataSnapshot programDS : dataSnapshot.getChildren()) {
                        String key = programDS.getKey();
                        List<Session> sessions = new ArrayList<>();
                        // The list is put in the map before it is filled; the map holds that same
                        // list, so the adds below land in it.
                        mSessions.put(key, sessions);
                        for (DataSnapshot sessionDS : programDS.getChildren()) {
                            sessions.add(sessionDS.getValue(Session.class));
                        }
                    }
                    mSessionsLoaded = true;
                    loadMainFragment();
                } else {
                    Timber.d("no user session found for user");
                    mSessionsLoaded = true;
                    loadMainFragment();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Timber.e(error.toException(), "can't load user sessions");
                Utilities.showClosingError(StatsActivity.this, R.string.error_loading_stats);
            }
        };
        // The listener is also recorded in mListeners against its reference.
        mListeners.put(mUserSessionsReference, userSessionsListener);
        mUserSessionsReference.addListenerForSingleValueEvent(userSessionsListener);

        // load the user programs
        mUserProgramsReference = FirebaseUtils.getUserProgramsReference();
        mUserProgramsReference.keepSynced(true);
        final ValueEventListener userProgramsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Timber.d("user programs found for user " + user.getUid() + " " + user.getEmail());
                    for (DataSnapshot programDS : dataSnapshot.getChildren()) {
                        mPrograms.put(programDS.getKey(), programDS.getValue(Program.class));
                    }
                    mProgramsLoaded = true;
                    loadMainFragment();
                } else {
                    Timber.d("no user programs found for user");
                    mProgramsLoaded = true;
                    loadMainFragment();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Timber.e(error.toException(), "can't load user programs");
                Utilities.showClosingError(StatsActivity.this, R.string.error_loading_stats);
            }
        };
        mListeners.put(mUserProgramsReference, userProgramsListener);
        mUserProgramsReference.addListenerForSingleValueEvent(userProgramsListener);

        // load the user profile
        mUserProfileReference = FirebaseUtils.getUserProfileReference();
        mUserProfileReference.keepSynced(true);
        final ValueEventListener userProfileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Timber.d("user profile found for user " + user.getUid() + " " + user.getEmail());
                    mUserProfile = dataSnapshot.getValue(Profile.class);
                    mProfileLoaded = true;
                    loadMainFragment();
                } else {
                    Timber.d("no user profile found for user " + user.getUid() + " " +  user.getEmail());
                    Utilities.showClosingError(StatsActivity.this, R.string.error_loading_stats);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Timber.e(error.toException(), "can't load user profile");
                Utilities.showClosingError(StatsActivity.this, R.string.error_loading_stats);
            }
        };
        mListeners.put(mUserProfileReference, userProfileListener);
        mUserProfileReference.addListenerForSingleValueEvent(userProfileListener);
    }

    /**
     * Called after each of the three reads; the listeners run on the main thread and each fires
     * once, so the check passes only on the last arrival and the task is started once.
     */
    private void loadMainFragment() {
        // only proceed if we have all the data
        if (mProfileLoaded  && mProgramsLoaded & mSessionsLoaded) {
            // run the calculations for stats
            mCalculate = new CalculateStats();
            mCalculate.execute();
        }
    }

    /**
     * Works on the activity's maps and total fields directly; doInBackground runs on a worker
     * thread and onPostExecute back on the main thread.
     */
    private class CalculateStats extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // iterate all programs
            for (Map.Entry<String, Program> program : mPrograms.entrySet()) {
                // Points are counted per program and reset for each one.
                int pts = 0;
                // check if the task was cancel
                if (isCancelled()) {
                    // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so this
                    // false is never displayed; the checks at every loop level let a cancel from
                    // onDestroy stop the work early.
                    return false;
                }
                // Days add up each program's current session number: programs at sessions 3 and 5
                // give 8.
                mDays += program.getValue().getCurrentSession();

                // get the program sessions (none stored yet for a new program)
                List<Session> sessions = mSessions.containsKey(program.getKey()) ? mSessions.get(program.getKey()) : new ArrayList<Session>();

                // iterate all sessions up to the current one, as far as they are stored
                for (int sessionNum = 0; sessionNum <= program.getValue().getCurrentSession() && sessionNum < sessions.size(); sessionNum++) {
                    // check if the task was cancel
                    if (isCancelled()) {
                        return false;
                    }
                    // The loop above visits indexes from 0 up to the current session inclusive,
                    // capped by the stored count: current session 2 with 5 stored sessions visits
                    // 0, 1 and 2; current session 4 with 2 stored visits 0 and 1.
                    Session session = sessions.get(sessionNum);
                    // iterate all series
                    for (Series s : session.getSeries()) {
                        // check if the task was cancel
                        if (isCancelled()) {
                            return false;
                        }
                        // iterate thru all exercises and sum up the points
                        for (Exercise ex : s.getExercises()) {
                            // check if the task was cancel
                            if (isCancelled()) {
                                return false;
                            }
                            // Exercise points are added before the completion check. The first
                            // unfinished series of a session still scores its points but adds no
                            // series or repetitions, and the series after it are not read. With A
                            // done, B not and C done, points come from A and B, while mSeries
                            // grows by one and mExpirations by A's repetitions.
                            pts += ex.getScore();
                        }
                        // only calculate completed series going from the left
                        if (!s.isCompleted()) {
                            break;
                        }
                        mSeries++;
                        mExpirations += s.getRepetitions();
                    }
                }
                // Every program gets an entry, 0 when it has no stored sessions, so
                // getProgramPoints finds each key the adapter asks for.
                mProgramPoints.put(program.getKey(), pts);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Timber.d("onPostExecute : " + result);
            if (result) {
                // we have the stats lets show them (also when the screen was left and its state
                // saved meanwhile: the fragment is then shown on return)
                mContainerView.removeAllViews();

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, StatsFragment.newInstance(), "stats")
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // if the activity is destroyed while we are calculating trash the thread if alive
        if (mCalculate != null && mCalculate.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) also interrupts the worker thread, and the isCancelled checks in
            // doInBackground end its loops.
            mCalculate.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the system back button.
            case android.R.id.home:
                // pressed back button on toolbar
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    @Override
    public Profile getUserProfile() {
        // The getters return the live fields; the fragment reads them only after onPostExecute has
        // added it.
        return mUserProfile;
    }

    @Override
    public Map<String, Program> getUserPrograms() {
        return mPrograms;
    }

    @Override
    public Map<String, List<Session>> getUserSessions() {
        return mSessions;
    }

    @Override
    public int getDays() {
        return mDays;
    }

    @Override
    public int getSeries() {
        return mSeries;
    }

    @Override
    public int getExpirations() {
        return mExpirations;
    }

    @Override
    public int getProgramPoints(String key) {
        return mProgramPoints.get(key);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalrotor.android.blo.screens.stats.StatsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalrotor.android.blo.screens.stats.StatsActivity");
        super.onStart();
    }
}
