/*
 * Exercises the login and subscribe screens under Robolectric against the Firebase auth that Host
 * provides. The screens are reached either through WelcomeActivity's buttons or by building them
 * directly. setUp resets and provides Host, then makes a fresh e-mail for the test. Each test
 * fills the two fields through submit, which clicks the form button and idles Host so the auth
 * result arrives before any check. Success is judged by the signed-in user's e-mail plus
 * assertOpensLaunch, and failure by assertErrorAndStays plus a null current user.
 */
package com.jalrotor.android.blo.screens.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.LaunchActivity;
import com.jalrotor.android.blo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class LoginTest {

    /**
     * Built from System.nanoTime in setUp, so each test gets an address that no earlier
     * createUserWithEmailAndPassword call has taken.
     */
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        mEmail = "user" + System.nanoTime() + "@blo.fr";
    }

    /** Opens the welcome screen, clicks the button and starts the screen it opens. */
    private static Activity fromWelcome(int buttonId, Class<? extends Activity> expected) {
        // setup() drives the activity through create, start and resume. The click only records an
        // intent, so the target screen is built from that intent rather than launched by
        // Robolectric.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(buttonId).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void submit(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // Lets the asynchronous auth task and its listeners finish before callers look at the
        // current user, the next intent or a dialog.
        Host.idle();
    }

    private static void assertOpensLaunch(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // Starting LaunchActivity is not enough on its own: the form screen must also have called
        // finish.
        assertTrue(activity.isFinishing());
    }

    private static void assertErrorAndStays(Activity activity, int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        // Dismissing here keeps this dialog from being read as the latest one by a later check in
        // the same test.
        dialog.dismiss();
        // Null means the failed attempt started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // Welcome's login button → LoginActivity signs an existing account in → LaunchActivity.
    @Test
    public void loginSignsInExistingAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mEmail, "secret");
        FirebaseAuth.getInstance().signOut();
        Activity login = fromWelcome(R.id.login, LoginActivity.class);

        // The screen must drop the spaces around the address, because the signed-in e-mail is
        // compared to mEmail without them.
        submit(login, " " + mEmail + " ", "secret");

        assertEquals(mEmail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertOpensLaunch(login);
    }

    // An empty field or a wrong password shows an error, signs nobody in and stays.
    @Test
    public void loginErrorsStay() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mEmail, "secret");
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty password must be caught with the empty-fields message, which is distinct from
        // the failed-login message checked next.
        submit(login, mEmail, "");
        assertErrorAndStays(login, R.string.error_empty_fields);

        submit(login, mEmail, "wrong");
        assertErrorAndStays(login, R.string.error_login_failed);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After a failed attempt the login button is enabled again.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    // Welcome's subscribe button → SubscribeActivity creates the account → LaunchActivity.
    @Test
    public void subscribeCreatesAccount() {
        Activity subscribe = fromWelcome(R.id.subscribe, SubscribeActivity.class);

        submit(subscribe, mEmail, "secret");

        assertEquals(mEmail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertOpensLaunch(subscribe);
    }

    // An e-mail already in use shows an error and stays.
    @Test
    public void subscribeTakenEmailStays() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mEmail, "secret");
        // Signing out after creating the account leaves no current user, so a null user at the end
        // shows that the taken address signed nobody in.
        FirebaseAuth.getInstance().signOut();
        Activity subscribe = Robolectric.buildActivity(SubscribeActivity.class).setup().get();

        // A different password does not help: the address being taken is enough to make creation
        // fail.
        submit(subscribe, mEmail, "other");

        assertErrorAndStays(subscribe, R.string.error_subscribe_failed);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
