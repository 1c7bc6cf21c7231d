/*
 * Stand-in for the static helpers of the jsoap SOAP library, which no registry serves.
 */
package de.fmui.spheon.jsoap.util;

public final class Util {
  private Util() {
  }

  /** Escapes text for XML element content and quoted attribute values; null gives "". */
  public static String normalize(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
