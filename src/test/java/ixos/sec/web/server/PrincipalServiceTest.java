/*
 * Drives the principal service through its generic operations on principals of ROOT: creating,
 * reading, changing, relating, listing and deleting users, groups and other types. The helper p
 * calls the service, refused gives back the fault key instead, and create builds a principal in
 * the _internal domain from extra key/value attributes and returns its id. The tests also check
 * the XML listings grouped by domain and class, and what an ordinary user may read and change
 * compared with an administrator. They check the fault keys of refused calls as well. Names carry
 * the current time so that repeated runs do not collide.
 */
package ixos.sec.web.server;

import static ixos.sec.web.server.WebApp.PRINCIPAL;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.createDomain;
import static ixos.sec.web.server.WebApp.deleteDomain;
import static ixos.sec.web.server.WebApp.faultKey;
import static ixos.sec.web.server.WebApp.login;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixos.sec.xnaming.modules.LLNamingModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The principal service (urn:ServiceInterfacePrincipal) through the client library. */
public class PrincipalServiceTest {
  /**
   * The domain pair that create puts in front of every attribute list.
   */
  private static final String[] INTERNAL = {"_domain", "_internal"};

  private static String[] p(String operation, Object... params) throws Exception {
    return call(PRINCIPAL, operation, params);
  }

  private static String refused(String operation, Object... params) throws Exception {
    return faultKey(PRINCIPAL, operation, params);
  }

  /** Creates a principal in ROOT's _internal domain and gives its id. */
  private static String create(String token, String name, String type, String... attrs) throws Exception {
    // copyOf pads with nulls after the two INTERNAL entries, so attrs {"description","first"}
    // gives {"_domain","_internal",null,null}, and arraycopy then fills the last two.
    String[] args = Arrays.copyOf(INTERNAL, attrs.length + 2);
    System.arraycopy(attrs, 0, args, 2, attrs.length);
    // The attribute array goes as one parameter, and the new principal's pairs are searched for
    // its id.
    return value(p("createPrincipal", token, "ROOT", name, type, args), "ixUniqueIdentifier");
  }

  @Test
  public void groupAndUserCreatedReadChangedRelatedListedAndDeleted() throws Exception {
    String admin = adminToken();
    String name = "pgroup" + System.currentTimeMillis();
    String gid = create(admin, name, "ixGroup", "description", "first");
    String uid = create(admin, name + "u", "ixUser");
    assertEquals("first", value(p("getPrincipal", admin, gid), "description"));
    // A lookup by clientele, domain, name and type finds the same id that create returned.
    assertEquals(uid, value(p("getPrincipalByName", admin, "ROOT", "_internal", name + "u", "ixUser"),
        "ixUniqueIdentifier"));

    // Two values for one key come back as two pairs with the same key, in the order given.
    String[] added = p("addAttribute", admin, uid, "color", "String", new String[] {"red", "blue"});
    assertTrue(String.join(",", added).contains("color,red,color,blue"));
    assertEquals("green", value(p("modifyPrincipal", admin, uid, new String[] {"color", "green"}), "color"));
    // After removal the key is absent from the answer, so value finds nothing and gives null.
    assertNull(value(p("removeAttribute", admin, uid, "color"), "color"));

    assertNull(p("addMember", admin, gid, uid, "MemberRT"));
    assertEquals(uid, value(p("getMembers", admin, gid, "MemberRT"), "ixUniqueIdentifier"));
    List<String> memberships = Arrays.asList(p("getMemberships", admin, uid, "MemberRT"));
    // Memberships are listed by group name, and the user is also in Everyone.
    assertTrue(memberships.contains(name) && memberships.contains("Everyone"));
    p("removeMember", admin, gid, uid, "MemberRT");
    assertEquals(0, p("getMembers", admin, gid, "MemberRT").length);

    // case-insensitive prefix on _name; basic attributes only, grouped by domain and objectClass
    String xml = p("getAllWithPrefix", admin, "ROOT", "_internal", "ixGroup", name.toUpperCase())[0];
    assertTrue(xml, xml.startsWith("<result><clientele name=\"ROOT\"><domains><domain name=\"_internal\">"
        + "<ixGroups objectClass=\"ixGroup\"><ixGroup>")
        && xml.endsWith("</ixGroup></ixGroups></domain></domains></clientele></result>"));
    // Splitting on the opening tag gives two parts only when exactly one group matched.
    assertTrue(xml, xml.contains("<_name>" + name + "</_name>") && xml.split("<ixGroup>").length == 2);

    p("deletePrincipal", admin, uid);
    assertNull(p("deletePrincipal", admin, gid));
    // The deleted group can no longer be read; the same key comes back later for an empty id.
    assertEquals("JSEC:02051", refused("getPrincipal", admin, gid));
  }

