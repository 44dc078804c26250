/*
 * Tests RelaxActivity's list of relax types and the session screen each row opens, under
 * Robolectric with Host's database and file storage. setUp pauses the Choreographer and registers
 * the cached sound file with ShadowMediaPlayer. It also records each player created, then builds
 * the activity and advances the main looper 500 ms. Tests move time with advance and measure the
 * time between instruction changes with untilChange. waitFor covers cases where a download off the
 * main thread must end. Lifecycle cases are driven through the ActivityController kept in
 * mController.
 */
package com.jalrotor.android.blo.screens.relax;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.util.FirebaseUtils;
import com.jalrotor.android.blo.util.WaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class RelaxActivityTest {

    /**
     * Holds the latest MediaPlayer reported by the create listener; it stays null until the
     * activity makes one.
     */
    private final MediaPlayer[] mPlayer = new MediaPlayer[1];
    /**
     * The cache path the sound is expected to be downloaded to, under the Facebook SDK's cache
     * directory.
     */
    private File mSound;
    private ActivityController<RelaxActivity> mController;
    private RelaxActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.seedCatalogue();
        // With the Choreographer paused, frame callbacks follow the looper time that advance
        // moves.
        ShadowChoreographer.setPaused(true);
        mSound = new File(FacebookSdk.getCacheDir() + "/sounds/relax.mp3");
        // Registers a 60000 ms media with no preparation delay for the cache file's URI, so the
        // shadow player can use that file as its source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(mSound)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each player the code creates overwrites mPlayer[0], so the assertions see the last one
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer[0] = player);
        mController = Robolectric.buildActivity(RelaxActivity.class).setup();
        mActivity = mController.get();
        // Ten 50 ms steps, 500 ms in all, let the relax types load and the list lay out before any
        // test runs.
        for (int i = 0; i < 10; i++) {
            advance(50);
        }
    }

    private View open(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        advance(50);
        // The 50 ms step lets the click's fragment transaction run, so relaxStarted can be found.
        return mActivity.getSupportFragmentManager().findFragmentByTag("relaxStarted").getView();
    }

    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Each of up to 100 rounds moves looper time 20 ms and sleeps 20 ms of real time, about 2 s at
     * most. It returns quietly if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            advance(20);
            Thread.sleep(20);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long untilChange(View root) {
        String before = text(root, R.id.instruction);
        long waited = 0;
        // Steps 50 ms at a time, so the result is a multiple of 50; it stops at 10000 ms if the
        // instruction never changes.
        while (before.equals(text(root, R.id.instruction)) && waited < 10000) {
            advance(50);
            waited += 50;
        }
        return waited;
    }

    // The relax types list; a row opens its session: sound downloaded and looped, paced instruction, countdown, mute.
    @Test
    public void relaxSessionPlaysSoundPacesBreathingAndMutes() throws Exception {
        RecyclerView list = mActivity.findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        assertEquals("Relaxant", text(list.getChildAt(0), R.id.relax_title));
        assertEquals("Apaisant", text(list.getChildAt(1), R.id.relax_title));
        assertEquals("Dynamisant", text(list.getChildAt(2), R.id.relax_title));

        View root = open(list, 0);
        assertEquals("Relaxant", text(root, R.id.title));
        assertEquals("Inspirez", text(root, R.id.instruction));
        // The countdown starts at five minutes, and the first switch to Expirez comes by 04:57.
        assertEquals("05:00", text(root, R.id.chronometer));
        untilChange(root);
        assertEquals("Expirez", text(root, R.id.instruction));
        assertEquals("04:57", text(root, R.id.chronometer));

        // The player appears only after the download off the main thread ends, so the loop mixes
        // looper steps with real sleeps.
        for (int i = 0; i < 100 && mPlayer[0] == null; i++) {
            advance(20);
            Thread.sleep(20);
        }
        assertNotNull(mPlayer[0]);
        // Matching the length of the file under stubs/storage means the whole sound was written to
        // the cache.
        assertEquals(new File("stubs/storage/sounds/relax.mp3").length(), mSound.length());
        assertEquals(Uri.fromFile(mSound), shadowOf(mPlayer[0]).getSourceUri());
        assertTrue(mPlayer[0].isPlaying());
        assertTrue(mPlayer[0].isLooping());
        assertEquals(1f, shadowOf(mPlayer[0]).getLeftVolume(), 0f);

        View mute = root.findViewById(R.id.mute);
        mute.performClick();
        // Mute sets the volume to 0 and swaps the button to the mute icon. A second click restores
        // volume 1 and the normal icon.
        assertEquals(0f, shadowOf(mPlayer[0]).getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_action_volume_mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, shadowOf(mPlayer[0]).getRightVolume(), 0f);
        assertEquals(R.drawable.ic_action_volume, shadowOf(mute.getBackground()).getCreatedFromResId());
    }

    // Rule: 60/7 s per breath split by the ratio (60 %: 60000×60/700 ms in, 60000×40/700 ms out); the wave fills and empties; 5 minutes close the screen.
    @Test
    public void relaxTimingsFollowInspirationRatio() {
        View root = open((RecyclerView) mActivity.findViewById(R.id.list), 2);
        WaveView wave = root.findViewById(R.id.waveView);
        assertEquals("Dynamisant", text(root, R.id.title));

        // The first phase started before the 50 ms that open already advanced, so only the later
        // phases are checked exactly.
        long firstIn = untilChange(root);
        assertEquals("Expirez", text(root, R.id.instruction));
        assertTrue(wave.getWaterLevelRatio() > 0.98f);
        long out = untilChange(root);
        // The out phase is 60000×40/700 = 3428.57 ms and the in phase 60000×60/700 = 5142.86 ms.
        // Both are checked within 50 ms because untilChange counts in 50 ms steps.
        assertEquals(3428, out, 50);
        assertEquals("Inspirez", text(root, R.id.instruction));
        assertTrue(wave.getWaterLevelRatio() < 0.02f);
        long in = untilChange(root);
        assertEquals(5142, in, 50);

        // With firstIn, out and in added, the measured session time stands 100 ms short of 300000
        // ms. The screen is still open then, and the next 100 ms close it.
        advance(300000 - firstIn - out - in - 100);
        assertFalse(mActivity.isFinishing());
        advance(100);
        assertTrue(mActivity.isFinishing());
    }

    // Rule: Back before the session's data came: nothing starts or runs on, and the hidden list's adapter stopped listening.
    @Test
    public void leavingBeforeDataStopsWaveTimersAndHiddenListListener() {
        RecyclerView list = mActivity.findViewById(R.id.list);
        RecyclerView.Adapter<?> hidden = list.getAdapter();
        list.getChildAt(0).performClick();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        // The wave is taken before going back, so its shift can be read after its screen has left.
        WaveView wave = mActivity.getSupportFragmentManager().findFragmentByTag("relaxStarted").getView().findViewById(R.id.waveView);
        mActivity.onBackPressed();
        // Adding a fourth relax type after leaving shows which list still listens: the shown list
        // gets four rows, while the hidden adapter stays at 0.
        FirebaseUtils.getRelaxTypesReference().child("RType 4").child("relax_type_title").setValue("Calme");
        advance(100);
        float shift = wave.getWaveShiftRatio();
        advance(300000);
        // An unchanged shift after five minutes means the wave stopped; not finishing means the
        // session timer did not close the screen.
        assertEquals(shift, wave.getWaveShiftRatio(), 0f);
        assertFalse(mActivity.isFinishing());
        assertEquals(0, hidden.getItemCount());
        assertEquals(4, ((RecyclerView) mActivity.findViewById(R.id.list)).getChildCount());
    }

    // Rule: after a stop (screen off) the countdown and breathing go on, and the sound plays again in a new player.
    @Test
    public void stoppedSessionGoesOnWhenStartedAgain() throws Exception {
        View root = open((RecyclerView) mActivity.findViewById(R.id.list), 0);
        waitFor(() -> mPlayer[0] != null);
        MediaPlayer first = mPlayer[0];
        String countdown = text(root, R.id.chronometer);
        // 10 s pass while stopped. After start the countdown has moved on, and the next
        // instruction change comes within 6000 ms.
        mController.pause().stop();
        advance(10000);
        mController.start().resume();
        assertNotEquals(countdown, text(root, R.id.chronometer));
        assertTrue(untilChange(root) < 6000);
        // A different player object shows the sound was started again in a new MediaPlayer.
        assertNotSame(first, mPlayer[0]);
        assertTrue(mPlayer[0].isPlaying());
    }

    // Rule: a screen stopped before the session's data came plays no sound until it starts again.
    @Test
    public void soundWaitsForStartWhenDataComesWhileStopped() throws Exception {
        ((RecyclerView) mActivity.findViewById(R.id.list)).getChildAt(0).performClick();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mController.pause().stop();
        waitFor(() -> mPlayer[0] != null);
        // Null after the whole wait shows that no player was created while the screen was stopped.
        assertNull(mPlayer[0]);
        mController.start().resume();
        waitFor(() -> mPlayer[0] != null);
        assertTrue(mPlayer[0].isPlaying());
    }

    // Rule: a recreated screen keeps its restored session on top and adds no second list; one stopped before the data gets its list.
    @Test
    public void listIsAddedOnceAfterRecreationOrStop() {
        open((RecyclerView) mActivity.findViewById(R.id.list), 0);
        Bundle state = new Bundle();
        // Saving state before destroy lets the new activity restore the session fragment into the
        // container.
        mController.pause().stop().saveInstanceState(state).destroy();
        mActivity = Robolectric.buildActivity(RelaxActivity.class).setup(state).get();
        advance(50);
        FragmentManager fm = mActivity.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.container) instanceof RelaxStartedFragment);
        mActivity.onBackPressed();
        // After back the container holds a single child, the list, not a restored list plus a new
        // one.
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.container)).getChildCount());

        // Stopped right after setup, before the data can arrive. After 50 ms and start, the relax
        // list fragment must be present.
        ActivityController<RelaxActivity> stopped = Robolectric.buildActivity(RelaxActivity.class).setup().pause().stop();
        advance(50);
        assertNotNull(stopped.start().get().getSupportFragmentManager().findFragmentByTag("relax"));
    }

    // Rule: a failed sound download leaves no empty file to be taken for the cached sound later.
    @Test
    public void failedSoundDownloadLeavesNoCacheFile() throws Exception {
        // Sends RType 1's sound to a path whose download is expected to fail, then opens row 0.
        FirebaseUtils.getRelaxTypesReference().child("RType 1").child("relax_type_sound").setValue("sounds/missing.mp3");
        File missing = new File(FacebookSdk.getCacheDir() + "/sounds/missing.mp3");
        open((RecyclerView) mActivity.findViewById(R.id.list), 0);
        // Waits up to about 2 s for the failed download's file to be deleted.
        waitFor(() -> !missing.exists());
        assertFalse(missing.exists());
    }
}
