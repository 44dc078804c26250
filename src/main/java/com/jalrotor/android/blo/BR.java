/*
 * Binding-variable ids; each value indexes DataBinderMapper's variable-name table.
 */
package com.jalrotor.android.blo;

public class BR {
  public static final int _all = 0;

  public static final int nickname = 1;

  public static final int profile = 2;
}
