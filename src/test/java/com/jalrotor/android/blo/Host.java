package com.jalrotor.android.blo;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrotor.android.blo.bluetooth.BLOService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalrotor.android.blo.util.FirebaseInit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.ComponentName;
import android.os.Looper;

import java.lang.reflect.Field;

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

    /**
     * Creates the providers Android creates from the merged manifest, and the BLO service that
     * Android starts when a screen binds it. Returns the service, for the device to be played.
     */
    public static BLOService provide() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        BLOService service = Robolectric.buildService(BLOService.class).create().get();
        // Android calls onServiceDisconnected only when the service dies, not on unbind.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BLOService.class), service.onBind(null));
        return service;
    }

    /**
     * A new process for the stand-ins: an empty database without the listeners of earlier
     * screens, and nobody signed in.
     */
    public static void reset() throws Exception {
        Field instance = FirebaseDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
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

    /** Creates an account and signs it in, as SubscribeActivity does; returns its uid. */
    public static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user" + System.nanoTime() + "@blo.fr", "secret");
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Reads a node once, as the screens do. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** Runs what is posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
