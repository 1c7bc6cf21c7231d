/*
 * Builds a detached PKCS#7 signature. The constructor fixes the digest, key and certificate, and
 * setData takes a copy of the content. sign() digests that content, signs the DER SET of the
 * signed attributes, and assembles the ContentInfo, SignedData and SignerInfo around the result.
 * getEncoded() returns a copy of that encoding. Calls must go constructor, setData, sign,
 * getEncoded, and each sign() replaces the former encoding.
 */
package ixos.sec.crypto.sign;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Signs content as a PKCS#7 SignedData with detached content: one SignerInfo naming the signing
 * certificate by issuer and serial number, with the signed attributes contentType, signingTime
 * and messageDigest; the certificate itself is included. Get one from SignerAndVerifierFactory.
 */
public class Signer {
  private static final String OID_RSA = "1.2.840.113549.1.1.1";

  private final String digestName;
  private final String sigAlg;
  private final PrivateKey key;
  private final X509Certificate cert;
  private byte[] data;
  private byte[] encoded;

  /** sigAlg "RSA" is the only one the callers use. */
  Signer(String digestAlg, String sigAlg, PrivateKey key, X509Certificate cert)
      throws NoSuchAlgorithmException {
    // Any other key type is refused here, since sign() always writes the OID_RSA algorithm into
    // the SignerInfo; the check ignores case, so "rsa" passes.
    if (!"RSA".equalsIgnoreCase(sigAlg)) {
      throw new NoSuchAlgorithmException("unsupported signature algorithm " + sigAlg);
    }
    // Resolves a name or OID to the JDK name, e.g. "SHA" gives "SHA-1", which sign() then turns
    // into "SHA1withRSA"; an unknown digest throws NoSuchAlgorithmException already here.
    this.digestName = Verifier.digestName(digestAlg);
    this.sigAlg = "RSA";
    this.key = key;
    this.cert = cert;
  }

  /** The detached content. */
  public void setData(byte[] content) {
    data = content.clone();
  }

  public void sign() throws NoSuchAlgorithmException, KeyStoreException, CodingException {
    ASN1Object digestAlgorithm = new ASN1Object(ASN1Object.SEQUENCE,
        ASN1Object.oid(Verifier.digestOid(digestName)),
        new ASN1Object(ASN1Object.NULL, new byte[0]));
    // UTCTime runs from a two-digit year to seconds with a trailing Z, and the GMT zone makes that
    // Z hold whatever the JVM's default zone is.
    SimpleDateFormat utcTime = new SimpleDateFormat("yyMMddHHmmss'Z'");
    utcTime.setTimeZone(TimeZone.getTimeZone("GMT"));
    byte[] digest = MessageDigest.getInstance(digestName).digest(data);
    // in DER order: the encodings differ first in their lengths, which grow in this order
    ASN1Object[] attributes = {
      attribute(Verifier.OID_CONTENT_TYPE, ASN1Object.oid(Verifier.OID_DATA)),
      attribute(Verifier.OID_SIGNING_TIME,
          new ASN1Object(ASN1Object.UTC_TIME, utcTime.format(new Date()).getBytes())),
      attribute(Verifier.OID_MESSAGE_DIGEST, new ASN1Object(ASN1Object.OCTET_STRING, digest)),
    };
    byte[] signature;
    ASN1Object certificate;
    try {
      Signature s = Signature.getInstance(Verifier.signatureName(digestName, sigAlg));
      s.initSign(key);
      // The signature covers the attributes encoded with the SET tag, while the SignerInfo below
      // stores the same attributes under [0] (0xa0); Verifier.verify swaps the tag back before it
      // checks.
      s.update(new ASN1Object(ASN1Object.SET, attributes).getEncoded());
      signature = s.sign();
      certificate = new ASN1Object(0xa0, cert.getEncoded());
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new KeyStoreException("cannot sign with the key of " + cert.getSubjectX500Principal(),
          e);
    }
    // SignerInfo version 1 names the signer by the issuer's DER name and the serial number, whose
    // two's-complement bytes from toByteArray are the INTEGER contents.
    ASN1Object signerInfo = new ASN1Object(ASN1Object.SEQUENCE,
        integer(new byte[] {1}),
        new ASN1Object(ASN1Object.SEQUENCE,
            DerCoder.decode(cert.getIssuerX500Principal().getEncoded()),
            integer(cert.getSerialNumber().toByteArray())),
        digestAlgorithm,
        new ASN1Object(0xa0, attributes),
        new ASN1Object(ASN1Object.SEQUENCE,
            ASN1Object.oid(OID_RSA), new ASN1Object(ASN1Object.NULL, new byte[0])),
        new ASN1Object(ASN1Object.OCTET_STRING, signature));
    ASN1Object signedData = new ASN1Object(ASN1Object.SEQUENCE,
        integer(new byte[] {1}),
        new ASN1Object(ASN1Object.SET, digestAlgorithm),
        new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.oid(Verifier.OID_DATA)),
        certificate,
        new ASN1Object(ASN1Object.SET, signerInfo));
    encoded = new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.oid(Verifier.OID_SIGNED_DATA),
        new ASN1Object(0xa0, signedData)).getEncoded();
  }

  /** The DER encoded ContentInfo of the last sign(). */
  public byte[] getEncoded() {
    // Valid only after sign(); the copy keeps callers from altering the stored encoding.
    return encoded.clone();
  }

  private static ASN1Object attribute(String oid, ASN1Object value) {
    return new ASN1Object(ASN1Object.SEQUENCE, ASN1Object.oid(oid),
        new ASN1Object(ASN1Object.SET, value));
  }

  private static ASN1Object integer(byte[] value) {
    return new ASN1Object(ASN1Object.INTEGER, value);
  }
}
