/*
 * Hosts the individual exercise screens. It reads the exercise types and the user's unlocked
 * exercise keys from the Firebase database once each, then shows either the exercise list or a
 * started exercise. Both reads start in onCreate, and each completion sets its flag and calls
 * loadMainFragment, which adds a fragment only when both flags are set, so the read that finishes
 * second triggers it. As IndividualCallback, it hands the loaded map and set to the fragments, and
 * it swaps in a started exercise, on the back stack, when one is picked from the list. A failed
 * read, or finding no exercise types at all, ends in a closing error.
 */
package com.jalrotor.android.blo.screens.individual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.screens.bluetooth.BluetoothFragment;
import com.jalrotor.android.blo.util.BaseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class IndividualActivity extends BaseActivity implements BluetoothFragment.Callback,
        IndividualCallback {

    /**
     * Intent extra naming the exercise to open directly; when it is absent the list is shown
     * instead.
     */
    private static final String ARG_EXERCISE_KEY = "exerciseKey";

    private FrameLayout mContainerView;
    private boolean mExercicesLoaded = false;
    private Map<String, ExerciseType> mExerciseTypes = new HashMap<>();
    private DatabaseReference mExerciseTypesReference;
    private boolean mUnlockedLoaded = false;
    private DatabaseReference mUnlockedExercisesReference;
    private Set<String> mUnlockedExercises = new HashSet<>();


    private TextView mTitleView;

    /**
     * With a key, the activity skips the list and opens that exercise as its first screen.
     */
    public static void startExercise(Context context, String exerciseKey) {
        Intent intent = new Intent(context, IndividualActivity.class);
        intent.putExtra(ARG_EXERCISE_KEY, exerciseKey);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's onCreate time to the Firebase Performance app-start trace under
        // its full class name, before the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalrotor.android.blo.screens.individual.IndividualActivity");
        super.onCreate(savedInstanceState);
        // After recreation the restored fragments would be shown before the reads below, and
        // loadMainFragment adds the screen again from them: the restored ones are dropped.
        if (savedInstanceState != null) {
            // Pops one back stack entry, such as an exercise opened from the list, before the
            // fragment left in the container is removed.
            getSupportFragmentManager().popBackStackImmediate();
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
            if (restored != null) {
                // commitNow removes the fragment right away, so the container is empty before the
                // layout is set and the reads start.
                getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
            }
        }
        setContentView(R.layout.activity_exercise);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContainerView = (FrameLayout) findViewById(R.id.container);

        mExerciseTypesReference = FirebaseUtils.getExerciseTypesReference();
        // Asks Firebase to keep this location in its local cache.
        mExerciseTypesReference.keepSynced(true);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty exercise-types node counts as fatal, because every row needs its type.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot exerciseTypeSnapshot : dataSnapshot.getChildren()) {
                        // Keyed by child key; the adapter looks rows up by the unlocked-exercise
                        // strings, so those strings must equal these keys.
                        mExerciseTypes.put(exerciseTypeSnapshot.getKey(),
                                exerciseTypeSnapshot.getValue(ExerciseType.class));
                    }
                    mExercicesLoaded = true;
                    loadMainFragment();
                } else {
                    Timber.e("There is no exercise type");
                    Utilities.showClosingError(IndividualActivity.this, R.string.error_loading_exercises);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't access exercise types");
                Utilities.showClosingError(IndividualActivity.this, R.string.error_loading_exercises);
            }
        };
        // Stored in the mListeners map under its reference before the read starts, as is the
        // unlocked-exercises listener below.
        mListeners.put(mExerciseTypesReference, listener);
        mExerciseTypesReference.addListenerForSingleValueEvent(listener);

        mUnlockedExercisesReference = FirebaseUtils.getUnlockedExercises();
        mUnlockedExercisesReference.keepSynced(true);
        ValueEventListener unlockedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Unlike the types, finding no unlocked exercises is not an error: the flag is
                // still set and the list simply shows empty.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Timber.d("user unlocked exercises found");
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Each child's value, not its key, is the exercise key, and the Set drops
                        // duplicates.
                        mUnlockedExercises.add(snapshot.getValue(String.class));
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
                Utilities.showClosingError(IndividualActivity.this, R.string.error_loading_exercises);
            }
        };
        mListeners.put(mUnlockedExercisesReference, unlockedListener);
        mUnlockedExercisesReference.addListenerForSingleValueEvent(unlockedListener);
    }

    private void loadMainFragment() {
        // Both single reads must have finished; the first to complete returns here without doing
        // anything.
        if (mExercicesLoaded && mUnlockedLoaded) {
            // Clears whatever views the container holds from the layout before the fragment is
            // added.
            mContainerView.removeAllViews();
            String exerciseKey = getIntent().getStringExtra(ARG_EXERCISE_KEY);
            if (exerciseKey == null) {
                Timber.e("called without ExerciseKey set");
                // Added without a back stack entry, so pressing back on this first screen leaves
                // the activity.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, IndividualFragment.newInstance(), "individual")
                        .commit();
            } else {
                Timber.e("called with ExerciseKey :" + exerciseKey);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, IndividualStartedFragment.newInstance(exerciseKey),
                                "individualStarted")
                        .commit();
            }
        }
    }

    @Override
    public Map<String, ExerciseType> getExerciseTypes() {
        // Returns the live map, not a copy. Fragments are added only after both reads, so the map
        // is already filled when they ask for it.
        return mExerciseTypes;
    }

    @Override
    public Set<String> getUnlockedExercises() {
        return mUnlockedExercises;
    }

    @Override
    public void onExerciseSelected(String key) {
        // Replaces the list and records the change on the back stack, so pressing back returns to
        // the list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, IndividualStartedFragment.newInstance(key),
                        "exerciseStarted")
                .addToBackStack("exerciseStarted")
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button acts as back: it pops a started exercise or leaves the
                // activity.
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalrotor.android.blo.screens.individual.IndividualActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalrotor.android.blo.screens.individual.IndividualActivity");
        super.onStart();
    }
}
