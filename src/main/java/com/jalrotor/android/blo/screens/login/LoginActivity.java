package com.jalrotor.android.blo.screens.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.jalrotor.android.blo.LaunchActivity;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.util.Utilities;

import timber.log.Timber;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Signs an existing user in with e-mail and password. On success it hands over to LaunchActivity,
 * whose routing opens the profile or the home screen, and closes the sign-in screens.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        mEmailView = (EditText) findViewById(R.id.login_email);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mLoginButton = (Button) findViewById(R.id.login_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                signIn();
            }

        });
    }

    /** The layout; the sign-up screen has its own, with the same ids. */
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /** Sends the e-mail and password: a sign-in here, an account creation on the sign-up screen. */
    protected Task<AuthResult> send(String email, String password) {
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
    }

    /** The message shown when the request is refused. */
    protected int getErrorId() {
        return R.string.error_login_failed;
    }

    /**
     * The e-mail is trimmed, the password is taken as typed. Either one empty shows an error and
     * sends nothing. The button stays disabled while the request runs, so it is sent once.
     */
    private void signIn() {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Utilities.showError(this, R.string.error_empty_fields);
            return;
        }

        mLoginButton.setEnabled(false);
        send(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Timber.d("signed in");
                            openLaunch();
                        } else {
                            Timber.w(task.getException(), "request refused");
                            mLoginButton.setEnabled(true);
                            Utilities.showError(LoginActivity.this, getErrorId());
                        }
                    }

                });
    }

    /**
     * Restarts from LaunchActivity in a fresh task, so back from the next screen does not return
     * to the welcome or sign-in screens.
     */
    private void openLaunch() {
        Intent starter = new Intent(getBaseContext(), LaunchActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(starter);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrap the base context so the views inflated here get Calligraphy font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
