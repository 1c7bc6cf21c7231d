/*
 * Reads ROOT's global, domain and single-sign-on configuration through the configuration service.
 * It also checks that calls with a bad or empty token, or with an empty clientele name, fail with
 * the expected fault keys.
 */
package ixos.sec.web.server;

import static ixos.sec.web.server.WebApp.CONFIG;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.faultKey;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The configuration service (urn:ServiceInterfaceConfiguration) through the client library. */
public class ConfigurationServiceTest {
  /**
   * The SSO name of the session-id token module, used both to find it in the list and to read its
   * configuration.
   */
  private static final String SESSION_TOKEN = "ixos.sec.sso.modules.SessionIdToken";

  @Test
  public void globalDomainAndSsoConfigurationOfRoot() throws Exception {
    String token = adminToken();
    String[] global = call(CONFIG, "getGlobalConfigValues", token, "ROOT");
    // The global configuration is ROOT's own clientele entry, with ixClientele as its object
    // class.
    assertEquals("-1", value(global, "ixUniqueIdentifier"));
    assertEquals("ixClientele", value(global, "objectClass"));
    assertEquals("en-US", value(global, "DefaultLocale"));

    assertTrue(Arrays.asList(call(CONFIG, "getDomainNames", token, "ROOT")).contains("_internal"));
    String[] domain = call(CONFIG, "getDomainConfig", token, "ROOT", "_internal");
    assertEquals("-3", value(domain, "ixUniqueIdentifier"));
    assertEquals("ROOT", value(domain, "_clientele"));

    assertTrue(Arrays.asList(call(CONFIG, "getSSONames", token, "ROOT")).contains(SESSION_TOKEN));
    String[] sso = call(CONFIG, "getSSOConfig", token, "ROOT", SESSION_TOKEN);
    assertEquals("-21", value(sso, "ixUniqueIdentifier"));
    assertEquals("ixos.sec.sso.modules.SessionIdCheckerModule", value(sso, "module"));
  }

  @Test
  public void badOrEmptyTokenAndEmptyClienteleAreRefused() throws Exception {
    // An unknown token and an empty one both get the same key that validate gives for an ended
    // session.
    assertEquals("JSEC:03078", faultKey(CONFIG, "getGlobalConfigValues", "no token", "ROOT"));
    assertEquals("JSEC:03078", faultKey(CONFIG, "getSSONames", "", "ROOT"));
    // With a valid token it is the empty clientele name that is refused, under a different key.
    assertEquals("JSEC:02049", faultKey(CONFIG, "getDomainNames", adminToken(), ""));
  }
}
