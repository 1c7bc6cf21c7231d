package ixos.sec.web.server;

import ixos.base.config.ConfigStoreManager;
import ixos.base.config.Section;
import ixos.sec.db.USRDBBase;
import ixos.sec.um.UserMgmtException;
import ixos.sec.web.ClusteredSoapClient;
import ixos.sec.web.JSOAPClient;

import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app (src/main/webapp, its web.xml) in embedded Jetty on a loopback port, started once
 * per test run, and calls to its SOAP services through the client library.
 */
public class WebApp {
  public static final String AUTH = "urn:ServiceInterfaceAuthentication";
  public static final String CONFIG = "urn:ServiceInterfaceConfiguration";
  public static final String PRINCIPAL = "urn:ServiceInterfacePrincipal";
  public static final String USERGROUP = "urn:ServiceInterfaceUserGroup";
  public static final String ADMIN_PASSWORD = "Admin-2026";
  private static String url;

  /** The dispatcher's URL; the first call starts the server. */
  public static synchronized String url() throws Exception {
    if (url == null) {
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      WebAppContext app = new WebAppContext("src/main/webapp", "/sec");
      app.setParentLoaderPriority(true);
      server.setHandler(app);
      server.start();
      url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
          + "/sec/servlet/DispatcherServlet";
    }
    return url;
  }

  /** Calls a service operation with the given parameters (String, String[] or SoapArray). */
  public static String[] call(String service, String operation, Object... params) throws Exception {
    JSOAPClient client = new JSOAPClient();
    client.init(new URL(url()));
    String[] names = new String[params.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = "p" + i;
    }
    return client.doSoapCall(service, operation, names, params);
  }

  /** Logs in and gives the session token of the AccessInfo answered. */
  public static String login(String clientele, String domain, String user, String password)
      throws Exception {
    return value(call(AUTH, "authenticate", clientele, domain, user, password), "obhOwnerToken");
  }

  public static String adminToken() throws Exception {
    return login("ROOT", "_internal", "Admin", ADMIN_PASSWORD);
  }

  /**
   * Creates a domain of ROOT and configures it as an administrator does: the keys go in one
   * modifyPrincipal, which adds the module's defaults and stores credentials encrypted. Gives
   * its id.
   */
  public static String createDomain(String admin, String name, String... keys) throws Exception {
    String id = value(call(PRINCIPAL, "createPrincipal", admin, "ROOT", name, "ixDomain",
        new String[] {"_domain", ""}), "ixUniqueIdentifier");
    call(PRINCIPAL, "modifyPrincipal", admin, id, keys);
    return id;
  }

  /** Deletes the users and groups imported into a domain of ROOT, then the domain. */
  public static void deleteDomain(String admin, String name, String id) throws Exception {
    for (String list : new String[] {"getImportedUsers", "getImportedGroups"}) {
      for (String principal : values(call(USERGROUP, list, admin, "ROOT", name), "ixUniqueIdentifier")) {
        call(PRINCIPAL, "deletePrincipal", admin, principal);
      }
    }
    call(PRINCIPAL, "deletePrincipal", admin, id);
  }

  /** Every value of key in a flat key, value... array (one per principal of a listing). */
  public static List<String> values(String[] pairs, String key) {
    List<String> values = new ArrayList<>();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      if (pairs[i].equals(key)) {
        values.add(pairs[i + 1]);
      }
    }
    return values;
  }

  /** The first value of key in a flat key, value, key, value... array, or null. */
  public static String value(String[] pairs, String key) {
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      if (pairs[i].equals(key)) {
        return pairs[i + 1];
      }
    }
    return null;
  }

  /** The key of the UserMgmtException that the call throws, or null when it answers. */
  public static String faultKey(String service, String operation, Object... params) throws Exception {
    try {
      call(service, operation, params);
      return null;
    } catch (UserMgmtException e) {
      return e.getKey();
    }
  }

  /** A connection to the database that the settings name. */
  public static Connection database() throws Exception {
    Section s = ConfigStoreManager.getSectionForClass(USRDBBase.class);
    return DriverManager.getConnection(s.getProperty("DB_URL", null), s.getProperty("DB_USER", null),
        s.getProperty("DB_PASSWORD", null));
  }

  /** Runs one statement with the given parameters on that database. */
  public static int update(String sql, Object... params) throws Exception {
    try (Connection db = database(); PreparedStatement ps = db.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      return ps.executeUpdate();
    }
  }

  /** The connect test of ClusteredSoapClient: validate of the test token is refused. */
  public static ClusteredSoapClient.SoapTestCallParams connectTest() {
    ClusteredSoapClient.SoapTestCallParams test = new ClusteredSoapClient.SoapTestCallParams();
    test.nameSpace = AUTH;
    test.functionName = "validate";
    test.paramNames = new String[] {"token"};
    test.paramValues = new Object[] {"invalidTokenForConnectTest"};
    test.expectedExceptionKey = "JSEC:03078";
    return test;
  }
}
