/*
 * Builds the app's fixed catalog data and writes each set with one setValue call on a reference
 * obtained from FirebaseUtils. The sets are daily tip messages, program types, relax types,
 * exercise types, session schedules and program templates. Every public method is static, builds
 * fresh model objects locally and shares no state with the others, so each can run on its own. The
 * sets refer to one another only through string keys: a Program names its schedule with
 * template_key and its program type with type, and each Series names its exercise type with a key
 * built by the two private helpers. Those keys must stay consistent across methods, and where two
 * methods write the same key, call order decides what ends up stored.
 */
package com.jalrotor.android.blo.util;

import com.jalrotor.android.blo.model.ExerciseType;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.model.RelaxType;
import com.jalrotor.android.blo.model.Series;
import com.jalrotor.android.blo.model.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Holds no fields; each method works only on locals and the references returned by FirebaseUtils.
 */
public class FirebaseInit {
    /**
     * Generate the daily messages
     */
    public static void generateDailyMessages() {
        // Messages keep the order in which they are added, so inserting or removing one shifts the
        // position of every later message in the written list.
        List<String> messages = new ArrayList<>();
        messages.add("L'idéal est de faire les exercices du jour en 1 ou 2 sessions pour plus d'éfficacité.");
        messages.add("Posez le Blo sur votre bureau, en le regardant vous vous souviendrez qu'il faut se tenir droit !");
        // The + only joins two source literals into one message; the \n is part of the message
        // text itself.
        messages.add("Saviez vous que 80% des personnes atteintes de lombalgies ont des transverses déficients ?" +
                        "\nEncore une raison d'utiliser votre Blo régulièrement !");
        messages.add("Pour plus d'éfficacité essayer de faire au minimum 3 minutes d'exercices à la suite.");
        messages.add("Le saviez vous ?\nLa première cause d'incapacité dans le monde son les problèmes de dos.");
        messages.add("Le Blo fait travailler le pérnéee, oxygène le cerveau, facilite la digestion.");
        messages.add("Vous pouvez faire plus de 6 minutes par jour de Blo pour accélerer son efficacité." +
                        "\nCependant attention aux courbatures :)");
        // All seven messages are written in a single setValue call as one list value, not one at a
        // time.
        FirebaseUtils.getDailyMessagesReference().setValue(messages);
    }

    /** 
     * Generate the program types.
     */
    public static void generateProgramTypes() {
        // Keys "PType 1" to "PType 3" are the identifiers that generateTemplates passes to
        // Program.setType and to getTemplatesReference, so renaming one here means renaming it
        // there too.
        Map<String, ProgramType> programTypes = new HashMap<>();
        ProgramType ptype = new ProgramType();
        // Each object is put into the map before its fields are set; this works because the map
        // holds the same reference, and every setter runs before the single setValue at the end.
        programTypes.put("PType 1", ptype);
        ptype.setTitle("Esthétique");
        ptype.setImage("images/program_type_cosmetic.png");
        ptype
                        .setDescription(
                                        "Les abdominaux transverses sont des muscles expiratoires.\nEn travaillant expiration contre résistance, les transverses se contractent et à force de répétition se renforcent.");
        // The deprecated Date(int, int, int) constructor takes the year as an offset from 1900 and
        // a zero-based month, so these arguments are not calendar values as written.
        ptype.setCreated_date(new Date(117, 2, 17));
        // Levels 1, 2 and 3 match the level values of the three Program entries written for this
        // type in generateTemplates.
        ptype.setLevels(Arrays.asList(1, 2, 3));

        ProgramType ptype1 = new ProgramType();
        programTypes.put("PType 2", ptype1);
        ptype1.setTitle("Dos");
        ptype1.setImage("images/program_type_stance.png");
        ptype1
                        .setDescription(
                                        "Blo permet de soulager les douleurs dorsales en musclant votre ceinture abdominale.\nUne méthode douce et naturelle qui vous apportera renforcement, relaxation et bien-être.");
        ptype1.setCreated_date(new Date(117, 2, 17));
        ptype1.setLevels(Arrays.asList(1, 2, 3));

        ProgramType ptype2 = new ProgramType();
        programTypes.put("PType 3", ptype2);
        ptype2.setTitle("Perinée");
        ptype2.setImage("images/program_type_perineum.png");
        ptype2
                        .setDescription(
                                        "Ce programme, destiné à l’entraînement quotidien de l’ensemble «\u00a0abdos- périnée\u00a0», est à débuter APRES la rééducation avec la sage femme ou le kinésithérapeute.");
        // Same constructor rules as above: the year is an offset from 1900 and the month counts
        // from zero.
        ptype2.setCreated_date(new Date(118, 1, 29));
        ptype2.setLevels(Arrays.asList(1, 2, 3));

        // Writes all three types together under the program-types reference.
        // generatePerineumProgramType also writes entry "PType 3", with a different levels list,
        // so whichever of the two methods runs later decides that entry's levels.
        FirebaseUtils.getProgramTypesReference().setValue(programTypes);
    }

    /**
     * Generate the perineum program type
     */
    public static void generatePerineumProgramType() {
        // Rebuilds only the "PType 3" entry, with the same title, image, description and date as
        // in generateProgramTypes but with a levels list that holds only 2.
        ProgramType ptype2 = new ProgramType();
        ptype2.setTitle("Perinée");
        ptype2.setImage("images/program_type_perineum.png");
        ptype2
                        .setDescription(
                                        "Ce programme, destiné à l’entraînement quotidien de l’ensemble «\u00a0abdos- périnée\u00a0», est à débuter APRES la rééducation avec la sage femme ou le kinésithérapeute.");
        ptype2.setCreated_date(new Date(118, 1, 29));
        // A single level 2 matches generatePerineumTemplates, where all three perineum programs
        // carry level 2.
        ptype2.setLevels(Arrays.asList(2));

        // child("PType 3") aims the write at this one entry instead of the whole program-types
        // map.
        FirebaseUtils.getProgramTypesReference().child("PType 3").setValue(ptype2);
    }

