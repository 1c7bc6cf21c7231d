package ixos.sec.crypto.util;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

/**
 * Base64 text, and diagnostic dumps of ASN.1 values and of PKCS#7 SignedData.
 */
public class ASN1Utils {

  public ASN1Utils() {
  }

  /** Standard Base64 alphabet with '=' padding and no line breaks. */
  public static byte[] encodeBase64(byte[] data) {
    return Base64.getEncoder().encode(data);
  }

  /** Prints the parts of a ContentInfo of type signedData (DER or BER). */
  public static void decodeAndPrintSignedData(InputStream in, PrintWriter out)
      throws IOException, CodingException, CertificateException {
    ASN1Object contentInfo = DerCoder.decode(in.readAllBytes());
    out.println("ContentInfo: " + text(contentInfo.getComponentAt(0)));
    ASN1Object signedData = contentInfo.getComponentAt(1).getComponentAt(0);
    out.println("SignedData version " + text(signedData.getComponentAt(0)));
    ASN1Object digestAlgorithms = signedData.getComponentAt(1);
    for (int i = 0; i < digestAlgorithms.countComponents(); i++) {
      out.println("  digest algorithm: "
          + text(digestAlgorithms.getComponentAt(i).getComponentAt(0)));
    }
    ASN1Object content = signedData.getComponentAt(2);
    out.println("  content type: " + text(content.getComponentAt(0))
        + (content.countComponents() > 1 ? "" : " (detached)"));
    for (int i = 3; i < signedData.countComponents(); i++) {
      ASN1Object part = signedData.getComponentAt(i);
      if (part.getTag() == 0xa0) {
        for (int k = 0; k < part.countComponents(); k++) {
          X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
              .generateCertificate(new ByteArrayInputStream(part.getComponentAt(k).getEncoded()));
          out.println("  certificate: " + cert.getSubjectX500Principal() + ", issuer "
              + cert.getIssuerX500Principal() + ", serial " + cert.getSerialNumber());
        }
      } else if (part.getTag() == 0xa1) {
        out.println("  CRLs: " + part.countComponents());
      } else {
        for (int k = 0; k < part.countComponents(); k++) {
          printSignerInfo(part.getComponentAt(k), out);
        }
      }
    }
    out.flush();
  }

  /** Prints the tree of an ASN.1 value, one value a line, indented by depth. */
  public void printASN1Object(ASN1Object o, PrintWriter out) {
    print(o, out, "");
    out.flush();
  }

  private static void printSignerInfo(ASN1Object signerInfo, PrintWriter out) {
    ASN1Object issuerAndSerial = signerInfo.getComponentAt(1);
    out.println("  signer: issuer "
        + new X500Principal(issuerAndSerial.getComponentAt(0).getEncoded()) + ", serial "
        + text(issuerAndSerial.getComponentAt(1)));
    out.println("    digest algorithm: " + text(signerInfo.getComponentAt(2).getComponentAt(0)));
    int next = 3;
    ASN1Object attributes = signerInfo.getComponentAt(next);
    if (attributes.getTag() == 0xa0) {
      for (int i = 0; i < attributes.countComponents(); i++) {
        ASN1Object attribute = attributes.getComponentAt(i);
        out.println("    signed attribute " + text(attribute.getComponentAt(0)) + ": "
            + text(attribute.getComponentAt(1).getComponentAt(0)));
      }
      next++;
    }
    out.println("    signature algorithm: "
        + text(signerInfo.getComponentAt(next).getComponentAt(0)));
    out.println("    signature: " + signerInfo.getComponentAt(next + 1).getValue().length
        + " bytes");
  }

  private static void print(ASN1Object o, PrintWriter out, String indent) {
    if (o.isConstructed()) {
      out.println(indent + name(o.getTag()) + " {");
      for (int i = 0; i < o.countComponents(); i++) {
        print(o.getComponentAt(i), out, indent + "  ");
      }
      out.println(indent + "}");
    } else {
      out.println(indent + name(o.getTag()) + " " + text(o));
    }
  }

  private static String name(int tag) {
    switch (tag) {
      case 0x01: return "BOOLEAN";
      case 0x02: return "INTEGER";
      case 0x03: return "BIT STRING";
      case 0x04: case 0x24: return "OCTET STRING";
      case 0x05: return "NULL";
      case 0x06: return "OBJECT IDENTIFIER";
      case 0x0c: return "UTF8String";
      case 0x13: return "PrintableString";
      case 0x16: return "IA5String";
      case 0x17: return "UTCTime";
      case 0x18: return "GeneralizedTime";
      case 0x30: return "SEQUENCE";
      case 0x31: return "SET";
      default:
        return (tag & 0xc0) == 0x80 ? "[" + (tag & 0x1f) + "]"
            : "tag 0x" + Integer.toHexString(tag);
    }
  }

  /** The value of a primitive: dotted OID, decimal INTEGER, text of strings and times, or hex. */
  private static String text(ASN1Object o) {
    switch (o.getTag()) {
      case 0x02: return new BigInteger(o.getValue()).toString();
      case 0x06: return o.getOid();
      case 0x0c: case 0x13: case 0x16: case 0x17: case 0x18:
        return new String(o.getValue(), StandardCharsets.UTF_8);
      default: return HexFormat.of().formatHex(o.getValue());
    }
  }
}
