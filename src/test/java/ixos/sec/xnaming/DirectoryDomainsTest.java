/*
 * Tests ROOT domains backed by three directory naming modules, driven through the SOAP helpers of
 * WebApp. An in-memory LDAP server is started once for the class and shut down after it. Each test
 * adds its own entries and domain under names ending in the current time in base 36, so runs
 * against the same server do not collide. ldapDomain runs one full scenario per LDAP module:
 * create the domain, synchronise, list, log in, import a group, change the directory, synchronise
 * again, and always delete the domain in finally.
 */
package ixos.sec.xnaming;

import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.PRINCIPAL;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.createDomain;
import static ixos.sec.web.server.WebApp.deleteDomain;
import static ixos.sec.web.server.WebApp.login;
import static ixos.sec.web.server.WebApp.value;
import static ixos.sec.web.server.WebApp.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ixos.sec.um.FailedLoginException;
import ixos.sec.xnaming.NamingContext;
import ixos.sec.xnaming.modules.FastLDAPNamingModule;
import ixos.sec.xnaming.modules.LDAPDirNamingModule2;
import ixos.sec.xnaming.modules.LLNamingModule;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Domains of ROOT served by directories: an in-memory LDAP server on a loopback port for
 * LDAPDirNamingModule2 and FastLDAPNamingModule, the stand-in of com.opentext.api for
 * LLNamingModule. Listings, login with auto-import, imports and synchronisation through SOAP.
 */
public class DirectoryDomainsTest {
  /**
   * Root of the in-memory tree; user and group subtrees hang below it as ou=people and ou=groups.
   */
  private static final String BASE = "dc=example,dc=org";
  private static InMemoryDirectoryServer ldap;

