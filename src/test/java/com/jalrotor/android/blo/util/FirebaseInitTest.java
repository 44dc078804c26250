/*
 * Robolectric checks that the seeded catalogue reads back into the app's models. setUp calls
 * Host.reset and Host.seedCatalogue before each test, and the tests read paths through Host.read.
 * seedsTheCatalogue spot-checks values at fixed paths. templatesSessionsAndExercisesAgree walks
 * every program type and level to its template and the session list it names, and checks that each
 * series refers to a stored exercise type.
 */
package com.jalrotor.android.blo.util;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.FirebaseDatabase;

import com.jalrotor.android.blo.Host;
import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.model.RelaxType;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.jalrotor.android.blo.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
public class FirebaseInitTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.seedCatalogue();
    }

    // Messages, program, relax and exercise types, sessions and templates read back as the models.
    @Test
    public void seedsTheCatalogue() {
        // getValue returns a List here only because the messages sit under keys "0".."n-1"; other
        // keys would give a Map and the cast would fail.
        List<?> messages = (List<?>) read("daily_messages").getValue();
        assertEquals(7, messages.size());
        assertTrue(((String) messages.get(0)).startsWith("L'idéal est de faire"));

        assertEquals(Arrays.asList(1, 2, 3), read("program_types/PType 1").getValue(ProgramType.class).getLevels());
        ProgramType perineum = read("program_types/PType 3").getValue(ProgramType.class);
        assertEquals("Perinée", perineum.getTitle());
        assertEquals(Arrays.asList(2), perineum.getLevels());
        RelaxType relax = read("relax_types/RType 2").getValue(RelaxType.class);
        assertEquals("Apaisant", relax.getTitle());
        assertEquals(50, relax.getInspirationRatio());
        // getChildrenCount counts only the direct children of a map node and gives 0 for a missing
        // path, so an absent seed fails here.
        assertEquals(3, read("relax_types").getChildrenCount());

        // The 28 keys include primed ones such as "EX11'" and prefixed ones such as "P-EX13",
        // which exercise() reads below.
        assertEquals(28, read("exercise_types").getChildrenCount());
        ExerciseType squat = exercise("EX18", "DEBOUT MB <");
        assertTrue(squat.getDescription().contains("Descendez sur vos jambes"));
        assertEquals("videos/exercises/FEX/FEX18.mp4", squat.getVideoFemale());
        assertTrue(exercise("EX1", "BASE ALLONGEE").getDescription().contains("Votre bassin se bascule"));
        assertTrue(exercise("EX13", "ASSIS").getDescription().startsWith("Mettez vous assis le dos bien droit. Soufflez"));
        // Called only for its title assertion; the returned model is unused.
        exercise("EX11'", "DEBOUT GAINAGE ANT");
        assertEquals("videos/exercises/FEX/FEX13.mp4", exercise("EX13'", "ASSIS MB >").getVideoFemale());
        assertEquals("videos/exercises/FEX/P-FEX13.mp4", exercise("P-EX13", "PERINEE ASSIS").getVideoMale());

        // Session paths are program_sessions/<template key>/<index> with indexes from 0, so "41"
        // below is the 42nd day, "Jour 42".
        Session day1 = read("program_sessions/0_EST_F/0").getValue(Session.class);
        assertEquals("Jour 1", day1.getName());
        assertEquals(5, day1.getSeries().size());
        // Index 4 is the fifth series, named "Série 5".
        Series series = day1.getSeries().get(4);
        assertEquals("Série 5", series.getName());
        assertEquals("EX13", series.getExerciseType());
        assertEquals(5, series.getRepetitions());
        assertEquals(7, series.getExpiration_time());
        assertEquals(1, series.getMouth_piece());
        assertEquals(30, series.getRest_time());
        assertTrue(read("program_sessions/0_EST_F/13").getValue(Session.class).isSwitchable());
        Session last = read("program_sessions/1_PER_M/41").getValue(Session.class);
        assertEquals("Jour 42", last.getName());
        assertEquals("P-EX18", last.getSeries().get(0).getExerciseType());

        Program template = read("templates/PType 1/2").getValue(Program.class);
        assertEquals("1_EST_M", template.getTemplate_key());
        assertEquals(2, template.getLevel());
        assertEquals("Esthétique", template.getTitle());
    }

    // Each level of each program type has a template whose stored sessions match its count and name existing exercises.
    @Test
    public void templatesSessionsAndExercisesAgree() {
        // Collects all exercise type keys so each series' exercise type can be checked by
        // membership.
        Set<String> exercises = new HashSet<>();
        for (DataSnapshot exercise : read("exercise_types").getChildren()) {
            exercises.add(exercise.getKey());
        }
        // Seven session lists must be stored; the loop below reaches them through the templates.
        assertEquals(7, read("program_sessions").getChildrenCount());
        int templates = 0;
        for (DataSnapshot type : read("program_types").getChildren()) {
            for (int level : type.getValue(ProgramType.class).getLevels()) {
                // The path is templates/<program type key>/<level>, with one template for each
                // level listed in the type.
                Program template = read("templates/" + type.getKey() + "/" + level).getValue(Program.class);
                assertEquals(type.getKey(), template.getType());
                DataSnapshot sessions = read("program_sessions/" + template.getTemplate_key());
                // The template key is the failure message, naming the template whose count and
                // stored sessions differ; a missing session list counts 0 children.
                assertEquals(template.getTemplate_key(), template.getSessionsCount(), sessions.getChildrenCount());
                for (DataSnapshot session : sessions.getChildren()) {
                    for (Series series : session.getValue(Session.class).getSeries()) {
                        // The exercise type is the failure message, so a failure names the unknown
                        // key.
                        assertTrue(series.getExerciseType(), exercises.contains(series.getExerciseType()));
                    }
                }
                templates++;
            }
        }
        // Seven templates over all types and levels, the same number as the stored session lists
        // checked above.
        assertEquals(7, templates);
    }

    /**
     * Reads an exercise type by key and checks its title before returning it, so a wrong key fails
     * at the title rather than at a later field.
     */
    private static ExerciseType exercise(String key, String title) {
        ExerciseType type = read("exercise_types/" + key).getValue(ExerciseType.class);
        assertEquals(title, type.getTitle());
        return type;
    }

}
