/*
 * Checks the program screens hosted by MainActivity under Robolectric against Host's database,
 * auth and file storage: the program list, program details, and session details with its video
 * dialog. setUp seeds the catalogue, signs in, stores a profile and clears the first-launch flag.
 * Each test then writes programs with startProgram, opens MainActivity with start and moves around
 * by clicking. Host.idle follows each write or click so database callbacks land. layout measures
 * lists at a fixed size, because a RecyclerView has no child rows until it is laid out. Video
 * downloads run off the main thread, so those tests poll with short real sleeps.
 */
package com.jalrotor.android.blo.screens.program;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.screens.exercise.ExerciseActivity;
import com.jalrotor.android.blo.screens.individual.IndividualActivity;
import com.jalrotor.android.blo.util.CircularProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import static com.jalrotor.android.blo.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class ProgramScreensTest {

    /**
     * The signed-in user's id, set in setUp; user() prefixes every per-user path with it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        // Puts the shared catalogue nodes in place, including the templates and program_sessions
        // that startProgram copies from.
        Host.seedCatalogue();
        uid = Host.signIn();
        Profile profile = new Profile();
        profile.setNickname("Zoé");
        user("profile").setValue(profile);
        // commit writes synchronously, so MainActivity sees FIRST_LAUNCH as false as soon as it is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrotor.android.blo", 0)
                .edit().putBoolean(MainActivity.FIRST_LAUNCH, false).commit();
    }

    // Template rows, the running program row (finished ones left out) and the free row, with their clicks.
    @Test
    public void programListShowsTemplatesProgramsAndFreeRow() {
        String running = startProgram("PType 2", 2, true);
        // Puts the running program at session index 9, which its row must show as week 2, day 3.
        user("programsV2/" + running + "/program_current_session").setValue(9);
        String finished = startProgram("PType 1", 1, false);
        // A finish date marks a program as finished, and such a program gets no row of its own.
        user("programsV2/" + finished + "/program_date_finished").setValue(System.currentTimeMillis());
        // The unlocked exercise keys feed the free row, which must name both of their exercises.
        user("unlocked_exercises").setValue(Arrays.asList("EX13", "EX11"));
        MainActivity home = start();
        home.findViewById(R.id.programs).performClick();
        Host.idle();

        // Without measure and layout the RecyclerView has no children, and getChildAt would return
        // null.
        RecyclerView list = layout(home.findViewById(R.id.program_list));
        // Four rows: a template, the running program, another template and the free row. The
        // finished program adds none.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Esthétique", text(list.getChildAt(0), R.id.template_title));
        assertEquals("Dos (en cours)", text(list.getChildAt(1), R.id.program_title));
        assertEquals("Niveau : moyen", text(list.getChildAt(1), R.id.program_level));
        assertEquals("Semaine 2, jour 3", text(list.getChildAt(1), R.id.program_step));
        assertEquals("Perinée", text(list.getChildAt(2), R.id.template_title));
        String free = text(list.getChildAt(3), R.id.free_available_exercises);
        assertTrue(free, free.contains("ASSIS") && free.contains("DEBOUT"));
        // Only the click on the free row starts an activity. A program row instead shows the
        // programDetails fragment inside the same activity.
        list.getChildAt(3).performClick();
        assertEquals(IndividualActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(1).performClick();
        Host.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("programDetails").isVisible());
    }

    // The shown list follows programs finished or deleted meanwhile: their rows turn back to templates.
    @Test
    public void programListDropsFinishedAndDeletedPrograms() {
        String running = startProgram("PType 2", 2, true);
        String other = startProgram("PType 3", 1, false);
        MainActivity home = start();
        home.findViewById(R.id.programs).performClick();
        Host.idle();
        RecyclerView list = layout(home.findViewById(R.id.program_list));
        // Before the changes, row 2 is the row of the second program, which is still running.
        assertEquals("Périnée", text(list.getChildAt(2), R.id.program_title));

        // Both changes are made while the list is on screen, with no navigation in between.
        user("programsV2/" + running + "/program_date_finished").setValue(System.currentTimeMillis());
        user("programsV2/" + other).removeValue();
        Host.idle();
        // Laying out again lets the RecyclerView bind the rows its adapter changed after the
        // database update.
        layout(list);
        assertEquals("Dos", text(list.getChildAt(1), R.id.template_title));
        assertEquals("Perinée", text(list.getChildAt(2), R.id.template_title));
    }

    // The started sessions, latest on top; continue opens the exercise; abort (confirmed) removes everything.
    @Test
    public void programDetailsContinueAndAbort() {
        String key = startProgram("PType 2", 2, true);
        long now = System.currentTimeMillis();
        // Session 0 started 86400000 ms before now and completed 400000 ms after it started.
        // Session 1 starts now and has no completion date.
        user("sessionsV2/" + key + "/0/session_date_started").setValue(now - 86400000L);
        user("sessionsV2/" + key + "/0/session_date_completed").setValue(now - 86000000L);
        user("sessionsV2/" + key + "/1/session_date_started").setValue(now);
        MainActivity home = start();
        home.findViewById(R.id.current).performClick();
        Host.idle();

        View details = home.getSupportFragmentManager().findFragmentByTag("programDetails").getView();
        assertEquals("Dos", text(details, R.id.program_title));
        assertEquals("Niveau : moyen", text(details, R.id.program_level));
        RecyclerView sessions = layout((RecyclerView) details.findViewById(R.id.session_list));
        assertEquals(2, sessions.getAdapter().getItemCount());
        // Rows are looked up by name, since their order is what the test checks.
        View jour1 = row(sessions, "Jour 1");
        View jour2 = row(sessions, "Jour 2");
        // A smaller top means higher on screen, so Jour 2, the later session, sits above Jour 1.
        assertTrue(jour2.getTop() < jour1.getTop());
        assertEquals("5 séries", text(jour1, R.id.sessions_series));
        assertEquals("Exercices : ASSIS", text(jour1, R.id.session_exercises));

        details.findViewById(R.id.program_continue).performClick();
        // Continue on the current program opens ExerciseActivity at once, before any idle.
        assertEquals(ExerciseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        details.findViewById(R.id.program_abort).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // This program is the current one, so confirming removes the current key as well as the
        // program and its sessions.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(read("users/" + uid + "/programsV2/" + key).exists());
        assertFalse(read("users/" + uid + "/sessionsV2/" + key).exists());
        assertFalse(read("users/" + uid + "/details/current_program_keyV2").exists());
    }

    // Abort: "no" keeps the program, a non-current one keeps the current key and returns to the list; continue switches the current key.
    @Test
    public void abortAndContinueOtherProgram() {
        String current = startProgram("PType 2", 2, true);
        String other = startProgram("PType 1", 1, false);
        String third = startProgram("PType 3", 2, false);
        MainActivity home = start();
        home.findViewById(R.id.programs).performClick();
        Host.idle();
        // Row 0 here is the row of other, as the deletions checked below show.
        layout((RecyclerView) home.findViewById(R.id.program_list)).getChildAt(0).performClick();
        Host.idle();

        View details = home.getSupportFragmentManager().findFragmentByTag("programDetails").getView();
        details.findViewById(R.id.program_abort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(read("users/" + uid + "/programsV2/" + other).exists());
        details.findViewById(R.id.program_abort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(read("users/" + uid + "/programsV2/" + other).exists());
        assertFalse(read("users/" + uid + "/sessionsV2/" + other).exists());
        // Deleting a program that is not the current one leaves current_program_keyV2 pointing at
        // current.
        assertEquals(current, read("users/" + uid + "/details/current_program_keyV2").getValue());
        // The details fragment is gone, so the screen is back on the list.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("programDetails"));

        // With other deleted, row 0 turns back into a template and row 2 is the row of third.
        // Continue on that row then stores third's key as current.
        RecyclerView list = layout(home.findViewById(R.id.program_list));
        assertEquals("Esthétique", text(list.getChildAt(0), R.id.template_title));
        list.getChildAt(2).performClick();
        Host.idle();
        home.getSupportFragmentManager().findFragmentByTag("programDetails").getView()
                .findViewById(R.id.program_continue).performClick();
        Host.idle();
        assertEquals(third, read("users/" + uid + "/details/current_program_keyV2").getValue());
        assertEquals(ExerciseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // A session's series, and a series' exercise video downloaded into the cache and shown full screen.
    @Test
    public void sessionDetailsShowsSeriesAndVideo() {
        String key = startProgram("PType 2", 2, true);
        user("sessionsV2/" + key + "/0/session_date_started").setValue(System.currentTimeMillis());
        // Sets the mouthpiece of collection 1 to 3. The first series row must show 3 holes, while
        // the second keeps 1.
        user("sessionsV2/" + key + "/0/session_collections/1/collection_type_mouthpiece").setValue(3);
        MainActivity home = start();
        home.findViewById(R.id.current).performClick();
        Host.idle();
        View details = home.getSupportFragmentManager().findFragmentByTag("programDetails").getView();
        layout((RecyclerView) details.findViewById(R.id.session_list)).getChildAt(0).performClick();
        Host.idle();

        View session = home.getSupportFragmentManager().findFragmentByTag("sessionDetails").getView();
        assertEquals("Jour 1", text(session, R.id.session_name));
        assertEquals("Dos", text(session, R.id.program_title));
        CircularProgressBar percent = session.findViewById(R.id.session_percent);
        // No series is done yet, so the bar reads 0% of a maximum of 5, one for each series.
        assertEquals("0%", percent.getTitle());
        assertEquals(5, percent.getMax());
        ViewGroup series = layout((ViewGroup) session.findViewById(R.id.series_list));
        assertEquals(5, series.getChildCount());
        View first = series.getChildAt(0);
        assertEquals("Série 1", text(first, R.id.series_name));
        assertEquals("Exercice : ASSIS", text(first, R.id.series_exercise));
        assertEquals("6 répétitions", text(first, R.id.series_repetitions));
        assertEquals("Expiration : 7 s", text(first, R.id.series_expiration));
        assertEquals("Embout : 3 trous", text(first, R.id.series_mouth_piece));
        assertEquals("Embout : 1 trou", text(series.getChildAt(1), R.id.series_mouth_piece));

        first.performClick();
        Dialog video = null;
        // Up to 100 rounds of idling plus a 20 ms real sleep, about 2 s in all, wait for a dialog
        // that holds a videoView. The dialog is expected to appear once the file is in the cache.
        for (int i = 0; i < 100 && video == null; i++) {
            Host.idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            video = latest != null && latest.findViewById(R.id.videoView) != null ? latest : null;
            if (video == null) {
                sleep();
            }
        }
        assertTrue(video.isShowing());
        // The cache copy keeps the storage path below the cache directory. Its length must equal
        // that of the file under stubs/storage, so the whole file was written.
        File cached = new File(home.getCacheDir(), "videos/exercises/FEX/FEX13.mp4");
        assertEquals(new File("stubs/storage/videos/exercises/FEX/FEX13.mp4").length(), cached.length());
        video.findViewById(R.id.closeView).performClick();
        assertFalse(video.isShowing());
        // After the close and one second of looper time, a zero next task time means nothing is
        // left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // Screens left before their reads or download end, or opened for a deleted program, stay up.
    @Test
    public void screensLeftEarlyOrWithoutProgramDoNotCrash() {
        String key = startProgram("PType 2", 2, true);
        String other = startProgram("PType 1", 1, false);
        user("sessionsV2/" + key + "/0/session_date_started").setValue(System.currentTimeMillis());
        MainActivity home = start();
        FragmentManager fm = home.getSupportFragmentManager();
        home.findViewById(R.id.current).performClick();
        // executePendingTransactions adds the details fragment now, and popBackStackImmediate
        // removes it before Host.idle delivers its reads. Those reads therefore land after the
        // fragment has left.
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        Host.idle();

        user("programsV2/" + other).removeValue();
        // Called directly for a program deleted just above; the session screen must still show its
        // session name.
        home.onSessionSelected(other, "0");
        Host.idle();
        View session = fm.findFragmentByTag("sessionDetails").getView();
        assertEquals("Jour 1", text(session, R.id.session_name));

        layout((ViewGroup) session.findViewById(R.id.series_list)).getChildAt(0).performClick();
        // The session screen is popped right after the tap, while the download is still under way.
        fm.popBackStackImmediate();
        File cached = new File(home.getCacheDir(), "videos/exercises/FEX/FEX13.mp4");
        // Waits up to about 2 s for the download to start writing the file. The next loop then
        // gives ten more rounds for the download to end and post its callbacks.
        for (int i = 0; i < 100 && cached.length() == 0; i++) {
            sleep();
        }
        for (int i = 0; i < 10; i++) {
            sleep();
            Host.idle();
        }
        // Neither the popped session screen nor a video dialog may come back once the download
        // ends.
        assertTrue(fm.findFragmentByTag("sessionDetails") == null && ShadowDialog.getLatestDialog() == null);
    }

    // A failed video download leaves no empty file in the cache, so the next tap downloads again.
    @Test
    public void failedVideoDownloadIsNotCached() {
        // Points EX13's female video at a path whose download the test expects to fail.
        FirebaseDatabase.getInstance().getReference("exercise_types/EX13/exercise_type_video_female").setValue("videos/none.mp4");
        String key = startProgram("PType 2", 2, true);
        MainActivity home = start();
        home.onSessionSelected(key, "0");
        Host.idle();
        View session = home.getSupportFragmentManager().findFragmentByTag("sessionDetails").getView();
        layout((ViewGroup) session.findViewById(R.id.series_list)).getChildAt(0).performClick();
        File cached = new File(home.getCacheDir(), "videos/none.mp4");
        // The cache file exists as soon as the download starts. The loop then waits up to about 2
        // s for the failure to delete it.
        assertTrue(cached.exists());
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Host.idle();
            sleep();
        }
        assertFalse(cached.exists());
    }

    // Writes a program as MainActivity.startNewProgram does: the template, its sessions, maybe the current key.
    private String startProgram(String type, int level, boolean current) {
        // Reads the template at templates/<type>/<level>. The push under programsV2 below gives
        // the new program its key, and that key also names its sessions node.
        Program program = read("templates/" + type + "/" + level).getValue(Program.class);
        program.setStarted_date(new Date());
        DatabaseReference ref = user("programsV2").push();
        ref.setValue(program);
        // The raw value copies the whole program_sessions subtree for the template key, so the
        // program starts with its full session list.
        user("sessionsV2/" + ref.getKey()).setValue(read("program_sessions/" + program.getTemplate_key()).getValue());
        if (current) {
            // Only a current program gets current_program_keyV2. The idle then flushes all the
            // writes before the key is returned.
            user("details/current_program_keyV2").setValue(ref.getKey());
        }
        Host.idle();
        return ref.getKey();
    }

    private static MainActivity start() {
        // setup() runs create, start and resume; the idle lets MainActivity's first database reads
        // return.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return home;
    }

    private static <T extends View> T layout(T view) {
        // EXACTLY 1080 by 4000 gives a fixed frame, tall enough to lay out the rows these tests
        // read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        // Returns the same view, typed as it was passed in, so calls can chain.
        return view;
    }

    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.session_name))) {
                return list.getChildAt(i);
            }
        }
        // Failing with the missing name turns a wrong or absent row into a clear test failure.
        throw new AssertionError("no row " + name);
    }

    /**
     * All per-user data lives under users/<uid>; paths given here are relative to that node.
     */
    private DatabaseReference user(String path) {
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void sleep() {
        try {
            // 20 ms of real time lets background threads make progress, since idling the looper
            // does not wait for them.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Turned into an AssertionError so the helpers and tests need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }
}
