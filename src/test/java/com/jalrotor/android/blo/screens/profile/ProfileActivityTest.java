/*
 * Drives ProfileActivity under Robolectric against the Firebase database and auth set up by Host,
 * with a freshly signed-in user for each test. The screen opens on a welcome page, and its next
 * button shows the form. The form's fields are filled through clicks, a DatePickerDialog and the
 * SeekBar dialogs that pick opens. After every action that reads or writes the database the tests
 * call Host.idle, so callbacks have run before the checks. Results are read back from
 * users/<uid>/profile, either as a Profile or as a raw map to check the stored key names.
 */
package com.jalrotor.android.blo.screens.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.FirebaseDatabase;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import static com.jalrotor.android.blo.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class ProfileActivityTest {

    /**
     * Set by Host.signIn in setUp; profilePath scopes every read and write to this user's profile
     * node.
     */
    private String mUid;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        mUid = Host.signIn();
    }

    private String profilePath() {
        return "users/" + mUid + "/profile";
    }

    private static ProfileActivity open() {
        // setup() runs create, start and resume. The idle that follows lets the stored-profile
        // read return, and that read decides whether the welcome page or the form is showing.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /** Opens the weight or size dialog, moves its SeekBar and saves; returns the dialog. */
    private static Dialog pick(ProfileActivity activity, int fieldId, int pickerId, int value) {
        activity.findViewById(fieldId).performClick();
        // The click opened a dialog, so the latest dialog is that picker; its SeekBar progress is
        // the value that gets saved.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(pickerId)).setProgress(value);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Returning the dialog lets a caller check its text after the positive button was pressed.
        return dialog;
    }

    // Welcome page, then the form filled through its widgets and dialogs; save stores it and opens Main.
    @Test
    public void fillAndSaveStoresProfile() {
        ProfileActivity activity = open();
        activity.findViewById(R.id.welcome_profile_next).performClick();
        Host.idle();

        ((EditText) activity.findViewById(R.id.profile_nickname)).setText("Zoé");
        activity.findViewById(R.id.profile_gender_male).performClick();
        activity.findViewById(R.id.profile_smoker).performClick();
        activity.findViewById(R.id.profile_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set through the picker widget and confirmed with the positive button, as a
        // user would do it.
        date.getDatePicker().updateDate(1990, Calendar.MARCH, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(activity, R.id.profile_weight, R.id.weight_picker, 70);
        Dialog size = pick(activity, R.id.profile_size, R.id.size_picker, 205);
        // Progress 205 must read as "2m05": metres, then the two-digit remainder. Both the
        // dialog's own label and the form field must show it.
        assertEquals("2m05", ((TextView) size.findViewById(R.id.size_text)).getText().toString());
        assertEquals("2m05", ((TextView) activity.findViewById(R.id.profile_size)).getText().toString());
        ((Spinner) activity.findViewById(R.id.profile_sport_frequency)).setSelection(2);
        Host.idle();

        activity.findViewById(R.id.profile_save).performClick();
        Host.idle();

        Profile stored = read(profilePath()).getValue(Profile.class);
        assertEquals("Zoé", stored.getNickname());
        assertTrue(stored.isMale());
        assertTrue(stored.isSmoker());
        assertEquals(70, stored.getWeight());
        assertEquals(205, stored.getSize());
        // The e-mail is never typed into the form, so the stored value must come from the
        // signed-in user.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), stored.getEmail());
        assertEquals(2, stored.getSportFrequency());
        // The date is compared field by field in the default time zone because only the day was
        // chosen, not a time.
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(stored.getBirthday());
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, birthday.get(Calendar.MONTH));
        assertEquals(5, birthday.get(Calendar.DAY_OF_MONTH));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // A profile without size opens on the welcome page and the form can't save until size is set.
    @Test
    public void incompleteProfileCannotBeSaved() {
        Profile profile = new Profile();
        // The profile has a birthday and a weight but no size. The idle below makes sure this
        // write is stored before the screen reads it.
        profile.setBirthday(new Date(0L));
        profile.setWeight(70);
        FirebaseDatabase.getInstance().getReference(profilePath()).setValue(profile);
        Host.idle();

        ProfileActivity activity = open();
        // A null save button means the form is not inflated yet, so the screen opened on the
        // welcome page.
        assertNull(activity.findViewById(R.id.profile_save));
        activity.findViewById(R.id.welcome_profile_next).performClick();
        Host.idle();
        // The button stays disabled while size is missing; picking 175 through the size dialog is
        // enough to enable it.
        assertFalse(activity.findViewById(R.id.profile_save).isEnabled());

        pick(activity, R.id.profile_size, R.id.size_picker, 175);
        assertTrue(activity.findViewById(R.id.profile_save).isEnabled());
    }

    // Rule: Profile maps gender, smoker and birthday to user_gender, user_does_smoke and user_birthday (Long).
    @Test
    public void profileMapsFlagsAndDates() {
        Profile profile = new Profile();
        profile.setMale(true);
        profile.setSmoker(true);
        profile.setBirthday(new Date(638928000000L));
        FirebaseDatabase.getInstance().getReference(profilePath()).setValue(profile);
        Host.idle();

        Map<?, ?> stored = (Map<?, ?>) read(profilePath()).getValue();
        // male=true is stored as user_gender 0, while smoker=true is stored as user_does_smoke 1.
        // Values are read through Number so the check does not depend on the boxed type.
        assertEquals(0L, ((Number) stored.get("user_gender")).longValue());
        assertEquals(1L, ((Number) stored.get("user_does_smoke")).longValue());
        assertEquals(638928000000L, ((Number) stored.get("user_birthday")).longValue());
        // No bean property or helper name may appear as a key in the stored map.
        for (String key : new String[]{"male", "smoker", "birthday", "gender", "birthdayString"}) {
            assertFalse(key, stored.containsKey(key));
        }
        Profile back = read(profilePath()).getValue(Profile.class);
        assertTrue(back.isMale());
        assertTrue(back.isSmoker());
        assertEquals(new Date(638928000000L), back.getBirthday());

        // A value of 2 in either flag reads back as false, and a removed user_birthday reads back
        // as a null birthday.
        FirebaseDatabase.getInstance().getReference(profilePath() + "/user_gender").setValue(2);
        FirebaseDatabase.getInstance().getReference(profilePath() + "/user_does_smoke").setValue(2);
        FirebaseDatabase.getInstance().getReference(profilePath() + "/user_birthday").removeValue();
        Host.idle();
        back = read(profilePath()).getValue(Profile.class);
        assertFalse(back.isMale());
        assertFalse(back.isSmoker());
        assertNull(back.getBirthday());

        // The gender helper names the same node.
        FirebaseUtils.getMaleReference().setValue(0);
        Host.idle();
        assertTrue(read(profilePath()).getValue(Profile.class).isMale());
    }
}
