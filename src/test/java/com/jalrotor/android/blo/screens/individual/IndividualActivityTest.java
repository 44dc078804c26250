package com.jalrotor.android.blo.screens.individual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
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
        FirebaseDatabase.getInstance().getReference("users/" + Host.signIn() + "/unlocked_exercises")
                .setValue(Arrays.asList("EX13", "EX4"));
        Host.idle();
    }

    // Job 12: the unlocked exercises listed, one opened, seven blows finish a series, back to the list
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
            if ("EX13".equals(row.getTag())) assis = row;
        }
        assertEquals(new HashSet<>(Arrays.asList("ASSIS", "ABDOS MB< GD DT")), titles);

        assis.performClick();
        Host.idle();
        assertEquals("ASSIS", text(activity, R.id.exercise_title));
        for (int i = 0; i < 7; i++) {
            strength(25000);
            idleFor(7100);
            strength(10000);
        }
        assertEquals(7, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.individual_series_finished),
                shadowOf(finished).getMessage().toString());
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

        strength(24000);
        assertEquals(View.GONE, timer.getVisibility());
        strength(25000);
        idleFor(7100);
        assertEquals(1, (int) counter.getRating());
        strength(19000);
        strength(25000);
        assertEquals(activity.getString(R.string.exercise_action_rest), text(activity, R.id.instruction));
        strength(10000);
        assertEquals(activity.getString(R.string.exercise_action_blo), text(activity, R.id.instruction));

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

    private static void strength(int value) {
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
