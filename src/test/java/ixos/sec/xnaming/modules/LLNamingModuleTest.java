/*
 * Tests LLNamingModule directly, without the SOAP layer. module() builds the environment from the
 * getInitialConfig defaults, adds a server name and encrypted credentials, and points
 * ll.directory.file at the test resource that LLSession reads. The tests check nested memberships
 * through a group cycle and the refusal of a wrong password.
 */
package ixos.sec.xnaming.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ixos.sec.crypto.util.EncrypterDecrypter;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

/** A domain served by the directory stand-in (stubs/com/opentext/api, test/resources data). */
public class LLNamingModuleTest {

  /** Initialised as NamingConfiguration does, with the defaults and encrypted credentials. */
  private static LLNamingModule module() throws Exception {
    // Set before the module is initialised, so any session it opens reads this file.
    System.setProperty("ll.directory.file",
        new File(LLNamingModuleTest.class.getResource("/ll-directory.txt").toURI()).getPath());
    Map<String, String> env = new HashMap<>();
    NamingEnumeration<? extends Attribute> defaults = LLNamingModule.getInitialConfig().getAll();
    while (defaults.hasMore()) {
      Attribute a = defaults.next();
      // Each default value is cast to String, so a default of another type would fail here.
      env.put(a.getID(), (String) a.get());
    }
    env.put("_name", "LL");
    env.put(LLNamingModule.KEY_LL_SERVERNAME, "localhost");
    // llAdmin and adminpw must match a user line in the directory file, or the session reports
    // Login failed.
    env.put(LLNamingModule.KEY_LL_USERNAME, EncrypterDecrypter.encrypt("llAdmin"));
    env.put(LLNamingModule.KEY_LL_USERPWD, EncrypterDecrypter.encrypt("adminpw"));
    LLNamingModule m = new LLNamingModule();
    m.initialize("LL", env);
    return m;
  }

  private static Set<String> names(Collection<?> principals) throws NamingException {
    // A sorted set drops repeats and ignores order, so principals reached twice, for example
    // through the cycle, still compare equal to set(...).
    Set<String> names = new TreeSet<>();
    for (Object p : principals) {
      names.add((String) ((Attributes) p).get("_name").get());
    }
    return names;
  }

  private static Set<String> set(String... names) {
    return new TreeSet<>(Arrays.asList(names));
  }

  /** ann is in Europe, Europe in Sales, Sales in Staff, and Staff in Europe again (a cycle). */
  @Test
  public void nestedMembershipsWithACycle() throws Exception {
    LLNamingModule m = module();
    // Europe is direct, while Sales and Staff come through nesting; the Staff-to-Europe edge must
    // not loop, and each group appears once.
    assertEquals(set("Europe", "Sales", "Staff"), names(m.getGroupsForUser("ann", "LL")));
    // ann reaches Staff only through Europe and Sales, so this also checks nested resolution from
    // the group's side.
    assertEquals(set("ann", "bob"), names(m.getUsersForGroup("Staff")));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    Attributes cred = new BasicAttributes("_name", "ann");
    cred.put("_password", "wrong");
    try {
      module().authenticateUser(cred);
      fail("wrong password accepted");
    } catch (NamingException e) {
      // The message is passed as the assertion text, so a failure shows what was actually thrown.
      assertTrue(e.getMessage(), e.getMessage().contains("Login failed"));
    }
  }
}
