package ixos.sec.crypto.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.utils.Util;

import ixos.sec.crypto.Crypto;
import ixos.sec.sso.modules.SignedUserAccessToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The PKCS#7 signatures that signed tokens rest on, with key pairs made by keytool. */
public class SignerVerifierTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static X509Certificate signerCert;
  private static X509Certificate otherCert;

  @BeforeClass
  public static void makeKeyStore() throws Exception {
    File store = new File(tmp.getRoot(), "keys.p12");
    for (String alias : new String[] {"signer", "other"}) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias,
          "-dname", "CN=" + alias, "-validity", "2", "-storetype", "PKCS12",
          "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
          .inheritIO().start();
      assertEquals(0, keytool.waitFor());
    }
    Properties settings = new Properties();
    settings.setProperty("keystore.file", store.getPath());
    settings.setProperty("keystore.password", "secret");
    File settingsFile = tmp.newFile("crypto.properties");
    try (OutputStream out = new FileOutputStream(settingsFile)) {
      settings.store(out, null);
    }
    System.setProperty(Crypto.PROPERTY_FILE, settingsFile.getPath());
    Crypto.update();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keyStore.load(in, "secret".toCharArray());
    }
    signerCert = (X509Certificate) keyStore.getCertificate("signer");
    otherCert = (X509Certificate) keyStore.getCertificate("other");
  }

  @AfterClass
  public static void restoreSettings() throws Exception {
    System.clearProperty(Crypto.PROPERTY_FILE);
    Crypto.update();
  }

  private static void verify(X509Certificate cert, byte[] data, byte[] pkcs7) throws Exception {
    Verifier verifier = SignerAndVerifierFactory.getInstance().getPKCS7ContentVerifier();
    verifier.setVerifiers(new X509Certificate[] {cert});
    verifier.setData(data);
    verifier.setSignedData(new ByteArrayInputStream(pkcs7));
    verifier.verify();
  }

  private static void assertRefused(X509Certificate cert, byte[] data, byte[] pkcs7)
      throws Exception {
    try {
      verify(cert, data, pkcs7);
      fail("verified");
    } catch (SignatureException expected) {
    }
  }

  @Test
  public void signedUserUrlVerifiesOnlyWithItsDataAndCertificate() throws Exception {
    String url = SignedUserAccessToken.createSignedUserURL("host", "8080", "ROOT", "_internal",
        "jo smith", "signer", "20991231235959", SignedUserAccessToken.VERSION_NAME2, "signer");
    SignedUserAccessToken token = new SignedUserAccessToken(url);
    byte[] pkcs7 = Util.Base64Decode(token.getSignature().getBytes());
    byte[] data = token.getData2BeSigned().getBytes();

    verify(signerCert, data, pkcs7);
    assertRefused(otherCert, data, pkcs7);
    data[data.length - 1] ^= 1;
    assertRefused(signerCert, data, pkcs7);
  }
}
