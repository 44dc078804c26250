package com.jalrotor.android.blo.screens.login;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.jalrotor.android.blo.R;

/**
 * Creates an account with e-mail and password; the new user is then signed in. It works as the
 * sign-in screen does, with its own layout, request and error, and on success hands over to
 * LaunchActivity, whose routing opens the profile screen for a user without a profile.
 */
public class SubscribeActivity extends LoginActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_subscribe;
    }

    @Override
    protected Task<AuthResult> send(String email, String password) {
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
    }

    @Override
    protected int getErrorId() {
        return R.string.error_subscribe_failed;
    }
}
