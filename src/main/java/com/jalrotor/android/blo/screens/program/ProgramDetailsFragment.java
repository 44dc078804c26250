/*
 * Shows one program's header details and its list of sessions, for a program key passed in the
 * fragment arguments. onCreate reads the exercise types once into a map that session rows use to
 * turn type keys into titles. onCreateView reads the program once to fill the header views and
 * attaches a live FirebaseRecyclerAdapter over the program's sessions. The continue and abort
 * buttons and session clicks are forwarded to the ProgramCallback host, which onAttach requires.
 * The map fills asynchronously, so a row bound before the exercise types arrive lists no exercise
 * titles until it is bound again.
 */
package com.jalrotor.android.blo.screens.program;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * A fragment representing a list of Sessions of a Program
 * <p/>
 * Activities containing this fragment MUST implement the {@link ProgramCallback}
 * interface.
 * this fragment shows the details of each program like title, start date , image and etc
 */
public class ProgramDetailsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the program key and onCreateView reads it.
     */
    private static final String ARG_PROGRAM_KEY = "programKey";
    private ProgramCallback mListener;
    private FirebaseRecyclerAdapter<Session, SessionHolder> mSessionsAdapter;
    private DatabaseReference mSessionsReference;
    private DatabaseReference mProgramReference;
    private DatabaseReference mExerciseTypesReference;
    private StorageReference mProgramStorage;
    private RecyclerView mSessionsView;
    private Button mProgramContinue;
    private Button mProgramAbort;


    private TextView mTitleView;
    private ImageView mImageView;
    private TextView mDescriptionView;
    private TextView mStartedDateView;
    private TextView mLevelView;

    /**
     * Date-only pattern, unlike the list rows, which also show the time.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.FRANCE);
    private String mProgramKey;
    private Program mProgram;
    /**
     * Package-private so SessionHolder.load can read it through the fragment reference.
     */
    Map<String, ExerciseType> mExerciseTypes = new HashMap<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProgramDetailsFragment() {
    }

    /**
     * The key is kept in the arguments rather than a field, so it survives when the system
     * recreates the fragment.
     */
    public static ProgramDetailsFragment newInstance(String programKey) {
        ProgramDetailsFragment fragment = new ProgramDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROGRAM_KEY, programKey);
        fragment.setArguments(args);
        return fragment;
    }
    //oncreate initialize elements
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load exercise types (does not change)
        mExerciseTypesReference = FirebaseUtils.getExerciseTypesReference();
        // Keeps this path cached locally so the single read below can be answered from the local
        // copy.
        mExerciseTypesReference.keepSynced(true);
        mExerciseTypesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child's key is the exercise-type id that sessions list in getExerciseTypes.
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
    }

    //creating view with inflating called fragment view
    //getting the program details and its sessions from firebase
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_program_details, container, false);

        mSessionsView = root.findViewById(R.id.session_list);
        mProgramContinue = root.findViewById(R.id.program_continue);
        // mProgram stays null until the program read completes, so a click before then passes null
        // to the host.
        mProgramContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.continueProgram(mProgram);
            }
        });
        mProgramAbort = root.findViewById(R.id.program_abort);
        mProgramAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aborting needs a confirmation, and the "no" button only dismisses the dialog.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.program_abort_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mListener.abortProgram(mProgram);
                            }})
                        .setNegativeButton(R.string.action_no, null).show();
            }
        });


        mTitleView = root.findViewById(R.id.program_title);
        mImageView = root.findViewById(R.id.program_image);
        mDescriptionView = root.findViewById(R.id.program_description);
        mStartedDateView = root.findViewById(R.id.program_started_date);
        mLevelView = root.findViewById(R.id.program_level);

        // retrieve argument
        Bundle args = getArguments();
        // Without a key nothing is loaded and the views stay empty.
        if (args != null && args.containsKey(ARG_PROGRAM_KEY)) {
            mProgramKey = args.getString(ARG_PROGRAM_KEY);
             // get program details
            mProgramReference = FirebaseUtils.getUserProgramReference(mProgramKey);
            mProgramReference.keepSynced(true);
            mProgramReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The screen may have been left before the read completed.
                    if (!isAdded()) {
                        return;
                    }
                    if (dataSnapshot.exists()) {
                        mProgram = dataSnapshot.getValue(Program.class);
                        // The key is not part of the stored value, so it is copied from the
                        // snapshot. The continue and abort callbacks and any key comparison depend
                        // on it.
                        mProgram.setKey(dataSnapshot.getKey());
                        mTitleView.setText(mProgram.getTitle());
                        mDescriptionView.setText(mProgram.getDescription());
                        mStartedDateView.setText(getResources().getString(R.string.program_started_date, mDateFormat.format(mProgram.getStarted_date())));
                        mLevelView.setText(getResources().getString(R.string.program_level, mProgram.getLevelString()));
                        // The image is optional, and with no path the image view is left as it is.
                        if (mProgram.getImage() != null) {
                            Glide.with(ProgramDetailsFragment.this)
                                    .using(new FirebaseImageLoader())
                                    .load(FirebaseUtils.getStorageReference().child(mProgram.getImage()))
                                    .into(mImageView);
                        }
                    } else {
                        Timber.e("program " + mProgramKey + " doesn't exists");
                        // A missing program shows an error and returns to the previous screen.
                        Utilities.showErrorAndBack(ProgramDetailsFragment.this, R.string.error_loading_program);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e("can't get access to program " + mProgramKey);
                    // A read failure is handled the same way as a missing program.
                    Utilities.showErrorAndBack(ProgramDetailsFragment.this, R.string.error_loading_program);
                }
            });

            // get sessions list
            mSessionsReference = FirebaseUtils.getUserProgramSessionsReference(mProgramKey);
            mSessionsReference.keepSynced(true);
            // A recreated view builds a new adapter, so the previous one stops listening here.
            if (mSessionsAdapter != null) {
                mSessionsAdapter.cleanup();
            }
            mSessionsAdapter = new FirebaseRecyclerAdapter<Session, SessionHolder>(Session.class, R.layout.session_item, SessionHolder.class,
                    mSessionsReference.orderByChild("session_date_started").startAt(0d)) {
                @Override
                public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    SessionHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                    // Every holder shares one listener, which tells sessions apart by the key
                    // stored in the view tag.
                    viewHolder.setClickListener(mSessionClickListener);
                    return viewHolder;
                }

                @Override
                protected void populateViewHolder(SessionHolder viewHolder, Session session, int position) {
                    // getRef(position) gives the session's database key, which becomes the row tag
                    // used by mSessionClickListener.
                    viewHolder.load(ProgramDetailsFragment.this, session, mSessionsAdapter.getRef(position).getKey(), mProgramKey);
                }
            };
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            // Items arrive in ascending start-date order, so a reversed layout stacked from the
            // end puts the latest session at the top.
            manager.setReverseLayout(true);
            manager.setStackFromEnd(true);
            mSessionsView.setLayoutManager(manager);
            mSessionsView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            // Row changes do not alter the list's own size, so RecyclerView can skip relayout of
            // the list itself.
            mSessionsView.setHasFixedSize(true);
            mSessionsView.setAdapter(mSessionsAdapter);
        } else {
            Timber.e("called without ProgramKey set");
        }
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the callback, and any other host fails fast here.
        if (context instanceof ProgramCallback) {
            mListener = (ProgramCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProgramCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, session clicks do nothing, because mSessionClickListener checks for null.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the adapter only exists when a program key was given
        if (mSessionsAdapter != null) {
            // Stops the adapter's database listener when the fragment is destroyed.
            mSessionsAdapter.cleanup();
        }
    }

    // session view holder
    public static class SessionHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mNameView;
        private final TextView mSeriesView;
        private final TextView mExercisesView;
        private final ImageView mCompletedView;


        public SessionHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.session_name);
            mSeriesView = (TextView) view.findViewById(R.id.sessions_series);
            mExercisesView = (TextView) view.findViewById(R.id.session_exercises);
            mCompletedView = (ImageView) view.findViewById(R.id.session_completed);
        }

        //set on click listener for sessions windows
        public void setClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }

        @Override
        public String toString() {
            // Adds the session name to the default description, which helps when logging holders.
            return super.toString() + " '" + mNameView.getText() + "'";
        }

        //show the session name, series, exercises and completion state
        public void load(ProgramDetailsFragment fragment, Session session, String key, String programKey) {
            Timber.d("load " + session.getName() + " for program " + programKey);
            mView.setTag(key);
            mNameView.setText(session.getName());
            mSeriesView.setText(fragment.getString(R.string.session_series,
                    session.getSeries() == null ? 0 : session.getSeries().size()));
            String exercises = null;
            // Known type titles are joined with commas and unknown keys are skipped. Types "a" and
            // "x", with only "a" known, give "Title A". If none are known the text is empty.
            for (String type : session.getExerciseTypes()) {
                if (fragment.mExerciseTypes.containsKey(type)) {
                    if (exercises == null) {
                        exercises = fragment.mExerciseTypes.get(type).getTitle();
                    } else {
                        exercises += ", " + fragment.mExerciseTypes.get(type).getTitle();
                    }
                }
            }
            mExercisesView.setText(fragment.getString(R.string.session_exercises, exercises == null ? "" : exercises));
            // A completed date, whatever its value, marks the session as done with a checked box.
            if (session.getCompleted_date() != null) {
                mCompletedView.setImageResource(R.drawable.ic_check_box);
            } else {
                mCompletedView.setImageResource(R.drawable.ic_check_box_outline_blank);
            }
        }

    }

    // click on a session
    private View.OnClickListener mSessionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Timber.d("session clicked " + v.getTag());
            // Clicks after detach or on rows without a key are ignored.
            if (mListener != null) {
                String sessionKey = (String) v.getTag();
                if (sessionKey != null) {
                    mListener.onSessionSelected(mProgramKey, sessionKey);
                }
            }
        }
    };
}
