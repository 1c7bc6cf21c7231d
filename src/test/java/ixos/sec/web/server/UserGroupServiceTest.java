/*
 * Exercises the user/group service for users and groups in ROOT's _internal domain: creating,
 * disabling and enabling, memberships, passwords, sessions, attributes and id lookups. Each test
 * logs in as Admin and makes principals with names from unique, so that runs and tests do not
 * clash. Results are checked through flat key/value answers or through login and validate on the
 * authentication service. Server faults are compared by key, and login faults by the exception
 * type the client throws.
 */
package ixos.sec.web.server;

import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.faultKey;
import static ixos.sec.web.server.WebApp.login;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ixos.sec.um.AccountDisabledException;
import ixos.sec.um.FailedLoginException;

import java.util.List;

import org.junit.Test;

/** The user/group service (urn:ServiceInterfaceUserGroup) through the client library. */
public class UserGroupServiceTest {
  /**
   * A counter added to the time, so that two names made in the same millisecond still differ.
   */
  private static int count;

  /** A name unique to this run. */
  private static String unique(String prefix) {
    // The prefix is followed by the time, then x0 for the first call, x1 for the next and so on.
    return prefix + System.currentTimeMillis() + "x" + count++;
  }

  /** The _name values of a flat principal listing. */
  private static List<String> names(String[] princ) {
    // A listing gives all principals in one flat array, so each _name value stands for one
    // principal.
    return WebApp.values(princ, "_name");
  }

  /** createUser(token, clientele, name, password): the parameters bind by position. */
  private static String createUser(String admin, String name, String password) throws Exception {
    // createUser has no domain parameter; the checks below show that the user lands in _internal.
    String[] user = call(USERGROUP, "createUser", admin, "ROOT", name, password);
    assertEquals(name, value(user, "_name"));
    assertEquals("_internal", value(user, "_domain"));
    return value(user, "ixUniqueIdentifier");
  }

  @Test
  public void createDisableAndEnableUser() throws Exception {
    String admin = adminToken();
    String name = unique("ugUser");
    createUser(admin, name, "Create-1");
    assertEquals("enabled", call(USERGROUP, "getAccountState", admin, "ROOT", "_internal", name)[0]);
    assertNotNull(login("ROOT", "_internal", name, "Create-1"));

    assertNull(call(USERGROUP, "disableUserAccount", admin, "ROOT", "_internal", name));
    assertEquals("disabled", call(USERGROUP, "getAccountState", admin, "ROOT", "_internal", name)[0]);
    // A disabled account gives AccountDisabledException rather than FailedLoginException.
    assertThrows(AccountDisabledException.class, () -> login("ROOT", "_internal", name, "Create-1"));
    assertTrue(names(call(USERGROUP, "getDisabledUsers", admin, "ROOT", "_internal")).contains(name));
    // Disabled users are listed by getDisabledUsers but left out of getAllUsers.
    assertFalse(names(call(USERGROUP, "getAllUsers", admin, "ROOT", "_internal", "ug")).contains(name));

    assertNull(call(USERGROUP, "enableUserAccount", admin, "ROOT", "_internal", name));
    assertEquals("enabled", call(USERGROUP, "getAccountState", admin, "ROOT", "_internal", name)[0]);
    assertNotNull(login("ROOT", "_internal", name, "Create-1"));
    // Called with the user's own unique name, the listing holds just this user once it is enabled
    // again.
    assertEquals(List.of(name), names(call(USERGROUP, "getAllUsers", admin, "ROOT", "_internal", name)));
  }

