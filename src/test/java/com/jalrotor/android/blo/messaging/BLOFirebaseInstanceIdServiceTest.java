/*
 * Checks what the instance-ID service writes to the database when the token is refreshed, with and
 * without a signed-in user. refreshToken builds the service with the INSTANCE_ID_EVENT action,
 * creates it, delivers one start command and idles Host. The tests then read the database through
 * Host.read.
 */
package com.jalrotor.android.blo.messaging;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalrotor.android.blo.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static com.jalrotor.android.blo.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class BLOFirebaseInstanceIdServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
    }

    private static void refreshToken() {
        Robolectric.buildService(BLOFirebaseInstanceIdService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        Host.idle();
    }

    // A token refresh stores the token as a key set to true under users/<uid>/details/tokens.
    @Test
    public void storesTokenUnderSignedInUser() {
        String uid = Host.signIn();
        refreshToken();
        // Comparing against a singleton map also proves the tokens node holds no entry besides the
        // current token.
        assertEquals(Collections.singletonMap(FirebaseInstanceId.getInstance().getToken(), true),
                read("users/" + uid + "/details/tokens").getValue());
    }

    // With nobody signed in, a token refresh writes nothing.
    @Test
    public void signedOutWritesNothing() {
        refreshToken();
        // The check covers the whole users node, so a write under any user would fail it.
        assertFalse(read("users").exists());
    }
}
