/*
 * Robolectric tests for the statistics screen. Each test writes a profile and programs with their
 * sessions through FirebaseUtils references, then builds StatsActivity and reads texts from the
 * fragment tagged "stats" and from its list rows. The helpers nest: series builds scored
 * exercises, session wraps series, and program stores a Program and its session list under a
 * pushed key. The fragment may not exist right after setup, so openStats polls for it.
 * statsLeftDuringCalculationShowOnReturn holds the AsyncTask calculation back and runs it while
 * the activity is stopped.
 */
package com.jalrotor.android.blo.screens.stats;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Exercise;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.util.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class StatsActivityTest {

    /**
     * Fixed instants keep the expected date texts the same on every run; STARTED stamps exercises,
     * completions and program starts, and FINISHED only finished programs.
     */
    private static final Date STARTED = new Date(1700000000000L);
    private static final Date FINISHED = new Date(1700600000000L);
    /**
     * Builds the expected row dates, so it has to match the screen's own French pattern, including
     * the literal "à", for the text comparisons to pass.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("EEE, d MMM yyyy à HH:mm", Locale.FRANCE);
    private StatsActivity mActivity;

    /**
     * Every test starts signed in; statsWithoutProfileCloseWithError relies on this, since it only
     * leaves the profile out.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.signIn();
    }

    /**
     * Writes only a nickname, which the welcome line shows, as in "Vos statistiques, Julie".
     */
    private static void profile(String nickname) {
        Profile profile = new Profile();
        profile.setNickname(nickname);
        FirebaseUtils.getUserProfileReference().setValue(profile);
    }

    /**
     * Adds one exercise per score, all dated STARTED, and sets the completion date only when
     * Series reports itself completed. In the expectations below, a series given as many scores as
     * repetitions, such as series(2, 10, 10), counts as done, while series(3, 7) or series(2) does
     * not.
     */
    private static Series series(int repetitions, Integer... scores) {
        Series series = new Series();
        series.setRepetitions(repetitions);
        for (Integer score : scores) {
            Exercise exercise = new Exercise();
            exercise.setScore(score);
            exercise.setDate(STARTED);
            series.getExercises().add(exercise);
        }
        if (series.isCompleted()) {
            series.setCompleted_date(STARTED);
        }
        return series;
    }

    /**
     * Arrays.asList keeps the given order, which becomes the series order the statistics walk
     * through.
     */
    private static Session session(Series... series) {
        Session session = new Session();
        session.setSeries(Arrays.asList(series));
        return session;
    }

    /**
     * Stores a program under a fresh pushed key, and stores its sessions as a list under that
     * key's sessions reference, so they become children "0", "1" and so on. The session count is
     * the number of sessions passed. The key is returned so a test can change the sessions
     * afterwards.
     */
    private static String program(String title, int current, Date finished, Session... sessions) {
        DatabaseReference reference = FirebaseUtils.getUserProgramsReference().push();
        Program program = new Program();
        program.setTitle(title);
        program.setSessionsCount(sessions.length);
        // Written as given; it may equal sessions.length, as in statsStayWithinStoredSessions.
        program.setCurrentSession(current);
        program.setStarted_date(STARTED);
        program.setFinished_date(finished);
        reference.setValue(program);
        FirebaseUtils.getUserProgramSessionsReference(reference.getKey()).setValue(Arrays.asList(sessions));
        return reference.getKey();
    }

    private View openStats() throws InterruptedException {
        Host.idle();
        mActivity = Robolectric.buildActivity(StatsActivity.class).setup().get();
        // Polls up to 100 times with 20 ms sleeps, about two seconds in all. If the fragment never
        // appears, findFragmentByTag returns null below and the test fails with a
        // NullPointerException.
        for (int i = 0; i < 100 && mActivity.getSupportFragmentManager().findFragmentByTag("stats") == null; i++) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag("stats").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks only at the ListView's current child views and matches each row by its program_title
     * text; the AssertionError names the missing title.
     */
    private static View row(View root, String title) {
        ListView list = root.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.program_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    // A user with a program whose first session is done sees the welcome, the totals and the program row.
    @Test
    public void statsShowTotalsAndProgramRows() throws Exception {
        profile("Julie");
        // Worked example: current 1 counts sessions 0 and 1. Session 0 gives 2 done series, 3
        // expirations and 10+10+5 = 25 points. Session 1 holds only an empty unfinished series and
        // adds nothing. Progress is 1 of 3 sessions, shown as 33 %.
        program("Dos", 1, null, session(series(2, 10, 10), series(1, 5)), session(series(2)), session(series(2)));

        View root = openStats();
        assertEquals("Vos statistiques, Julie", text(root, R.id.statsWelcome));
        assertEquals("1 jours d'entraînement", text(root, R.id.statsLine1));
        assertEquals("2 séries réalisées", text(root, R.id.statsLine2));
        assertEquals("3 expirations", text(root, R.id.statsLine3));
        // Only one program exists, so the list must hold exactly one row.
        assertEquals(1, ((ListView) root.findViewById(R.id.list)).getChildCount());
        View row = row(root, "Dos");
        assertEquals("Commencé le " + mFormat.format(STARTED), text(row, R.id.program_date));
        assertEquals("25 points", text(row, R.id.program_points));
        assertEquals("Avancement : 33 %", text(row, R.id.program_percent));
    }

    // Rule: sessions 0..current count; in each, series count up to the first unfinished one, whose points still count; finished programs show their end date.
    @Test
    public void statsCountSeriesUpToFirstUnfinishedAndSessionsUpToCurrent() throws Exception {
        profile("Julie");
        // Dos, current 2. Session 0 stops at series(3, 7), counting 1 series and 10+10+7 points.
        // Session 1 counts both its series and 1+2 points. Session 2 stops at once but adds 6
        // points. Session 3 lies past current, so its 100 points are ignored. Totals: 3 series and
        // 36 points, with progress 2 of 4 = 50 %.
        program("Dos", 2, null,
                session(series(2, 10, 10), series(3, 7), series(1, 4)),
                session(series(1, 1), series(1, 2)),
                session(series(2, 6)),
                session(series(1, 100)));
        // Perinée, current 1, finished: both sessions are done, adding 2 series and 6+6 = 12
        // points. Its 3 expirations plus Dos's 4 from its done series make 7, so an unfinished
        // series adds points but no expirations.
        program("Perinée", 1, FINISHED, session(series(2, 3, 3)), session(series(1, 6)));

        View root = openStats();
        // The day totals in these tests equal the sum of the programs' current indices, here 2 + 1
        // = 3.
        assertEquals("3 jours d'entraînement", text(root, R.id.statsLine1));
        assertEquals("5 séries réalisées", text(root, R.id.statsLine2));
        assertEquals("7 expirations", text(root, R.id.statsLine3));
        View running = row(root, "Dos");
        assertEquals("36 points", text(running, R.id.program_points));
        assertEquals("Avancement : 50 %", text(running, R.id.program_percent));
        View finished = row(root, "Perinée");
        assertEquals("12 points", text(finished, R.id.program_points));
        // A finished program shows its end date in the progress field instead of a percentage.
        assertEquals("Terminé le " + mFormat.format(FINISHED), text(finished, R.id.program_percent));
    }

    // A program whose current index reaches its stored sessions counts them all; one with no sessions stored yet counts none.
    @Test
    public void statsStayWithinStoredSessions() throws Exception {
        profile("Julie");
        // Current 2 with only two stored sessions means both are read: 4 points from the done
        // series(1, 4) plus 5 from the unfinished series(2, 5), but only 1 done series.
        program("Dos", 2, FINISHED, session(series(1, 4)), session(series(2, 5)));
        // The returned key deletes the sessions just written, leaving a program with a session
        // count but nothing stored, which must show 0 points.
        FirebaseUtils.getUserProgramSessionsReference(program("Perinée", 0, null, session(series(1, 9)))).removeValue();

        View root = openStats();
        assertEquals("2 jours d'entraînement", text(root, R.id.statsLine1));
        assertEquals("1 séries réalisées", text(root, R.id.statsLine2));
        assertEquals("9 points", text(row(root, "Dos"), R.id.program_points));
        assertEquals("0 points", text(row(root, "Perinée"), R.id.program_points));
    }

    // Leaving the screen while the totals are calculated: they are shown on return.
    @Test
    public void statsLeftDuringCalculationShowOnReturn() throws Exception {
        profile("Julie");
        program("Dos", 0, null, session(series(1, 4)));
        List<Runnable> calculations = new ArrayList<>();
        // Robolectric's paused AsyncTask executor is replaced by one that only queues the
        // runnable, so the calculation runs only when the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(calculations::add);
        Host.idle();
        ActivityController<StatsActivity> controller = Robolectric.buildActivity(StatsActivity.class).setup();
        // State is saved between pause and stop, following the lifecycle order, so the result
        // arrives while the activity is stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Host.idle();
        // get(0) throws if no calculation was queued. The expected "1 séries réalisées" shows that
        // current 0 still counts session 0, whose series(1, 4) is done.
        calculations.get(0).run();
        Host.idle();
        controller.start().resume();
        Fragment stats = controller.get().getSupportFragmentManager().findFragmentByTag("stats");
        assertEquals("1 séries réalisées", text(stats.getView(), R.id.statsLine2));
    }

    // Error path: without a profile the screen shows the loading error and closes when it is dismissed.
    @Test
    public void statsWithoutProfileCloseWithError() throws Exception {
        // setUp has signed in, but no profile was written, which is the error case.
        mActivity = Robolectric.buildActivity(StatsActivity.class).setup().get();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Impossible de charger les statistiques.", shadowOf(dialog).getMessage().toString());
        // Idling after the dismiss lets its handling run before isFinishing is checked.
        dialog.dismiss();
        Host.idle();
        assertTrue(mActivity.isFinishing());
    }
}