  @Test(timeout = 60000)
  public void membershipsOfUsersAndGroups() throws Exception {
    String admin = adminToken();
    String user = unique("ugMember");
    String group = unique("ugGroup");
    String outer = unique("ugOuter");
    createUser(admin, user, "Member-1");
    assertEquals(group, value(call(USERGROUP, "createGroup", admin, "ROOT", group), "_name"));
    call(USERGROUP, "createGroup", admin, "ROOT", outer);

    assertNull(call(USERGROUP, "addMembership", admin, "ROOT", group, "ixGroup", user, "ixUser"));
    // outer now contains group, which contains the user: two levels of nesting.
    call(USERGROUP, "addMembership", admin, "ROOT", outer, "ixGroup", group, "ixGroup");
    List<String> groups = names(call(USERGROUP, "getGroupsForUser", admin, "ROOT", "_internal", user));
    assertTrue(groups.toString(), groups.contains(group) && groups.contains("Everyone"));
    // The user's groups hold group and Everyone but not outer, which it reaches only through
    // nesting.
    assertFalse(groups.contains(outer));
    // Members of nested groups count as members of the outer group.
    assertEquals(List.of(user), names(call(USERGROUP, "getUsersForGroup", admin, "ROOT", "_internal", outer)));

    // The cycle check passes over disabled groups, so outer can be added to group while disabled.
    call(USERGROUP, "disableGroup", admin, "ROOT", "_internal", outer);
    // This closes the cycle group in outer in group; the listing and the login below must still
    // finish, which the test timeout enforces.
    call(USERGROUP, "addMembership", admin, "ROOT", group, "ixGroup", outer, "ixGroup");
    call(USERGROUP, "enableGroup", admin, "ROOT", "_internal", outer);
    assertEquals(List.of(user), names(call(USERGROUP, "getUsersForGroup", admin, "ROOT", "_internal", outer)));
    // A fresh login validates with the cycle in place.
    assertEquals(user, value(call(AUTH, "validate", login("ROOT", "_internal", user, "Member-1")), "_name"));
    // The cycle is broken before the user leaves group.
    call(USERGROUP, "removeMembership", admin, "ROOT", group, "ixGroup", outer, "ixGroup");

    assertNull(call(USERGROUP, "removeMembership", admin, "ROOT", group, "ixGroup", user, "ixUser"));
    assertFalse(names(call(USERGROUP, "getGroupsForUser", admin, "ROOT", "_internal", user)).contains(group));
    // Once the user has left group, outer no longer has any users through nesting either.
    assertEquals(List.of(), names(call(USERGROUP, "getUsersForGroup", admin, "ROOT", "_internal", outer)));
  }

  @Test
  public void resetAndChangePassword() throws Exception {
    String admin = adminToken();
    String name = unique("ugPwd");
    createUser(admin, name, "First-1");
    // resetPassword(token, clientele, name, new password).
    assertNull(call(USERGROUP, "resetPassword", admin, "ROOT", name, "Reset-2"));
    // After the reset the old password no longer works.
    assertThrows(FailedLoginException.class, () -> login("ROOT", "_internal", name, "First-1"));
    assertNotNull(login("ROOT", "_internal", name, "Reset-2"));

    // changePassword takes no token; the user proves itself with the current password.
    assertNull(call(USERGROUP, "changePassword", "ROOT", "_internal", name, "Reset-2", "Changed-3"));
    assertNotNull(login("ROOT", "_internal", name, "Changed-3"));
    // Reset-2 is no longer the current password, so the change is refused with this key.
    assertEquals("JSEC:02009", faultKey(USERGROUP, "changePassword", "ROOT", "_internal", name, "Reset-2", "Other-4"));

    // Only an administrator resets passwords.
    String own = login("ROOT", "_internal", name, "Changed-3");
    assertEquals("JSEC:01054", faultKey(USERGROUP, "resetPassword", own, "ROOT", name, "Mine-5"));
  }

