/*
 * Exercises the account rules of local users against one clientele created for this run: login,
 * lockout after failed logins, automatic unlock, re-enabling by an admin, password strength and
 * reuse, and password expiry. setUp logs in as the ROOT admin, builds an access info from that
 * token, creates the clientele, sets its AutoUnlockPeriod to 1 and opens a UserManagement for it.
 * The static um, admin and users fields are shared by every test, and setUp must run first. Each
 * test then makes its own user through newUser, so failed-login counts and password histories
 * never carry over between tests.
 */
package ixos.sec.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerContext;
import ixos.sec.um.types.UMPrincipalFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.function.ThrowingRunnable;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account rules of local users (UserType), on the database that src/main/sql builds. Each run
 * makes a clientele of its own (default policy, but accounts unlock after 1 second).
 */
public class AccountRulesTest {
  /**
   * The millisecond suffix gives each run a distinct clientele name, so repeated runs on the same
   * database don't meet an existing clientele.
   */
  private static final String CLIENTELE = "rules" + System.currentTimeMillis();
  private static final String PW = "Secret-1";
  private static UserManagement um;
  private static AccessInfo admin;
  /**
   * Counter behind newUser's names; it is never reset, so names stay unique across all tests of
   * one run.
   */
  private static int users;

  @BeforeClass
  public static void setUp() throws Exception {
    // The admin token comes from the ROOT clientele; it is needed to create the clientele and
    // every user.
    AccessToken token = UserManagement.getInstance("ROOT").loginUM("ROOT", "_internal", "Admin", "Admin-2026");
    admin = CheckerContext.buildAccessToken(token.getTokenString());
    Attributes clientele = new BasicAttributes("objectClass", "ixClientele");
    clientele.put("_clientele", CLIENTELE);
    clientele.put("_name", CLIENTELE);
    // The clientele is first added with its base attributes and then changed to AutoUnlockPeriod
    // 1, which lets the lockout test wait only 1100 ms.
    UMPrincipalFactory.getInstance().addPrincipal(admin, clientele)
        .change(admin, new BasicAttributes("AutoUnlockPeriod", "1"));
    um = UserManagement.getInstance(CLIENTELE);
  }

  private static String newUser() throws UserMgmtException {
    // Pre-increment, so the first call yields "user1", the second "user2".
    String name = "user" + ++users;
    um.getAdmin(admin).createUser(admin, name, PW);
    return name;
  }

  private static AccessToken login(String name, String password) throws UserMgmtException {
    return um.loginUM(CLIENTELE, "_internal", name, password);
  }

  /**
   * assertThrows fails on its own if nothing is thrown or another class is thrown; otherwise it
   * returns the exception, whose key is compared.
   */
  private static void assertFails(String key, ThrowingRunnable call) {
    assertEquals(key, assertThrows(UserMgmtException.class, call).getKey());
  }

  @Test
  public void loginWithRightAndWrongPassword() throws Exception {
    String user = newUser();
    assertNotNull(login(user, PW));
    assertFails("JSEC:02009", () -> login(user, "Secret-2"));
  }

  @Test
  public void lockedAfterMaxFailedLoginsAndUnlockedAfterThePeriod() throws Exception {
    String user = newUser();
    // Three wrong passwords are each refused with the plain failure key.
    for (int i = 0; i < 3; i++) {
      assertFails("JSEC:02009", () -> login(user, "Secret-2"));
    }
    // The fourth attempt is refused with a different key even though the password is right, so the
    // account is locked after three failures.
    assertFails("JSEC:04001", () -> login(user, PW));
    // 1100 ms is the 1 second unlock period plus a 100 ms margin.
    Thread.sleep(1100);
    assertNotNull(login(user, PW));
  }

  /** An admin who enables a locked account gives it its full number of attempts again. */
  @Test
  public void enabledByAdminAfterLockKeepsItsAttempts() throws Exception {
    String user = newUser();
    for (int i = 0; i < 3; i++) {
      assertFails("JSEC:02009", () -> login(user, "Secret-2"));
    }
    um.getAdmin(admin).enableUserAccount(admin, "_internal", user);
    // After enabling, one wrong password gives the plain failure key again and the state stays
    // "enabled", so the failure count was reset rather than kept at three.
    assertFails("JSEC:02009", () -> login(user, "Secret-2"));
    assertEquals("enabled",
        UMPrincipalFactory.getInstance().getPrincipal(admin, CLIENTELE, "_internal", user, "ixUser").getState());
    assertNotNull(login(user, PW));
  }

  @Test
  public void newPasswordMustBeStrongAndNotReused() throws Exception {
    String user = newUser();
    // "Se-1" is refused before anything changes, so PW is still the current password on the next
    // line.
    assertFails("JSEC:03038", () -> um.changePassword("_internal", user, PW, "Se-1"));
    um.changePassword("_internal", user, PW, "Secret-2");
    // Going back to PW is refused as reuse, although it differs from the current password.
    assertFails("JSEC:03037", () -> um.changePassword("_internal", user, "Secret-2", PW));
    assertNotNull(login(user, "Secret-2"));
  }

  @Test
  public void expiredPasswordRefusedAtLoginButChangeable() throws Exception {
    String user = newUser();
    SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss");
    gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    // The expiry is written as a GMT timestamp in yyyyMMddHHmmss, 60000 ms (one minute) before
    // now, so the password is already expired.
    um.getAdmin(admin).setUserAttributes(admin, "_internal", user,
        new BasicAttributes("ixPwdExpires", gmt.format(new Date(System.currentTimeMillis() - 60000))));
    assertFails("JSEC:04003", () -> login(user, PW));
    // changePassword takes the old password and succeeds although login with it is refused.
    um.changePassword("_internal", user, PW, "Secret-2");
    assertNotNull(login(user, "Secret-2"));
  }
}
