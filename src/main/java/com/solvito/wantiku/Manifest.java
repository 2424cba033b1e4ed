/*
 * Holds one custom Android permission name as a string constant.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the application id, matching BuildConfig.APPLICATION_ID.
     */
    public static final String JPUSH_MESSAGE="com.solvito.KSBxiaofang.permission.JPUSH_MESSAGE";
  }
}