  /**
   * Members of a group from two domains, an internal user and group around an imported user: the
   * XML lists each domain with its own classes.
   */
  @Test(timeout = 60000)
  public void membersOfTwoDomainsAsXml() throws Exception {
    // The naming module is pointed at a directory file on the test classpath, from which the
    // domain's users are imported.
    System.setProperty("ll.directory.file",
        new File(getClass().getResource("/ll-directory.txt").toURI()).getPath());
    String admin = adminToken();
    // A base-36 time keeps names short and unique for each run.
    String run = Long.toString(System.currentTimeMillis(), 36);
    String domain = "xml" + run;
    String id = createDomain(admin, domain, "NamingModule", LLNamingModule.class.getName(),
        "LLNamingModule.LLServerName", "localhost", "LLNamingModule.LLServerUser", "llAdmin",
        "LLNamingModule.LLServerUserPWD", "adminpw");
    try {
      String gid = create(admin, "xg" + run, "ixGroup");
      p("addMember", admin, gid, create(admin, "xu" + run, "ixUser"), "MemberRT");
      // ann is imported from the new domain, so the group holds members from two domains.
      p("addMember", admin, gid, value(call(USERGROUP, "importUser", admin, "ROOT", domain, "ann"),
          "ixUniqueIdentifier"), "MemberRT");
      p("addMember", admin, gid, create(admin, "xs" + run, "ixGroup"), "MemberRT");
      String xml = p("getMembersWithPrefix", admin, gid, "MemberRT", "")[0];
      // Three parts from the ixUsers split mean two user sections, one for each domain; two parts
      // from the ixGroups split mean a single group section.
      assertTrue(xml, xml.contains("<domain name=\"_internal\">") && xml.contains("<domain name=\"" + domain + "\">")
          && xml.split("<ixUsers ").length == 3 && xml.split("<ixGroups ").length == 2);
    } finally {
      // The domain and its imported principals are removed even when an assertion has failed.
      deleteDomain(admin, domain, id);
    }
  }

  @Test(timeout = 60000)
  public void emptyIdIsRefusedAndTheNextCallStillAnswers() throws Exception {
    String admin = adminToken();
    assertEquals("JSEC:02051", refused("getPrincipal", admin, ""));
    // A later call on the same token still answers after the refused one.
    assertEquals("Admin", value(p("getPrincipal", admin, "-101"), "_name"));
  }

  /** The insert itself refuses an empty name, so nothing is stored and the listing goes on. */
  @Test
  public void emptyNameIsRefusedAndStoresNothing() throws Exception {
    String admin = adminToken();
    // The empty name fails with this key, and the listing below still works.
    assertEquals("JSEC:01006", refused("createPrincipal", admin, "ROOT", "", "ixGroup", INTERNAL));
    create(admin, "pempty" + System.currentTimeMillis(), "ixGroup");
    assertTrue(Arrays.asList(p("getAll", admin, "ROOT", "_internal", "ixGroup")).contains("Everyone"));
  }

