/*
 * Parses a dotted string into ints once, then compares and prints those ints.
 */
package com.fenlenix.de.utility;

import java.util.Arrays;

/**
 * Dotted numeric version, such as "1.4.2"; missing parts count as 0 when compared.
 */
public class Version {

  private final int[] parts;

  public Version(String version) {
    String[] items = version.trim().split("\\.");
    parts = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      // Each part must be a plain integer, so "1.x" or "1..2" makes parseInt throw
      // NumberFormatException.
      parts[i] = Integer.parseInt(items[i]);
    }
  }

  public static Version zero() {
    return new Version("0");
  }

  public boolean isLowerThan(Version other) {
    int length = Math.max(parts.length, other.parts.length);
    for (int i = 0; i < length; i++) {
      int mine = i < parts.length ? parts[i] : 0;
      int theirs = i < other.parts.length ? other.parts[i] : 0;
      if (mine != theirs) {
        // The first differing part decides: "1.4" against "1.4.2" compares 0 with 2 and returns
        // true.
        return mine < theirs;
      }
    }
    return false;
  }

  /**
   * Rebuilt from the ints, so "01.4" prints as "1.4".
   */
  public String asString() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        builder.append('.');
      }
      builder.append(parts[i]);
    }
    return builder.toString();
  }

  @Override
  public String toString() {
    return "Version{" + Arrays.toString(parts) + '}';
  }
}
