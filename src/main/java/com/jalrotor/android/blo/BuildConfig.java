package com.jalrotor.android.blo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalrotor.android.blo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "3.1.5";
  public static final String TEMPLATES = "templates";
  public static final String SESSIONS = "program_sessions";
  public static final String TYPES = "program_types";
}
