/*
 * Renders the stats screen: a welcome line with the user's nickname, three totals and the program
 * list through ProgramAdapter. The host activity is taken as the StatsCallback in onAttach and
 * dropped in onDetach. onCreateView reads all data from it, so the fragment must be added only
 * once the activity's calculation has finished, as StatsActivity does.
 */
package com.jalrotor.android.blo.screens.stats;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrotor.android.blo.R;

import timber.log.Timber;

/**
 * This fragment is the simply render of all the view.
 * The data is loaded in the activity onCreate.
 * If data is needed use:
 * StatsCallback listener = (StatsCallback) getActivity();
 * listener.getXXXX() to access the data.
 */
public class StatsFragment extends Fragment {

    /**
     * Set in onAttach only when the host implements StatsCallback; null after onDetach.
     */
    private StatsCallback mListener;
    private ListView mProgramsList;
    private TextView mStatsLine1;
    private TextView mStatsLine2;
    private TextView mStatsLine3;

    /**
     * Takes no arguments; all data comes from the host activity.
     */
    public static StatsFragment newInstance() {
        return new StatsFragment();
    }

    /**
     * Listener for the clicks on the relax items.
     */
    private View.OnClickListener mRelaxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Timber.d("session clicked " + view.getTag());
            if (mListener != null) {
                String programKey = (String) view.getTag();
            }
        }
    };

    public StatsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach has already run at this point in the fragment lifecycle, so mListener refers to
        // the host here.
        View root = inflater.inflate(R.layout.fragment_stats, container, false);

        ((TextView)root.findViewById(R.id.statsWelcome)).setText(getString(R.string.stats_welcome, mListener.getUserProfile().getNickname()));
        mStatsLine1 = (TextView)root.findViewById(R.id.statsLine1);
        mStatsLine2 = (TextView)root.findViewById(R.id.statsLine2);
        mStatsLine3 = (TextView)root.findViewById(R.id.statsLine3);
        mProgramsList = (ListView)root.findViewById(R.id.list);
        // The adapter copies the program map and its keys when it is built, so the list shows the
        // data as it was at view creation.
        mProgramsList.setAdapter(new ProgramAdapter(mListener));
        // set the data
        mStatsLine1.setText(getString(R.string.stats_line1,mListener.getDays()));
        mStatsLine2.setText(getString(R.string.stats_line2,mListener.getSeries()));
        mStatsLine3.setText(getString(R.string.stats_line3,mListener.getExpirations()));
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StatsCallback) {
            mListener = (StatsCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment keeps no link to a host it has left.
        mListener = null;
    }

}
