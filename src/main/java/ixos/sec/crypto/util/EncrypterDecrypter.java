/*
 * Each encrypt draws a fresh 12-byte IV, encrypts the UTF-8 text with AES/GCM and puts the IV in
 * front; decrypt splits the IV off again. GCM's 128-bit tag makes any altered or foreign text fail
 * to decrypt. Both read secret.key anew on each call, so text encrypted under a former key no
 * longer decrypts.
 */
package ixos.sec.crypto.util;

import ixos.sec.crypto.Crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;

/**
 * Encrypts short values (e.g. directory passwords) for storage in principal attributes:
 * AES/GCM with the key of the Crypto setting secret.key; the text is Base64(iv || ciphertext).
 */
public final class EncrypterDecrypter {
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private EncrypterDecrypter() {
  }

  public static String encrypt(String plain) throws NamingException {
    try {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
      byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // Example: "abc" gives 3 ciphertext bytes plus the 16-byte tag, 31 bytes with the IV, and 44
      // Base64 characters.
      return Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    } catch (Exception e) {
      throw namingException("cannot encrypt", e);
    }
  }

  /** Throws NamingException for a text that is not a ciphertext of encrypt. */
  public static String decrypt(String cipherText) throws NamingException {
    try {
      byte[] data = Base64.getDecoder().decode(cipherText);
      // The shortest valid text is 28 bytes, an IV and a tag around empty plaintext; shorter input
      // is refused before the cipher sees it.
      if (data.length < IV_LENGTH + TAG_BITS / 8) {
        throw new GeneralSecurityException("too short");
      }
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
      return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH),
          StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw namingException("value is not encrypted", e);
    }
  }

  private static Cipher cipher(int mode, byte[] iv) throws Exception {
    String key = Crypto.getProperty("secret.key");
    if (key == null) {
      throw new GeneralSecurityException("no secret.key in the crypto settings");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The decoded key must be 16, 24 or 32 bytes, else init throws and the caller wraps that into
    // a NamingException.
    cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
        new GCMParameterSpec(TAG_BITS, iv));
    return cipher;
  }

  private static NamingException namingException(String message, Exception cause) {
    // The cause stays reachable through getRootCause.
    NamingException ne = new NamingException(message + ": " + cause.getMessage());
    ne.setRootCause(cause);
    return ne;
  }
}
