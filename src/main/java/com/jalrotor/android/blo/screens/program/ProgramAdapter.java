/*
 * Builds a RecyclerView list with one row per program type plus a final row for free training.
 * Each program-type row shows an existing program if the programs map has an entry under that
 * type's key, and otherwise shows a template for starting one. getItemViewType picks the row kind,
 * onCreateViewHolder builds the matching holder with a click listener that calls the
 * ProgramCallback, and onBindViewHolder fills it in. Clicks get their data from view tags: a
 * program row carries the program key and a template row carries its ProgramType. The current
 * program is read from the callback once, in the constructor, and the unlocked-exercise titles are
 * joined once and reused by every free row.
 */
package com.jalrotor.android.blo.screens.program;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.util.FirebaseUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ProgramAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_FREE = 0;
    private static final int TYPE_PROGRAM = 1;
    private static final int TYPE_TEMPLATE = 2;
    /**
     * Shared French-locale pattern with the time of day, used for a program's start date in
     * program rows.
     */
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, d MMM yyyy à HH:mm", Locale.FRANCE);

    private ProgramCallback mCallback;
    private List<ProgramType> mProgramTypes;
    private Map<String, Program> mPrograms;
    private Map<String, ExerciseType> mExerciseTypes;
    /**
     * Snapshot taken at construction, so a later change of the current program only shows once a
     * new adapter is built.
     */
    private Program mCurrentProgram;
    private Set<String> mUnlockedExercises;
    /**
     * Comma-separated titles of the unlocked exercises, shown on the free row.
     */
    private String mUnlocked;

    /*initialize parameters of the adapter*/
    public ProgramAdapter(ProgramCallback callback, Map<String, ExerciseType> exerciseTypes, List<ProgramType> programTypes, Map<String, Program> programs, Set<String> unlockedExercises) {
        mCallback = callback;
        mPrograms = programs;
        mExerciseTypes = exerciseTypes;
        mProgramTypes = programTypes;
        mCurrentProgram = callback.getCurrentProgram();

        mUnlockedExercises = unlockedExercises;
        StringBuilder builder = new StringBuilder();
        // Only keys found in mExerciseTypes add a title, and unknown keys are skipped. The order
        // follows the set's iteration. For example, {"a", "b", "x"} with "x" unknown gives "Title
        // A, Title B". An empty set gives an empty string.
        for (String etype : mUnlockedExercises) {
            if (mExerciseTypes.containsKey(etype)) {
                // The separator goes only between titles, never before the first.
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(mExerciseTypes.get(etype).getTitle());
            }
        }
        mUnlocked = builder.toString();

    }

    //create the view holder matching the item type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_FREE inflates free_item and TYPE_PROGRAM inflates program_item. Any other value
        // falls through to template_item.
        return viewType == TYPE_FREE
                ? new FreeViewHolder(inflater.inflate(R.layout.free_item, parent, false), mUnlocked, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onStartFreeProgram();
            }
        }) : 
            (viewType == TYPE_PROGRAM
                ? new ProgramViewHolder(inflater.inflate(R.layout.program_item, parent, false), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the program key that ProgramViewHolder.bind stored on the row.
                mCallback.onProgramSelected((String)v.getTag());
            }
        }) : new TemplateViewHolder(inflater.inflate(R.layout.template_item, parent, false), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the ProgramType that TemplateViewHolder.bind stored on the row.
                mCallback.onStartNewProgram((ProgramType)v.getTag());
            }
        }));
    }
    //bind view content
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The free row needs no binding because its text is set in its constructor. A program row
        // looks up its program by the program type's key, the same key getItemViewType tested.
        if (holder instanceof TemplateViewHolder) {
            ((TemplateViewHolder)holder).bind(mProgramTypes.get(position));
        } else if (holder instanceof ProgramViewHolder) {
            ((ProgramViewHolder)holder).bind(mPrograms.get(mProgramTypes.get(position).getKey()), mProgramTypes.get(position), mCurrentProgram);
        }
    }
    //get array item number
    @Override
    public int getItemCount() {
        // One extra item for the free row, so the count is at least 1 even with no program types.
        return mProgramTypes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 program types, positions 0 to 2 are type rows and position 3 is the free row. A
        // type row is TYPE_PROGRAM when mPrograms holds the type's key, and TYPE_TEMPLATE
        // otherwise.
        return position >= mProgramTypes.size() ? TYPE_FREE :
                (mPrograms.containsKey(mProgramTypes.get(position).getKey()) ? TYPE_PROGRAM : TYPE_TEMPLATE);
    }
    //view holder that contains current view
    static class FreeViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView mTitleView;
        public TextView mDescriptionView;
        public TextView mAvailableExercicesView;

        /**
         * Text is set once here because every free row shows the same content.
         */
        public FreeViewHolder(View itemView, String unlockedExercises, View.OnClickListener clickListener) {
            super(itemView);
            rootView = itemView;
            rootView.setOnClickListener(clickListener);

            mTitleView = rootView.findViewById(R.id.free_title);
            mTitleView.setText(rootView.getResources().getString(R.string.program_free_title));
            mDescriptionView = rootView.findViewById(R.id.free_description);
            mDescriptionView.setText(rootView.getResources().getString(R.string.program_free_description));
            mAvailableExercicesView = rootView.findViewById(R.id.free_available_exercises);
            // The joined titles fill the format argument of the available-exercises string.
            mAvailableExercicesView.setText(rootView.getResources().getString(R.string.program_free_available_exercises, unlockedExercises));
        }
    }
    //view holder that contains current view
    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDescriptionView;


        public TemplateViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            rootView = itemView;
            rootView.setOnClickListener(clickListener);
            mImageView = rootView.findViewById(R.id.template_image);
            mTitleView = rootView.findViewById(R.id.template_title);
            mDescriptionView = rootView.findViewById(R.id.template_description);
        }

        public void bind(ProgramType programType) {
            mTitleView.setText(programType.getTitle());
            mDescriptionView.setText(programType.getDescription());
            // The click listener built in onCreateViewHolder reads this tag.
            rootView.setTag(programType);
            Timber.d("image path :" + programType.getImage());
            // The image path is resolved as a child of the storage root and loaded through Glide's
            // Firebase loader.
            StorageReference buttonStorage = FirebaseUtils.getStorageReference().child(programType.getImage());

            // Build a StorageReference and load the asset with Glide.
            Glide.with(rootView.getContext())
                    .using(new FirebaseImageLoader())
                    .load(buttonStorage)
                    .into(mImageView);
        }
    }
    //view holder that contains current view
    static class ProgramViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mStartedDateView;
        public TextView mLevelView;
        public TextView mStepView;
        public TextView mUnlockedExercicesView;

        public ProgramViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            // Define click listener for the ViewHolder's View.
            rootView = itemView;
            rootView.setOnClickListener(clickListener);
            mImageView = rootView.findViewById(R.id.program_image);
            mTitleView = rootView.findViewById(R.id.program_title);
            mStartedDateView = rootView.findViewById(R.id.program_started_date);
            mLevelView = rootView.findViewById(R.id.program_level);
            mStepView = rootView.findViewById(R.id.program_step);
            mUnlockedExercicesView = rootView.findViewById(R.id.program_unlocked_exercises);

        }

        public void bind(Program program, ProgramType programType, Program currentProgram) {
            // The session index counts days from 0, in weeks of seven. Session 0 gives week 1, day
            // 1. Session 9 gives week 2 (9/7 + 1), day 3 (9 - 7 + 1). The day always falls between
            // 1 and 7.
            int week = (program.getCurrentSession() / 7) + 1;
            int day = program.getCurrentSession() - (7 * (week - 1)) + 1;
            String title = program.getTitle();
            // Programs are matched by key, so the current program gets the marker even when it is
            // a different instance.
            if (currentProgram != null && program.getKey().equals(currentProgram.getKey())) {
                title += " (en cours)";
            }
            mTitleView.setText(title);
            // The level is 1-based: level 1 selects the first entry of program_level_array.
            mLevelView.setText(rootView.getResources().getString(R.string.program_level,
                    rootView.getResources().getStringArray(R.array.program_level_array)[program.getLevel() - 1]));
            mStepView.setText(rootView.getResources().getString(R.string.program_step, week, day));
            mStartedDateView.setText(rootView.getResources().getString(R.string.program_started_date, mDateFormat.format(program.getStarted_date())));
            Timber.d("image path :" + program.getImage());
            // The image comes from the program type, not from the program whose path is logged
            // above.
            StorageReference buttonStorage = FirebaseUtils.getStorageReference().child(programType.getImage());
            Glide.with(rootView.getContext())
                    .using(new FirebaseImageLoader())
                    .load(buttonStorage)
                    .into(mImageView);
            // The program-row click listener passes this key to onProgramSelected.
            rootView.setTag(program.getKey());
        }
    }
}
