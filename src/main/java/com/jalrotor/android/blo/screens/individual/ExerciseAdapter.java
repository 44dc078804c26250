/*
 * Shows the exercises the user has unlocked as a RecyclerView list, each row with a title, a
 * description and an optional image from Firebase Storage. The constructor takes the exercise type
 * map and the unlocked keys from the IndividualCallback host, and each bound row looks its key up
 * in that map. Every row stores its exercise key as its view tag, and the single click listener
 * passed in reads that tag to tell which exercise was tapped.
 */
package com.jalrotor.android.blo.screens.individual;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.util.FirebaseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ExerciseAdapter extends RecyclerView.Adapter {

    private static SimpleDateFormat mDateFormat =
            new SimpleDateFormat("EEE, d MMM yyyy à HH:mm", Locale.FRANCE);

    private IndividualCallback mCallback;

    /**
     * Replaced in the constructor by the host's own map, so the map is shared rather than copied,
     * and lookups see the host's current entries.
     */
    private Map<String, ExerciseType> mExerciseTypes = new HashMap<>();

    /**
     * Copied from the host's set, so row order follows that set's iteration order, and later
     * changes to the set change neither positions nor item count.
     */
    private ArrayList<String> mUnlockedExercises;

    private View.OnClickListener mClickListener;


    public ExerciseAdapter(IndividualCallback callback, View.OnClickListener clickListener) {
        mCallback = callback;
        mClickListener = clickListener;
        mExerciseTypes = callback.getExerciseTypes();
        mUnlockedExercises = new ArrayList<>(callback.getUnlockedExercises());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ExerciseHolder(inflater.inflate(R.layout.individual_item, parent, false),
                mClickListener);
    }

    /**
     * The key at this position supplies both the row's tag and its ExerciseType from the shared
     * map.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ExerciseHolder)holder).load(mUnlockedExercises.get(position),
                mExerciseTypes.get(mUnlockedExercises.get(position)));
    }

    @Override
    public int getItemCount() {
        return mUnlockedExercises.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows use one layout, so every position reports the same view type.
        return 0;
    }

    public static class ExerciseHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mTitleView;
        private final TextView mDescriptionView;
        private final ImageView mImageView;

        public ExerciseHolder(View view, View.OnClickListener clickListener) {
            super(view);
            mView = view;
            // Every row shares this one listener, which tells rows apart by the tag set in load.
            mView.setOnClickListener(clickListener);
            mTitleView = (TextView) view.findViewById(R.id.exercise_title);
            mDescriptionView = (TextView) view.findViewById(R.id.exercise_description);
            mImageView = (ImageView) view.findViewById(R.id.exercise_image);
        }

        /**
         * Replaces, for this row only, the listener installed by the constructor.
         */
        public void setClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }


        public void load(String key, ExerciseType exerciseType) {
            // The click listener reads this key back with getTag.
            mView.setTag(key);
            mTitleView.setText(exerciseType.getTitle());
            mDescriptionView.setText(exerciseType.getDescription());
            if (exerciseType.getImageFemale() != null) {
                // The stored image path is taken as a child of the reference from
                // FirebaseUtils.getStorageReference and fetched through FirebaseUI's Glide loader.
                Glide.with(mView.getContext())
                        .using(new FirebaseImageLoader())
                        .load(FirebaseUtils.getStorageReference().child(exerciseType.getImageFemale()))
                        .into(mImageView);
            } else {
                // Clearing the bitmap stops a recycled row from still showing the previous
                // exercise's image when this exercise has none.
                mImageView.setImageBitmap(null);
            }
        }
    }
}
