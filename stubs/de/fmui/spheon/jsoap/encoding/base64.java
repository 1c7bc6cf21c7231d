/*
 * Stand-in for the Base64 codec of the jsoap SOAP library, which no registry serves: the standard
 * alphabet with padding and no line breaks; decoding skips whitespace.
 */
package de.fmui.spheon.jsoap.encoding;

import java.util.Base64;

public final class base64 {
  private base64() {
  }

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String text) {
    return Base64.getMimeDecoder().decode(text);
  }
}
