package ixos.sec.crypto.comm;

import iaik.security.ssl.SSLClientContext;

import ixos.sec.crypto.Crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS client context of every https transport: it trusts the certificates of the trust store
 * that the Crypto settings truststore.file, truststore.type and truststore.password name, or the
 * JDK's default trust store when no file is set. Each call reads the current settings.
 */
public final class SecureSocketFactoryProvider {
  private static final SecureSocketFactoryProvider INSTANCE = new SecureSocketFactoryProvider();

  private SecureSocketFactoryProvider() {
  }

  public static SecureSocketFactoryProvider getInstance() {
    return INSTANCE;
  }

  public SSLClientContext getSSLClientContext() throws IOException, KeyStoreException, NoSuchAlgorithmException {
    String file = Crypto.getProperty("truststore.file");
    if (file == null || file.trim().length() == 0) {
      return new SSLClientContext(SSLContext.getDefault());
    }
    String type = Crypto.getProperty("truststore.type");
    String password = Crypto.getProperty("truststore.password");
    try (InputStream in = new FileInputStream(file.trim())) {
      KeyStore trust = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type.trim());
      trust.load(in, password == null ? null : password.toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, tmf.getTrustManagers(), null);
      return new SSLClientContext(ssl);
    } catch (KeyStoreException | NoSuchAlgorithmException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new KeyStoreException("trust store " + file + ": " + e.getMessage(), e);
    }
  }
}
