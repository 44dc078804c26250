/*
 * Checks how LaunchActivity reacts when Google Play services cannot be used, running it without
 * the Play-services shadow the other tests use. A user-resolvable error must lead to the Play
 * services dialog and start nothing. An error that cannot be resolved must show the app's
 * device-not-supported message and keep the activity open until the dialog's button is pressed.
 * Each test resets and provides Host, builds LaunchActivity and inspects the latest AlertDialog.
 */
package com.jalrotor.android.blo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LaunchActivity's Play services check, without Host.PlayServicesPresent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPlayServicesTest {

    /** Play services the user cannot fix; shadows the static check, as the GoogleApiAvailability singleton keeps Host's shadow. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesUnusable {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // SERVICE_MISSING_PERMISSION is not among the codes Play services reports as
            // user-resolvable, so returning it drives the closing-error branch.
            return ConnectionResult.SERVICE_MISSING_PERMISSION;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
    }

    // SERVICE_INVALID (Robolectric's answer, user-resolvable) → Play services' own dialog, no routing.
    @Test
    public void resolvableErrorShowsPlayServicesDialog() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Only the message text is compared. It must differ from the app's own unsupported-device
        // string, which shows the dialog was not the app's closing error.
        assertNotEquals(launch.getString(R.string.error_device_not_supported),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Pressing the dialog's button must not route to any screen.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    // An error the user cannot resolve → closing error, no next screen, finish once dismissed.
    @Test
    @Config(shadows = PlayServicesUnusable.class)
    public void unresolvableErrorClosesOnDismiss() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launch.getString(R.string.error_device_not_supported),
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(launch).getNextStartedActivity());
        // The activity stays open while the error is shown. Finishing is tied to dismissal, which
        // is checked after the click below.
        assertFalse(launch.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(launch.isFinishing());
    }
}
