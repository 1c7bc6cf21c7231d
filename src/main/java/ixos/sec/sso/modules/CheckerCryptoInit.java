/*
 * Initializes the crypto library once per JVM. During Crypto.initiate(), crypto.PropertyFile
 * points at IxosCrypto.properties under the ums web application in catalina.base, and a value set
 * before the call is restored afterwards.
 */
package ixos.sec.sso.modules;

import ixos.sec.crypto.Crypto;
import ixos.sec.sso.CheckerException;

public class CheckerCryptoInit {

  static boolean initialized = false;

  public static synchronized void initCrypto() throws CheckerException {
    if (!initialized) {
      // initialize crypto stuff
      String oldCryptoPropertyFile = System.getProperty("crypto.PropertyFile");
      try {
        String catalinaBase = System.getProperty("catalina.base");
        System.setProperty("crypto.PropertyFile", catalinaBase
            + "/webapps/ums/WEB-INF/config/" + "IxosCrypto.properties");
        Crypto.initiate();
        initialized = true;
      } catch (Exception ex) {
        throw new CheckerException("Cannot initialize crypto library: "
            + ex.getClass().getName() + " exception - " + ex.getMessage());
      } finally {
        // If the property was unset before, the new path stays set; after a failed initiate,
        // initialized stays false and the next call retries.
        if (oldCryptoPropertyFile != null)
          System.setProperty("crypto.PropertyFile", oldCryptoPropertyFile);
      }
    }
  }
}
