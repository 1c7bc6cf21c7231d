package ixos.sec.crypto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.NamingException;

import org.junit.Test;

/** Values such as directory passwords are stored encrypted with the key of the crypto settings. */
public class EncrypterDecrypterTest {

  @Test
  public void roundTripGivesPrintableTextAndPlainTextIsRefused() throws Exception {
    String stored = EncrypterDecrypter.encrypt("Pässwort 1");
    assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+"));
    assertEquals("Pässwort 1", EncrypterDecrypter.decrypt(stored));

    // not Base64, and Base64 that is no ciphertext of this key
    for (String plain : new String[] {"Pässwort 1", "plainTextLooksLikeBase64AndIsLongEnough0"}) {
      try {
        EncrypterDecrypter.decrypt(plain);
        fail(plain + " decrypted");
      } catch (NamingException expected) {
      }
    }
  }
}