  @Test
  public void invalidatedSessionsMustLogInAgain() throws Exception {
    String admin = adminToken();
    String name = unique("ugSession");
    String id = createUser(admin, name, "Session-1");
    String first = login("ROOT", "_internal", name, "Session-1");
    // Two separate sessions of the same user.
    String second = login("ROOT", "_internal", name, "Session-1");
    assertEquals(name, value(call(AUTH, "validate", first), "_name"));

    // Ends every session of the user given by its id, so both tokens fail afterwards.
    assertNull(call(USERGROUP, "invalidateAllSessionsOfUser", admin, id));
    assertEquals("JSEC:03078", faultKey(AUTH, "validate", first));
    assertEquals("JSEC:03078", faultKey(AUTH, "validate", second));
    // Sessions of other users, here Admin's, stay valid.
    assertEquals("Admin", value(call(AUTH, "validate", admin), "_name"));
    // The user can still log in afresh.
    assertEquals(name, value(call(AUTH, "validate", login("ROOT", "_internal", name, "Session-1")), "_name"));
  }

  @Test
  public void groupStateAndDelete() throws Exception {
    String admin = adminToken();
    String group = unique("ugState");
    call(USERGROUP, "createGroup", admin, "ROOT", group);
    assertTrue(names(call(USERGROUP, "getAllGroups", admin, "ROOT")).contains(group));

    assertNull(call(USERGROUP, "disableGroup", admin, "ROOT", "_internal", group));
    assertEquals("disabled", call(USERGROUP, "getAccountState", admin, "ROOT", "_internal", group)[0]);
    // A disabled group drops out of getAllGroups, though getAccountState still finds it.
    assertFalse(names(call(USERGROUP, "getAllGroups", admin, "ROOT")).contains(group));
    assertNull(call(USERGROUP, "enableGroup", admin, "ROOT", "_internal", group));
    // The state shows up as well in the group's ixState attribute.
    assertEquals("enabled", value(call(USERGROUP, "getGroupAttributes", admin, "ROOT", "_internal", group), "ixState"));

    assertNull(call(USERGROUP, "deleteGroup", admin, "ROOT", "_internal", group));
    assertFalse(names(call(USERGROUP, "getAllGroups", admin, "ROOT")).contains(group));
    // Any fault counts here, whatever its key.
    assertNotNull(faultKey(USERGROUP, "getGroupAttributes", admin, "ROOT", "_internal", group));
  }

  @Test
  public void attributesAndIds() throws Exception {
    String admin = adminToken();
    String name = unique("ugAttr");
    String id = createUser(admin, name, "Attr-1");
    // The pairs name the user by clientele, domain and name, the other pairs are set, and the
    // answer holds the changed attributes.
    String[] changed = call(USERGROUP, "setUserAttributes", admin, new String[] {"_clientele", "ROOT",
        "_domain", "_internal", "_name", name, "ixDisplayName", "Attr Person", "mail", "attr@example.org"});
    assertEquals("Attr Person", value(changed, "ixDisplayName"));
    String[] read = call(USERGROUP, "getUserAttributes", admin, "ROOT", "_internal", name);
    assertEquals("attr@example.org", value(read, "mail"));
    assertEquals(id, value(read, "ixUniqueIdentifier"));

    // Names are looked up as groups first, then as users; ids come back in the names' order.
    assertArrayEquals(new String[] {id, "-11"},
        call(USERGROUP, "getIdsForNames", admin, "ROOT", "_internal", new String[] {name, "Everyone"}));
    // Attributes come back in the order of the ids given, so Everyone comes first.
    String[] both = call(USERGROUP, "getAttributesForIds", admin, new String[] {"-11", id});
    assertEquals(List.of("Everyone", name), names(both));
    // A non-numeric id is refused with this key.
    assertEquals("JSEC:03075", faultKey(USERGROUP, "getAttributesForIds", admin, new String[] {"abc"}));
    // An empty id list gives an empty answer rather than a fault.
    assertEquals(0, call(USERGROUP, "getAttributesForIds", admin, new String[0]).length);

    assertNull(call(USERGROUP, "deleteUser", admin, "ROOT", "_internal", name));
    assertNotNull(faultKey(USERGROUP, "getUserAttributes", admin, "ROOT", "_internal", name));
    // After deletion the login fails just as with a wrong password.
    assertThrows(FailedLoginException.class, () -> login("ROOT", "_internal", name, "Attr-1"));
  }
}
