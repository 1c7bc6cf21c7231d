/*
 * Tests login through an external authentication service, played by a CapServer started on a free
 * port with three users in CAPDOMAIN. setUp writes ROOT's settings for the service: its URL, an
 * impersonating user with an encrypted password, and the mapping of CAPDOMAIN and capdom in both
 * directions. It then logs in the internal Admin and creates the directory domain capdom in
 * clientele CAP if that domain is missing. The tests log users in through WebApp, call
 * CAPWSConnect directly, turn raw external tokens into access tokens, and run CAPWSConnect.main in
 * a child JVM. tearDown clears the settings, stops the server, and deletes the domain's users and
 * groups before the domain itself.
 */
package ixos.sec.sso.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import cap.server.CapServer;
import ixos.sec.crypto.util.EncrypterDecrypter;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserManagement;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.um.types.UMPrincipalFactory;
import ixos.sec.util.Constants;
import ixos.sec.web.server.WebApp;
import ixos.sec.xnaming.modules.LLNamingModule;

import java.io.File;
import java.math.BigInteger;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login through the external authentication service (its stand-in, cap.server.CapServer). CAP is
 * switched on once per JVM (a JVM per test class, pom.xml), for every user outside _internal: the
 * test gives ROOT the CAP settings before the server starts and takes them away after. The users
 * are those of the directory domain capdom (LL stand-in, ll-directory.txt) in the clientele CAP
 * (id -1001), with other passwords at the CAP server.
 */
public class CapAuthTest {
  private static final String DOMAIN = "capdom";
  private static final String CAP_DOMAIN = "CAPDOMAIN";
  private static CapServer cap;
  private static AccessInfo admin;

  @BeforeClass
  public static void setUp() throws Exception {
    // Port 0 picks a free port; cap.url() gives the address that the settings and CAPWSConnect
    // use.
    cap = new CapServer(0);
    cap.addUser("capadmin", "capadminpw", CAP_DOMAIN);
    cap.addUser("ann", "ann-at-cap", CAP_DOMAIN);
    cap.addUser("bob", "bob-at-cap", CAP_DOMAIN);
    // capDomainMap maps CAPDOMAIN to capdom and umsDomainMap maps it back. The impersonator's
    // password is stored in its encrypted form.
    rootSettings("capWSUrl", cap.url(), "capImpersonator", "capadmin",
        "capImpersonatorPwd", EncrypterDecrypter.encrypt("capadminpw"),
        "capImpersonatorDomain", CAP_DOMAIN, "capDomainMap." + CAP_DOMAIN, DOMAIN,
        "umsDomainMap." + DOMAIN, CAP_DOMAIN);
    System.setProperty("ll.directory.file",
        new File(CapAuthTest.class.getResource("/ll-directory.txt").toURI()).getPath());
    // Admin's token string is rebuilt into the AccessInfo that the principal calls in setUp and
    // tearDown take.
    admin = CheckerContext.buildAccessToken(UserManagement.getInstance("ROOT")
        .loginUM("ROOT", "_internal", "Admin", WebApp.ADMIN_PASSWORD).getTokenString());
    // The domain is created only when it is missing, so reruns reuse it. Its naming attributes
    // point at the LL directory named by ll.directory.file.
    if (!UserManagement.getInstance("CAP").getDomainsForClientele("CAP").contains(DOMAIN)) {
      Attributes domain = new BasicAttributes("objectClass", "ixDomain");
      domain.put("_clientele", "CAP");
      domain.put("_name", DOMAIN);
      Attributes naming = new BasicAttributes("NamingModule", LLNamingModule.class.getName());
      naming.put(LLNamingModule.KEY_LL_SERVERNAME, "localhost");
      naming.put(LLNamingModule.KEY_LL_USERNAME, "llAdmin");
      naming.put(LLNamingModule.KEY_LL_USERPWD, "adminpw");
      UMPrincipalFactory.getInstance().addPrincipal(admin, domain).change(admin, naming);
      UserManagement.reset("CAP");
    }
  }

  /** Takes ROOT's CAP settings and the domain with its imported users and groups away. */
  @AfterClass
  public static void tearDown() throws Exception {
    // With no pairs, only the deletion runs.
    rootSettings();
    cap.stop();
    UMPrincipalFactory f = UMPrincipalFactory.getInstance();
    for (String type : new String[] {"ixUser", "ixGroup"}) {
      // Users and groups are deleted before the domain that holds them.
      for (Object p : f.getAllInternal(admin, "CAP", DOMAIN, type)) {
        ((UMPrincipal) p).delete(admin);
      }
    }
    f.getPrincipal(admin, "CAP", "", DOMAIN, "ixDomain").delete(admin);
  }

  /** Removes ROOT's CAP settings, then stores the given name, value pairs. */
  private static void rootSettings(String... pairs) throws Exception {
    // Rows with lID -1 named cap% or umsDomainMap.% go first, so each call replaces the whole set.
    // pairs must hold an even count of name, value entries, or pairs[i + 1] runs past the end.
    WebApp.update("DELETE FROM tblPWODynamic WHERE lID = -1 AND (sName LIKE ? OR sName LIKE ?)",
        "cap%", "umsDomainMap.%");
    for (int i = 0; i < pairs.length; i += 2) {
      WebApp.update("INSERT INTO tblPWODynamic VALUES (-1, ?, 0, ?, 1)", pairs[i], pairs[i + 1]);
    }
  }

