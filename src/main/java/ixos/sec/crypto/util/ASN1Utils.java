package ixos.sec.crypto.util;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Base64 text, and diagnostic dumps of ASN.1 values such as PKCS#7 SignedData.
 */
public class ASN1Utils {

  public ASN1Utils() {
  }

  /** Standard Base64 alphabet with '=' padding and no line breaks. */
  public static byte[] encodeBase64(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /** Prints the decoded tree of a ContentInfo of type signedData (DER or BER). */
  public static void decodeAndPrintSignedData(InputStream in, PrintWriter out)
      throws IOException, CodingException {
    new ASN1Utils().printASN1Object(DerCoder.decode(in.readAllBytes()), out);
  }

  /** Prints the tree of an ASN.1 value, one value a line, indented by depth: tag, contents in hex. */
  public void printASN1Object(ASN1Object o, PrintWriter out) {
    print(o, out, "");
    out.flush();
  }

  private static void print(ASN1Object o, PrintWriter out, String indent) {
    out.println(indent + "tag 0x" + Integer.toHexString(o.getTag())
        + (o.isConstructed() ? "" : " " + HexFormat.of().formatHex(o.getValue())));
    for (int i = 0; i < o.countComponents(); i++) {
      print(o.getComponentAt(i), out, indent + "  ");
    }
  }
}
