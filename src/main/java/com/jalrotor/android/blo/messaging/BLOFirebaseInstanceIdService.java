/*
 * Stores the device's refreshed messaging token under the signed-in user's token node, as a key
 * with the value true, so one user can hold several tokens side by side.
 */
package com.jalrotor.android.blo.messaging;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalrotor.android.blo.util.FirebaseUtils;

import timber.log.Timber;

public class BLOFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // With nobody signed in, the refresh is dropped and nothing is stored.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference reference = FirebaseUtils.getUserTokensReference();

            // Keeps the data at this node synced locally while the app runs.
            reference.keepSynced(true);

            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null) {
                reference.child(refreshedToken).setValue(true);
            }
            // Logs even when the token is null and nothing was written.
            Timber.d("Refreshed token: " + refreshedToken);
        }
    }
}
