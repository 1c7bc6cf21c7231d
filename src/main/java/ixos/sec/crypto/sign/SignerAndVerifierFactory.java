/*
 * Hands out one shared factory. Its verifier method returns a fresh Verifier on each call, and its
 * signer method reopens the key store file on every call, so settings changed through
 * Crypto.update() take effect for the next signer.
 */
package ixos.sec.crypto.sign;

import ixos.base.log4j.Log;
import ixos.sec.crypto.Crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Hands out PKCS#7 signers and verifiers. A signer's key and certificate are read from the key
 * store of the Crypto settings (keystore.file, keystore.type, keystore.password, key.password).
 */
public class SignerAndVerifierFactory {
  private static final SignerAndVerifierFactory INSTANCE = new SignerAndVerifierFactory();
  private static final Log.Context LC =
    new Log.Context(SignerAndVerifierFactory.class.getName());

  private SignerAndVerifierFactory() {
  }

  public static SignerAndVerifierFactory getInstance() {
    return INSTANCE;
  }

  /** A new verifier with no certificates. */
  public Verifier getPKCS7ContentVerifier() {
    return new Verifier();
  }

  /**
   * A signer with the key and certificate stored under keyAlias, e.g. ("SHA", "RSA", alias) signs
   * SHA-1 with RSA.
   */
  public Signer getPKCS7ContentSigner(String digestAlg, String sigAlg, String keyAlias)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    String file = Crypto.getProperty("keystore.file");
    // Without a key store no signer can be built; the store type defaults to PKCS12 below.
    if (file == null) {
      throw new KeyStoreException("no keystore.file in the crypto settings");
    }
    String type = Crypto.getProperty("keystore.type");
    String storePassword = Crypto.getProperty("keystore.password");
    String keyPassword = Crypto.getProperty("key.password");
    KeyStore keyStore = KeyStore.getInstance(type == null ? "PKCS12" : type);
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
    }
    // The key password falls back to the store password, then to an empty one.
    if (keyPassword == null) {
      keyPassword = storePassword == null ? "" : storePassword;
    }
    Key key;
    try {
      // A wrong key password surfaces as UnrecoverableKeyException and is rethrown as
      // KeyStoreException; an unknown alias yields null instead, which the check below rejects.
      key = keyStore.getKey(keyAlias, keyPassword.toCharArray());
    } catch (UnrecoverableKeyException e) {
      throw new KeyStoreException("cannot read the key " + keyAlias + " from " + file, e);
    }
    Certificate cert = keyStore.getCertificate(keyAlias);
    // Also rejects an alias holding only a trusted certificate or a non-X.509 one, so the casts
    // below cannot fail.
    if (!(key instanceof PrivateKey) || !(cert instanceof X509Certificate)) {
      throw new KeyStoreException("no key and certificate under " + keyAlias + " in " + file);
    }
    LC.debug("getPKCS7ContentSigner", "signing with the key " + keyAlias + " from " + file);
    // Digest and signature names are checked in the Signer constructor, so an unsupported pair
    // throws NoSuchAlgorithmException here.
    return new Signer(digestAlg, sigAlg, (PrivateKey) key, (X509Certificate) cert);
  }
}
