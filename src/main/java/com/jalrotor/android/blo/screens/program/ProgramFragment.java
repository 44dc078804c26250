/*
 * Lists the user's programs by joining four Firebase Realtime Database locations: the user's
 * programs, the user's unlocked exercises, the exercise types and the program types. onCreate gets
 * each reference and keeps it synced. onCreateView registers one listener per reference. Programs
 * and unlocked exercises are watched for every change, while the two type catalogs are read once,
 * and only while their loaded flag is still false. Each data callback sets its flag and calls
 * displayList, which builds the adapter only after all four flags are true. Listeners are kept in
 * mListeners so onDestroyView can detach them, and the host activity must implement
 * ProgramCallback.
 */
package com.jalrotor.android.blo.screens.program;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ProgramFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private ProgramAdapter mProgramsAdapter;
    private DatabaseReference mProgramTypesReference;
    private DatabaseReference mExerciseTypesReference;


    private DatabaseReference mUnlockedExercisesReference;
    private DatabaseReference mProgramsReference;

    /**
     * Open programs keyed by program type, not by database key, so two unfinished programs of the
     * same type keep only the one read last.
     */
    private Map<String, Program> mPrograms;
    /**
     * String values of the unlocked-exercise children; repeated values collapse into one entry.
     */
    private Set<String> mUnlockedExercises;

    private ProgramCallback mListener;

    /**
     * One entry per reference, so putting a new listener for the same reference replaces the
     * recorded one; onDestroyView walks these entries to detach them.
     */
    protected Map<DatabaseReference, ValueEventListener> mListeners = new HashMap<>();

    /**
     * The type catalogs and their loaded flags live on the fragment rather than the view, so once
     * filled they survive a view being rebuilt and are not read again.
     */
    private List<ProgramType> mProgramTypes = new ArrayList<>();
    private Map<String, ExerciseType> mExerciseTypes = new HashMap<>();

    /**
     * All four flags gate displayList; onCreateView resets the program and unlocked flags, but not
     * the two catalog flags.
     */
    private boolean programsLoaded = false;
    private boolean programTypesLoaded = false;
    private boolean exerciseTypesLoaded = false;
    private boolean unlockedLoaded = false;

    public ProgramFragment() {
    }

    public static ProgramFragment newInstance() {
        ProgramFragment fragment = new ProgramFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        mProgramTypesReference = FirebaseUtils.getProgramTypesReference();
        // keepSynced keeps the local copy of this location up to date even while no listener is
        // attached.
        mProgramTypesReference.keepSynced(true);
        mProgramsReference = FirebaseUtils.getUserProgramsReference();
        mProgramsReference.keepSynced(true);
        mUnlockedExercisesReference = FirebaseUtils.getUnlockedExercises();
        mUnlockedExercisesReference.keepSynced(true);
        mExerciseTypesReference =  FirebaseUtils.getExerciseTypesReference();
        mExerciseTypesReference.keepSynced(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Timber.d("onCreateView");

        View root = inflater.inflate(R.layout.fragment_program_list, container, false);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.program_list);

        // A fresh flag and map for each new view, so displayList waits for this view's first
        // program snapshot.
        programsLoaded = false;
        mPrograms = new HashMap<>();
        ValueEventListener programsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each update holds all the programs, so programs finished or deleted since the
                // last one must go.
                mPrograms.clear();
                // An empty or missing location still counts as loaded, so the list can show with
                // no programs.
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0){
                    Timber.d("user programs found");

                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        Program program = data.getValue(Program.class);
                        // The key is not part of the deserialized value, so it is copied from the
                        // snapshot.
                        program.setKey(data.getKey());

                        // Finished programs are dropped; only those with no finished date are
                        // shown as current.
                        if(program.getFinished_date() == null )
                            mPrograms.put(program.getType(), program);
                    }

                    // Later updates set the flag again and call displayList, which rebuilds the
                    // adapter from the refreshed map.
                    programsLoaded = true;
                    displayList();

                } else {
                    Timber.d("no user programs");
                    programsLoaded = true;
                    displayList();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load user programs");
                Utilities.showClosingError(getActivity(), R.string.error_loading_programs);
            }
        };
        mListeners.put(mProgramsReference, programsListener);
        mProgramsReference.addValueEventListener(programsListener);

        unlockedLoaded = false;
        mUnlockedExercises = new HashSet<>();
        ValueEventListener unlockedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0){
                    Timber.d("user unlocked exercises found");
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        // Each child is read as a plain String, not as a model object.
                        mUnlockedExercises.add(data.getValue(String.class));
                    }

                    unlockedLoaded = true;
                    displayList();

                } else {
                    Timber.d("no user unlocked exercises");
                    unlockedLoaded = true;
                    displayList();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load user unlocked exercises");
                Utilities.showClosingError(getActivity(), R.string.error_loading_programs);
            }
        };
        mListeners.put(mUnlockedExercisesReference, unlockedListener);
        mUnlockedExercisesReference.addValueEventListener(unlockedListener);

        // Skipped when an earlier view of this fragment instance already loaded the exercise
        // types.
        if(!exerciseTypesLoaded) {
            ValueEventListener exerciseTypesListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0){
                        Timber.d("exercise types found");
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            ExerciseType exerciseType = data.getValue(ExerciseType.class);
                            exerciseType.setKey(data.getKey());
                            // Keyed by database key, which is what the adapters look up by
                            // exercise-type id.
                            mExerciseTypes.put(data.getKey(), exerciseType);
                        }

                        exerciseTypesLoaded = true;
                        displayList();

                    } else {
                        Timber.d("no exercise types");
                        exerciseTypesLoaded = true;
                        displayList();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e(databaseError.toException(), "can't load user programs");
                    Utilities.showClosingError(getActivity(), R.string.error_loading_programs);
                }
            };

            mListeners.put(mExerciseTypesReference, exerciseTypesListener);
            // A single-value read fires once, but it is still recorded so it can be detached if
            // the view dies before the data arrives.
            mExerciseTypesReference.addListenerForSingleValueEvent(exerciseTypesListener);
        }

        if(!programTypesLoaded){
            ValueEventListener programTypesListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Unlike the other listeners, this checks only existence, so an existing but
                    // empty location also leads to the loaded branch with an empty list.
                    if(dataSnapshot.exists()){
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            ProgramType programType = data.getValue(ProgramType.class);
                            programType.setKey(data.getKey());
                            mProgramTypes.add(programType);
                        }

                        programTypesLoaded = true;
                        displayList();

                    } else {
                        Timber.d("There is no program types");
                        programTypesLoaded = true;
                        displayList();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("can't access program types");
                    Utilities.showErrorAndBack(ProgramFragment.this, R.string.error_loading_programs);
                }
            };
            mListeners.put(mProgramTypesReference, programTypesListener);
            mProgramTypesReference.addListenerForSingleValueEvent(programTypesListener);
        }

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        Timber.d("onCreateView done");

        return root;
    }

    public void displayList(){
        // Data arrives in any order. For example, if programs, then both catalogs, then unlocked
        // exercises arrive, only the fourth call builds the adapter, and each later change builds
        // a new one.
        if(this.programsLoaded && this.programTypesLoaded && this.exerciseTypesLoaded && this.unlockedLoaded) {
            this.mProgramsAdapter = new ProgramAdapter(this.mListener, this.mExerciseTypes, this.mProgramTypes, this.mPrograms, mUnlockedExercises);
            this.mRecyclerView.setAdapter(this.mProgramsAdapter);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive program callbacks, since the adapter needs
        // mListener.
        if (context instanceof ProgramCallback) {
            mListener = (ProgramCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProgramCallback");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
        // remove listeners
        for(Map.Entry<DatabaseReference, ValueEventListener> e : mListeners.entrySet()){
            e.getKey().removeEventListener(e.getValue());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from keeping the detached activity.
        mListener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }
}