    /** 
     * Generate the relax program types
     */
    public static void generateRelaxTypes() {
        // Keys "RType 1" to "RType 3" identify the three relax types, which differ only in title
        // and inspiration ratio.
        Map<String, RelaxType> relaxTypes = new HashMap<>();
        RelaxType rtype = new RelaxType();
        relaxTypes.put("RType 1", rtype);
        rtype.setTitle("Relaxant");
        // All three relax types point at this same sound file.
        rtype.setSound("sounds/relax.mp3");
        // The inspiration ratios rise in steps of 10, from 40 for "Relaxant" to 50 for "Apaisant"
        // and 60 for "Dynamisant".
        rtype.setInspirationRatio(40);

        RelaxType rtype1 = new RelaxType();
        relaxTypes.put("RType 2", rtype1);
        rtype1.setTitle("Apaisant");
        rtype1.setSound("sounds/relax.mp3");
        rtype1.setInspirationRatio(50);

        RelaxType rtype2 = new RelaxType();
        relaxTypes.put("RType 3", rtype2);
        rtype2.setTitle("Dynamisant");
        rtype2.setSound("sounds/relax.mp3");
        rtype2.setInspirationRatio(60);

        FirebaseUtils.getRelaxTypesReference().setValue(relaxTypes);
    }

