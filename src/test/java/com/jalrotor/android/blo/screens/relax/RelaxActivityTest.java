package com.jalrotor.android.blo.screens.relax;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.util.WaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class RelaxActivityTest {

    private final MediaPlayer[] mPlayer = new MediaPlayer[1];
    private File mSound;
    private RelaxActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.seedCatalogue();
        ShadowChoreographer.setPaused(true);
        mSound = new File(FacebookSdk.getCacheDir() + "/sounds/relax.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(mSound)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer[0] = player);
        mActivity = Robolectric.buildActivity(RelaxActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            advance(50);
        }
    }

    private View open(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        advance(50);
        return mActivity.getSupportFragmentManager().findFragmentByTag("relaxStarted").getView();
    }

    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long untilChange(View root) {
        String before = text(root, R.id.instruction);
        long waited = 0;
        while (before.equals(text(root, R.id.instruction)) && waited < 10000) {
            advance(50);
            waited += 50;
        }
        return waited;
    }

    // Job 13: the relax types list; a row opens its session: sound downloaded and looped, paced instruction, countdown, mute.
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
        assertEquals("05:00", text(root, R.id.chronometer));
        untilChange(root);
        assertEquals("Expirez", text(root, R.id.instruction));
        assertEquals("04:57", text(root, R.id.chronometer));

        for (int i = 0; i < 100 && mPlayer[0] == null; i++) {
            advance(20);
            Thread.sleep(20);
        }
        assertNotNull(mPlayer[0]);
        assertEquals(new File("stubs/storage/sounds/relax.mp3").length(), mSound.length());
        assertEquals(Uri.fromFile(mSound), shadowOf(mPlayer[0]).getSourceUri());
        assertTrue(mPlayer[0].isPlaying());
        assertTrue(mPlayer[0].isLooping());
        assertEquals(1f, shadowOf(mPlayer[0]).getLeftVolume(), 0f);

        View mute = root.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(0f, shadowOf(mPlayer[0]).getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_action_volume_mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, shadowOf(mPlayer[0]).getRightVolume(), 0f);
        assertEquals(R.drawable.ic_action_volume, shadowOf(mute.getBackground()).getCreatedFromResId());
    }

    // Rule: 60/7 s per breath split by the ratio with integer truncation (60 %: 4 s in, 3 s out); the wave fills and empties; 5 minutes close the screen.
    @Test
    public void relaxTimingsFollowInspirationRatio() {
        View root = open((RecyclerView) mActivity.findViewById(R.id.list), 2);
        WaveView wave = root.findViewById(R.id.waveView);
        assertEquals("Dynamisant", text(root, R.id.title));

        long firstIn = untilChange(root);
        assertEquals("Expirez", text(root, R.id.instruction));
        assertTrue(wave.getWaterLevelRatio() > 0.98f);
        assertEquals(3000, untilChange(root));
        assertEquals("Inspirez", text(root, R.id.instruction));
        assertTrue(wave.getWaterLevelRatio() < 0.02f);
        assertEquals(4000, untilChange(root));

        advance(300000 - 7000 - firstIn - 100);
        assertFalse(mActivity.isFinishing());
        advance(100);
        assertTrue(mActivity.isFinishing());
    }
}
