/*
 * Builds the home screen: a welcome line with nickname, score and level, a current-program block
 * with a seven-day history row, a random daily message from Firebase, and buttons to stats,
 * programs and relaxation. User, session and program data all come from the host activity through
 * ProgramCallback, held between onAttach and onDetach. setCurrentProgram redraws the program block
 * when the view is created, on each onResume and on every CURRENT_PROGRAM_UPDATE broadcast caught
 * by a receiver that lives from onCreateView to onDestroyView. For each of the seven days it asks
 * checkLastSession to compare that day with the completed dates of the host's last sessions.
 */
package com.jalrotor.android.blo.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.model.UserDetails;
import com.jalrotor.android.blo.screens.exercise.ExerciseActivity;
import com.jalrotor.android.blo.screens.program.ProgramCallback;
import com.jalrotor.android.blo.screens.relax.RelaxActivity;
import com.jalrotor.android.blo.screens.stats.StatsActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment {

    /**
     * The host activity, set in onAttach and cleared in onDetach; every user, session and program
     * value on this screen is read through it.
     */
    private ProgramCallback mListener;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so index 0 matches Calendar.SUNDAY.
     */
    private String[] days = {"D", "L", "M", "M", "J", "V", "S"};

    private BroadcastReceiver mReceiver;

    private TextView mNicknameView;
    private TextView mDailyExercisesView;
    private RelativeLayout mCurrentView;
    private TextView mScoreView;
    private TextView mLevelView;
    private ProgressBar mLevelProgressView;
    private TextView mDailyMessageView;

    private DatabaseReference mDailyMessagesReference;

    /**
     * Keeps only day, month and year, so two formatted strings are equal exactly when both
     * instants fall on the same calendar day, whatever their times.
     */
    private SimpleDateFormat mLastSessionFormat = new SimpleDateFormat("ddMMyyyy", Locale.FRANCE);

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDailyMessagesReference = FirebaseUtils.getDailyMessagesReference();
        // Keeps the daily messages node cached and synced locally, so the single-value read in
        // onCreateView can be answered from the local copy.
        mDailyMessagesReference.keepSynced(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_main, container, false);
        mNicknameView = (TextView) root.findViewById(R.id.user_nickname);
        mScoreView = (TextView) root.findViewById(R.id.user_score);
        mLevelView = (TextView) root.findViewById(R.id.user_level);
        mLevelProgressView = (ProgressBar) root.findViewById(R.id.user_level_progress);
        mCurrentView = (RelativeLayout) root.findViewById(R.id.current);
        // Inflated as a Button but kept as a TextView, which Button extends; only its text and
        // click listener are used.
        mDailyExercisesView = (Button) root.findViewById(R.id.daily_exercises);

        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(getResources().getString(R.string.user_welcome));

        // Without a profile the line shows only the welcome string; with one, the nickname follows
        // after a space.
        if (mListener != null && mListener.getUserProfile() != null)
        {
            String nickname = " " + mListener.getUserProfile().getNickname();
            sBuilder.append(nickname);
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(), "fonts/Futura-Std-Heavy.ttf"));
            // Show the nickname in the heavy font
            sBuilder.setSpan(typefaceSpan, sBuilder.length() - nickname.length(), sBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mNicknameView.setText(sBuilder, TextView.BufferType.SPANNABLE);

        root.findViewById(R.id.stats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), StatsActivity.class));
            }
        });

        root.findViewById(R.id.programs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onProgramsSelected();
                }
            }
        });

        root.findViewById(R.id.relax).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RelaxActivity.class));
            }
        });

        // Registered on the application context, and unregistered in onDestroyView. Any
        // "current_program_update" broadcast redraws the current-program block.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().contentEquals(ProgramCallback.CURRENT_PROGRAM_UPDATE))
                {
                    setCurrentProgram();
                }
            }
        };
        IntentFilter dataUpdateFilter = new IntentFilter(ProgramCallback.CURRENT_PROGRAM_UPDATE);
        // A new receiver is built each time the view is created, so without the matching
        // unregister earlier ones would stay on the application context and keep calling
        // setCurrentProgram.
        getActivity().getApplicationContext().registerReceiver(mReceiver, dataUpdateFilter);

        // Score, level and progress are filled only here, so they refresh when the view is created
        // but not on onResume or on the update broadcast.
        if (mListener != null) {
            UserDetails userDetails = mListener.getUserDetails();
            if (userDetails != null) {
                mScoreView.setText(getResources().getString(R.string.user_score, userDetails.getScore()));
                mLevelView.setText(getResources().getString(R.string.user_level, userDetails.getLevel()));
                mLevelProgressView.setProgress(userDetails.getLevel_progress());
            }

            setCurrentProgram();
        }

        mDailyMessageView = (TextView) root.findViewById(R.id.daily_message);
        // Read once per view creation; with the node kept synced since onCreate this may come from
        // the local cache.
        mDailyMessagesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    // Picks a uniform index among the children and advances the iterator that many
                    // times, e.g. with 5 children and index 2 the loop calls next twice and the
                    // following next returns the third child.
                    int index = new Random().nextInt((int) dataSnapshot.getChildrenCount());
                    int currentIndex = 0;
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    while (currentIndex++ < index)
                        iterator.next();
                    // The chosen child's value is read as a String.
                    String message = iterator.next().getValue(String.class);

                    mDailyMessageView.setText(message);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "can't load daily message");
                // Only a failed read sets the default message; an existing node with no children
                // leaves the layout's own text in place.
                mDailyMessageView.setText(R.string.main_default_daily_message);
            }
        });

        return root;
    }

    /**
     * With no listener attached the block is left as it is.
     */
    private void setCurrentProgram() {
        if (mListener != null) {
            Session currentSession = mListener.getCurrentSession();

            // If no program, show different message and button
            if (currentSession == null) {
                // The seven-day row is hidden and the main button opens program selection through
                // the host.
                mDailyExercisesView.setText(getResources().getString(R.string.action_start_new_program));
                mDailyExercisesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProgramsSelected();
                    }
                });
                ((TextView) mCurrentView.findViewById(R.id.main_current_text)).setText(getResources().getString(R.string.main_current_no_program));
                ((LinearLayout) mCurrentView.findViewById(R.id.main_current_last)).setVisibility(View.GONE);
            } else {
                // With a session the button opens ExerciseActivity and the seven-day row is shown
                // again, undoing the hiding from an earlier redraw with no program.
                mDailyExercisesView.setText(getResources().getString(R.string.action_day_exercises));
                mCurrentView.findViewById(R.id.main_current_last).setVisibility(View.VISIBLE);
                mDailyExercisesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), ExerciseActivity.class));
                    }
                });


                mCurrentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCurrentProgramSelected();
                    }
                });

                String text = mListener.getCurrentProgram().getTitle();
                // Program levels are 1-based, so level 1 picks the first entry of
                // program_level_array; a level of 0 or past the array's end throws an
                // ArrayIndexOutOfBoundsException.
                text += " " + getResources().getStringArray(R.array.program_level_array)[mListener.getCurrentProgram().getLevel() - 1];

                Calendar c = Calendar.getInstance();
                // Set time to the end of the day, to get the right day + current day of week
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);

                ((TextView) mCurrentView.findViewById(R.id.day7)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                // Today fills the rightmost slot, day7, with a white tick and setKo false, so
                // today gets no cross while no session is completed yet.
                AppCompatImageView check = (AppCompatImageView) mCurrentView.findViewById(R.id.check7);
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), android.R.color.white), false);
                // Stepping DAY_OF_WEEK back by one moves to the previous day, rolling over week
                // and month ends and keeping 23:59:59; e.g. if today is a Wednesday, DAY_OF_WEEK
                // is 4 and day7 shows days[3], and after this step Tuesday gives 3 and day6 shows
                // days[2].
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day6)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check6);
                // Earlier days use the primary colour and setKo true, so a past day inside the
                // program with no completed session gets a red cross.
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day5)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check5);
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day4)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check4);
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day3)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check3);
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day2)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check2);
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);
                c.add(Calendar.DAY_OF_WEEK, -1);

                ((TextView) mCurrentView.findViewById(R.id.day1)).setText(days[c.get(Calendar.DAY_OF_WEEK) - 1]);
                check = (AppCompatImageView) mCurrentView.findViewById(R.id.check1);
                // day1 is six days before today, the oldest slot in the row.
                checkLastSession(check, c.getTime(), ContextCompat.getColor(getContext(), R.color.colorPrimary), true);

                ((TextView) mCurrentView.findViewById(R.id.main_current_text)).setText(text);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgramCallback) {
            // The cast is checked here, so every later use of mListener can rely on the interface.
            mListener = (ProgramCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProgramCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing reaches a detached activity; the null checks in onCreateView and
        // setCurrentProgram depend on this.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume");
        // Redraws the current-program block each time the fragment returns to the foreground, in
        // addition to the broadcast path.
        setCurrentProgram();
    }

    /**
     * Draws one day's mark from the host's last sessions. Because date is 23:59:59 of the checked
     * day, a program started at 10:00 that day still has the day in range, while the day before it
     * does not.
     */
    private void checkLastSession(AppCompatImageView check, Date date, int colorSession, boolean setKo) {

        // Cleared first, so no tick or cross of an earlier program stays.
        check.setImageDrawable(null);
        // Don't check if day checked is before current program
        if (!mListener.getCurrentProgram().getStarted_date().after(date)) {
            // The first session completed on the same formatted day ticks the slot and ends the
            // search; sessions without a completed date are skipped.
            for (Session session : mListener.getLastSessions()) {
                if (session.getCompleted_date() != null) {
                    String sessionDate = mLastSessionFormat.format(session.getCompleted_date());
                    String checkedDate = mLastSessionFormat.format(date);
                    if (sessionDate.equals(checkedDate)) {
                        check.setImageResource(R.drawable.ic_action_tick);
                        check.setColorFilter(colorSession);
                        return;
                    }
                }
            }
            // Days before the program start are left blank. Days in range with no matching
            // session are crossed only when setKo is true.
            if (setKo) {
                check.setImageResource(R.drawable.ic_action_cancel);
                // The cross is tinted red whatever colorSession was passed.
                check.setColorFilter(ContextCompat.getColor(getContext(), R.color.blo_red));
            }
        }
    }
}