    /**
     * Generate the exercise types and their description, images and videos
     */
    public static void generateExerciseTypes() {
        // Position in this list fixes the exercise number: the entry at index i - 1 becomes key
        // "EX" + i, and its video and image files carry the same number.
        List<String> names = Arrays.asList("BASE ALLONGEE", "GAINAGE POST", "GAINAGE POST UNILAT", "ABDOS MB< GD DT",
                        "ABDOS BUSTE", "ABDOS MB<", "GAINAGE ANT ACTIF", "GAINAGE ANT LAT", "4 PATTES", "GAINAGE LAT",
                        "DEBOUT", "FENTE AVANT", "ASSIS", "ASSIS MB<", "ASSIS MB< OPP ", "ASSIS TRICEPS",
                        "DEBOUT PENCHE 90",
                        "DEBOUT MB <");

        // Must hold exactly as many entries as names, in the same order. The loop reads
        // descriptions.get(i - 1) for every name, so a shorter list throws
        // IndexOutOfBoundsException, and a shifted one pairs each text with the wrong exercise.
        List<String> descriptions =
                        Arrays.asList(
                                        "Allongez vous confortablement sur le dos avec les jambes fléchies. Soufflez lentement en rentrant le ventre, en amenant le nombril vers le haut vers l'arrière. Votre bassin se bascule vers l'arrière. Reprenez votre respiration et répétez le mouvement.",
                                        "Allongez vous confortablement sur le dos avec les jambes fléchies. Soufflez lentement en rentrant le ventre, en amenant le nombril vers le haut vers l'arrière. Tout en gardant votre ventre rentré levez votre bassin pour faire le \"pont\". Maintenez la position puis redescendez en inspirant. Répétez le mouvement.",
                                        "Allongez vous confortablement sur le dos avec une jambe fléchie. Soufflez lentement en rentrant le ventre vers le haut et l'arrière. En gardant le ventre rentré levez votre bassin en prenant appui sur votre jambe fléchie. Maintenez la position puis redescendez en inspirant. Répétez le mouvement en changeant de jambe.",
                                        "Allongez vous confortablement sur le dos avec vos jambes relevés de façon à avoir votre dos a plat. Placez vos mains contre vos genoux. Soufflez lentement en rentrant le ventre en pensant à amener votre nombril vers votre tête et votre dos. Dans le même temps poussez contre vos jambes qui résistent à cette poussée. Relâchez en inspirant et répétez le mouvement.\n",
                                        "Allongez vous confortablement sur le dos avec les jambes fléchies. Vos bras croisés sur votre poitrine. Soufflez lentement en rentrant votre ventre et décollez votre buste très lentement jusqu'à la pointe de vos omoplates. Redescendez en inspirant et répétez le mouvement.\n",
                                        "Allongez vous confortablement sur le dos avec les jambes relevées. Soufflez lentement en rentrant votre nombril et tendez vos jambes vers le plafond. Revenez à la position en inspirant et répétez le mouvement.",
                                        "Mettez vous à genoux confortablement avec les bras tendus devant vous. Soufflez lentement en rentrant le ventre et tendez vos membres inférieurs pour amener votre bassin vers le haut. Revenez en inspirant et répétez le mouvement.",
                                        "Allongez vous confortablement sur le ventre appuyé sur vos coudes. Soufflez en rentrant votre nombril et décollez votre bassin. Maintenez la position, redescendez en inspirant et répétez le mouvement.",
                                        "Mettez vous à quatre pattes avec le dos bien droit. Soufflez en rentrant votre nombril vers votre tête et contre votre dos. Inspirez en relâchant votre ventre et répétez le mouvement.",
                                        "Allongez vous sur le côté en appui sur votre avant bras. Soufflez en rentrant votre ventre et décollez votre bassin pour aligner membres inférieurs et votre tronc. Revenez en inspirant et répétez le mouvement. Changez de côté entre chaque série.",
                                        "Mettez vous en avant en appui contre un mur ou un poteau avec les genoux légèrement fléchis. Soufflez et amener votre nombril au maximum vers le haut et l'arrière de votre corps. Relâchez sur l'inspiration et répétez le mouvement.",
                                        "Mettez vous debout en fente avant, fléchissez votre jambe avant en gardant le dos droit, soufflez en rentrant le ventre tout en revenant jambe tendue. Répétez le mouvement et alternez de membre entre chaque série.",
                                        "Mettez vous assis le dos bien droit. Soufflez en rentrant le ventre et amenez votre nombril vers le haut et l'arrière. Relâchez en inspirant et répétez le mouvement.",
                                        "Mettez vous assis le dos bien droit avec les bras appuyés en avant. Soufflez en rentrant le ventre tout en décollant vos pieds du sol. Reposez vos pieds en inspirant et répétez le mouvement.",
                                        "Mettez vous assis le dos bien droit avec la main droite sur votre genou gauche. Expirez en rentrant le ventre et résistez à la montée de votre genou gauche. Relâchez en inspirant et répétez le mouvement. Changer de main et de genou après chaque série.",
                                        "Asseyez vous confortablement avec vos bras en appui sur le côté de votre chaise. Soufflez profondément en rentrant votre ventre et en décollant vos fesse de la chaise en tendant vos bras.",
                                        "Penchez-vous en avant à angle droit en prenant appui sur une chaise ou une table. "
                                                        +
                                                        " Soufflez profondément en rentrant le ventre au maximum tout en gardant votre dos droit. Inspirez et relâchez votre ventre puis recommencez.",
                                        "Mettez vous debout bien droit, menton en double menton, les épaules en arrière. Descendez sur vos jambes en inspirant jusqu’à ce que vos fesses soient au niveau de vos genou. Remontez en expirant en rentrant au maximum votre ventre.");

        HashMap<String, ExerciseType> exerciseTypes = new HashMap<>();

        // Counts from 1 so that i is the exercise number itself. Example: i = 3 gives title
        // "GAINAGE POST UNILAT", key "EX3", female video "videos/exercises/FEX/FEX3.mp4" and male
        // image "images/exercises/HEX/HEX3.jpeg".
        for (int i = 1; i <= names.size(); i++) {
            ExerciseType etype = new ExerciseType();
            etype.setTitle(names.get(i - 1));
            etype.setDescription(descriptions.get(i - 1));
            // Female media live under the FEX folders and male media under HEX, with the same
            // number in both file names.
            etype.setVideoFemale("videos/exercises/FEX/FEX" + i + ".mp4");
            etype.setVideoMale("videos/exercises/HEX/HEX" + i + ".mp4");
            etype.setImageFemale("images/exercises/FEX/FEX" + i + ".jpeg");
            etype.setImageMale("images/exercises/HEX/HEX" + i + ".jpeg");
            // These are the keys addSessions builds from its exercise argument, so schedule entry
            // "13" resolves to "EX13" and "8" to "EX8".
            exerciseTypes.put("EX" + i, etype);
        }

        // Special cases
        ExerciseType etype = new ExerciseType();
        // This variant reuses the media numbered 11 but has its own title and an empty
        // description.
        etype.setTitle("DEBOUT GAINAGE ANT");
        etype.setDescription("");
        // The literal 11 is joined into the path, giving "videos/exercises/FEX/FEX11.mp4", the
        // same file as loop entry "EX11".
        etype.setVideoFemale("videos/exercises/FEX/FEX" + 11 + ".mp4");
        etype.setVideoMale("videos/exercises/HEX/HEX" + 11 + ".mp4");
        etype.setImageFemale("images/exercises/FEX/FEX" + 11 + ".jpeg");
        etype.setImageMale("images/exercises/HEX/HEX" + 11 + ".jpeg");
        // One object is stored under two keys. "EX11'" is what addSessions produces for the "11'"
        // entries in the schedules, and "EX11_1" holds the same data under another key. Any change
        // made to etype before the write shows up under both.
        exerciseTypes.put("EX11_1", etype);
        exerciseTypes.put("EX11'", etype);

        // A new object is needed here: calling the setters on the previous etype would also change
        // both "EX11" variant entries already in the map.
        etype = new ExerciseType();
        etype.setTitle("ASSIS MB >");
        etype.setDescription(
                        "Mettez vous assis le dos bien droit avec les bras appuyés en avant. Soufflez en rentrant le ventre tout en poussant vos bras vers le sol. Relâchez en inspirant et répétez le mouvement.");
        etype.setVideoFemale("videos/exercises/FEX/FEX" + 13 + ".mp4");
        etype.setVideoMale("videos/exercises/HEX/HEX" + 13 + ".mp4");
        etype.setImageFemale("images/exercises/FEX/FEX" + 13 + ".jpeg");
        etype.setImageMale("images/exercises/HEX/HEX" + 13 + ".jpeg");
        // Same pattern with the media numbered 13. The "13'" calls in the "DOS" schedules resolve
        // to "EX13'".
        exerciseTypes.put("EX13_1", etype);
        exerciseTypes.put("EX13'", etype);

        // Perineum exercises
        names = Arrays.asList("PERINEE ALLONGEE", "PERINEE ASSIS", "PERINEE DEBOUT", "PERINEE DEBOUT PENCHE ",
                        "PERINEE GAINAGE ANT", "PERINEE SQUAT");

        // These entries are indexed by hand below, from 0 to 5, each paired with the name at the
        // same index.
        descriptions = Arrays.asList(
                        "Serrez votre périnée, soufflez en remontant votre nombril et votre périnée vers le haut et l'arrière de votre corps tout en retroversant votre bassin.",
                        "Redressez vous au maximum en eloignant au maximum votre tête de votre bassin. Serrez votre périnée, soufflez en remontant votre nombril et votre périnée vers le haut et l'arrière de votre corps tout en retroversant votre bassin.",
                        "Redressez vous au maximum en eloignant au maximum votre tête de votre bassin. Serrez votre périnée, soufflez en remontant votre nombril et votre périnée vers le haut et l'arrière de votre corps tout en retroversant votre bassin.",
                        "Maintenez votre dos le plus droit possible.Serrez votre périnée, soufflez en remontant votre nombril et votre périnée vers le haut et l'arrière de votre corps.",
                        "Maintenez votre dos le plus droit possible.Serrez votre périnée, soufflez en remontant votre nombril et votre périnée vers le haut et l'arrière de votre corps.",
                        "Inspirez en pliant vos jambes, serrez votre périnée, soufflez en remontant votre nombril et votre périnée en tendant vos jambes");

        // Perineum keys are "P-EX" plus the number in the media file name, not the list position:
        // index 0 becomes "P-EX1", index 1 "P-EX13", index 2 "P-EX12", and so on. These numbers
        // are exactly the exercise values that generatePerineumProgramSessions passes to
        // addPerineumSessions.
        ExerciseType etype2 = new ExerciseType();
        etype2.setTitle(names.get(0));
        etype2.setDescription(descriptions.get(0));
        // The female and male fields point at the same FEX file, so a perineum exercise has one
        // video and one image whichever variant is read.
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX1.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX1.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX1.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX1.jpeg");
        exerciseTypes.put("P-EX1", etype2);

        etype2 = new ExerciseType();
        etype2.setTitle(names.get(1));
        etype2.setDescription(descriptions.get(1));
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX13.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX13.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX13.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX13.jpeg");
        exerciseTypes.put("P-EX13", etype2);

        etype2 = new ExerciseType();
        etype2.setTitle(names.get(2));
        etype2.setDescription(descriptions.get(2));
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX12.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX12.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX12.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX12.jpeg");
        exerciseTypes.put("P-EX12", etype2);

        etype2 = new ExerciseType();
        etype2.setTitle(names.get(3));
        etype2.setDescription(descriptions.get(3));
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX17.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX17.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX17.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX17.jpeg");
        exerciseTypes.put("P-EX17", etype2);

        etype2 = new ExerciseType();
        etype2.setTitle(names.get(4));
        etype2.setDescription(descriptions.get(4));
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX11.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX11.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX11.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX11.jpeg");
        exerciseTypes.put("P-EX11", etype2);

        etype2 = new ExerciseType();
        etype2.setTitle(names.get(5));
        etype2.setDescription(descriptions.get(5));
        etype2.setVideoFemale("videos/exercises/FEX/P-FEX18.mp4");
        etype2.setVideoMale("videos/exercises/FEX/P-FEX18.mp4");
        etype2.setImageFemale("images/exercises/FEX/P-FEX18.jpeg");
        etype2.setImageMale("images/exercises/FEX/P-FEX18.jpeg");
        exerciseTypes.put("P-EX18", etype2);

        // One write carries all 28 entries: 18 from the loop, four variant keys and six perineum
        // exercises.
        FirebaseUtils.getExerciseTypesReference().setValue(exerciseTypes);
    }

