/*
 * Stand-in for the message parser of the jsoap SOAP library, which no registry serves.
 */
package de.fmui.spheon.jsoap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class SoapParser {
  private SoapParser() {
  }

  /**
   * Parses a message in the charset of contentType (UTF-8 by default). Trailing NUL bytes are
   * ignored, since callers may pass a buffer larger than the message.
   */
  public static Envelope read(SoapConfig sc, byte[] content, String contentType) throws SoapException {
    int length = content.length;
    while (length > 0 && content[length - 1] == 0) {
      length--;
    }
    Charset charset = StandardCharsets.UTF_8;
    int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
    if (at >= 0) {
      String name = contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
      try {
        charset = Charset.forName(name);
      } catch (IllegalArgumentException e) {
        throw new SoapException("unknown charset " + name, e);
      }
    }
    return new Envelope(new String(content, 0, length, charset));
  }
}
