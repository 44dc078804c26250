/*
 * Builds Firebase Realtime Database and Storage references that match the app's data layout. The
 * storage root comes from the default app's bucket, which is cached in a static field on the first
 * call. Shared nodes sit at the database root, and some of their names come from BuildConfig
 * constants. Per-user nodes sit under users/<uid>, split into profile, details,
 * unlocked_exercises, programsV2 and sessionsV2. Keyed overloads add child keys to their
 * parameterless versions. Per-user methods dereference getCurrentUser directly, so calling them
 * before sign-in throws a NullPointerException.
 */
package com.jalrotor.android.blo.util;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.jalrotor.android.blo.BuildConfig;

public class FirebaseUtils {

    /**
     * Static cache of the storage bucket name, shared by all callers in the process.
     */
    private static String bucketName;

    public static StorageReference getStorageReference(){
        // The options lookup runs only while the field is still null.
        if(bucketName == null) {
            FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
            bucketName = opts.getStorageBucket();
        }
        FirebaseStorage storage = FirebaseStorage.getInstance();
        return storage.getReferenceFromUrl("gs://" + bucketName);
    }

    public static DatabaseReference getDailyMessagesReference(){
        return FirebaseDatabase.getInstance().getReference().child("daily_messages");
    }

    public static DatabaseReference getProgramTypesReference(){
        // The node name is set at build time through BuildConfig, not written here as a literal.
        return FirebaseDatabase.getInstance().getReference().child(BuildConfig.TYPES);
    }

    public static DatabaseReference getRelaxTypesReference(){
        return FirebaseDatabase.getInstance().getReference().child("relax_types");
    }

    public static DatabaseReference getExerciseTypesReference(){
        return FirebaseDatabase.getInstance().getReference().child("exercise_types");
    }

    public static DatabaseReference getExerciseTypeReference(String exerciseTypeKey){
        // Gives exercise_types/<exerciseTypeKey>.
        return getExerciseTypesReference().child(exerciseTypeKey);
    }

    public static DatabaseReference getTemplatesReference() {
        return FirebaseDatabase.getInstance().getReference().child(BuildConfig.TEMPLATES);
    }

    public static DatabaseReference getTemplatesReference(String programType) {
        // Adds the program type under the templates node whose name comes from BuildConfig.
        return getTemplatesReference().child(programType);
    }

    public static DatabaseReference getProgramSessionsReference() {
        return FirebaseDatabase.getInstance().getReference().child(BuildConfig.SESSIONS);
    }

    public static DatabaseReference getProgramSessionsReference(String programKey) {
        return getProgramSessionsReference().child(programKey);
    }

    public static DatabaseReference getUserProfileReference(){
        // Path is users/<uid>/profile; the uid belongs to the currently signed-in user.
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("profile");
    }

    public static DatabaseReference getNicknameReference(){
        return FirebaseUtils.getUserProfileReference()
                .child("user_pseudo");
    }

    public static DatabaseReference getEmailReference(){
        return FirebaseUtils.getUserProfileReference()
                .child("user_email");
    }

    /**
     * The stored field is user_gender, whatever the method name suggests.
     */
    public static DatabaseReference getMaleReference(){
        return FirebaseUtils.getUserProfileReference()
                .child("user_gender");
    }

    public static DatabaseReference getUserDetailsReference(){
        // Sibling of profile, under the same users/<uid> node.
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("details");
    }

    public static DatabaseReference getUserScoreReference(){
        return FirebaseUtils.getUserDetailsReference()
                .child("score");
    }

    public static DatabaseReference getUserTokensReference(){
        return FirebaseUtils.getUserDetailsReference()
                .child("tokens");
    }

    public static DatabaseReference getCurrentProgramReference(){
        // The details child that holds the current program key is current_program_keyV2.
        return FirebaseUtils.getUserDetailsReference()
                .child("current_program_keyV2");
    }

    /**
     * Sits directly under users/<uid>, not inside profile or details.
     */
    public static DatabaseReference getUnlockedExercises(){
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("unlocked_exercises");
    }

    public static DatabaseReference getUserProgramsReference(){
        // Programs live under programsV2, and each one is reached by adding its key.
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("programsV2");
    }

    public static DatabaseReference getUserProgramReference(String programKey){
        return getUserProgramsReference().child(programKey);
    }

    public static DatabaseReference getUserProgramSessionsReference(){
        // Sessions are grouped first by program key and then by session key under sessionsV2.
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("sessionsV2");
    }

    public static DatabaseReference getUserProgramSessionsReference(String programKey){
        return getUserProgramSessionsReference().child(programKey);
    }

    public static DatabaseReference getUserProgramSessionReference(String programKey, String sessionKey){
        // For example ("p1", "s3") gives users/<uid>/sessionsV2/p1/s3, the same as
        // getUserProgramSessionsReference("p1").child("s3").
        return getUserProgramSessionsReference().child(programKey).child(sessionKey);
    }
}
