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
 * Creates an account with e-mail and password; the new user is then signed in. On success it hands
 * over to LaunchActivity, whose routing opens the profile screen for a user without a profile,
 * and closes the sign-up screens.
 */
public class SubscribeActivity extends AppCompatActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mSubscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe);

        mEmailView = (EditText) findViewById(R.id.subscribe_email);
        mPasswordView = (EditText) findViewById(R.id.subscribe_password);
        mSubscribeButton = (Button) findViewById(R.id.subscribe_button);

        mSubscribeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                subscribe();
            }

        });
    }

    /**
     * The e-mail is trimmed, the password is taken as typed. Either one empty shows an error and
     * sends nothing. The button stays disabled while the request runs, so it is sent once.
     */
    private void subscribe() {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Utilities.showError(this, R.string.error_empty_fields);
            return;
        }

        mSubscribeButton.setEnabled(false);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Timber.d("account created");
                            openLaunch();
                        } else {
                            Timber.w(task.getException(), "account creation refused");
                            mSubscribeButton.setEnabled(true);
                            Utilities.showError(SubscribeActivity.this, R.string.error_subscribe_failed);
                        }
                    }

                });
    }

    /**
     * Restarts from LaunchActivity in a fresh task, so back from the next screen does not return
     * to the welcome or sign-up screens.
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
