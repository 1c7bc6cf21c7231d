/*
 * Stand-in for iaik.asn1.ASN1Object of the IAIK toolkit, which no registry serves: one ASN.1
 * value (identifier octet, contents octets, sub-values), either read by DerCoder from BER or DER
 * (getEncoded then gives the bytes as read) or built here and written in DER. Only identifier
 * octets with tag numbers up to 30 occur.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ASN1Object {
  public static final int INTEGER = 0x02;
  public static final int OCTET_STRING = 0x04;
  public static final int NULL = 0x05;
  public static final int OBJECT_ID = 0x06;
  public static final int UTC_TIME = 0x17;
  public static final int SEQUENCE = 0x30;
  public static final int SET = 0x31;

  private final int tag;
  private final byte[] value;
  private final List<ASN1Object> components;
  private final byte[] encoded;

  ASN1Object(int tag, byte[] value, List<ASN1Object> components, byte[] encoded) {
    this.tag = tag;
    this.value = value;
    this.components = components;
    this.encoded = encoded;
  }

  /** A primitive value (tag is the whole identifier octet). */
  public ASN1Object(int tag, byte[] value) {
    this(tag, value, List.of(), der(tag, value));
  }

  /** A constructed value; the components of a SET must be given in DER order. */
  public ASN1Object(int tag, ASN1Object... components) {
    this(tag, join(components), List.of(components), der(tag, join(components)));
  }

  /** An OBJECT IDENTIFIER from its dotted form, e.g. "1.2.840.113549.1.7.2". */
  public static ASN1Object oid(String dotted) {
    String[] arcs = dotted.split("\\.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++) {
      long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
      int septets = 1;
      while (arc >>> (7 * septets) != 0) {
        septets++;
      }
      for (int k = septets - 1; k >= 0; k--) {
        out.write((int) (arc >>> (7 * k)) & 0x7f | (k > 0 ? 0x80 : 0));
      }
    }
    return new ASN1Object(OBJECT_ID, out.toByteArray());
  }

  /** The dotted form of an OBJECT IDENTIFIER. */
  public String getOid() {
    StringBuilder sb = new StringBuilder();
    long arc = 0;
    for (byte b : value) {
      arc = arc << 7 | (b & 0x7f);
      if ((b & 0x80) == 0) {
        if (sb.length() == 0) {
          long first = Math.min(arc / 40, 2);
          sb.append(first).append('.').append(arc - 40 * first);
        } else {
          sb.append('.').append(arc);
        }
        arc = 0;
      }
    }
    return sb.toString();
  }

  /** The identifier octet: class, constructed bit and tag number. */
  public int getTag() {
    return tag;
  }

  public boolean isConstructed() {
    return (tag & 0x20) != 0;
  }

  /** The contents octets. */
  public byte[] getValue() {
    return value.clone();
  }

  public int countComponents() {
    return components.size();
  }

  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  public byte[] getEncoded() {
    return encoded.clone();
  }

  private static byte[] join(ASN1Object[] components) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (ASN1Object c : components) {
      out.writeBytes(c.encoded);
    }
    return out.toByteArray();
  }

  private static byte[] der(int tag, byte[] value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int len = value.length;
    if (len < 0x80) {
      out.write(len);
    } else {
      int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
      out.write(0x80 | n);
      for (int k = n - 1; k >= 0; k--) {
        out.write(len >>> (8 * k));
      }
    }
    out.writeBytes(value);
    return out.toByteArray();
  }
}
