/*
 * Methods a host activity implements to give an exercise screen its video, texts, level and
 * series, and to take a score and series completion.
 */
package com.jalrotor.android.blo.screens.exercise;

import android.net.Uri;

import com.jalrotor.android.blo.model.Series;

public interface ExerciseCallback {
    Uri getVideoUri();

    String getExerciseTitle();

    String getExerciseDescription();

    int getExerciseLevel();

    Series getSeries();

    void updateSession(int score);

    void onCompleteSeries();

    String getFragmentTitle();
}
