/*
 * Contract the hosting activity implements so program screens can read user, session and program
 * state and hand navigation and program actions back to it. ProgramAdapter uses getCurrentProgram
 * and the free, new and select-program callbacks. ProgramDetailsFragment uses onSessionSelected,
 * continueProgram and abortProgram.
 */
package com.jalrotor.android.blo.screens.program;

import com.jalrotor.android.blo.model.Profile;
import com.jalrotor.android.blo.model.Program;
import com.jalrotor.android.blo.model.ProgramType;
import com.jalrotor.android.blo.model.Session;
import com.jalrotor.android.blo.model.UserDetails;

import java.util.List;

/**
 * Callback interface allowing interaction among programs actions.
 */
public interface ProgramCallback {
    public static final String CURRENT_PROGRAM_UPDATE = "current_program_update";

    Profile getUserProfile();
    UserDetails getUserDetails();
    Session getCurrentSession();
    List<Session> getLastSessions();
    Program getCurrentProgram();
    void onProgramSelected(String programKey);
    void onProgramsSelected();
    void onCurrentProgramSelected();
    void onSessionSelected(String programKey, String sessionKey);
    void onStartNewProgram(ProgramType programType);
    void onStartFreeProgram();

    void abortProgram(Program currentProgram);
    void continueProgram(Program currentProgram);
}
