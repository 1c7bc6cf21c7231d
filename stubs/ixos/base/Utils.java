/*
 * Stand-in for the static helpers of the ixos base library, which no registry serves.
 */
package ixos.base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Utils {
  private Utils() {
  }

  /** Decodes Base64 text, plain or PEM-armoured ("-----BEGIN ...-----" lines), to bytes. */
  public static byte[] uudecode(String text) {
    StringBuilder b64 = new StringBuilder();
    for (String line : text.split("\\r?\\n")) {
      if (!line.trim().startsWith("-----")) {
        b64.append(line);
      }
    }
    return Base64.getMimeDecoder().decode(b64.toString());
  }

  /** Decodes %XX escapes (either case); '+' and every other character stay as they are. */
  public static String unescape(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      int c = s.codePointAt(i);
      if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
          && Character.digit(s.charAt(i + 2), 16) >= 0) {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        byte[] bytes = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        i += Character.charCount(c) - 1;
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
