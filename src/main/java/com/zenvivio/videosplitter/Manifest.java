/*
 * Exposes one custom permission name as a constant under Manifest.permission.
 */
package com.zenvivio.videosplitter;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.videosplitter.permission.C2D_MESSAGE";
  }
}
