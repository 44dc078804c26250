/*
 * Drives the onboarding HelpDialog and the PerineumDialog on MainActivity by clicking their
 * buttons and checking which text the current page shows. setUp resets Host, seeds the catalogue,
 * signs in and stores a profile, so MainActivity opens on its home screen. The tests differ in
 * whether the first-launch preference has been cleared beforehand. Both dialogs are found under
 * the fragment tag fragment_help, and a null lookup is how each test proves a dialog closed.
 */
package com.jalrotor.android.blo.help;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.R;
import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.screens.MainActivity;
import com.jalrotor.android.blo.screens.exercise.ExerciseActivity;
import com.jalrotor.android.blo.util.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class HelpDialogTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.provide();
        Host.seedCatalogue();
        Host.signIn();
        Profile profile = new Profile();
        profile.setNickname("Zoé");
        profile.setSportFrequency(3);
        // The profile goes to the signed-in user's profile reference. Host.idle runs before any
        // test builds MainActivity.
        FirebaseUtils.getUserProfileReference().setValue(profile);
        Host.idle();
    }

    // Help on first launch only; yes leads through tuto2_5 to tuto2_9, whose button closes.
    @Test
    public void helpOnFirstLaunchYesBranch() {
        // No first-launch flag is stored yet, so this start counts as a first launch and the help
        // opens on its own.
        MainActivity home = start(new Intent());
        HelpDialog help = (HelpDialog) home.getSupportFragmentManager().findFragmentByTag("fragment_help");
        assertTrue(shows(help, R.string.tuto_1));
        // Nine presses of help_bt move from the first page to the tuto2_3 page, which offers the
        // yes and no choice.
        for (int i = 0; i < 9; i++) {
            click(help, R.id.help_bt);
        }
        assertTrue(shows(help, R.string.tuto2_3));
        click(help, R.id.yes_bt);
        // Yes shows help_4_4 and hides help_4_5; the no branch in the next test checks the
        // opposite.
        assertEquals(View.VISIBLE, help.getView().findViewById(R.id.help_4_4).getVisibility());
        assertEquals(View.GONE, help.getView().findViewById(R.id.help_4_5).getVisibility());
        int[] pages = {R.string.tuto2_5, R.string.tuto2_6, R.string.tuto2_7, R.string.tuto2_8, R.string.tuto2_9};
        for (int page : pages) {
            click(help, R.id.help_bt);
            assertTrue(shows(help, page));
        }
        // On the last page, tuto2_9, help_bt closes the dialog instead of advancing.
        click(help, R.id.help_bt);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_help"));

        // The first start stored that the app was launched, so a second MainActivity does not open
        // the help.
        assertNull(start(new Intent()).getSupportFragmentManager().findFragmentByTag("fragment_help"));
    }

    // No skips tuto2_5; the drawer and the HELP extra show the help again; home_bt closes it.
    @Test
    public void helpFromDrawerNoBranch() {
        // Storing FIRST_LAUNCH as false beforehand keeps the help from opening on its own, so any
        // dialog seen later came from the drawer or the extra.
        markLaunched();
        MainActivity home = start(new Intent());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_help"));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Host.idle();
        HelpDialog help = (HelpDialog) home.getSupportFragmentManager().findFragmentByTag("fragment_help");
        for (int i = 0; i < 9; i++) {
            click(help, R.id.help_bt);
        }
        click(help, R.id.no_bt);
        assertEquals(View.GONE, help.getView().findViewById(R.id.help_4_4).getVisibility());
        assertEquals(View.VISIBLE, help.getView().findViewById(R.id.help_4_5).getVisibility());
        // This list has four pages, against five in the yes branch, because this branch goes
        // straight from the choice to tuto2_6.
        int[] pages = {R.string.tuto2_6, R.string.tuto2_7, R.string.tuto2_8, R.string.tuto2_9};
        for (int page : pages) {
            click(help, R.id.help_bt);
            assertTrue(shows(help, page));
        }
        click(help, R.id.help_bt);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_help"));

        // A HELP extra set to true opens the help even though FIRST_LAUNCH is false. home_bt then
        // closes it from the first page.
        MainActivity asked = start(new Intent().putExtra("HELP", true));
        help = (HelpDialog) asked.getSupportFragmentManager().findFragmentByTag("fragment_help");
        click(help, R.id.home_bt);
        assertNull(asked.getSupportFragmentManager().findFragmentByTag("fragment_help"));
    }

    // The first perineum program shows PerineumDialog; its last page starts the program, later starts skip it.
    @Test
    public void perineumDialogOnFirstPerineumProgram() {
        markLaunched();
        MainActivity home = start(new Intent());
        home.findViewById(R.id.programs).performClick();
        Host.idle();
        RecyclerView list = home.findViewById(R.id.program_list);
        // The RecyclerView is measured and laid out by hand so that it binds rows; before layout,
        // getChildAt finds no children. A height of 4000 leaves room for the third row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Each row carries its ProgramType as its view tag. The third row must hold the PType 3
        // key, which is checked before the click.
        View row = list.getChildAt(2);
        ProgramType perineum = (ProgramType) row.getTag();
        assertEquals("PType 3", perineum.getKey());
        row.performClick();
        Host.idle();
        PerineumDialog dialog = (PerineumDialog) home.getSupportFragmentManager().findFragmentByTag("fragment_help");
        int[] pages = {R.string.tuto_perineum_1, R.string.tuto_perineum_2, R.string.tuto_perineum_3};
        // Each of pages one to three is checked before its press, so three presses reach
        // tuto_perineum_4. No activity has been started by that point.
        for (int page : pages) {
            assertTrue(shows(dialog, page));
            click(dialog, R.id.help_bt);
        }
        assertTrue(shows(dialog, R.string.tuto_perineum_4));
        assertNull(shadowOf(home).getNextStartedActivity());
        // close_bt on the last page both dismisses the dialog and starts ExerciseActivity, with a
        // current program whose template key is 1_PER_M.
        click(dialog, R.id.close_bt);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_help"));
        assertEquals(ExerciseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1_PER_M", home.getCurrentProgram().getTemplate_key());

        // Starting the same program type again, directly through onStartNewProgram, must skip the
        // dialog and go straight to ExerciseActivity.
        home.onStartNewProgram(perineum);
        Host.idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_help"));
        assertEquals(ExerciseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes FIRST_LAUNCH as false into the app's preferences file. commit writes synchronously,
     * so the MainActivity built next already reads the new value.
     */
    private static void markLaunched() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrotor.android.blo", 0)
                .edit().putBoolean(MainActivity.FIRST_LAUNCH, false).commit();
    }

    private static MainActivity start(Intent intent) {
        // An empty Intent gives the normal start; the HELP extra is the only variation these tests
        // pass.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.idle();
        return home;
    }

    private static void click(Fragment dialog, int button) {
        dialog.getView().findViewById(button).performClick();
        Host.idle();
    }

    // Whether the dialog's current page holds the given text.
    private static boolean shows(Fragment dialog, int text) {
        // The search is limited to help_frame, the container of the current page, so text
        // elsewhere in the dialog cannot match.
        return holds(dialog.getView().findViewById(R.id.help_frame), dialog.getString(text));
    }

    /**
     * Searches depth first for a TextView whose whole text equals the given string. A partial
     * match does not count, and a view that is neither a TextView nor a ViewGroup returns false.
     */
    private static boolean holds(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
