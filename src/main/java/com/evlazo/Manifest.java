/*
 * Holds one custom permission name as a string constant that code can reference.
 */
package com.evlazo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evlazo.permission.C2D_MESSAGE";
  }
}
