package ixos.sec.crypto.sign;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSParsingException;

import ixos.base.log4j.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Checks a PKCS#7 SignedData (DER or BER) with detached content: every SignerInfo must carry a
 * signature, over its signed attributes or, without them, over the content, made with the key of
 * one of the certificates given to setVerifiers. The dates and the trust of those certificates
 * are not checked here. Not thread-safe; get one per user from SignerAndVerifierFactory.
 */
public class Verifier {
  static final String OID_DATA = "1.2.840.113549.1.7.1";
  static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
  static final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
  static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
  static final String OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
  /** OID, JDK name and other names of the digest algorithms. */
  private static final String[][] DIGESTS = {
    {"1.3.14.3.2.26", "SHA-1", "SHA", "SHA1"},
    {"2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256"},
    {"2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384"},
    {"2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512"},
    {"1.2.840.113549.2.5", "MD5"},
  };
  private static final Log.Context LC = new Log.Context(Verifier.class.getName());

  private X509Certificate[] verifiers = new X509Certificate[0];
  private byte[] data;
  private ASN1Object signerInfos;

  Verifier() {
  }

  /** The certificates whose keys are accepted; replaces the former ones. */
  public void setVerifiers(X509Certificate[] certs) {
    verifiers = certs.clone();
  }

  /** The detached content. */
  public void setData(byte[] content) {
    data = content.clone();
  }

  /** Reads a ContentInfo of type signedData. */
  public void setSignedData(InputStream pkcs7) throws IOException, PKCSParsingException {
    signerInfos = null;
    try {
      ASN1Object contentInfo = DerCoder.decode(pkcs7.readAllBytes());
      if (!OID_SIGNED_DATA.equals(contentInfo.getComponentAt(0).getOid())) {
        throw new PKCSParsingException("not a PKCS#7 SignedData");
      }
      ASN1Object signedData = contentInfo.getComponentAt(1).getComponentAt(0);
      // version, digestAlgorithms, contentInfo, [0] certificates, [1] crls, signerInfos
      ASN1Object last = signedData.getComponentAt(signedData.countComponents() - 1);
      if (last.getTag() != ASN1Object.SET) {
        throw new PKCSParsingException("no signerInfos in the SignedData");
      }
      signerInfos = last;
    } catch (CodingException | RuntimeException e) {
      throw new PKCSParsingException("cannot read the SignedData: " + e);
    }
  }

  /** Throws unless every signer's digest and signature match the data and a verifier's key. */
  public void verify() throws GeneralSecurityException {
    if (signerInfos == null || data == null || signerInfos.countComponents() == 0) {
      throw new SignatureException("no data or no signer to verify");
    }
    for (int i = 0; i < signerInfos.countComponents(); i++) {
      ASN1Object signerInfo = signerInfos.getComponentAt(i);
      // version, issuerAndSerialNumber, digestAlgorithm, [0] authenticatedAttributes,
      // digestEncryptionAlgorithm, encryptedDigest, [1] unauthenticatedAttributes
      String digestName = digestName(signerInfo.getComponentAt(2).getComponentAt(0).getOid());
      byte[] signed = data;
      int next = 3;
      ASN1Object attributes = signerInfo.getComponentAt(next);
      if (attributes.getTag() == 0xa0) {
        checkMessageDigest(attributes, MessageDigest.getInstance(digestName).digest(data));
        // the signature covers the DER of the attributes as a SET OF
        signed = attributes.getEncoded();
        signed[0] = ASN1Object.SET;
        next++;
      }
      byte[] signature = signerInfo.getComponentAt(next + 1).getValue();
      if (!verifiesAny(digestName, signed, signature)) {
        throw new SignatureException("the signature matches no verifier certificate");
      }
    }
    if (LC.debugOn()) {
      LC.debug("verify", "signature verified");
    }
  }

  private static void checkMessageDigest(ASN1Object attributes, byte[] digest)
      throws SignatureException {
    for (int i = 0; i < attributes.countComponents(); i++) {
      ASN1Object attribute = attributes.getComponentAt(i);
      if (OID_MESSAGE_DIGEST.equals(attribute.getComponentAt(0).getOid())) {
        byte[] signedDigest = attribute.getComponentAt(1).getComponentAt(0).getValue();
        if (MessageDigest.isEqual(signedDigest, digest)) {
          return;
        }
        throw new SignatureException("the message digest does not match the data");
      }
    }
    throw new SignatureException("no message digest among the signed attributes");
  }

  private boolean verifiesAny(String digestName, byte[] signed, byte[] signature)
      throws NoSuchAlgorithmException {
    for (X509Certificate cert : verifiers) {
      PublicKey key = cert.getPublicKey();
      try {
        Signature s = Signature.getInstance(signatureName(digestName, key.getAlgorithm()));
        s.initVerify(key);
        s.update(signed);
        if (s.verify(signature)) {
          return true;
        }
      } catch (GeneralSecurityException e) {
        // NoSuchAlgorithmException lands here too: a key of another kind can't have signed
        LC.debug("verify", "not signed with the key of " + cert.getSubjectX500Principal(), e);
      }
    }
    return false;
  }

  /** The JDK name of a digest algorithm given by name or OID, e.g. "SHA" gives "SHA-1". */
  static String digestName(String nameOrOid) throws NoSuchAlgorithmException {
    return digest(nameOrOid)[1];
  }

  static String digestOid(String name) throws NoSuchAlgorithmException {
    return digest(name)[0];
  }

  /** e.g. "SHA1withRSA", "SHA256withECDSA". */
  static String signatureName(String digestName, String keyAlgorithm) {
    return digestName.replace("-", "") + "with"
        + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
  }

  private static String[] digest(String nameOrOid) throws NoSuchAlgorithmException {
    for (String[] d : DIGESTS) {
      for (String n : d) {
        if (n.equalsIgnoreCase(nameOrOid)) {
          return d;
        }
      }
    }
    throw new NoSuchAlgorithmException("unknown digest algorithm " + nameOrOid);
  }
}
