/*
 * Sets up signed-token checking and tests it end to end. configure makes a PKCS12 key store with
 * keytool under a temporary catalina.base and points the crypto settings at it. Acting as admin,
 * it creates clientele TokenTests with a session period of 2, the three signed-token checker
 * configurations in both ROOT and the clientele, a user holding the signer's certificate, and a
 * user with a password. The tests send session tokens, signed user URLs, SSO cookies and signed
 * URLs to the server's validate, and compare the keys and messages of the refusals. One test also
 * checks a signed URL on the client side, with ServerUserGroups answering the checker's user/group
 * questions. restore clears both properties and calls Crypto.update, so the settings are read
 * again without them.
 */
package ixos.sec.sso.modules;

import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.PRINCIPAL;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.faultKey;
import static ixos.sec.web.server.WebApp.login;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ixos.sec.crypto.Crypto;
import ixos.sec.crypto.sign.Signer;
import ixos.sec.crypto.sign.SignerAndVerifierFactory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.Principal;
import ixos.sec.web.usergroup.UserGroupService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Token checkers configured per clientele: ROOT's environments recognise a token string, those of
 * the token's clientele check it. Keys are made by keytool; the crypto settings lie where the
 * checkers look for them, under catalina.base.
 */
public class TokenCheckersTest {
  /**
   * As a class rule, one folder serves the whole class and is removed after it.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static final String CLE = "TokenTests";
  private static final String PASSWORD = "Signed-26";
  private static String admin;
  private static String certUser;
  private static String user;

  @BeforeClass
  public static void configure() throws Exception {
    File config = new File(tmp.getRoot(), "webapps/ums/WEB-INF/config");
    config.mkdirs();
    File store = new File(config, "keys.p12");
    // A 2048-bit RSA key under alias signer, valid for 2 days, with store and key password both
    // "secret". A nonzero exit of keytool fails the setup.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer", "-dname", "CN=signer",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
        "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The properties name the store and its password, in the config folder below the temporary
    // root.
    Properties settings = new Properties();
    settings.setProperty("keystore.file", store.getPath());
    settings.setProperty("keystore.password", "secret");
    File settingsFile = new File(config, "IxosCrypto.properties");
    try (OutputStream out = new FileOutputStream(settingsFile)) {
      settings.store(out, null);
    }
    // read there when the checkers first load, and read now in case they loaded before
    System.setProperty("catalina.base", tmp.getRoot().getPath());
    System.setProperty(Crypto.PROPERTY_FILE, settingsFile.getPath());
    Crypto.update();
    // The store is read here only to take the signer's certificate for certUser.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "secret".toCharArray());
    }

    // as an admin would: the clientele, its sessions sliding by 2 s, and the signed-token
    // environments in ROOT and in the clientele (kept from earlier runs)
    admin = adminToken();
    createOnce(CLE, CLE, "ixClientele");
    // The clientele's session configuration is found by the SessionIdToken class name, and its
    // expirationPeriod is set to 2.
    String sessionEnv = value(call(PRINCIPAL, "getPrincipalByName", admin, CLE, "",
        SessionIdToken.class.getName(), "ixConfiguration"), "ixUniqueIdentifier");
    call(PRINCIPAL, "modifyPrincipal", admin, sessionEnv, new String[] {"expirationPeriod", "2"});
    for (String cle : new String[] {"ROOT", CLE}) {
      createOnce(cle, SAPSSOToken.class.getName(), "ixConfiguration", "_domain", "",
          "module", SAPSSOCheckerModule.class.getName(), "token", SAPSSOToken.class.getName());
      createOnce(cle, SignedUserAccessToken.class.getName(), "ixConfiguration", "_domain", "",
          "module", SignedUserCheckerModule.class.getName(), "token", SignedUserAccessToken.class.getName());
      createOnce(cle, SignedUrlAccessToken.class.getName(), "ixConfiguration", "_domain", "",
          "module", SignedUrlCheckerModule.class.getName(), "token", SignedUrlAccessToken.class.getName());
    }
    // Millisecond suffixes give each run new users, so the certificate and password set here are
    // always the current ones.
    certUser = "cert" + System.currentTimeMillis();
    user = "signed" + System.currentTimeMillis();
    createOnce(CLE, certUser, "ixUser", "_domain", "_internal", "unlimitedCertificate", "true",
        "userCertificateBinary", Base64.getEncoder().encodeToString(keys.getCertificate("signer").getEncoded()));
    createOnce(CLE, user, "ixUser", "_domain", "_internal", "_password", PASSWORD);
  }

  @AfterClass
  public static void restore() throws Exception {
    System.clearProperty(Crypto.PROPERTY_FILE);
    System.clearProperty("catalina.base");
    Crypto.update();
  }

  /**
   * Accepts no fault key, or JSEC:03067, the key a duplicate name gives. A principal left by an
   * earlier run therefore counts as created, and any other key fails.
   */
  private static void createOnce(String cle, String name, String type, String... attrs) throws Exception {
    String key = faultKey(PRINCIPAL, "createPrincipal", admin, cle, name, type, attrs);
    assertTrue(key, key == null || key.equals("JSEC:03067"));
  }

