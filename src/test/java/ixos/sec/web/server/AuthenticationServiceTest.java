/*
 * Exercises the authentication service over SOAP against the embedded web app. Each test gets a
 * fresh administrator token from WebApp.adminToken and reads the flat key/value answers with
 * WebApp.value. The tests cover the session token's life from login to invalidation, a bad
 * password reaching the client as an exception, login by attributes that reuse a live token, and
 * proxy and represented-user access tokens. They also cover the service's lists, the fault for an
 * unknown operation and the audit record written on login.
 */
package ixos.sec.web.server;

import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.faultKey;
import static ixos.sec.web.server.WebApp.login;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ixos.sec.sso.modules.AccessInfoImpl;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.UserMgmtException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** The authentication service (urn:ServiceInterfaceAuthentication) through the client library. */
public class AuthenticationServiceTest {

  @Test
  public void loginValidateAndLogout() throws Exception {
    String token = adminToken();
    // validate answers the AccessInfo of the token's owner as flat pairs, so the owner's name is
    // read from its _name entry.
    assertEquals("Admin", value(call(AUTH, "validate", token), "_name"));
    // invalidate answers nothing, which the client gives back as null; afterwards the same token
    // must be refused with the fault key checked on the next line.
    assertNull(call(AUTH, "invalidate", token));
    assertEquals("JSEC:03078", faultKey(AUTH, "validate", token));
  }

  @Test
  public void wrongPasswordArrivesAsFailedLogin() {
    // The server's fault for a bad password reaches the caller as FailedLoginException rather than
    // as a plain UserMgmtException.
    assertThrows(FailedLoginException.class, () -> login("ROOT", "_internal", "Admin", "wrong"));
  }

  @Test
  public void attributeLoginWithTheSessionToken() throws Exception {
    // The pairs select the session-id token module and pass the admin's live token as the
    // credential, so the login needs no password.
    String[] attrs = {"_clientele", "ROOT", "tokenId", "ixos.sec.sso.modules.SessionIdToken",
        "tokenString", adminToken()};
    // The cast makes the array a single parameter of the varargs call instead of spreading it into
    // six.
    assertEquals("Admin", value(call(AUTH, "authenticateWAttrs", (Object) attrs), "_name"));
  }

  @Test
  public void proxyAndRepresentingTokens() throws Exception {
    String admin = adminToken();
    String name = "proxied" + System.currentTimeMillis();
    String id = value(call(USERGROUP, "createUser", admin, "ROOT", name, "Proxied-1"), "ixUniqueIdentifier");
    // The user is made proxy-enabled with proxyIds -101, the id that the other tests read back as
    // Admin's, so Admin may act as its proxy.
    call(USERGROUP, "setUserAttributes", admin, new String[] {"_clientele", "ROOT", "_domain", "_internal",
        "_name", name, "allowProxy", "true", "proxyIds", "-101"});
    // The proxy token still names Admin but carries the proxied user's id among its values.
    String[] proxy = call(AUTH, "actAsProxy", admin, id);
    assertEquals("Admin", value(proxy, "_name"));
    assertTrue(Arrays.asList(proxy).contains(id));

    // The represented user's own login token is passed in, and the answer is Admin's access info
    // naming that user in obhName.
    String[] represented = call(AUTH, "buildAccessTokenRepresentingUser", admin,
        login("ROOT", "_internal", name, "Proxied-1"));
    assertEquals("Admin", value(represented, "_name"));
    assertEquals(name, value(represented, "obhName"));
    // the client library reads the array back
    assertEquals(name, AccessInfoImpl.deserializeFromStringArray(represented).getRepresentedName());
  }

  @Test
  public void versionClienteleAndDomainLists() throws Exception {
    assertEquals("10.0.1", call(AUTH, "getVersion")[0]);
    assertTrue(Arrays.asList(call(AUTH, "getClienteleNames")).contains("ROOT"));
    assertTrue(Arrays.asList(call(AUTH, "getClienteleAndDomainNames")).contains("ROOT:_internal"));
    assertTrue(Arrays.asList(call(AUTH, "getLoginDomainsForClientele", "ROOT")).contains("_internal"));
  }

  @Test
  public void unknownOperationIsAFaultWithoutKey() {
    assertEquals("JSEC:05001", assertThrows(UserMgmtException.class, () -> call(AUTH, "getNodes")).getKey());
  }

  @Test
  public void loginWritesAnAuditRecord() throws Exception {
    List<String> records = new ArrayList<>();
    // The appender records logger name and message; it needs no layout because only the raw
    // message is checked.
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        records.add(event.getLoggerName() + " " + event.getMessage());
      }
      public void close() {
      }
      public boolean requiresLayout() {
        return false;
      }
    };
    Logger.getLogger("MONITOR").addAppender(appender);
    try {
      assertNotNull(adminToken());
    } finally {
      // The appender is removed in finally so that later logging does not keep filling this list.
      Logger.getLogger("MONITOR").removeAppender(appender);
    }
    // The record list is the failure message, so a mismatch shows what was actually logged.
    assertTrue(records.toString(), records.stream().anyMatch(
        r -> r.startsWith("MONITOR.ums.login.") && r.contains("Admin")));
  }
}
