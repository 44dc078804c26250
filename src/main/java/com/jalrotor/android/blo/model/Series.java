/*
 * Maps one series of a session to and from Firebase under collection_* keys and derives its
 * progress from the list of Exercise entries done so far. Dates are held as Date but stored as
 * epoch-millisecond Longs, and every derived value is marked @Exclude so it is computed, not
 * stored. Step, percent and completion all compare the list size with repetitions, which is stored
 * as collection_type_nb_exercises.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@IgnoreExtraProperties
public class Series {

    private int mouth_piece;
    private int expiration_time;
    private int repetitions;
    private int rest_time;
    private Date started_date;
    private Date completed_date;
    private String exercise_type;
    private int level;
    private String name;

    /**
     * Excluded so the mapper never writes the Date object itself; the Long pair under
     * collection_date_started is the stored form.
     */
    @Exclude
    public Date getStarted_date() {
        return started_date;
    }

    public void setStarted_date(Date started_date) {
        this.started_date = started_date;
    }

    @PropertyName("collection_date_started")
    public Long getDateStarted() {
        // Converts to epoch milliseconds, keeping null for an unset date instead of turning it
        // into 0.
        return started_date == null ? null : started_date.getTime();
    }

    @PropertyName("collection_date_started")
    public void setDateStarted(Long started_date) {
        // The reverse conversion: a stored 0 becomes the epoch instant, and a null value leaves
        // the date null.
        this.started_date = started_date == null ? null : new Date(started_date);
    }

    @Exclude
    public Date getCompleted_date() {
        return completed_date;
    }

    public void setCompleted_date(Date completed_date) {
        this.completed_date = completed_date;
    }

    @PropertyName("collection_date_completed")
    public Long getDateCompleted() {
        return completed_date == null ? null : completed_date.getTime();
    }

    @PropertyName("collection_date_completed")
    public void setDateCompleted(Long completed_date) {
        this.completed_date = completed_date == null ? null : new Date(completed_date);
    }

    @PropertyName("collection_type_label")
    public String getName() {
        return name;
    }

    @PropertyName("collection_type_label")
    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("collection_type_mouthpiece")
    public int getMouth_piece() {
        return mouth_piece;
    }

    @Exclude
    public String getMouthPieceString() {
        // Codes 1, 2 and 3 map to their labels; any other code, including the default 0, gives the
        // empty string, and being excluded, the label is never stored.
        String mouthPiece = "";
        switch (mouth_piece)
        {
            case 1:
                mouthPiece = "3 trous";
                break;
            case 2:
                mouthPiece = "2 trous";
                break;
            case 3:
                mouthPiece = "1 trou";
                break;
        }

        return mouthPiece;
    }

    @PropertyName("collection_type_mouthpiece")
    public void setMouth_piece(int mouth_piece) {
        this.mouth_piece = mouth_piece;
    }

    @PropertyName("collection_type_expiration_time")
    public int getExpiration_time() {
        return expiration_time;
    }

    @PropertyName("collection_type_expiration_time")
    public void setExpiration_time(int expiration_time) {
        this.expiration_time = expiration_time;
    }

    @PropertyName("collection_type_level")
    public int getLevel() {
        return level;
    }

    @PropertyName("collection_type_level")
    public void setLevel(int level) {
        this.level = level;
    }

    @PropertyName("collection_type_exercise_type_id")
    public String getExerciseType() {
        return exercise_type;
    }

    @PropertyName("collection_type_exercise_type_id")
    public void setExerciseType(String exerciseType) {
        this.exercise_type = exerciseType;
    }

    /**
     * Starts empty so a fresh series reports zero progress, but setExercises may still put null
     * here, which is why the derived getters below test for it.
     */
    private List<Exercise> exercises = new ArrayList<>();

    @PropertyName("collection_type_exercises")
    public List<Exercise> getExercises() {
        return exercises;
    }

    @PropertyName("collection_type_exercises")
    public void setExercises(List<Exercise> exercises) {
        this.exercises = exercises;
    }

    @PropertyName("collection_type_nb_exercises")
    public int getRepetitions() {
        return repetitions;
    }

    @PropertyName("collection_type_nb_exercises")
    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
    }

    @PropertyName("collection_type_rest_time")
    public int getRest_time() {
        return rest_time;
    }

    @PropertyName("collection_type_rest_time")
    public void setRest_time(int rest_time) {
        this.rest_time = rest_time;
    }

    @Exclude
    public int getPercentDone() {
        // Done count over planned repetitions as a truncated percentage, e.g. 3 exercises of 4
        // gives 300 / 4 = 75; null or empty gives 0, more exercises than repetitions goes past
        // 100, and repetitions of 0 with exercises present casts an infinite float to
        // Integer.MAX_VALUE.
        return exercises != null && !exercises.isEmpty() ? (int)(exercises.size() * 100f / repetitions) : 0;
    }

    @Exclude
    public int getStep() {
        return exercises == null ? 0 : exercises.size();
    }

    @Exclude
    public boolean isCompleted() {
        // Uses >=, so extra exercises still count as complete and repetitions of 0 is complete
        // even with an empty list; a null list is never complete.
        return exercises != null && exercises.size() >= repetitions;
    }

    /**
     * get score associated to current series depending on exercises done
     */
    @Exclude
    public int getScore() {
        int score = 0;

        if (exercises != null) {
            for (Exercise exercise : exercises)
                score += exercise.getScore();
        }
        return score;
    }
}
