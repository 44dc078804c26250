/*
 * Exercises MainActivity's home screen, drawer and program start against the database Host
 * provides. setUp resets Host, seeds the catalogue, signs a user in and marks the app as already
 * launched so the help dialog stays closed. start(sportFrequency) then stores a profile for that
 * user and builds MainActivity. Tests write user data through user(path), read results back with
 * Host.read and follow navigation through the next started activity.
 */
package com.jalrotor.android.blo.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.screens.exercise.ExerciseActivity;
import com.jalrotor.android.blo.screens.login.WelcomeActivity;
import com.jalrotor.android.blo.screens.profile.ProfileActivity;
import com.jalrotor.android.blo.screens.program.ProgramCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.jalrotor.android.blo.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class MainActivityTest {

    /**
     * Day labels indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday and index 6 is
     * Saturday.
     */
    private static final String[] DAYS = {"D", "L", "M", "M", "J", "V", "S"};
    /**
     * Uid of the user signed in by setUp; user(path) builds database paths under it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.seedCatalogue();
        uid = Host.signIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrotor.android.blo", 0)
                .edit().putBoolean(MainActivity.FIRST_LAUNCH, false).commit();
    }

    // Details created, nickname, score/level, daily message, then the current program and its week.
    @Test
    public void homeShowsUserAndCurrentProgram() {
        MainActivity home = start(3);
        View view = homeView(home);
        // Opening home creates the user's details node. A new user starts at level 1 with score 0,
        // read back as Long because the Firebase database returns whole numbers as Long.
        Map<?, ?> details = (Map<?, ?>) read("users/" + uid + "/details").getValue();
        assertEquals(1L, details.get("level"));
        assertEquals(0L, details.get("score"));
        assertEquals("Zoé", text(((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0), R.id.user_nickname));
        assertTrue(text(view, R.id.user_nickname).endsWith(" Zoé"));
        assertEquals(home.getString(R.string.user_score, 0), text(view, R.id.user_score));
        assertEquals(home.getString(R.string.user_level, 1), text(view, R.id.user_level));
        // The daily message must be one of the entries in the daily_messages list; which entry is
        // picked is not fixed.
        assertTrue(((List<?>) read("daily_messages").getValue()).contains(text(view, R.id.daily_message)));
        // Before any program is written, the card shows the no-program text and hides
        // main_current_last.
        assertEquals(home.getString(R.string.main_current_no_program), text(view, R.id.main_current_text));
        assertEquals(View.GONE, view.findViewById(R.id.main_current_last).getVisibility());

        Program program = new Program();
        program.setTitle("Esthétique");
        program.setLevel(1);
        // Started two days ago: 2 * 86400000 ms is two days.
        program.setStarted_date(new Date(System.currentTimeMillis() - 2 * 86400000L));
        Session done = new Session();
        done.setCompleted_date(new Date());
        DatabaseReference programRef = user("programsV2").push();
        programRef.setValue(program);
        // Two sessions are stored under the program's key: the first completed now, the second not
        // completed.
        user("sessionsV2/" + programRef.getKey()).setValue(Arrays.asList(done, new Session()));
        // current_program_keyV2 is written last. After idle, the home view already on screen must
        // show this program without the activity being rebuilt.
        user("details/current_program_keyV2").setValue(programRef.getKey());
        Host.idle();

        // Level 1 appends " facile" to the program title.
        assertEquals("Esthétique facile", text(view, R.id.main_current_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.main_current_last).getVisibility());
        assertEquals(home.getString(R.string.action_day_exercises), text(view, R.id.daily_exercises));
        Calendar day = Calendar.getInstance();
        // day7 is today and day1 is six days back, because each loop turn steps the calendar back
        // one day. For example, if today is a Wednesday, DAY_OF_WEEK is 4 and day7 must read
        // DAYS[3].
        int[] dayViews = {R.id.day7, R.id.day6, R.id.day5, R.id.day4, R.id.day3, R.id.day2, R.id.day1};
        for (int id : dayViews) {
            assertEquals(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1], text(view, id));
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Today's mark is a tick, matching the session completed today. Yesterday's is a cancel.
        // day1, six days back and before the start date, has no drawable at all.
        assertEquals(R.drawable.ic_action_tick, drawable(view, R.id.check7));
        assertEquals(R.drawable.ic_action_cancel, drawable(view, R.id.check6));
        assertNull(((ImageView) view.findViewById(R.id.check1)).getDrawable());
    }

    // Drawer: profile opens ProfileActivity, debug toggles and persists, exit finishes, logout signs out.
    @Test
    public void drawerItems() {
        MainActivity home = start(3);
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        assertEquals(ProfileActivity.class.getName(), next(home));
        // The first toggle turns debug on: the item's title switches to the turn-off text and the
        // send-log button appears.
        nav.getMenu().performIdentifierAction(R.id.nav_debug, 0);
        assertEquals(home.getString(R.string.nav_debug_off), nav.getMenu().findItem(R.id.nav_debug).getTitle().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.send_log).getVisibility());
        nav.getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(home.isFinishing());

        // A fresh MainActivity still shows the turn-off title, so the debug choice was stored
        // rather than kept only in the first activity.
        MainActivity again = start(3);
        nav = again.findViewById(R.id.nav_view);
        assertEquals(home.getString(R.string.nav_debug_off), nav.getMenu().findItem(R.id.nav_debug).getTitle().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_debug, 0);
        assertEquals(home.getString(R.string.nav_debug_on), nav.getMenu().findItem(R.id.nav_debug).getTitle().toString());
        assertEquals(View.GONE, again.findViewById(R.id.send_log).getVisibility());
        // Logout clears the Firebase user, starts WelcomeActivity and finishes home.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(WelcomeActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    // A signed-in user without a profile is signed out and sent to the welcome screen; so is nobody signed in.
    @Test
    public void homeWithoutProfileSignsOut() {
        // setUp signed a user in but wrote no profile, so once idle this start signs out and moves
        // to WelcomeActivity.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(WelcomeActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());

        // Now nobody is signed in. No idle runs before the asserts, so this redirect must happen
        // during setup itself.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());
    }

    // The home view's update receiver goes with its view: still one after the program list and back.
    @Test
    public void homeKeepsOneUpdateReceiver() {
        MainActivity home = start(3);
        home.findViewById(R.id.programs).performClick();
        Host.idle();
        home.onBackPressed();
        Host.idle();
        // Exactly one receiver must be registered for CURRENT_PROGRAM_UPDATE after going to the
        // program list and back; two would mean the home view registered again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ProgramCallback.CURRENT_PROGRAM_UPDATE)).size());
    }

    // The chosen level's template and its sessions are copied under the user, made current, and the exercise opens.
    @Test
    public void startNewProgramCopiesTemplate() {
        // Sport frequency 0 gives an advised level of 2, but the test picks level 3 explicitly.
        MainActivity home = start(0);
        AlertDialog dialog = openLevelDialog(home);
        RadioGroup levels = dialog.findViewById(R.id.level);
        assertEquals(3, levels.getChildCount());
        assertEquals("moyen", ((RadioButton) levels.getChildAt(1)).getText().toString());
        // The radio buttons' ids are the level numbers, so check(3) selects level 3;
        // levelDialogRules relies on the same ids.
        levels.check(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Map<?, ?> programs = (Map<?, ?>) read("users/" + uid + "/programsV2").getValue();
        assertEquals(1, programs.size());
        // The only key is the one push() generated for the new program, and the reads below use
        // it.
        String key = (String) programs.keySet().iterator().next();
        Program program = read("users/" + uid + "/programsV2/" + key).getValue(Program.class);
        assertEquals("2_EST_E", program.getTemplate_key());
        assertEquals(3, program.getLevel());
        assertTrue(program.getStarted_date() != null);
        // The sessions under the user's program key must equal the template's sessions stored
        // under program_sessions for the same template key.
        assertEquals(read("program_sessions/2_EST_E").getValue(), read("users/" + uid + "/sessionsV2/" + key).getValue());
        assertEquals(key, read("users/" + uid + "/details/current_program_keyV2").getValue());
        assertEquals(ExerciseActivity.class.getName(), next(home));
        assertEquals(key, home.getCurrentProgram().getKey());
    }

    // Advised level: sport frequency below 2 checks level 2, otherwise 1; cancel starts nothing; a missing template shows the error.
    @Test
    public void levelDialogRules() {
        AlertDialog dialog = openLevelDialog(start(2));
        // Frequency 2 is not below 2, so level 1 is advised.
        assertEquals(1, ((RadioGroup) dialog.findViewById(R.id.level)).getCheckedRadioButtonId());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Removing the level-2 template of PType 1 means the next confirm, on the advised level 2,
        // finds no template.
        FirebaseDatabase.getInstance().getReference("templates/PType 1/2").removeValue();
        dialog = openLevelDialog(start(1));
        assertEquals(2, ((RadioGroup) dialog.findViewById(R.id.level)).getCheckedRadioButtonId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // A missing template shows the not-exists error, and nothing is written under programsV2.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading_program_not_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(read("users/" + uid + "/programsV2").exists());
    }

    /**
     * Writes a profile for the signed-in user, idles, then builds MainActivity, so home starts
     * with a profile. The frequency feeds the advised level in the level dialog.
     */
    private MainActivity start(int sportFrequency) {
        Profile profile = new Profile();
        profile.setNickname("Zoé");
        profile.setEmail("zoe@blo.fr");
        profile.setSportFrequency(sportFrequency);
        user("profile").setValue(profile);
        Host.idle();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return home;
    }

    // Opens the program list from home and clicks the "PType 1" template row.
    private static AlertDialog openLevelDialog(MainActivity home) {
        home.findViewById(R.id.programs).performClick();
        Host.idle();
        RecyclerView list = home.findViewById(R.id.program_list);
        // Without this manual measure and layout the RecyclerView has no child views, and
        // getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).performClick();
        Host.idle();
        // The dialog is taken as the latest AlertDialog Robolectric saw, so it must be the one the
        // row click opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private DatabaseReference user(String path) {
        return FirebaseDatabase.getInstance().getReference("users/" + uid + "/" + path);
    }

    private static String next(MainActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private static View homeView(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int drawable(View root, int id) {
        // Returns the resource id the ImageView's drawable was created from, so tests can compare
        // drawables by id; a drawable must be set.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
