/*
 * Stand-in for iaik.asn1.DerCoder of the IAIK toolkit, which no registry serves: reads one BER
 * or DER encoded value, indefinite lengths included, into an ASN1Object tree.
 */
package iaik.asn1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DerCoder {
  private DerCoder() {
  }

  public static ASN1Object decode(byte[] encoding) throws CodingException {
    int[] pos = {0};
    ASN1Object o = read(encoding, pos, encoding.length);
    if (pos[0] != encoding.length) {
      throw new CodingException("data after the end of the value at " + pos[0]);
    }
    return o;
  }

  /** Reads the value at pos[0], which must end before end, and moves pos[0] behind it. */
  private static ASN1Object read(byte[] b, int[] pos, int end) throws CodingException {
    int start = pos[0];
    if (end - start < 2) {
      throw new CodingException("truncated at " + start);
    }
    int tag = b[start] & 0xff;
    if ((tag & 0x1f) == 0x1f) {
      throw new CodingException("tag number above 30 at " + start);
    }
    boolean constructed = (tag & 0x20) != 0;
    int len = b[start + 1] & 0xff;
    int p = start + 2;
    List<ASN1Object> components = new ArrayList<>();
    int contentEnd;
    if (len == 0x80) {
      if (!constructed) {
        throw new CodingException("indefinite length of a primitive value at " + start);
      }
      pos[0] = p;
      while (end - pos[0] < 2 || b[pos[0]] != 0 || b[pos[0] + 1] != 0) {
        components.add(read(b, pos, end));
      }
      contentEnd = pos[0];
      pos[0] += 2;
    } else {
      if (len > 0x80) {
        int n = len & 0x7f;
        if (n > 4 || end - p < n) {
          throw new CodingException("bad length at " + start);
        }
        len = 0;
        for (int i = 0; i < n; i++) {
          len = len << 8 | (b[p++] & 0xff);
        }
      }
      if (len < 0 || len > end - p) {
        throw new CodingException("truncated at " + start);
      }
      contentEnd = p + len;
      pos[0] = p;
      while (constructed && pos[0] < contentEnd) {
        components.add(read(b, pos, contentEnd));
      }
      pos[0] = contentEnd;
    }
    // Every value, a SEQUENCE or an INTEGER alike, comes back from this stub as a plain ASN1Object
    // keyed by its identifier octet, unlike IAIK, whose decoder builds typed subclasses of its
    // abstract ASN1Object.
    return new ASN1Object(tag, Arrays.copyOfRange(b, p, contentEnd), components,
        Arrays.copyOfRange(b, start, pos[0]));
  }
}
