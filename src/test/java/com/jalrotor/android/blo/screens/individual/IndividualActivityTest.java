/*
 * Tests the free-practice screen, which lists unlocked exercises, opens one and counts blows
 * toward a series. setUp resets Host, provides the service, seeds the catalogue and unlocks EX13
 * and EX4 for the signed-in user. Here strength readings are not read from a GATT device but sent
 * as ACTION_BLO_DATA_AVAILABLE broadcasts with a short extra. The main looper clock is then
 * advanced so that holds and timeouts elapse. Tests check the list, the counter, the timer,
 * dialogs, behaviour across recreate and return, and the video cache.
 */
package com.jalrotor.android.blo.screens.individual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class IndividualActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.seedCatalogue();
        // Two unlocked exercises, so the list below is expected to show exactly two rows.
        FirebaseDatabase.getInstance().getReference("users/" + Host.signIn() + "/unlocked_exercises")
                .setValue(Arrays.asList("EX13", "EX4"));
        Host.idle();
    }

    // The unlocked exercises listed, one opened, seven blows finish a series, back to the list
    @Test
    public void freePracticeListsUnlockedExercisesAndCountsASeries() {
        IndividualActivity activity = Robolectric.buildActivity(IndividualActivity.class).setup().get();
        Host.idle();
        RecyclerView list = activity.findViewById(R.id.list);
        Set<String> titles = new HashSet<>();
        View assis = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.exercise_title)).getText().toString());
            // Rows are tagged with their exercise key, which is how the EX13 row is found to open
            // it.
            if ("EX13".equals(row.getTag())) assis = row;
        }
        assertEquals(new HashSet<>(Arrays.asList("ASSIS", "ABDOS MB< GD DT")), titles);

        assis.performClick();
        Host.idle();
        assertEquals("ASSIS", text(activity, R.id.exercise_title));
        // Each blow is held at 25000 for 7100 ms, then released at 10000; seven such blows fill
        // the series.
        for (int i = 0; i < 7; i++) {
            strength(25000);
            idleFor(7100);
            strength(10000);
        }
        assertEquals(7, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.individual_series_finished),
                shadowOf(finished).getMessage().toString());
        // The negative button leaves the exercise and returns to the list, whose exercise fragment
        // is removed.
        finished.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("exerciseStarted"));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    // Rule: a blow starts above 24000, fails below 21000 (counter reset), and the next needs a release below 18000
    @Test
    public void blowMustPassStartHoldAboveFailureAndReleaseBelowStop() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualActivity.class)
                .putExtra("exerciseKey", "EX13");
        IndividualActivity activity = Robolectric.buildActivity(IndividualActivity.class, intent).setup().get();
        Host.idle();
        View timer = activity.findViewById(R.id.timer);
        RatingBar counter = activity.findViewById(R.id.series);

        // 24000 is not above the start level, so no blow begins; 25000 does.
        strength(24000);
        assertEquals(View.GONE, timer.getVisibility());
        strength(25000);
        idleFor(7100);
        assertEquals(1, (int) counter.getRating());
        // Dropping to 19000 is not a release, since it stays above 18000, so the next 25000 shows
        // the rest instruction instead of starting a blow.
        strength(19000);
        strength(25000);
        assertEquals(activity.getString(R.string.exercise_action_rest), text(activity, R.id.instruction));
        strength(10000);
        assertEquals(activity.getString(R.string.exercise_action_blo), text(activity, R.id.instruction));

        // A blow started at 25000 and held at 22000 stays above the 21000 failure level and keeps
        // running; 20000 then fails it and resets the counter.
        strength(25000);
        strength(22000);
        idleFor(3000);
        assertEquals(View.VISIBLE, timer.getVisibility());
        strength(20000);
        TextView failure = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.exercice_failure), failure.getText().toString());
        assertEquals(0, (int) counter.getRating());
        assertEquals(View.GONE, timer.getVisibility());
    }

    // Rotation with the list, after picking from it, or with an exercise opened directly: one fragment built from the reads, also after Back
    @Test
    public void recreatedScreenHoldsOneFragment() {
        // null opens the list, "pick" opens the list and then picks its first row, and "EX13"
        // opens that exercise directly.
        for (String key : new String[] {null, "pick", "EX13"}) {
            ActivityController<IndividualActivity> screen = Robolectric.buildActivity(IndividualActivity.class,
                    exercise("pick".equals(key) ? null : key)).setup();
            Host.idle();
            if ("pick".equals(key)) {
                ((RecyclerView) screen.get().findViewById(R.id.list)).getChildAt(0).performClick();
                Host.idle();
            }
            screen.recreate();
            Host.idle();
            // Only the cases that started from the list keep a list view after recreate.
            assertEquals(key == null || "pick".equals(key), screen.get().findViewById(R.id.list) != null);
            screen.get().onBackPressed();
            Host.idle();
            int fragments = 0;
            // Counts only fragments placed in the container; after Back exactly one must remain
            // there, not duplicates restored by recreate.
            for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
                if (fragment.getId() == R.id.container) fragments++;
            }
            assertEquals(1, fragments);
            screen.pause().stop().destroy();
        }
    }

    // Leaving mid-blow cancels it and the next blow counts; a failed video download leaves no file taken as cached
    @Test
    public void blowAfterReturningCountsAndFailedVideoIsNotCached() throws Exception {
        // A video path is set on EX13 before the screen opens, so the screen fetches it.
        FirebaseDatabase.getInstance().getReference("exercise_types/EX13/exercise_type_video_female").setValue("videos/none.mp4");
        Host.idle();
        ActivityController<IndividualActivity> screen = Robolectric.buildActivity(IndividualActivity.class,
                exercise("EX13")).setup();
        Host.idle();
        strength(25000);
        // The blow begun before leaving is dropped, so the fresh blow after returning is the one
        // that counts.
        screen.pause().stop().restart().resume();
        strength(25000);
        idleFor(7100);
        assertEquals(1, (int) ((RatingBar) screen.get().findViewById(R.id.series)).getRating());
        // A real sleep lets the download run on other threads before the cache check.
        Thread.sleep(200);
        Host.idle();
        assertFalse(new File(screen.get().getCacheDir(), "videos/none.mp4").exists());
    }

    private static Intent exercise(String key) {
        // A null key is still put as an extra, which makes the screen open on the list.
        return new Intent(RuntimeEnvironment.getApplication(), IndividualActivity.class).putExtra("exerciseKey", key);
    }

    private static void strength(int value) {
        // The value is cast to short to match the extra's type; the values used here, up to 25000,
        // fit in a short.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BLOService.ACTION_BLO_DATA_AVAILABLE)
                .putExtra(BLOService.BLO_STRENGTH, (short) value));
        Host.idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(IndividualActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
