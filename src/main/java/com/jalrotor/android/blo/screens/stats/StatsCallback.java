package com.jalrotor.android.blo.screens.stats;

import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.Session;

import java.util.List;
import java.util.Map;

/**
 * This class is used to bind the fragments to the activity.
 */

public interface StatsCallback {

    /**
     * The values are complete only after the activity's calculation has finished, which is when
     * the stats fragment is added.
     */
    Profile getUserProfile();
    Map<String, Program> getUserPrograms();
    Map<String, List<Session>> getUserSessions();
    int getDays();
    int getSeries();
    int getExpirations();
    /**
     * The key must come from getUserPrograms.
     */
    int getProgramPoints(String key);
}