  /** The key and text of the fault that validate answers for token. */
  private static String refusal(String token) throws Exception {
    try {
      call(AUTH, "validate", token);
      return "accepted";
    } catch (UserMgmtException e) {
      return e.getKey() + " " + e.getMessage();
    }
  }

  /**
   * Formats in GMT whatever the default zone is, which the client check in
   * signedUrlIsCheckedByTheServerAndOnAClient depends on.
   */
  private static String gmt(String pattern, long millis) {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(millis));
  }

  /**
   * Signs with the key under alias signer from the configured store and returns the encoded
   * signature.
   */
  private static byte[] sign(byte[] data) throws Exception {
    Signer signer = SignerAndVerifierFactory.getInstance().getPKCS7ContentSigner("SHA", "RSA", "signer");
    signer.setData(data);
    signer.sign();
    return signer.getEncoded();
  }

  @Test
  public void sessionTokenSlidesExpiresAndIsCleanedUpInTheDatabase() throws Exception {
    // The session cleaner thread must already be running.
    assertTrue(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().equals("UMS - DBSessionCleaner") && t.isAlive()));
    String token = login(CLE, "_internal", user, PASSWORD);
    String sid = new SessionIdToken(token).getSessionId();
    DBSessionPersistence db = DBSessionPersistence.getInstance();
    long created = db.getSession(sid).getExpirationTime();

    // created with half the period (1 s); each use sets now + 2 s, also after the cache is flushed
    assertEquals(user, value(call(AUTH, "validate", token), "_name"));
    // Worked numbers: created expires at t+1000. The validate at about t+1200, after the flush,
    // sets about t+3200, which exceeds created+1000. A 2300 ms wait then passes that, giving
    // JSEC:03062, and the database row is gone.
    Thread.sleep(1200);
    UMSSessionStore.getInstance().flushSessions(Collections.singleton(sid));
    assertEquals(user, value(call(AUTH, "validate", token), "_name"));
    assertTrue(db.getSession(sid).getExpirationTime() > created + 1000);
    Thread.sleep(2300);
    assertEquals("JSEC:03062", faultKey(AUTH, "validate", token));
    assertThrows(CheckerException.class, () -> db.getSession(sid));

    // the cleaner's deletion takes the sessions expired more than 10 s ago, and only those
    Principal principal = InternalPrincipalService.getInstance().getPrincipal(CLE, "_internal", user, "ixUser");
    // old comes from buildNewAccessToken with -60000. getSession(old) first proves it is stored.
    // removeExpiredSessions must then take it, while the fresh login live stays.
    String old = ((SessionIdToken) CheckerContext.buildNewAccessToken(principal,
        Collections.emptyList(), -60000, null)).getSessionId();
    String live = new SessionIdToken(login(CLE, "_internal", user, PASSWORD)).getSessionId();
    db.getSession(old);
    db.removeExpiredSessions();
    assertThrows(CheckerException.class, () -> db.getSession(old));
    assertEquals(user, db.getSession(live).getName());
  }

  @Test
  public void signedUserUrlBecomesASessionAndATamperedOneIsRefused() throws Exception {
    // Valid one hour ahead and signed by certUser's key for user. Validation gives user's
    // attributes, and obhOwnerToken carries a new session token that validates on its own.
    String url = SignedUserAccessToken.createSignedUserURL("localhost", "8080", CLE, "_internal", user,
        certUser, gmt("yyyyMMddHHmmss", System.currentTimeMillis() + 3600000),
        SignedUserAccessToken.VERSION_NAME2, "signer");
    String[] info = call(AUTH, "validate", url);
    assertEquals(user, value(info, "_name"));
    String session = value(info, "obhOwnerToken");
    assertTrue(session, session.startsWith("IX_SID_V1#"));
    assertEquals(user, value(call(AUTH, "validate", session), "_name"));

    // Swapping the user in the URL breaks the signature: JSEC:03078.
    String other = refusal(url.replace("&user=" + user, "&user=" + certUser));
    assertTrue(other, other.startsWith("JSEC:03078") && other.contains("cannot verify signature"));
  }

  /** An SSO string as the cookie issuer writes it, created at the given time. */
  private static String ssoToken(long created, int hours) throws Exception {
    // Layout: a 5-byte header, then fields 1 to 5, each as key, 0 and a one-byte length followed
    // by the bytes. The fields are user, "000", certUser, the creation time yyyyMMddHHmm in GMT,
    // and the validity in hours as a single byte. The signature over all of that follows the
    // marker 0xFF, 0, 0.
    ByteArrayOutputStream cookie = new ByteArrayOutputStream();
    cookie.write(new byte[] {2, 0, 0, 0, 0});
    String[] values = {user, "000", certUser, gmt("yyyyMMddHHmm", created)};
    for (int key = 1; key <= 5; key++) {
      byte[] value = key == 5 ? new byte[] {(byte) hours} : values[key - 1].getBytes("US-ASCII");
      cookie.write(new byte[] {(byte) key, 0, (byte) value.length});
      cookie.write(value);
    }
    byte[] signature = sign(cookie.toByteArray());
    cookie.write(new byte[] {(byte) 0xFF, 0, 0});
    cookie.write(signature);
    // The class name, the Base64 cookie and the clientele, joined by #.
    return SAPSSOToken.class.getName() + "#" + Base64.getEncoder().encodeToString(cookie.toByteArray())
        + "#" + CLE + "#";
  }

  @Test
  public void ssoCookieBecomesASessionUntilItsValidityEnds() throws Exception {
    long now = System.currentTimeMillis();
    String[] info = call(AUTH, "validate", ssoToken(now, 8));
    assertEquals(user, value(info, "_name"));
    assertTrue(value(info, "obhOwnerToken").startsWith("IX_SID_V1#"));

    // Created 3 hours ago with a 2-hour validity, so it ended an hour ago and is refused as
    // expired.
    String expired = refusal(ssoToken(now - 3 * 3600000, 2));
    assertTrue(expired, expired.startsWith("JSEC:03078") && expired.contains("expired AccessToken"));

    // a limited certificate without its list of users signs no one
    String certId = value(call(PRINCIPAL, "getPrincipalByName", admin, CLE, "_internal", certUser, "ixUser"),
        "ixUniqueIdentifier");
    // With unlimitedCertificate false and no user list, signing is refused. The finally block
    // restores true so the other tests can still sign.
    call(PRINCIPAL, "modifyPrincipal", admin, certId, new String[] {"unlimitedCertificate", "false"});
    try {
      String limited = refusal(ssoToken(now, 8));
      assertTrue(limited, limited.startsWith("JSEC:03078") && limited.contains("not allowed to be signed"));
    } finally {
      call(PRINCIPAL, "modifyPrincipal", admin, certId, new String[] {"unlimitedCertificate", "true"});
    }
  }

  /** Answers the checker's questions from the server's user/group service, as a client would. */
  private static class ServerUserGroups implements UserGroupService {
    /**
     * A UserMgmtException passes through unchanged; any other failure is wrapped in
     * IllegalStateException, since the interface declares only UserMgmtException. Calls go with
     * admin's token, and tok is not used.
     */
    private static String[] ask(String operation, String cle, String domain, String name)
        throws UserMgmtException {
      try {
        return call(USERGROUP, operation, admin, cle, domain, name);
      } catch (UserMgmtException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    public Principal getUserAttributes(AccessToken tok, String cle, String domain, String name)
        throws UserMgmtException {
      return AttributeSets.stringArray2Principal(ask("getUserAttributes", cle, domain, name));
    }

    public String getAccountState(AccessToken tok, String cle, String domain, String name)
        throws UserMgmtException {
      // The state is the first element of the answer.
      return ask("getAccountState", cle, domain, name)[0];
    }

    public Collection getGroupsForUser(AccessToken tok, String cle, String domain, String name)
        throws UserMgmtException {
      return AttributeSets.stringArray2PrincipalCollection(ask("getGroupsForUser", cle, domain, name));
    }
  }

  @Test
  public void signedUrlIsCheckedByTheServerAndOnAClient() throws Exception {
    // Rounded down to a whole second before adding an hour, because the yyyyMMddHHmmss form
    // carries no milliseconds. That lets expirationTime equal it exactly; for example, a time
    // ending in 123 ms becomes one ending in 000.
    long expiration = System.currentTimeMillis() / 1000 * 1000 + 3600000;
    String query = "get&docId=doc" + expiration + "&authId=" + certUser + "&expiration="
        + gmt("yyyyMMddHHmmss", expiration);
    // Only the query up to secKey is signed. Base64 can contain +, / and =, hence the URL
    // encoding. _clientele comes after secKey, outside the signed text.
    String url = "http://localhost:8080/archive?" + query + "&secKey="
        + URLEncoder.encode(Base64.getEncoder().encodeToString(sign(query.getBytes())), "UTF-8")
        + "&_clientele=" + CLE;
    String[] info = call(AUTH, "validate", url);
    assertEquals(certUser, value(info, "_name"));
    assertEquals("true", value(info, "restricted"));
    assertEquals(Long.toString(expiration), value(info, "expirationTime"));
    String other = refusal(url.replace("docId=doc", "docId=other"));
    assertTrue(other, other.startsWith("JSEC:03078") && other.contains("cannot verify signature"));

    // a client application elsewhere (two hours east of GMT) checks it with its own service
    SignedUrlCheckerModule client = new SignedUrlCheckerModule();
    Map<String, String> env = new HashMap<>();
    env.put("_clientele", CLE);
    client.initialize("client", env);
    TimeZone zone = TimeZone.getDefault();
    AccessInfo checked;
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
      checked = client.checkTokenOnUMSClient(client.buildAccessToken(url), new ServerUserGroups());
    } finally {
      TimeZone.setDefault(zone);
    }
    assertEquals(certUser, checked.getName());
    assertTrue(checked.isRestricted());
    assertEquals(expiration, checked.getExpirationTime());
  }

  @Test
  public void signedUrlCheckerMainPrintsTheRefusalOfItsExpiredSample() throws Exception {
    // main runs in a child JVM inside the temporary folder. Its output is read before waitFor. It
    // must exit with 0, report its sample as expired, print no line "OK" and no
    // ClassCastException.
    Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SignedUrlCheckerModule.class.getName())
        .directory(tmp.getRoot()).redirectErrorStream(true).start();
    String out = new String(main.getInputStream().readAllBytes());
    assertEquals(out, 0, main.waitFor());
    assertTrue(out, out.contains("The signature has expired. Signature: 20031023090001"));
    assertTrue(out, !Arrays.asList(out.split("\\R")).contains("OK") && !out.contains("ClassCastException"));
  }
}
