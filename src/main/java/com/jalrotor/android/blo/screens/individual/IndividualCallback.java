/*
 * Contract a host provides to the individual screens: exercise type map, unlocked exercise keys,
 * and a selection handler.
 */
package com.jalrotor.android.blo.screens.individual;

import com.jalrotor.android.blo.model.ExerciseType;

import java.util.Map;
import java.util.Set;

public interface IndividualCallback {

    Map<String, ExerciseType> getExerciseTypes();

    Set<String> getUnlockedExercises();

    void onExerciseSelected(String key);

}
