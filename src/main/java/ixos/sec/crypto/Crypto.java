package ixos.sec.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the crypto layer: the key store whose keys sign (keystore.*, key.password), the
 * trust store of the TLS clients (truststore.*) and the secret key of EncrypterDecrypter
 * (secret.key, Base64). The defaults ship as /ixos-crypto.properties on the class path;
 * initiate() and update() read over them the file that the system property crypto.PropertyFile
 * names, when that file exists.
 */
public final class Crypto {
  public static final String PROPERTY_FILE = "crypto.PropertyFile";
  private static Properties settings = new Properties();

  private Crypto() {
  }

  public static synchronized void initiate() throws Exception {
    load();
  }

  public static synchronized void update() throws Exception {
    load();
  }

  /** A setting, or null; the defaults are loaded on first use. */
  public static synchronized String getProperty(String key) throws IOException {
    if (settings.isEmpty()) {
      load();
    }
    return settings.getProperty(key);
  }

  private static void load() throws IOException {
    Properties p = new Properties();
    try (InputStream in = Crypto.class.getResourceAsStream("/ixos-crypto.properties")) {
      if (in != null) {
        p.load(in);
      }
    }
    String fileName = System.getProperty(PROPERTY_FILE);
    if (fileName != null && new File(fileName).isFile()) {
      try (InputStream in = new FileInputStream(fileName)) {
        p.load(in);
      }
    }
    settings = p;
  }
}
