/*
 * Walks the user through a paged help and tutorial sequence in a full-screen dialog, swapping one
 * inflated layout at a time into the help_frame container. loadNextPage drives everything: it
 * first steps through the fixed PAGES list. Once that list is used up, it steps through YES_PAGES
 * or NO_PAGES, chosen by the sync flag that the yes and no buttons set. Each loaded page has its
 * buttons rebound either to advance through mNextPageListener or to close through the listener
 * given to setListener. setListener has to be called before the view is created, because the first
 * page binds the close listener as soon as onViewCreated runs.
 */
package com.jalrotor.android.blo.help;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrotor.android.blo.R;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class HelpDialog extends DialogFragment {

    /**
     * Main sequence, shown in order while mPage runs from 0 to 10; after its last entry,
     * loadNextPage switches to one of the two branch lists below.
     */
    private static int[] PAGES = new int[]{
            R.layout.help_1,
            R.layout.help_2,
            R.layout.help_3,
            R.layout.help_4,
            R.layout.help_5,
            R.layout.help_6,
            R.layout.tuto2_1,
            R.layout.tuto2_2,
            R.layout.tuto2_2_2,
            R.layout.tuto2_3,
            R.layout.tuto2_4};
    /**
     * Branch shown after the main sequence when sync is false, meaning yes_bt was pressed last or
     * neither button was; it is NO_PAGES with tuto2_5 in front, so it has five pages instead of
     * four.
     */
    private static int[] YES_PAGES = new int[]{
            R.layout.tuto2_5,
            R.layout.tuto2_6,
            R.layout.tuto2_7,
            R.layout.tuto2_8,
            R.layout.tuto2_9};
    private static int[] NO_PAGES = new int[]{
            R.layout.tuto2_6,
            R.layout.tuto2_7,
            R.layout.tuto2_8,
            R.layout.tuto2_9};

    /**
     * Index into PAGES of the page on screen; -1 means nothing is loaded yet, so the first
     * loadNextPage call shows PAGES[0].
     */
    private int mPage = -1;
    /**
     * Index into the chosen branch list, also starting at -1; it only moves once mPage has reached
     * the last PAGES entry.
     */
    private int mSyncPage = -1;
    private LayoutInflater mInflater;
    private FrameLayout mFrame;
    private View.OnClickListener mCloseListener;
    /**
     * Chooses the branch: no_bt sets it to true and yes_bt sets it to false; it is also read when
     * tuto2_4 is shown.
     */
    private boolean sync = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that loadNextPage can inflate later pages into mFrame.
        mInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_help, container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFrame = (FrameLayout) view.findViewById(R.id.help_frame);
        // Shows the first page as soon as the container exists.
        loadNextPage();
    }

    private View.OnClickListener mNextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadNextPage();
        }
    };

    public void loadNextPage() {
        // Advances through PAGES while main pages remain; for example, with mPage at 10 (tuto2_4)
        // the next call falls through to a branch list instead.
        if (mPage < PAGES.length - 1) {
            mPage++;
            // Only one page is visible at a time, so the previous page is removed before the next
            // is inflated.
            mFrame.removeAllViews();
            mInflater.inflate(PAGES[mPage], mFrame, true);
            if (mPage == 0) {
                // Binds whatever close listener is set at this moment; a later setListener call
                // does not rebind this button.
                mFrame.findViewById(R.id.home_bt).setOnClickListener(mCloseListener);

                // Last 6 characters of the first text use the heavy font
                SpannableStringBuilder sBuilder = new SpannableStringBuilder();
                sBuilder.append((getResources().getString(R.string.tuto_1)));
                CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(), "fonts/Futura-Std-Heavy.ttf"));
                // Requires tuto_1 to be at least six characters long, otherwise the span range
                // would start below zero.
                sBuilder.setSpan(typefaceSpan, sBuilder.length() - 6, sBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) mFrame.findViewById(R.id.help_1)).setText(sBuilder,TextView.BufferType.SPANNABLE);
            }
            // Unless no_bt has been pressed, tuto2_4 shows help_4_4 and hides both help_4_5 views;
            // after no_bt the layout's own visibilities are kept.
            if (PAGES[mPage] == R.layout.tuto2_4 && !sync){
                mFrame.findViewById(R.id.help_4_4).setVisibility(View.VISIBLE);
                mFrame.findViewById(R.id.help_4_5).setVisibility(View.GONE);
                mFrame.findViewById(R.id.help_4_5_1).setVisibility(View.GONE);
            } else if (PAGES[mPage] == R.layout.tuto2_1) {
                mFrame.findViewById(R.id.home_bt).setOnClickListener(mCloseListener);
            }
            // Not every page has these buttons, so each lookup is null-checked and only the
            // buttons present are wired.
            View helpBt = mFrame.findViewById(R.id.help_bt);
            if (helpBt != null) {
                helpBt.setOnClickListener(mNextPageListener);
            }
            View yesBt = mFrame.findViewById(R.id.yes_bt);
            if (yesBt != null) {
                // Both answers store the choice and advance straight away, so the branch is fixed
                // by the last answer given before the main sequence ends.
                yesBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sync = false;
                        loadNextPage();
                    }
                });
            }
            View noBt = mFrame.findViewById(R.id.no_bt);
            if (noBt != null) {
                noBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sync = true;
                        loadNextPage();
                    }
                });
            }
        } else if (sync) {
            mSyncPage++;
            mFrame.removeAllViews();
            mInflater.inflate(NO_PAGES[mSyncPage], mFrame, true);
            // On the last branch page, help_bt closes the dialog instead of advancing; every
            // branch layout must contain help_bt, since these lookups are not null-checked.
            if (mSyncPage >= NO_PAGES.length - 1) {
                mFrame.findViewById(R.id.help_bt).setOnClickListener(mCloseListener);
            } else {
                mFrame.findViewById(R.id.help_bt).setOnClickListener(mNextPageListener);
            }
        } else {
            mSyncPage++;
            mFrame.removeAllViews();
            mInflater.inflate(YES_PAGES[mSyncPage], mFrame, true);
            if (mSyncPage >= YES_PAGES.length - 1) {
                mFrame.findViewById(R.id.help_bt).setOnClickListener(mCloseListener);
            } else {
                mFrame.findViewById(R.id.help_bt).setOnClickListener(mNextPageListener);
            }
        }
    }

    public void setListener(View.OnClickListener listener) {
        mCloseListener = listener;
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to fill the screen on every resume; the cast holds because a
        // window's attributes are WindowManager.LayoutParams.
        ViewGroup.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(
                (WindowManager.LayoutParams) params);
        super.onResume();
    }
}
