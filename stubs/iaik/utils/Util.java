/*
 * Stand-in for iaik.utils.Util of the IAIK toolkit, which no registry serves: Base64 and hex
 * text, handed on to java.util.Base64 and java.util.HexFormat.
 */
package iaik.utils;

import java.util.Base64;
import java.util.HexFormat;

public final class Util {
  private Util() {
  }

  /** Strict: any character outside the Base64 alphabet (a blank, a line break) throws. */
  public static byte[] Base64Decode(byte[] in) throws Base64Exception {
    try {
      return Base64.getDecoder().decode(in);
    } catch (IllegalArgumentException e) {
      throw new Base64Exception(e.getMessage());
    }
  }

  /** Without line breaks. */
  public static byte[] Base64Encode(byte[] in) {
    return Base64.getEncoder().encode(in);
  }

  public static String toString(byte b) {
    return HexFormat.of().toHexDigits(b);
  }

  public static String toString(byte[] b, int off, int len) {
    return HexFormat.of().formatHex(b, off, off + len);
  }
}
