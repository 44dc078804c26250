/*
 * Landing screen with two buttons: one opens LoginActivity and the other opens SubscribeActivity.
 * The onCreate, onStart and onResume callbacks each report a launch timing mark to Firebase
 * Performance's AppStartTrace before calling super. attachBaseContext wraps the base context with
 * Calligraphy, so views inflated through it get its font handling.
 */
package com.jalrotor.android.blo.screens.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalrotor.android.blo.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends AppCompatActivity {

    private Button mLoginButton;
    private Button mSubscribeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Recorded before super.onCreate, so the mark comes before the activity's own setup and
        // layout inflation.
        AppStartTrace.setLauncherActivityOnCreateTime(WelcomeActivity.class.getName());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        mLoginButton = (Button) findViewById(R.id.login);

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // getBaseContext returns the Calligraphy-wrapped context set in attachBaseContext.
                // The welcome screen stays on the back stack because finish is not called.
                Intent starter = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(starter);
            }

        });

        mSubscribeButton = (Button) findViewById(R.id.subscribe);

        mSubscribeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent starter = new Intent(getBaseContext(), SubscribeActivity.class);
                startActivity(starter);
            }

        });

    }


    @Override
    protected void attachBaseContext(Context newBase) {

        // The wrap must happen here, before onCreate, because setContentView inflates the layout
        // through this context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime(WelcomeActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime(WelcomeActivity.class.getName());
        super.onStart();
    }
}
