/*
 * Entry screen that routes the user onward after checking for Google Play services. For a
 * signed-in Firebase user, the profile node is read once, and a listener opens the main screen if
 * the profile exists or the profile screen if it does not. A user who is not signed in goes to the
 * welcome screen. Every route finishes this activity so it leaves the back stack, and the
 * lifecycle overrides record their times in the app start trace before calling super.
 */
package com.jalrotor.android.blo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.screens.login.WelcomeActivity;
import com.jalrotor.android.blo.screens.profile.ProfileActivity;
import com.jalrotor.android.blo.util.Utilities;

import timber.log.Timber;

public class LaunchActivity extends Activity{

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalrotor.android.blo.LaunchActivity");
        super.onCreate(savedInstanceState);

        // Make sure this device has Google play services available
        if(checkPlayServices() && checkBluetooth())
        {
            // Reached only when both checks pass; otherwise no screen is started and only the
            // dialog or error raised by checkPlayServices is shown.
            FirebaseAuth                auth    = FirebaseAuth.getInstance();
            FirebaseUser                user    = auth.getCurrentUser();
            if(user != null)
            {
                FirebaseDatabase            database = FirebaseDatabase.getInstance();
                VerifyProfileEventListener  profileListener;
                // Reads users/<uid>/profile with a single-value listener, which fires one
                // callback, so later profile changes do not route the user again.
                DatabaseReference profileReference = database.getReference("users/" + user.getUid() + "/profile");
                profileListener = new VerifyProfileEventListener();
                profileReference.addListenerForSingleValueEvent(profileListener);
            }
            else
            {
                // With no signed-in user, the welcome screen opens, and finish keeps Back from
                // returning here.
                Intent intent = new Intent(getBaseContext(), WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Returns true, so only the Play services result decides whether routing continues.
     */
    private boolean checkBluetooth(){
        return true;
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable error shows Google's
     * resolution dialog with request code 10; any other error is logged and a closing error is
     * shown. Both failure cases return false.
     */
    private boolean checkPlayServices()
    {
        boolean retValue = false;
        int resultCode;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(resultCode))
            {
                googleAPI.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Timber.i("This device is not supported.");
                Utilities.showClosingError(this, R.string.error_device_not_supported);
            }
        }
        else
        {
            retValue = true;
        }

        return retValue;
    }

    /**
     * An inner class so it can start activities and finish the enclosing LaunchActivity. An
     * existing snapshot leads to MainActivity and a missing one to ProfileActivity.
     */
    class VerifyProfileEventListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if(snapshot.exists())   // if profile exists
            {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(LaunchActivity.this, ProfileActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Intent intent = new Intent(LaunchActivity.this, ProfileActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalrotor.android.blo.LaunchActivity");
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalrotor.android.blo.LaunchActivity");
        super.onStart();
    }
}
