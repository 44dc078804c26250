/*
 * Shows the unlocked exercises as a vertical list with dividers, built from the host activity's
 * data through ExerciseAdapter. The host is taken in onAttach when it implements
 * IndividualCallback and dropped in onDetach. Tapping a row reads the exercise key from the row's
 * tag and passes it to the host's onExerciseSelected.
 */
package com.jalrotor.android.blo.screens.individual;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrotor.android.blo.R;

import timber.log.Timber;

public class IndividualFragment extends Fragment {

    private RecyclerView mExerciseTypesList;
    private IndividualCallback mListener;

    /**
     * One listener serves every row; a row without a key tag, or a tap after detach, is ignored.
     */
    private View.OnClickListener mExerciseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Timber.d("exercise clicked " + v.getTag());
            if (mListener != null) {
                String key = (String)v.getTag();
                if (key != null) {
                    mListener.onExerciseSelected(key);
                }
            }
        }
    };

    public IndividualFragment() {
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment IndividualFragment.
     */
    public static IndividualFragment newInstance() {
        return new IndividualFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_individual, container, false);
        mExerciseTypesList = (RecyclerView)root.findViewById(R.id.list);
        mExerciseTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
        mExerciseTypesList.addItemDecoration(
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mExerciseTypesList.setHasFixedSize(true);
        // The adapter reads the host's map and set once, here. This relies on onAttach having
        // already set mListener, which the fragment lifecycle runs before onCreateView.
        mExerciseTypesList.setAdapter(new ExerciseAdapter(mListener, mExerciseClickListener));

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement IndividualCallback leaves mListener null.
        if (context instanceof IndividualCallback) {
            mListener = (IndividualCallback)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach do not reach a host that is gone.
        mListener = null;
    }
}
