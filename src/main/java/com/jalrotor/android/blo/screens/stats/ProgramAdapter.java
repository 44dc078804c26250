/*
 * Feeds the stats list with one row per user program, taken from the StatsCallback when the
 * adapter is built. Programs and their keys are copied into two parallel lists. getView fills a
 * row with the title, the start date, the points fetched by key through the callback, and either
 * the finish date or the share of sessions reached.
 */
package com.jalrotor.android.blo.screens.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Program;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used for the stats list of programs
 */

public class ProgramAdapter extends BaseAdapter {

    private ArrayList<Program> mPrograms = new ArrayList<>();
    private ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Formats dates in French with day and month names and a 24-hour time.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, d MMM yyyy à HH:mm", Locale.FRANCE);
    private NumberFormat mPercentFormat;
    private StatsCallback mListener;

    public ProgramAdapter(final StatsCallback listener) {
        mListener = listener;
        // copy the data from the activity
        mPrograms.addAll(mListener.getUserPrograms().values());
        // values() and keySet() of the same unchanged HashMap iterate in the same order, so
        // mKeys.get(i) is the key of mPrograms.get(i); getView relies on this to fetch the points
        // for row i.
        mKeys.addAll(mListener.getUserPrograms().keySet());
        mPercentFormat = NumberFormat.getInstance();
        mPercentFormat.setMaximumFractionDigits(2);
    }

    @Override
    public int getCount() {
        return mPrograms.size();
    }

    @Override
    public Program getItem(int position) {
        return mPrograms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        // Reuses the recycled row when the ListView offers one; otherwise inflates a new row
        // without attaching it, since the ListView adds it itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.stats_program_item, parent, false);
        } else {
            view = convertView;
        }

        Program program = getItem(position);

        // Integer percentage, multiplied before dividing so the fraction is not lost: session 3 of
        // 8 gives 300 / 8 = 37. It is shown only while the program has no finish date.
        int percent = program.getCurrentSession() * 100 / program.getSessionsCount();
        ((TextView)view.findViewById(R.id.program_title)).setText(program.getTitle());
        ((TextView)view.findViewById(R.id.program_date)).setText(parent.getResources().getString(R.string.stats_program_line1, mDateFormat.format(program.getStarted_date())));
        ((TextView)view.findViewById(R.id.program_points)).setText(parent.getResources().getString(R.string.stats_program_line2, mListener.getProgramPoints(mKeys.get(position))));
        ((TextView)view.findViewById(R.id.program_percent)).setText((program.getFinished_date() != null)
                ? parent.getResources().getString(R.string.stats_program_line3_2, mDateFormat.format(program.getFinished_date()))
                : parent.getResources().getString(R.string.stats_program_line3, percent));

        return view;
    }
}
