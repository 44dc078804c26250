package com.jalrotor.android.blo;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalrotor.android.blo.util.FirebaseInit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric lacks, for the start and the tests: Play services present,
 * Facebook's init provider created, and the catalogue seeded as the real server was.
 */
public class Host {

    /** The Play services app of the phone: present and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(android.content.Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Creates the providers Android creates from the merged manifest. */
    public static void provide() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** Seeds the catalogue through FirebaseInit, in the order its comments ask for. */
    public static void seedCatalogue() {
        FirebaseInit.generateDailyMessages();
        FirebaseInit.generateProgramTypes();
        FirebaseInit.generatePerineumProgramType();
        FirebaseInit.generateRelaxTypes();
        FirebaseInit.generateExerciseTypes();
        FirebaseInit.generateProgramSessions();
        FirebaseInit.generatePerineumProgramSessions();
        FirebaseInit.generateTemplates();
        FirebaseInit.generatePerineumTemplates();
        idle();
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
