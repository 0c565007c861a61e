package com.google.firebase.n;

/**
 * Returns the string form of a Kotlin runtime value, or null when the Kotlin classes are missing.
 */
public final class f_2 {
  public static String a() {
    // Catching NoClassDefFoundError keeps callers working when the Kotlin classes are absent.
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
