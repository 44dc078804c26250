/*
 * Firebase-mapped record of one exercise result: a score stored as exercise_score and a date
 * stored as epoch milliseconds under exercise_date.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.util.Date;

@IgnoreExtraProperties
public class Exercise {
    private Date date;
    private Integer score;

    @PropertyName("exercise_score")
    public Integer getScore() {
        return score;
    }

    @PropertyName("exercise_score")
    public void setScore(Integer score) {
        this.score = score;
    }

    /**
     * Excluded so the Date object itself is never written; getExerciseDate supplies the stored
     * form, e.g. a Date at 1000 ms is written as 1000 and read back as the same instant.
     */
    @Exclude
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @PropertyName("exercise_date")
    public Long getExerciseDate(){
        return date == null ? null : date.getTime();
    }

    @PropertyName("exercise_date")
    public void setExerciseDate(Long date){
        this.date = date == null ? null : new Date(date);
    }
}
