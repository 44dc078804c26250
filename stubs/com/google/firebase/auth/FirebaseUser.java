// Stand-in for Firebase Authentication's FirebaseUser: an email/password account.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String mUid;
    private final String mEmail;

    FirebaseUser(String uid, String email) {
        mUid = uid;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    /** Email/password accounts have no display name. */
    public String getDisplayName() {
        return null;
    }

    /** Email/password accounts have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
