/*
 * Maps one training session to and from Firebase under session_* keys and sums progress over its
 * ordered list of Series. The switchable flag is stored as 1 or 0 and the dates as
 * epoch-millisecond Longs, while the boolean and Date getters stay out of the mapping. Step, time
 * left, percent and the counts each walk the series in order, reading repetitions and exercises
 * done, and canSwitch allows a swap only before the first series has any exercise.
 */
package com.jalrotor.android.blo.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@IgnoreExtraProperties
public class Session {

    private Date started_date;
    private Date completed_date;
    private List<Series> series;
    private String name;
    private Integer mouth_piece_change;
    private boolean switchable = false;
    /**
     * Number of switches already made; canSwitch refuses once it reaches 6, and this class only
     * reads and writes it through the session_switched pair.
     */
    private int switched = 0;
    private String unlockExercise;

    /**
     * Starts with an empty list so a new session reports no series rather than null; setSeries may
     * still replace it with null, which the derived getters check.
     */
    public Session() {
        series = new ArrayList<>();
    }

    @Exclude
    public boolean isSwitchable() { return switchable; }

    @PropertyName("session_switchable")
    public int getSwitchable() { return this.switchable ? 1 : 0; }

    /**
     * Only 1 reads as true; 0, 2 or any other stored value gives false.
     */
    @PropertyName("session_switchable")
    public void setSwitchable(int switchable) { this.switchable = switchable == 1; }

    @PropertyName("session_switched")
    public int getSwitched() { return this.switched; }

    @PropertyName("session_switched")
    public void setSwitched(int switched) { this.switched = switched; }

    @PropertyName("session_unlock_exercise")
    public String getUnlockExercise() { return unlockExercise; }

    @PropertyName("session_unlock_exercise")
    public void setUnlockExercise(String unlockExercise) { this.unlockExercise = unlockExercise; }

    @PropertyName("session_name")
    public String getName() {
        return name;
    }

    @PropertyName("session_name")
    public void setName(String name) {
        this.name = name;
    }

    @PropertyName("session_collections")
    public List<Series> getSeries() {
        return series;
    }

    @PropertyName("session_collections")
    public void setSeries(List<Series> series) {
        this.series = series;
    }

    @Exclude
    public Date getStarted_date() {
        return started_date;
    }

    public void setStarted_date(Date started_date) {
        this.started_date = started_date;
    }

    @PropertyName("session_date_started")
    public Long getDateStarted() {
        return started_date == null ? null : started_date.getTime();
    }

    @PropertyName("session_date_started")
    public void setDateStarted(Long started_date) {
        this.started_date = started_date == null ? null : new Date(started_date);
    }

    @Exclude
    public Date getCompleted_date() {
        return completed_date;
    }

    public void setCompleted_date(Date completed_date) {
        this.completed_date = completed_date;
    }

    @PropertyName("session_date_completed")
    public Long getDateCompleted() {
        return completed_date == null ? null : completed_date.getTime();
    }

    @PropertyName("session_date_completed")
    public void setDateCompleted(Long completed_date) {
        this.completed_date = completed_date == null ? null : new Date(completed_date);
    }

    @PropertyName("session_mouth_piece_change")
    public Integer getMouth_piece_change() {
        return mouth_piece_change;
    }

    @PropertyName("session_mouth_piece_change")
    public void setMouth_piece_change(Integer mouth_piece_change) {
        this.mouth_piece_change = mouth_piece_change;
    }

    /**
     * Counts leading completed series and stops at the first unfinished one, e.g. completed,
     * unfinished, completed gives 1.
     */
    @Exclude
    public int getStep() {
        if (series == null)
            return 0;
        int nb = 0;
        for(Series serie : series) {
            if (!serie.isCompleted()) {
                break;
            } else
                nb++;
        }
        return nb;
    }

    @Exclude
    public String getTimeLeft() {
        if (series == null)
            return "0";

        int timeLeft  = 0;
        for(Series serie : series) {
            int time = serie.getExpiration_time();
            // Each series adds its expiration time times its remaining repetitions, so a series
            // with more exercises than repetitions lowers the total.
            timeLeft += time * (serie.getRepetitions() - (serie.getExercises() == null ? 0 : serie.getExercises().size()));
        }

        // Divided by 60 and shown with at most one decimal and at least one integer digit, e.g. a
        // total of 90 gives "1.5" and 100 gives "1.7".
        return new DecimalFormat("#0.#").format(timeLeft / 60d);
    }

    @Exclude
    public int getPercentDone() {
        // No series counts as fully done, so an empty session shows 100 rather than dividing by
        // zero.
        if (series == null || series.isEmpty())
            return 100;
        int nb = 0;
        int current = 0;
        for(Series serie : series) {
            nb += serie.getRepetitions();
            current += serie.getExercises() == null ? 0 : serie.getExercises().size();
        }

        // Pools all series, e.g. repetitions 10 and 5 with 10 and 2 exercises done gives 12 * 100
        // / 15 = 80.
        return (int) (current * 100f / nb);
    }

    @Exclude
    public int getNbDone() {
        int current = 0;
        if (series != null)
            for(Series serie : series) {
                current += serie.getExercises() == null ? 0 : serie.getExercises().size();
            }
        return current;
    }

    @Exclude
    public int getNbExercises() {
        if (series == null)
            return 0;
        int nb = 0;
        for(Series serie : series) {
            nb += serie.getRepetitions();
        }

        return (nb);
    }

    @Exclude
    public Set<String> getExerciseTypes() {

        Set<String> result = new HashSet<>();
        if (series != null)
            for(Series serie : series) {
                // The set keeps each exercise type once however many series share it.
                result.add(serie.getExerciseType());
            }

        return result;
    }

    @Exclude
    public boolean canSwitch() {

        // Refused when switching is off or six switches are used; the null, empty and null-first
        // checks below keep series.get(0) from failing.
        if (!switchable || switched >= 6)
            return false;
        if (series == null)
            return false;
        if (series.size() == 0)
            return false;
        if (series.get(0) == null)
            return false;
        // Only switchable while the first series has not been started
        if (series.get(0).getExercises() != null && series.get(0).getExercises().size() != 0)
            return false;

        return true;
    }
}
