/*
 * Binds a list of Series to rows of a ListView-style widget, one series_item row per series, and
 * reports a tapped row's series to a Callback. setData copies the given series into the adapter's
 * own list. The exercise-type map given at construction is used to turn each series' exercise-type
 * key into a title. getView reuses recycled rows, so every bound field is set on each call.
 */
package com.jalrotor.android.blo.screens.program;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link android.widget.BaseAdapter} that can display a {@link Series} in a {@link android.widget.ListView}.
 * <p>
 * Makes a call to the specified {@link Callback} when a series is tapped.
 */
public class SeriesAdapter extends BaseAdapter {

    /**
     * This listener receives notifications when a series is selected.
     */
    public interface Callback {

        /**
         * Gets the exact Series object bound to the tapped row.
         */
        void onSeriesSelected(Series series);

    }

    /**
     * The adapter's own list; it changes only through setData.
     */
    private final List<Series> mData;
    private Callback mListener;
    /**
     * Looked up with each series' exercise-type key to find the title for the exercise line.
     */
    private Map<String, ExerciseType> mExercisesType;

    public SeriesAdapter(Callback listener, Map<String, ExerciseType> exercisesType) {
        mListener = listener;
        mData = new ArrayList<>();
        mExercisesType = exercisesType;
    }

    /**
     * Replaces the contents in place. notifyDataSetChanged is not called here, so a shown list
     * refreshes only when that is called.
     */
    public void setData(List<Series> list) {
        mData.clear();
        mData.addAll(list);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Series getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a series when the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Inflates only when no recycled row is passed. attachToRoot is false because the list
        // view adds the row itself.
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            result = inflater.inflate(R.layout.series_item, parent, false);
        }

        final Series item = getItem(position);

        TextView name = (TextView) result.findViewById(R.id.series_name);
        name.setText(item.getName());

        TextView repetition = (TextView) result.findViewById(R.id.series_repetitions);
        // Each line fills a formatted string resource with the series value.
        repetition.setText(parent.getResources().getString(R.string.series_repetitions, item.getRepetitions()));

        TextView mouthPiece = (TextView) result.findViewById(R.id.series_mouth_piece);
        mouthPiece.setText(parent.getResources().getString(R.string.series_mouth_piece, item.getMouthPieceString()));

        TextView expiration = (TextView) result.findViewById(R.id.series_expiration);
        expiration.setText(parent.getResources().getString(R.string.series_expiration, item.getExpiration_time()));

        // An unknown exercise type still sets the text, filled with an empty title, so a recycled
        // row does not keep an earlier series' exercise.
        if(mExercisesType.containsKey(item.getExerciseType())){
            ExerciseType etype = mExercisesType.get(item.getExerciseType());
            TextView exercise = (TextView) result.findViewById(R.id.series_exercise);
            exercise.setText(parent.getResources().getString(R.string.series_exercise, etype.getTitle()));
        } else {
            TextView exercise = (TextView) result.findViewById(R.id.series_exercise);
            exercise.setText(parent.getResources().getString(R.string.series_exercise, ""));
        }

        ImageView completed = (ImageView) result.findViewById(R.id.series_completed);
        // Both branches set the image, so a recycled row never keeps the previous check state.
        if(item.isCompleted()){
            completed.setImageResource(R.drawable.ic_check_box);
        } else {
            completed.setImageResource(R.drawable.ic_check_box_outline_blank);
        }

        // A new click listener is set on each bind and replaces the one from the row's earlier
        // series; it captures the final item.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, taps are ignored.
                if (mListener != null) {
                    mListener.onSeriesSelected(item);
                }
            }
        });

        return result;
    }

}