  /**
   * Hex of the digest read as a signed number and made positive; leading zero digits are not kept.
   * The token prefixes checked below are compared against this form.
   */
  private static String md5(String s) throws Exception {
    return new BigInteger(MessageDigest.getInstance("MD5").digest(s.getBytes())).abs().toString(16);
  }

  @Test
  public void capWSConnectFaultsArriveAsExceptions() throws Exception {
    // ann's password at the server is ann-at-cap, so ann-pw is refused, and the fault arrives as
    // an exception whose message names IncorrectAuthenticationException.
    CAPWSConnect ws = new CAPWSConnect(cap.url());
    Exception e = assertThrows(Exception.class, () -> ws.authenticate(CAP_DOMAIN, "ann", "ann-pw"));
    assertTrue(e.getMessage(), e.getMessage().contains("IncorrectAuthenticationException"));
    // the connect test rejects a server that does not answer
    assertThrows(Exception.class, () -> new CAPWSConnect("http://127.0.0.1:1/auth"));
  }

  @Test
  public void directoryUserLogsInWithTheCapPassword() throws Exception {
    // The value after "#capToken=" (10 characters) runs to one character before the end. Decoded,
    // its MD5 must form the session prefix. The directory password annpw must then fail.
    String token = WebApp.login("CAP", DOMAIN, "ann", "ann-at-cap");
    String capToken = URLDecoder.decode(token.substring(token.indexOf("#capToken=") + 10,
        token.length() - 1), "UTF-8");
    assertTrue(token, token.startsWith("IX_SID_V1#" + md5(capToken) + "#"));
    assertEquals("ann", WebApp.value(WebApp.call(WebApp.AUTH, "validate", token), "_name"));
    // the directory's own password is not asked
    assertThrows(FailedLoginException.class, () -> WebApp.login("CAP", DOMAIN, "ann", "annpw"));
  }

  @Test
  public void rawCapTokenOfAnImportedUserValidates() throws Exception {
    // bob is imported only while his lookup gives Constants.NO_ID, so reruns skip the import.
    Attributes bob = new BasicAttributes("objectClass", "ixUser");
    bob.put("_clientele", "CAP");
    bob.put("_domain", DOMAIN);
    bob.put("_name", "bob");
    InternalPrincipalService ips = InternalPrincipalService.getInstance();
    if (Constants.NO_ID.equals(ips.getPrincipal("CAP", DOMAIN, "bob", "ixUser").getId())) {
      ips.importPrincipal(bob);
    }
    // The raw token is built twice. Both results must name CAP/capdom/bob and start with the MD5
    // of the raw token. A string that is not a token must throw CheckerException.
    String raw = new CAPWSConnect(cap.url()).authenticate(CAP_DOMAIN, "bob", "bob-at-cap").externalToken;
    for (int i = 0; i < 2; i++) {
      AccessInfo ai = CheckerContext.buildAccessToken(raw);
      assertEquals("CAP/" + DOMAIN + "/bob", ai.getClientele() + "/" + ai.getDomain() + "/" + ai.getName());
      assertTrue(ai.getToken().getTokenString().startsWith("IX_SID_V1#" + md5(raw) + "#"));
    }
    assertThrows(CheckerException.class, () -> CheckerContext.buildAccessToken("not-a-cap-token"));
  }

  /** CAPWSConnect.main against the stand-in at its example host, pointed at this machine. */
  @Test
  public void capWSConnectMainRunsItsSequence() throws Exception {
    // main uses port 8080. When that port is taken, assumeNoException skips the test instead of
    // failing it.
    CapServer example;
    try {
      example = new CapServer(8080);
    } catch (BindException e) {
      assumeNoException("port 8080 is taken", e);
      return;
    }
    try {
      example.addUser("Admin", "<ADMIN_PASSWORD>", "CORP");
      example.addUser("superuser", "<SUPERUSER_PASSWORD>", "CORP");
      example.addUser("jdoe", "jdoe-pw", "CORP", "jdoe");
      File hosts = File.createTempFile("hosts", ".txt");
      Files.writeString(hosts.toPath(), "127.0.0.1 cap-server.example\n");
      // jdk.net.hosts.file makes the child JVM resolve cap-server.example to 127.0.0.1. Its output
      // is read fully before waitFor, so the child cannot block on a full pipe.
      Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
          CAPWSConnect.class.getName()).redirectErrorStream(true).start();
      String out = new String(main.getInputStream().readAllBytes());
      hosts.delete();
      assertEquals(out, 0, main.waitFor());
      // Exit code 0, plus the NT-style name CORP\jdoe in the printed output.
      assertTrue(out, out.contains("getNTStyleName(") && out.contains("CORP\\jdoe"));
    } finally {
      example.stop();
    }
  }
}
