/*
 * Tests for the guided exercise screen: a program is written to Firebase, the screen is opened,
 * and the connected Bluetooth device is simulated to check dialogs, blow counting, rests, session
 * switching and stored results. setUp resets Host, signs in to build the per-user path prefix, and
 * connects a shadowed GATT device whose strength characteristic the tests rewrite. Each test
 * writes its program through writeProgram, opens the screen with open(), and produces blows by
 * setting a strength value and advancing the main looper clock. It then checks views, dialogs and
 * values read back under the same user prefix. open() destroys any earlier screen, so only one
 * controller is live at a time.
 */
package com.jalrotor.android.blo.screens.exercise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.FirebaseDatabase;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.screens.individual.IndividualActivity;
import com.jalrotor.android.blo.util.CircularProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class ExerciseActivityTest {

    /**
     * Used both for connecting and for the shadow's connection and disconnection notifications, so
     * these must all name the same device.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * 2 * 24 * 3600 = 172800 is computed as an int, then the long 1000L makes the product
     * 172,800,000 ms without overflow.
     */
    private static final long TWO_DAYS = 2 * 24 * 3600 * 1000L;

    private BLOService service;
    /**
     * Prefix "users/<uid>/" that write and read put before every relative path.
     */
    private String user;
    /**
     * Characteristic whose value setStrength rewrites to simulate blowing into the device.
     */
    private BluetoothGattCharacteristic strength;
    private BluetoothGatt gatt;
    /**
     * Controller of the screen last opened, kept so open() can tear it down and tests can pause,
     * restart or recreate it.
     */
    private ActivityController<ExerciseActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Host is reset before provide and signIn, so no service, catalogue or user carries over
        // from an earlier test; connectDevice runs last because it needs the provided service.
        Host.reset();
        service = Host.provide();
        Host.seedCatalogue();
        user = "users/" + Host.signIn() + "/";
        connectDevice();
    }

    // Unlock dialog, blows counted from the device, rest countdown, next series, session finished and scored
    @Test
    public void daySessionUnlocksCountsBlowsRestsAndFinishes() throws Exception {
        // unlocked_exercises is not written here, so opening on EX13 shows the unlock dialog and
        // stores EX13 as unlocked.
        writeProgram(0, session("Jour 1", "EX13", 0, 2, 2, null), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity activity = open();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exercise_unlocked),
                ((TextView) unlock.findViewById(R.id.message)).getText().toString());
        assertEquals(Collections.singletonList("EX13"), read("unlocked_exercises").getValue());
        click(unlock, DialogInterface.BUTTON_POSITIVE);

        assertTrue(text(activity, R.id.title).contains("Série 1"));
        repetition();
        // After one repetition, the series bar shows one of the two repetitions done.
        assertEquals(1, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());
        repetition();
        // The second repetition ends series 1 and shows a rest dialog whose timer max of 3 matches
        // the rest_time that session() sets.
        AlertDialog rest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rest.isShowing());
        assertEquals(3, ((CircularProgressBar) rest.findViewById(R.id.timer)).getMax());
        // The stored score after one finished series is expected to be 2*1*2*2 = 8.
        assertEquals(2L * 1 * 2 * 2, read("details/score").getValue());

        // 3100 ms runs past the 3-second rest, so the dialog closes and series 2 is shown.
        idleFor(3100);
        assertFalse(rest.isShowing());
        assertTrue(text(activity, R.id.title).contains("Série 2"));
        repetition();
        repetition();
        assertEquals(activity.getString(R.string.session_finished),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the second series the score is 16, twice the 8 from the first.
        assertEquals(16L, read("details/score").getValue());
        // Sessions are stored as a list, so the first session sits at child key 0.
        Session done = read("sessionsV2/P/0").getValue(Session.class);
        assertNotNull(done.getCompleted_date());
        assertNotNull(done.getSeries().get(1).getCompleted_date());
        assertEquals(2, done.getSeries().get(1).getExercises().size());
    }

    // Rule: a switchable session asks; yes keeps (and unlocks) it, no swaps in the next session
    @Test
    public void switchDialogYesKeepsTheSessionNoSwitchesToTheNextOne() throws Exception {
        // switchable 1 on the current session makes opening ask whether to keep it rather than
        // only announcing the unlock.
        writeProgram(0, session("Jour 1", "EX13", 1, 1, 1, null), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity kept = open();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kept.getString(R.string.exercise_unlocked_switchable),
                ((TextView) question.findViewById(R.id.message)).getText().toString());
        click(question, DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(kept, R.id.title).contains("Jour 1"));
        assertEquals("ASSIS", text(kept, R.id.exercise_title));
        assertEquals(Collections.singletonList("EX13"), read("unlocked_exercises").getValue());
        // Keeping the session leaves the next session untouched; it still holds EX11.
        assertEquals("EX11", read("sessionsV2/P/1/session_collections/0/collection_type_exercise_type_id").getValue());

        // EX13 is now unlocked, so the second opening asks with the plain switchable message
        // instead of the unlock variant.
        ExerciseActivity switched = open();
        question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(switched.getString(R.string.exercise_switchable),
                ((TextView) question.findViewById(R.id.message)).getText().toString());
        click(question, DialogInterface.BUTTON_NEGATIVE);
        // The swap is written asynchronously, so the test polls until the next session carries its
        // switched marker.
        await(() -> read("sessionsV2/P/1/session_switched").getValue() != null);
        Session now = read("sessionsV2/P/0").getValue(Session.class);
        Session next = read("sessionsV2/P/1").getValue(Session.class);
        assertEquals("Jour 1", now.getName());
        // The sessions trade exercises but keep their names: "Jour 1" now holds EX11 and is
        // started, "Jour 2" holds EX13, is marked switched and is not started.
        assertEquals("EX11", now.getSeries().get(0).getExerciseType());
        assertNotNull(now.getStarted_date());
        assertEquals("Jour 2", next.getName());
        assertEquals("EX13", next.getSeries().get(0).getExerciseType());
        assertEquals(1, next.getSwitched());
        assertNull(next.getStarted_date());
        // EX11 was never unlocked, so after the swap the unlock dialog follows for it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(switched.getString(R.string.exercise_unlocked),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString());
    }

    // Rule: a blow starts above 21000 and fails below 18000; between the two it goes on
    @Test
    public void blowMustPassStartAndStayAboveFailureToCount() throws Exception {
        // Writing the unlock first means no dialog appears, and the screen goes straight to the
        // exercise.
        write("unlocked_exercises", Collections.singletonList("EX13"));
        writeProgram(0, session("Jour 1", "EX13", 0, 1, 2, null), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity activity = open();
        View timer = activity.findViewById(R.id.timer);

        // 20000 stays below the start level, so the timer stays hidden; 21500 starts it.
        blow(20000, 1000);
        assertEquals(View.GONE, timer.getVisibility());
        blow(21500, 1000);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // 19000 lies between the failure and start levels, so the blow goes on; 17000 then fails
        // it.
        blow(19000, 500);
        assertEquals(View.VISIBLE, timer.getVisibility());
        blow(17000, 200);
        // The failure dialog is read through ShadowDialog and android.R.id.message rather than
        // ShadowAlertDialog; click() handles its support AlertDialog type.
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exercice_failure),
                ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(0, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());

        // After the failure is dismissed, a full repetition still counts from zero to one.
        click(failure, DialogInterface.BUTTON_POSITIVE);
        repetition();
        assertEquals(1, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());
    }

    // Rule: a session done on an earlier day advances the program, one done today offers free practice, the last one ends the program
    @Test
    public void sessionAdvancesOnALaterDayAndTheProgramEndsAfterTheLast() throws Exception {
        // Taken from Robolectric's shadow clock, not the real wall clock.
        Date today = new Date(ShadowSystem.currentTimeMillis());
        Date earlier = new Date(today.getTime() - TWO_DAYS);
        write("unlocked_exercises", Arrays.asList("EX13", "EX11"));
        // The current session was completed two days ago, so opening moves program_current_session
        // to 1 and starts "Jour 2".
        writeProgram(0, session("Jour 1", "EX13", 0, 1, 1, earlier), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity advanced = open();
        assertEquals(1L, read("programsV2/P/program_current_session").getValue());
        assertNotNull(read("sessionsV2/P/1").getValue(Session.class).getStarted_date());
        assertTrue(text(advanced, R.id.title).contains("Jour 2"));

        // Completed today instead, the session is not advanced: a dialog offers free practice, and
        // accepting opens IndividualActivity on the session's exercise and finishes this screen.
        writeProgram(0, session("Jour 1", "EX13", 0, 1, 1, today), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity done = open();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(done.getString(R.string.session_already_finished), shadowOf(again).getMessage().toString());
        click(again, DialogInterface.BUTTON_POSITIVE);
        Intent free = shadowOf(done).getNextStartedActivity();
        assertEquals(IndividualActivity.class.getName(), free.getComponent().getClassName());
        assertEquals("EX13", free.getStringExtra("exerciseKey"));
        assertTrue(done.isFinishing());
        assertEquals(0L, read("programsV2/P/program_current_session").getValue());

        // The current session is the last one and is already completed, so opening reports the
        // program finished and asks for a change.
        writeProgram(1, session("Jour 1", "EX13", 0, 1, 1, earlier), session("Jour 2", "EX13", 0, 1, 1, earlier));
        ExerciseActivity over = open();
        assertEquals(over.getString(R.string.program_finished_change),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The last session is not completed; one repetition finishes its single series and, with
        // it, the program, which gets a finished date.
        writeProgram(1, session("Jour 1", "EX13", 0, 1, 1, earlier), session("Jour 2", "EX13", 0, 1, 1, null));
        ExerciseActivity last = open();
        repetition();
        assertEquals(last.getString(R.string.program_finished),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(read("programsV2/P").getValue(Program.class).getFinished_date());
    }

    // Leaving and coming back mid-blow and mid-rest: the blow counts again, the rest runs out, the next series has its own (failed) video, and nothing is cached
    @Test
    public void returningMidBlowAndMidRestGoesOnToTheNextSeriesOwnVideo() throws Exception {
        write("unlocked_exercises", Arrays.asList("EX13", "EX11"));
        // Sets a video path on the catalogue entry for EX11, the exercise that series 2 uses
        // below, outside the user prefix.
        FirebaseDatabase.getInstance().getReference("exercise_types/EX11/exercise_type_video_female").setValue("videos/none.mp4");
        Session day = session("Jour 1", "EX13", 0, 2, 1, null);
        // Only series 2 is switched to EX11, so the two series have different exercises and
        // videos.
        day.getSeries().get(1).setExerciseType("EX11");
        writeProgram(0, day, session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity activity = open();
        assertNotNull(activity.getVideoUri());

        blow(21500, 1000);
        // Leaving and returning in the middle of a blow; the repetition that follows must still
        // count.
        screen.pause().stop().restart().resume();
        repetition();
        AlertDialog rest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rest.isShowing());
        // The screen is stopped for 4000 ms, longer than the 3-second rest, before it comes back.
        screen.pause().stop();
        idleFor(4000);
        screen.restart().resume();
        idleFor(3100);
        assertFalse(rest.isShowing());
        await(() -> text(activity, R.id.title).contains("Série 2"));
        assertTrue(text(activity, R.id.title).contains("Série 2"));
        // Series 2's video is expected to have no URI and to leave no file in the cache directory.
        assertNull(activity.getVideoUri());
        assertFalse(new File(activity.getCacheDir(), "videos/none.mp4").exists());
    }

    // A disconnect during the rest after a blow does not stop the series; leaving during that rest is safe
    @Test
    public void restCutByADisconnectGoesOnAfterReconnectAndLeavingDuringRestIsSafe() throws Exception {
        write("unlocked_exercises", Collections.singletonList("EX13"));
        writeProgram(0, session("Jour 1", "EX13", 0, 1, 3, null), session("Jour 2", "EX11", 0, 1, 1, null));
        ExerciseActivity activity = open();
        // Completes one repetition of the three, then drops the strength and disconnects while the
        // rest runs.
        blow(21500, 2200);
        setStrength(10000);
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        Host.idle();
        // Reconnecting needs both service.connect and the shadow connection notice, as in
        // connectDevice.
        assertTrue(service.connect(ADDRESS));
        shadowOf(gatt).notifyConnection(ADDRESS);
        blow(10000, 2200);
        blow(21500, 2200);
        // The blow after reconnecting counts as the second repetition.
        assertEquals(2, (int) ((RatingBar) activity.findViewById(R.id.series)).getRating());
        // Destroying the screen in mid-rest and then letting 2500 ms of queued timer work run must
        // not throw.
        screen.pause().stop().destroy();
        idleFor(2500);
    }

    // Rotation: the screen is built again from the reads, with one exercise fragment
    @Test
    public void recreatedScreenShowsTheSeriesAgain() throws Exception {
        write("unlocked_exercises", Collections.singletonList("EX13"));
        writeProgram(0, session("Jour 1", "EX13", 0, 1, 1, null), session("Jour 2", "EX11", 0, 1, 1, null));
        open();
        screen.recreate();
        // After recreate the fragment is rebuilt from the database reads, so the test waits for
        // its tag before checking the title.
        await(() -> screen.get().getSupportFragmentManager().findFragmentByTag("exerciseStarted") != null);
        assertEquals("ASSIS", text(screen.get(), R.id.exercise_title));
    }

    /**
     * The GATT service with the strength characteristic is added as discoverable before
     * notifyConnection, so service discovery finds it and the service reaches STATE_READY.
     */
    private void connectDevice() {
        service.initialize();
        BluetoothGattService gattService = new BluetoothGattService(
                BLOService.UUID_BLO_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        strength = new BluetoothGattCharacteristic(BLOService.UUID_BLO_STRENGTH.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        gattService.addCharacteristic(strength);
        // The strength starts at 0 so that no blow is under way when the device connects.
        setStrength(0);
        assertTrue(service.connect(ADDRESS));
        // The first GATT on the shadow remote device is taken as the one service.connect just
        // opened.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertEquals(BLOService.STATE_READY, service.getState());
    }

    /**
     * Encodes the value as two bytes, low byte first; for example 21500 = 0x53FC is stored as
     * {0xFC, 0x53}.
     */
    private void setStrength(int value) {
        strength.setValue(new byte[] {(byte) value, (byte) (value >> 8)});
    }

    /**
     * Holds one strength value for the given span of main-looper time.
     */
    private void blow(int value, long millis) {
        setStrength(value);
        idleFor(millis);
    }

    /**
     * Holds 21500 for 2200 ms, just past the series' expiration_time of 2 that session() sets,
     * then releases at 10000 for 2200 ms.
     */
    private void repetition() {
        blow(21500, 2200);
        blow(10000, 2200);
    }

    /**
     * Advances the main looper's clock and runs any tasks that fall due, including delayed timers.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Every series gets the same exercise, repetition count, expiration 2, rest 3, mouth piece 1
     * and the session's completed date; a null date leaves both the session and its series not
     * completed.
     */
    private static Session session(String name, String exercise, int switchable, int seriesCount,
                                   int repetitions, Date completed) {
        Session session = new Session();
        session.setName(name);
        session.setSwitchable(switchable);
        session.setCompleted_date(completed);
        for (int i = 1; i <= seriesCount; i++) {
            Series series = new Series();
            series.setName("Série " + i);
            series.setExerciseType(exercise);
            series.setRepetitions(repetitions);
            series.setExpiration_time(2);
            series.setRest_time(3);
            series.setMouth_piece(1);
            series.setCompleted_date(completed);
            session.getSeries().add(series);
        }
        return session;
    }

    /**
     * Writes the program under the fixed key "P", its sessions as a list indexed from 0, and
     * points current_program_keyV2 at it.
     */
    private void writeProgram(int current, Session... sessions) {
        Program program = new Program();
        program.setTitle("Esthétique");
        program.setType("PType 1");
        program.setTemplate_key("1_EST_M");
        program.setLevel(2);
        program.setSessionsCount(sessions.length);
        program.setCurrentSession(current);
        program.setStarted_date(new Date());
        write("programsV2/P", program);
        write("sessionsV2/P", Arrays.asList(sessions));
        write("details/current_program_keyV2", "P");
    }

    private void write(String path, Object value) {
        // Host.idle after each setValue lets the write be applied before the next step reads or
        // opens anything.
        FirebaseDatabase.getInstance().getReference(user + path).setValue(value);
        Host.idle();
    }

    private DataSnapshot read(String path) {
        return Host.read(user + path);
    }

    private ExerciseActivity open() throws InterruptedException {
        // The previous screen is destroyed first, so only one activity is observing the data and
        // the device.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // The reset means getLatestAlertDialog can only return a dialog shown by this new screen.
        ShadowAlertDialog.reset();
        screen = Robolectric.buildActivity(ExerciseActivity.class).setup();
        ExerciseActivity activity = screen.get();
        // Waits until the screen either shows a dialog or has started its exercise fragment.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || activity.getSupportFragmentManager().findFragmentByTag("exerciseStarted") != null);
        return activity;
    }

    /**
     * Polls at most 100 times with 20 ms real sleeps, about 2 s, so work on other threads can
     * progress. It ends with one more idle and does not fail on timeout; the caller's assertions
     * do.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.idle();
    }

    private static void click(Dialog dialog, int button) {
        // Framework AlertDialogs and support AlertDialogs share no button API, so each type is
        // cast separately.
        View view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        Host.idle();
    }

    private static String text(ExerciseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
