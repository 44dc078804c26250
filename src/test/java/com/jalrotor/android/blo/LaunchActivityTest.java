/*
 * Checks where LaunchActivity sends the user by building it under Robolectric, letting Host run
 * its pending work and reading which activity it started next. One test walks through three states
 * in a fixed order. Each step reuses the sign-in and database state left by the step before it.
 * setUp resets Host and provides it again before each test.
 */
package com.jalrotor.android.blo;

import android.app.Activity;

import com.google.firebase.database.FirebaseDatabase;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.screens.login.WelcomeActivity;
import com.jalrotor.android.blo.screens.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
    }

    /** Starts LaunchActivity and returns the class name of the screen it opens. */
    private static String launch() {
        // setup() takes the activity through create, start and resume. LaunchActivity must start
        // one screen and finish itself, and the isFinishing check enforces the second part before
        // the started intent is read.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.idle();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }

    // Signed out → Welcome; signed in without profile → Profile; with a profile → Main.
    @Test
    public void routesOnSignInAndStoredProfile() {
        assertEquals(WelcomeActivity.class.getName(), launch());

        String uid = Host.signIn();
        assertEquals(ProfileActivity.class.getName(), launch());

        // The profile is written under users/<uid>/profile. That is the path the third launch must
        // find in order to route to MainActivity.
        Profile profile = new Profile();
        profile.setWeight(70);
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/profile").setValue(profile);
        Host.idle();
        assertEquals(MainActivity.class.getName(), launch());
    }
}
