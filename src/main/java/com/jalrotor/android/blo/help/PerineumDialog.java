/*
 * Shows a four-page perineum tutorial in a full-screen dialog, swapping one layout at a time into
 * help_frame. loadNextPage advances through PAGES, wiring help_bt to advance and close_bt to the
 * listener given through setListener. That listener must be set before the view is created for the
 * first page to receive it.
 */
package com.jalrotor.android.blo.help;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrotor.android.blo.R;

public class PerineumDialog extends DialogFragment {

    private static int[] PAGES = new int[]{
            R.layout.tuto_perineum_1,
            R.layout.tuto_perineum_2,
            R.layout.tuto_perineum_3,
            R.layout.tuto_perineum_4,
    };

    /**
     * Index of the visible page; -1 before the first load.
     */
    private int mPage = -1;
    private LayoutInflater mInflater;
    private FrameLayout mFrame;
    private View.OnClickListener mCloseListener;
    private boolean sync = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_help, container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFrame = (FrameLayout) view.findViewById(R.id.help_frame);
        loadNextPage();
    }

    private View.OnClickListener mNextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadNextPage();
        }
    };

    public void loadNextPage() {
        // Once mPage reaches 3, further calls change nothing, so leaving the last page relies on a
        // close_bt wired to mCloseListener.
        if (mPage < PAGES.length - 1) {
            mPage++;
            mFrame.removeAllViews();
            mInflater.inflate(PAGES[mPage], mFrame, true);

            // Buttons are optional on each page, so each one is wired only if the layout contains
            // it.
            View helpBt = mFrame.findViewById(R.id.help_bt);
            if (helpBt != null) {
                helpBt.setOnClickListener(mNextPageListener);
            }
            View closeBt = mFrame.findViewById(R.id.close_bt);
            if (closeBt != null) {
                closeBt.setOnClickListener(mCloseListener);
            }
        }
    }

    public void setListener(View.OnClickListener listener) {
        mCloseListener = listener;
    }

    @Override
    public void onResume() {
        // Applies the same full-screen stretch as the help dialog on every resume, before the
        // superclass runs.
        ViewGroup.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(
                (WindowManager.LayoutParams) params);
        super.onResume();
    }
}