  @BeforeClass
  public static void startDirectories() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // This bind DN and password must match java.naming.security.principal and credentials in
    // ldapKeys, or the modules cannot bind.
    config.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
    // Port 0 lets the listener take a free loopback port; ldapKeys reads it back through
    // getListenPort once listening has started.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), 0, null));
    ldap = new InMemoryDirectoryServer(config);
    // The base entry is added before the two ou entries, because an entry can only be added under
    // an existing parent.
    ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
    ldap.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
    ldap.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
    ldap.startListening();
  }

  @AfterClass
  public static void stopDirectory() {
    // True also closes connections that are still open, so no module connection outlives the
    // class.
    ldap.shutDown(true);
  }

  /**
   * The keys of an LDAP domain on the in-memory server (users and groups under their own ou); more
   * replaces or adds keys.
   */
  private static String[] ldapKeys(Class<?> module, String... more) {
    // Alternating key and value strings, as createDomain takes them; UserLoginAttr is left empty.
    String[] keys = {"NamingModule", module.getName(),
        "java.naming.provider.url", "ldap://127.0.0.1:" + ldap.getListenPort(),
        "java.naming.security.principal", "cn=admin," + BASE,
        "java.naming.security.credentials", "secret",
        "LDAPDirNamingModule.BaseDN", "ou=people," + BASE,
        "LDAPDirNamingModule.BaseDNGroups", "ou=groups," + BASE,
        "LDAPDirNamingModule.UserNameAttr", "uid",
        "LDAPDirNamingModule.GroupNameAttr", "cn",
        "LDAPDirNamingModule.UserSearchFilter", "(objectClass=inetOrgPerson)",
        "LDAPDirNamingModule.GroupSearchFilter", "(objectClass=groupOfNames)",
        "LDAPDirNamingModule.UserLoginAttr", "",
        "LDAPDirNamingModule.mapping.user.ixDisplayName", "cn",
        "LDAPDirNamingModule.mapping.group.ixDisplayName", "cn"};
    List<String> all = new ArrayList<>(Arrays.asList(keys));
    // Walks more in pairs, so it needs an even length or more[i + 1] overflows; e.g. ("CacheSize",
    // "0") is appended, while ("LDAPDirNamingModule.BaseDN", BASE) overwrites the value just after
    // the existing key.
    for (int i = 0; i < more.length; i += 2) {
      int at = all.indexOf(more[i]);
      if (at < 0) {
        all.add(more[i]);
        all.add(more[i + 1]);
      } else {
        all.set(at + 1, more[i + 1]);
      }
    }
    return all.toArray(new String[0]);
  }

  /**
   * A user and a group holding it in the directory, a domain on it; listings, login with
   * auto-import, import of the group, and a changed name that the synchronisation takes over, its
   * control character replaced.
   */
  private static void ldapDomain(Class<?> module, String... keys) throws Exception {
    // Time in base 36 keeps names short; e.g. 1000000 ms gives "lfls".
    String run = Long.toString(System.currentTimeMillis(), 36);
    String user = "u" + run, group = "g" + run, domain = "ldap" + run;
    String userDN = "uid=" + user + ",ou=people," + BASE;
    ldap.add("dn: " + userDN, "objectClass: inetOrgPerson", "uid: " + user, "cn: Ann " + run,
        "sn: " + run, "userPassword: pw-" + run);
    ldap.add("dn: cn=" + group + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: " + group,
        "member: " + userDN);
    String admin = adminToken();
    // The returned id is needed by deleteDomain in the finally block.
    String id = createDomain(admin, domain, ldapKeys(module, keys));
    try {
      call(PRINCIPAL, "synchronizeExternalDomain", admin, "ROOT", domain);
      String[] users = call(USERGROUP, "getAllUsers", admin, "ROOT", domain, "");
      assertTrue(values(users, "_name").contains(user));
      assertTrue(values(users, "ixDisplayName").contains("Ann " + run));
      assertTrue(values(call(USERGROUP, "getAllGroupsForDomain", admin, "ROOT", domain), "_name")
          .contains(group));

      // The user has not been imported at this point, so the check at 128 shows that the
      // successful login imported it.
      assertThrows(FailedLoginException.class, () -> login("ROOT", domain, user, "wrong"));
      String[] session = call(AUTH, "validate", login("ROOT", domain, user, "pw-" + run));
      assertEquals(domain, value(session, "_domain"));
      assertEquals("true", call(USERGROUP, "isImportedUser", admin, "ROOT", domain, user)[0]);

      call(USERGROUP, "importGroup", admin, "ROOT", domain, group);
      assertTrue(values(call(USERGROUP, "getGroupsForUser", admin, "ROOT", domain, user), "_name")
          .contains(group));

      // Snapshot of the module's listing taken before the directory changes; the assertion at 143
      // checks that the later synchronisation does not alter this collection.
      Collection<?> listing = NamingContext.getInstance("ROOT", domain).getAllUsers();
      List<?> listed = new ArrayList<>(listing);
      // U+001F is a control character; after synchronisation ixDisplayName is expected to show it
      // as '?'.
      ldap.modify(userDN, new Modification(ModificationType.REPLACE, "cn", "Ann\u001fRenamed"));
      if (module == FastLDAPNamingModule.class) {
        // 4100 ms exceeds the 4 s window, so the synchronisation below is not skipped.
        Thread.sleep(4100); // FastLDAP skips a refresh within 4 s of the last one
      }
      call(PRINCIPAL, "synchronizeExternalDomain", admin, "ROOT", domain);
      assertEquals("Ann?Renamed", value(call(USERGROUP, "getUserAttributes", admin, "ROOT", domain, user),
          "ixDisplayName"));
      assertEquals(listed, new ArrayList<>(listing)); // a listing taken before keeps its entries
    } finally {
      deleteDomain(admin, domain, id);
    }
  }

  /** CacheSize 0 keeps the Memoizer from answering the synchronisation with old entries. */
  @Test
  public void ldapDirNamingModule2() throws Exception {
    ldapDomain(LDAPDirNamingModule2.class, "CacheSize", "0");
  }

  /**
   * Users and groups under one base and both named by cn, as the defaults have it: a group nested
   * in another is listed as a group.
   */
  @Test
  public void nestedGroupUnderTheUserBase() throws Exception {
    String run = Long.toString(System.currentTimeMillis(), 36);
    // The user is named by cn and placed under people, and inner is a group under groups; the
    // outer group "no" holds only inner.
    String user = "cn=nu" + run + ",ou=people," + BASE, inner = "cn=ni" + run + ",ou=groups," + BASE;
    ldap.add("dn: " + user, "objectClass: inetOrgPerson", "cn: nu" + run, "sn: " + run);
    ldap.add("dn: " + inner, "objectClass: groupOfNames", "cn: ni" + run, "member: " + user);
    ldap.add("dn: cn=no" + run + ",ou=groups," + BASE, "objectClass: groupOfNames", "cn: no" + run,
        "member: " + inner);
    String admin = adminToken();
    String domain = "shared" + run;
    // With BaseDN at the root, an empty group base and cn for user names, a search for users also
    // reaches the groups. The assertion checks that the only direct member of the outer group is
    // still reported as ixGroup.
    String id = createDomain(admin, domain, ldapKeys(LDAPDirNamingModule2.class, "LDAPDirNamingModule.BaseDN",
        BASE, "LDAPDirNamingModule.BaseDNGroups", "", "LDAPDirNamingModule.UserNameAttr", "cn", "CacheSize", "0"));
    try {
      String[] members = call(PRINCIPAL, "getDirectExternalMembers", admin, "ROOT", domain, "no" + run);
      assertEquals(Arrays.asList("ixGroup"), values(members, "objectClass"));
    } finally {
      deleteDomain(admin, domain, id);
    }
  }

  /** FastLDAP answers from its own copy, which the synchronisation refreshes. */
  @Test
  public void fastLdapNamingModule() throws Exception {
    ldapDomain(FastLDAPNamingModule.class);
  }

  /** A domain on the directory stand-in (a copy of the test resource ll-directory.txt). */
  @Test
  public void llNamingModule() throws Exception {
    // A temporary copy lets the test rewrite the directory at 205 without touching the resource;
    // it is deleted in finally.
    Path directory = Files.createTempFile("ll-directory", ".txt");
    Files.copy(Paths.get(getClass().getResource("/ll-directory.txt").toURI()), directory,
        StandardCopyOption.REPLACE_EXISTING);
    // LLSession reads this property each time a session opens, so later sessions see the rewritten
    // file. The property stays set after the test.
    System.setProperty("ll.directory.file", directory.toString());
    String admin = adminToken();
    String domain = "ll" + Long.toString(System.currentTimeMillis(), 36);
    String id = createDomain(admin, domain, "NamingModule", LLNamingModule.class.getName(),
        "LLNamingModule.LLServerName", "localhost", "LLNamingModule.LLServerUser", "llAdmin",
        "LLNamingModule.LLServerUserPWD", "adminpw");
    try {
      String[] users = call(USERGROUP, "getAllUsers", admin, "ROOT", domain, "");
      assertTrue(values(users, "ixDisplayName").contains("Ann Lee"));
      assertEquals("ann", value(call(AUTH, "validate", login("ROOT", domain, "ann", "annpw")), "_name"));
      call(USERGROUP, "importGroup", admin, "ROOT", domain, "Europe");
      assertTrue(values(call(USERGROUP, "getGroupsForUser", admin, "ROOT", domain, "ann"), "_name")
          .contains("Europe"));

      // Turns Ann Lee into Ann Kay in the file; after the synchronisation the display name is
      // expected to follow. Decoding and encoding both use the platform default charset.
      Files.write(directory, new String(Files.readAllBytes(directory)).replace("LastName=Lee", "LastName=Kay")
          .getBytes());
      call(PRINCIPAL, "synchronizeExternalDomain", admin, "ROOT", domain);
      assertEquals("Ann Kay", value(call(USERGROUP, "getUserAttributes", admin, "ROOT", domain, "ann"),
          "ixDisplayName"));
    } finally {
      deleteDomain(admin, domain, id);
      Files.delete(directory);
    }
  }
}