    /** 
     * Generate the sessions of the plan templates
     * (3 levels for each of the cosmetic and back programs)
     */
    public static void generateProgramSessions() {

        // Each key is a template_key used by generateTemplates: "0_EST_F", "1_EST_M" and "2_EST_E"
        // back the cosmetic programs at levels 1, 2 and 3, and the three DOS keys back the back
        // programs at the same levels.
        Map<String, List<Session>> sessions = new HashMap<>();

        // The list is put into the map before it is filled; the map holds the same list object, so
        // the sessions added below are what setValue writes.
        List<Session> s = new ArrayList<>();
        sessions.put("0_EST_F", s);
        // Arguments are the exercise number, sessions to add, series per session, repetitions,
        // expiration time, mouth piece and switchable flag. Example: on the empty list this adds
        // "Jour 1" and "Jour 2", each with five series of 5 repetitions of "EX13" at expiration
        // time 7.
        addSessions(s, "13", 2, 5, 5, 7, 1, 0);
        addSessions(s, "11", 1, 5, 5, 7, 1, 0);
        addSessions(s, "13", 1, 5, 6, 7, 1, 0);
        addSessions(s, "11", 1, 5, 6, 7, 1, 0);
        addSessions(s, "13", 1, 6, 7, 7, 1, 0);
        addSessions(s, "11", 1, 6, 7, 7, 1, 0);
        // "11'" becomes key "EX11'", the variant entry made in generateExerciseTypes, not the loop
        // entry "EX11".
        addSessions(s, "11'", 1, 4, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11", 1, 5, 7, 7, 2, 0);

        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11", 1, 5, 7, 7, 2, 0);
        // The call that closes each later block passes switchable 1, and every other call passes
        // 0, so only the last session of those blocks is flagged.
        addSessions(s, "8", 1, 5, 7, 7, 2, 1);

        addSessions(s, "14", 1, 4, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "14", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "4", 1, 5, 6, 7, 2, 1);

        addSessions(s, "16", 1, 4, 6, 7, 2, 0);
        addSessions(s, "14", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "16", 1, 5, 6, 7, 2, 0);
        addSessions(s, "14", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "5", 1, 4, 5, 7, 2, 1);

        addSessions(s, "17", 1, 4, 5, 7, 2, 0);
        addSessions(s, "16", 1, 5, 7, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 7, 2, 0);
        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "16", 1, 5, 7, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 7, 2, 0);
        addSessions(s, "6", 1, 4, 5, 7, 2, 1);

        addSessions(s, "18", 1, 4, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "16", 1, 5, 7, 7, 2, 0);
        addSessions(s, "18", 1, 5, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "16", 1, 5, 7, 7, 2, 0);
        addSessions(s, "7", 1, 5, 7, 7, 2, 1);

        addSessions(s, "12", 1, 4, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 7, 2, 0);
        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 7, 2, 0);