  @Test
  public void listingsOfIdsDomainsAndMatches() throws Exception {
    String admin = adminToken();
    String name = "plist" + System.currentTimeMillis();
    String uid = create(admin, name, "ixUser", "mail", name + "@example.org");
    String[] both = p("getPrincipals", admin, new String[] {"-11", uid});
    // getPrincipals gives all the principals' pairs in one flat array, so two _clientele keys mean
    // that both ids were found.
    assertEquals(2, Arrays.stream(both).filter("_clientele"::equals).count());
    assertTrue(Arrays.asList(both).containsAll(Arrays.asList("Everyone", name)));
    assertTrue(Arrays.asList(p("getAllInternal", admin, "ROOT", "ixGroup")).contains("Everyone"));
    List<String> users = Arrays.asList(p("getAll", admin, "ROOT", "_internal", "ixUser"));
    assertTrue(users.contains("Admin") && users.contains(name) && !users.contains("Everyone"));

    // a leading '*' matches anywhere in the value
    String xml = p("getAllWithMatch", admin, "ROOT", "_internal", "ixUser", "mail",
        "*" + name.substring(1).toUpperCase())[0];
    assertTrue(xml, xml.contains("<mail>" + name + "@example.org</mail>")
        && xml.split("<ixUser>").length == 2);
    // Without the leading '*' the same shortened text matches nothing and gives an empty result
    // element.
    assertEquals("<result></result>",
        p("getAllWithMatch", admin, "ROOT", "_internal", "ixUser", "mail", name.substring(1))[0]);
  }

  @Test
  public void attributeDetailsAndWhatAUserMayChange() throws Exception {
    String admin = adminToken();
    String name = "pself" + System.currentTimeMillis();
    String uid = create(admin, name, "ixUser", "_password", "Secret-12");
    String details = String.join(",", p("getAttributeDetails", admin, uid));
    // Each attribute comes as name, value, type and a flag, for example
    // ixState,enabled,String,true; the flag is true for ixState and false for _name and the id.
    assertTrue(details, details.contains("_name," + name + ",String,false")
        && details.contains("ixState,enabled,String,true")
        && details.contains("ixUniqueIdentifier," + uid + ",Number,false"));
    List<String> adminKeys = Arrays.asList(p("getModifiableAttributeKeys", admin, uid));
    assertTrue(adminKeys.contains("ixState") && !adminKeys.contains("_name"));

    String own = login("ROOT", "_internal", name, "Secret-12");
    // A user logged in as itself may change only these two keys of its own entry, unlike the
    // admin.
    assertEquals(Arrays.asList("Language", "mail"),
        Arrays.stream(p("getModifiableAttributeKeys", own, uid)).sorted().toList());
    assertEquals("me@example.org",
        value(p("modifyPrincipal", own, uid, new String[] {"mail", "me@example.org"}), "mail"));
    // Changing description is refused for the user with this key, while the admin-only operations
    // below give another.
    assertEquals("JSEC:03070", refused("modifyPrincipal", own, uid, new String[] {"description", "x"}));
    assertEquals("JSEC:01054", refused("createPrincipal", own, "ROOT", name + "g", "ixGroup", INTERNAL));
    assertEquals("JSEC:01054", refused("addMember", own, "-11", uid, "MemberRT"));
    assertEquals("JSEC:01054", refused("synchronizeExternalDomain", own, "ROOT", "_internal"));
    // The user may still read other principals.
    assertEquals("Admin", value(p("getPrincipal", own, "-101"), "_name"));
  }

  @Test
  public void refusals() throws Exception {
    String admin = adminToken();
    // The type name given is not a known principal type.
    assertEquals("JSEC:03065",
        refused("getPrincipalByName", admin, "ROOT", "_internal", "Admin", "ixNothing"));
    // a group holds its members by MemberRT only
    assertEquals("JSEC:03072", refused("addMember", admin, "-11", "-101", "BossRT"));
    // a position in a project holds no MemberRT members: its project is its MemberRT parent
    String run = Long.toString(System.currentTimeMillis(), 36);
    String project = create(admin, "pp" + run, "ixProject");
    // The position is tied to its project through _projectId.
    String position = create(admin, "pd" + run, "ixPosDeptInProj", "_projectId", project);
    // Adding a MemberRT member to the position is refused with the same key as a wrong relation
    // type.
    assertEquals("JSEC:03072", refused("addMember", admin, position, "-101", "MemberRT"));
  }
}
