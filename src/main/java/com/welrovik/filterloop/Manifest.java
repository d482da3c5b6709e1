/*
 * Holds the full name of the app's cloud message receive permission.
 */
package com.welrovik.filterloop;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.welrovik.filterloop.subs.permission.C2D_MESSAGE";
  }
}