        // s now points to a fresh list, so day numbering restarts at "Jour 1". The previous list
        // stays in the map under "0_EST_F" with 48 sessions: 10 + 4 + 4 × 7 + 6.
        s = new ArrayList<>();
        sessions.put("1_EST_M", s);
        // Same block layout as "0_EST_F", so also 48 sessions, with some repetition and expiration
        // values raised.
        addSessions(s, "13", 2, 5, 6, 7, 1, 0);
        addSessions(s, "11", 1, 5, 6, 7, 1, 0);
        addSessions(s, "13", 1, 5, 7, 7, 1, 0);
        addSessions(s, "11", 1, 5, 7, 7, 1, 0);
        addSessions(s, "13", 1, 5, 7, 10, 1, 0);
        addSessions(s, "11", 1, 5, 7, 10, 1, 0);
        addSessions(s, "11'", 1, 4, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "11", 1, 5, 7, 10, 2, 0);

        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "11", 1, 5, 7, 10, 2, 0);
        addSessions(s, "8", 1, 5, 7, 10, 2, 1);

        addSessions(s, "14", 1, 4, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "14", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "4", 1, 5, 7, 10, 2, 1);


        addSessions(s, "16", 1, 4, 6, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "16", 1, 5, 6, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "5", 1, 4, 5, 7, 2, 1);

        addSessions(s, "17", 1, 4, 5, 7, 2, 0);
        addSessions(s, "16", 1, 5, 8, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 10, 2, 0);
        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "16", 1, 5, 8, 7, 2, 0);
        addSessions(s, "14", 1, 5, 7, 10, 2, 0);
        addSessions(s, "6", 1, 4, 5, 10, 2, 1);

        addSessions(s, "18", 1, 4, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "16", 1, 5, 8, 10, 2, 0);
        addSessions(s, "18", 1, 5, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 6, 2, 0);
        addSessions(s, "16", 1, 5, 8, 10, 2, 0);
        addSessions(s, "7", 1, 5, 7, 10, 2, 1);

        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 10, 2, 0);
        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 10, 2, 0);

        s = new ArrayList<>();
        sessions.put("2_EST_E", s);
        // Same 48-session layout again, with series counts raised to 6 in most calls.
        addSessions(s, "13", 2, 6, 7, 7, 1, 0);
        addSessions(s, "11", 1, 6, 7, 7, 1, 0);
        addSessions(s, "13", 1, 6, 8, 7, 1, 0);
        addSessions(s, "11", 1, 6, 8, 7, 1, 0);
        addSessions(s, "13", 1, 6, 8, 10, 1, 0);
        addSessions(s, "11", 1, 6, 8, 10, 1, 0);
        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "11", 1, 6, 7, 10, 2, 0);

        addSessions(s, "11'", 1, 6, 5, 10, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "11", 1, 6, 7, 10, 2, 0);
        addSessions(s, "8", 1, 6, 7, 10, 2, 1);

        addSessions(s, "14", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 6, 6, 10, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "14", 1, 6, 6, 10, 2, 0);
        addSessions(s, "11'", 1, 6, 6, 10, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "4", 1, 6, 7, 10, 2, 1);

        addSessions(s, "16", 1, 5, 6, 7, 2, 0);
        addSessions(s, "14", 1, 6, 6, 10, 2, 0);
        addSessions(s, "11'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "16", 1, 6, 6, 10, 2, 0);
        addSessions(s, "14", 1, 6, 7, 10, 2, 0);
        addSessions(s, "11'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "5", 1, 5, 6, 7, 2, 1);

        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "16", 1, 6, 7, 10, 2, 0);
        addSessions(s, "14", 1, 6, 7, 10, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        addSessions(s, "16", 1, 6, 7, 10, 2, 0);
        addSessions(s, "14", 1, 6, 7, 10, 2, 0);
        addSessions(s, "6", 1, 5, 6, 10, 2, 1);

        addSessions(s, "18", 1, 4, 5, 7, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        addSessions(s, "16", 1, 6, 7, 10, 2, 0);
        addSessions(s, "18", 1, 6, 7, 10, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        addSessions(s, "16", 1, 6, 7, 10, 2, 0);
        addSessions(s, "7", 1, 5, 7, 10, 2, 1);

        addSessions(s, "12", 1, 4, 5, 7, 2, 0);
        addSessions(s, "18", 1, 6, 7, 10, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        addSessions(s, "12", 1, 6, 7, 10, 2, 0);
        addSessions(s, "18", 1, 6, 7, 10, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);

        s = new ArrayList<>();
        sessions.put("0_DOS_F", s);
        // The DOS schedules keep the 48-session layout but use "13'" and exercises 2, 15 and 3 in
        // place of some of the cosmetic ones.
        addSessions(s, "13", 2, 5, 5, 7, 1, 0);
        addSessions(s, "11", 1, 5, 5, 7, 1, 0);
        addSessions(s, "13", 1, 5, 6, 7, 1, 0);
        addSessions(s, "11", 1, 5, 6, 7, 1, 0);
        addSessions(s, "13", 1, 6, 7, 7, 1, 0);
        addSessions(s, "11", 1, 6, 7, 7, 1, 0);
        addSessions(s, "11'", 1, 4, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11", 1, 5, 7, 7, 2, 0);

        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11", 1, 5, 7, 7, 2, 0);
        addSessions(s, "2", 1, 5, 6, 7, 2, 1);

        // "13'" is turned into key "EX13'" by addSessions, the variant titled "ASSIS MB >" in
        // generateExerciseTypes.
        addSessions(s, "13'", 1, 4, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 7, 2, 0);
        addSessions(s, "8", 1, 5, 7, 7, 2, 1);


        addSessions(s, "15", 1, 4, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "15", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "4", 1, 5, 7, 7, 2, 1);

        addSessions(s, "17", 1, 4, 5, 7, 2, 0);
        addSessions(s, "15", 1, 5, 7, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "15", 1, 5, 7, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "3", 1, 4, 5, 7, 2, 1);

        addSessions(s, "18", 1, 4, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "15", 1, 5, 7, 7, 2, 0);
        addSessions(s, "18", 1, 5, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "15", 1, 5, 7, 7, 2, 0);
        addSessions(s, "5", 1, 4, 5, 7, 2, 1);

        addSessions(s, "12", 1, 4, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 7, 2, 0);
        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 7, 2, 0);

        s = new ArrayList<>();
        sessions.put("1_DOS_M", s);
        addSessions(s, "13", 2, 5, 6, 7, 1, 0);
        addSessions(s, "11", 1, 5, 6, 7, 1, 0);
        addSessions(s, "13", 1, 5, 7, 7, 1, 0);
        addSessions(s, "11", 1, 5, 7, 7, 1, 0);
        addSessions(s, "13", 1, 5, 7, 10, 1, 0);
        addSessions(s, "11", 1, 5, 7, 10, 1, 0);
        addSessions(s, "11'", 1, 4, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "11", 1, 5, 7, 10, 2, 0);

        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "11", 1, 5, 7, 10, 2, 0);
        addSessions(s, "2", 1, 5, 7, 10, 2, 1);

        addSessions(s, "13'", 1, 4, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "13'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13", 1, 5, 7, 10, 2, 0);
        addSessions(s, "8", 1, 5, 7, 10, 2, 1);

        addSessions(s, "15", 1, 4, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "15", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "4", 1, 5, 7, 10, 2, 1);

        addSessions(s, "17", 1, 4, 5, 7, 2, 0);
        addSessions(s, "15", 1, 5, 8, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "15", 1, 5, 8, 7, 2, 0);
        addSessions(s, "13'", 1, 5, 7, 10, 2, 0);
        addSessions(s, "3", 1, 4, 5, 10, 2, 1);

        addSessions(s, "18", 1, 4, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 7, 2, 0);
        addSessions(s, "15", 1, 5, 8, 10, 2, 0);
        addSessions(s, "18", 1, 5, 5, 7, 2, 0);
        addSessions(s, "17", 1, 5, 6, 6, 2, 0);
        addSessions(s, "15", 1, 5, 8, 10, 2, 0);
        addSessions(s, "5", 1, 4, 5, 7, 2, 1);

        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 10, 2, 0);
        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 5, 6, 7, 2, 0);
        addSessions(s, "17", 1, 5, 7, 10, 2, 0);

        s = new ArrayList<>();
        sessions.put("2_DOS_E", s);
        addSessions(s, "13", 2, 6, 7, 7, 1, 0);
        addSessions(s, "11", 1, 6, 7, 7, 1, 0);
        addSessions(s, "13", 1, 6, 8, 7, 1, 0);
        addSessions(s, "11", 1, 6, 8, 7, 1, 0);
        addSessions(s, "13", 1, 6, 8, 10, 1, 0);
        addSessions(s, "11", 1, 6, 8, 10, 1, 0);
        addSessions(s, "11'", 1, 5, 5, 7, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "11", 1, 6, 7, 10, 2, 0);

        addSessions(s, "11'", 1, 6, 5, 7, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "11", 1, 6, 7, 10, 2, 0);
        addSessions(s, "2", 1, 6, 7, 10, 2, 1);

        addSessions(s, "13'", 1, 5, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 6, 6, 7, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "13'", 1, 6, 6, 7, 2, 0);
        addSessions(s, "11'", 1, 6, 6, 7, 2, 0);
        addSessions(s, "13", 1, 6, 7, 10, 2, 0);
        addSessions(s, "8", 1, 6, 7, 10, 2, 1);

        addSessions(s, "15", 1, 5, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 6, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "15", 1, 6, 6, 7, 2, 0);
        addSessions(s, "13'", 1, 6, 7, 7, 2, 0);
        addSessions(s, "11'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "4", 1, 6, 7, 10, 2, 1);

        addSessions(s, "17", 1, 5, 5, 7, 2, 0);
        addSessions(s, "15", 1, 6, 8, 7, 2, 0);
        addSessions(s, "13'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "17", 1, 6, 5, 7, 2, 0);
        addSessions(s, "15", 1, 6, 8, 7, 2, 0);
        addSessions(s, "13'", 1, 6, 7, 10, 2, 0);
        addSessions(s, "3", 1, 5, 5, 10, 2, 1);

        addSessions(s, "18", 1, 5, 5, 7, 2, 0);
        addSessions(s, "17", 1, 6, 6, 7, 2, 0);
        addSessions(s, "15", 1, 6, 8, 10, 2, 0);
        addSessions(s, "18", 1, 6, 5, 7, 2, 0);
        addSessions(s, "17", 1, 6, 6, 6, 2, 0);
        addSessions(s, "15", 1, 6, 8, 10, 2, 0);
        addSessions(s, "5", 1, 4, 6, 7, 2, 1);

        addSessions(s, "12", 1, 6, 5, 7, 2, 0);
        addSessions(s, "18", 1, 6, 6, 7, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        addSessions(s, "12", 1, 8, 5, 7, 2, 0);
        addSessions(s, "18", 1, 6, 6, 7, 2, 0);
        addSessions(s, "17", 1, 6, 7, 10, 2, 0);
        // Writes the whole map at the program-sessions reference, which is also the parent of the
        // "1_PER_M" entry that generatePerineumProgramSessions writes through child().
        FirebaseUtils.getProgramSessionsReference().setValue(sessions);
    }

    /** 
     * Generate the sessions of the plan template used by the perineum program
     */
    public static void generatePerineumProgramSessions() {
        // Six groups of five calls, one group for each perineum exercise number (1, 13, 12, 17,
        // 11, 18). Each group adds 2 + 1 + 2 + 1 + 1 = 7 sessions, for 42 in all, which is the
        // sessionsCount set in generatePerineumTemplates.
        List<Session> s = new ArrayList<>();
        // Example: on the empty list this adds "Jour 1" and "Jour 2", each with five series of 6
        // repetitions of "P-EX1" at expiration time 4 and mouth piece 1.
        addPerineumSessions(s, "1", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "1", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "1", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "1", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "1", 1, 6, 7, 6, 1, 0);

        // Numbering continues from the list size, so this group starts at "Jour 8".
        addPerineumSessions(s, "13", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "13", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "13", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "13", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "13", 1, 6, 7, 6, 1, 0);

        addPerineumSessions(s, "12", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "12", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "12", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "12", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "12", 1, 6, 7, 6, 1, 0);

        addPerineumSessions(s, "17", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "17", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "17", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "17", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "17", 1, 6, 7, 6, 1, 0);

        addPerineumSessions(s, "11", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "11", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "11", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "11", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "11", 1, 6, 7, 6, 1, 0);

        addPerineumSessions(s, "18", 2, 5, 6, 4, 1, 0);
        addPerineumSessions(s, "18", 1, 5, 6, 5, 1, 0);
        addPerineumSessions(s, "18", 2, 5, 7, 5, 1, 0);
        addPerineumSessions(s, "18", 1, 5, 7, 6, 1, 0);
        addPerineumSessions(s, "18", 1, 6, 7, 6, 1, 0);

        // Only the "1_PER_M" child is written; that key is the template_key of all three programs
        // in generatePerineumTemplates.
        FirebaseUtils.getProgramSessionsReference().child("1_PER_M").setValue(s);
    }

    /**
     * Generate the plan templates of the cosmetic and back program types
     */
    public static void generateTemplates() {
        Timber.d("generate templates");
        // Keys "1" to "3" line up with levels 1 to 3, and each template_key names a schedule
        // written by generateProgramSessions.
        Map<String, Program> programs = new HashMap<>();
        Program p = new Program();
        programs.put("1", p);
        p.setTitle("Esthétique");
        p.setImage("images/program_type_cosmetic.png");
        p.setTemplate_key("0_EST_F");
        // 48 is typed here, not taken from the schedule, so it has to change by hand whenever
        // "0_EST_F" gains or loses sessions.
        p.setSessionsCount(48);
        p.setLevel(1);
        // "PType 1" is the program-type key from generateProgramTypes, and the same string selects
        // the templates reference below.
        p.setType("PType 1");
        p
                        .setDescription(
                                        "Les abdominaux transverses sont des muscles expiratoires.\nEn travaillant expiration contre résistance, les transverses se contractent et à force de répétition se renforcent.");

        Program p1 = new Program();
        programs.put("2", p1);
        p1.setTitle("Esthétique");
        p1.setImage("images/program_type_cosmetic.png");
        p1.setTemplate_key("1_EST_M");
        p1.setSessionsCount(48);
        p1.setLevel(2);
        p1.setType("PType 1");
        p1
                        .setDescription(
                                        "Les abdominaux transverses sont des muscles expiratoires.\nEn travaillant expiration contre résistance, les transverses se contractent et à force de répétition se renforcent.");

        Program p2 = new Program();
        programs.put("3", p2);
        p2.setTitle("Esthétique");
        p2.setImage("images/program_type_cosmetic.png");
        p2.setTemplate_key("2_EST_E");
        p2.setSessionsCount(48);
        p2.setLevel(3);
        p2.setType("PType 1");
        p2
                        .setDescription(
                                        "Les abdominaux transverses sont des muscles expiratoires.\nEn travaillant expiration contre résistance, les transverses se contractent et à force de répétition se renforcent.");

        // The cosmetic programs are written under their own type's templates reference before the
        // back programs are built.
        FirebaseUtils.getTemplatesReference("PType 1").setValue(programs);

        // A fresh map keeps the three back programs apart from the cosmetic map already passed to
        // setValue.
        programs = new HashMap<>();
        p = new Program();
        programs.put("1", p);
        p.setTitle("Dos");
        p.setImage("images/program_type_stance.png");
        // Level 1 of the back program uses schedule "0_DOS_F"; levels 2 and 3 below use "1_DOS_M"
        // and "2_DOS_E".
        p.setTemplate_key("0_DOS_F");
        p.setSessionsCount(48);
        p.setLevel(1);
        p.setType("PType 2");
        p
                        .setDescription(
                                        "Blo permet de soulager les douleurs dorsales en musclant votre ceinture abdominale.\nUne méthode douce et naturelle qui vous apportera renforcement, relaxation et bien-être.");

        p1 = new Program();
        programs.put("2", p1);
        p1.setTitle("Dos");
        p1.setImage("images/program_type_stance.png");
        p1.setTemplate_key("1_DOS_M");
        p1.setSessionsCount(48);
        p1.setLevel(2);
        p1.setType("PType 2");
        p1
                        .setDescription(
                                        "Blo permet de soulager les douleurs dorsales en musclant votre ceinture abdominale.\nUne méthode douce et naturelle qui vous apportera renforcement, relaxation et bien-être.");

        p2 = new Program();
        programs.put("3", p2);
        p2.setTitle("Dos");
        p2.setImage("images/program_type_stance.png");
        p2.setTemplate_key("2_DOS_E");
        p2.setSessionsCount(48);
        p2.setLevel(3);
        p2.setType("PType 2");
        p2
                        .setDescription(
                                        "Blo permet de soulager les douleurs dorsales en musclant votre ceinture abdominale.\nUne méthode douce et naturelle qui vous apportera renforcement, relaxation et bien-être.");
        // The back programs go to the "PType 2" templates reference, separate from the cosmetic
        // ones.
        FirebaseUtils.getTemplatesReference("PType 2").setValue(programs);
    }

    /**
     * Generate the perineum plan templates
     */
    public static void generatePerineumTemplates() {
        Timber.d("generate perineum templates");
        // Three entries keyed "1" to "3", yet all carry level 2 and the same schedule "1_PER_M",
        // matching the single level 2 set by generatePerineumProgramType.
        Map<String, Program> programs = new HashMap<>();
        Program p = new Program();
        programs.put("1", p);
        p.setTitle("Périnée");
        p.setImage("images/program_type_perineum.png"); 
        p.setTemplate_key("1_PER_M");
        // 42 matches the 6 × 7 sessions built by generatePerineumProgramSessions and has to be
        // kept in step by hand.
        p.setSessionsCount(42);
        p.setLevel(2);
        p.setType("PType 3");
        p
                        .setDescription(
                                        "Ce programme, destiné à l’entraînement quotidien de l’ensemble «\u00a0abdos- périnée\u00a0», est à débuter APRES la rééducation avec la sage femme ou le kinésithérapeute.");

        Program p1 = new Program();
        programs.put("2", p1);
        p1.setTitle("Périnée");
        p1.setImage("images/program_type_perineum.png"); 
        p1.setTemplate_key("1_PER_M");
        p1.setSessionsCount(42);
        p1.setLevel(2);
        p1.setType("PType 3");
        p1
                        .setDescription(
                                        "Ce programme, destiné à l’entraînement quotidien de l’ensemble «\u00a0abdos- périnée\u00a0», est à débuter APRES la rééducation avec la sage femme ou le kinésithérapeute.");

        Program p2 = new Program();
        programs.put("3", p2);
        p2.setTitle("Périnée");
        p2.setImage("images/program_type_perineum.png");
        p2.setTemplate_key("1_PER_M");
        p2.setSessionsCount(42);
        p2.setLevel(2);
        p2.setType("PType 3");
        p2
                        .setDescription(
                                        "Ce programme, destiné à l’entraînement quotidien de l’ensemble «\u00a0abdos- périnée\u00a0», est à débuter APRES la rééducation avec la sage femme ou le kinésithérapeute.");

        // Written under the "PType 3" templates reference, the key of the perineum program type.
        FirebaseUtils.getTemplatesReference("PType 3").setValue(programs);
    }

    /**
     * Same as addSessions except that exercise keys get the "P-EX" prefix, so they point at the
     * perineum entries of generateExerciseTypes.
     */
    private static void addPerineumSessions(List<Session> s, String exercise, int nbSession, int nbSeries,
                    int nbRepetitions,
                    int duration, int mouthPiece, int switchable) {
        // Day numbers continue from the list's current size, so successive calls on one list give
        // "Jour 1", "Jour 2" and so on without gaps, provided the list is filled only by these
        // helpers.
        int numSession = s.size() + 1;
        // An nbSession of 0 or less adds nothing and leaves the list and its numbering unchanged.
        for (int i = 0; i < nbSession; i++) {
            Session session = new Session();
            String sessionName = "Jour " + numSession;
            session.setName(sessionName);
            s.add(session);
            for (int j = 1; j <= nbSeries; j++) {
                String seriesName = "Série " + j;
                Series series = new Series();
                series.setName(seriesName);
                // Appends to the list returned by getSeries, so that list must already exist and
                // accept additions. The series is added before its fields are set, which works
                // because the setters act on the same object.
                session.getSeries().add(series);
                series.setRepetitions(nbRepetitions);
                series.setExpiration_time(duration);
                series.setExerciseType("P-EX" + exercise);
                series.setMouth_piece(mouthPiece);
                // Rest time is fixed at 30 for every series; callers have no argument to change
                // it.
                series.setRest_time(30);
                // Set on the session once per series pass, always with the same value.
                session.setSwitchable(switchable);
            }
            numSession++;
        }
    }

    /**
     * Appends nbSession consecutive sessions, each made of nbSeries identical series, to s. The
     * exercise string becomes key "EX" + exercise, so "11'" becomes "EX11'".
     */
    private static void addSessions(List<Session> s, String exercise, int nbSession, int nbSeries, int nbRepetitions,
                    int duration, int mouthPiece, int switchable) {
        // Example: if s already holds 10 sessions, this call's first session is named "Jour 11".
        int numSession = s.size() + 1;
        for (int i = 0; i < nbSession; i++) {
            Session session = new Session();
            String sessionName = "Jour " + numSession;
            session.setName(sessionName);
            s.add(session);
            // Series are named "Série 1" to "Série " + nbSeries and start again at 1 in every
            // session.
            for (int j = 1; j <= nbSeries; j++) {
                String seriesName = "Série " + j;
                Series series = new Series();
                series.setName(seriesName);
                session.getSeries().add(series);
                series.setRepetitions(nbRepetitions);
                series.setExpiration_time(duration);
                // The key is not checked against the exercise types, so a number with no matching
                // "EX" entry is still written.
                series.setExerciseType("EX" + exercise);
                series.setMouth_piece(mouthPiece);
                series.setRest_time(30);
                session.setSwitchable(switchable);
            }
            // Advances the day number for the next session this call adds; the next call
            // recomputes it from s.size().
            numSession++;
        }
    }

}
