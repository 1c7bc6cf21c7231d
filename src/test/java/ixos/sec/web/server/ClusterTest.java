/*
 * Makes this web app one of two cluster nodes and checks how it reacts to another node's writes to
 * the database. Before the tests it sets the change-log refresh to one second, registers the web
 * app's URL in connectStrings and starts the server through a login, then restores the setting;
 * after the tests it removes the URL. The tests cache principals by reading them, change their
 * rows directly in the database and write change-log rows by hand. They also cover failover of the
 * client library across nodes and how the change lock behaves when its waiter is interrupted.
 */
package ixos.sec.web.server;

import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.PRINCIPAL;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.update;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixos.sec.um.types.UMSDBAccess;
import ixos.sec.util.server.ChangeLogs;
import ixos.sec.util.server.UMSLock;
import ixos.sec.web.ClusteredSoapClient;
import ixos.sec.web.JSOAPClient;
import ixos.sec.web.SoapClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two nodes in connectStrings: this web app and another node whose writes the test makes in the
 * database. The web app starts here with ChangeLogRefreshSeconds 1 (read at start only).
 */
public class ClusterTest {
  /**
   * The URL of this web app, registered as a cluster node in setup and removed in teardown.
   */
  private static String node;

  @BeforeClass
  public static void twoNodes() throws Exception {
    String refresh = "UPDATE tblPWODynamic SET sValue = ? WHERE lID = -1 AND sName = 'ChangeLogRefreshSeconds'";
    // The setting is read only when the app starts, so it must be written before adminToken's
    // first call starts the server; finally restores 30 for later runs.
    update(refresh, "1");
    try {
      node = WebApp.url();
      // ON CONFLICT DO NOTHING keeps a rerun from failing when the row is still there from an
      // earlier run.
      update("INSERT INTO connectStrings VALUES (?) ON CONFLICT DO NOTHING", node);
      adminToken();
    } finally {
      update(refresh, "30");
    }
    // Confirms that the value was taken at start: 1 second gives 1000 ms.
    assertEquals(1000, ChangeLogs.getRefreshPeriodMS());
  }

  @AfterClass
  public static void oneNode() throws Exception {
    update("DELETE FROM connectStrings WHERE sConnectString = ?", node);
  }

  private static String description(String token, String id) throws Exception {
    return value(call(PRINCIPAL, "getPrincipal", token, id), "description");
  }

  /** Creates a user, reads it into the cache, then changes its row as another node would. */
  private static String cachedAndChanged(String token, String name) throws Exception {
    String id = value(call(USERGROUP, "createUser", token, "ROOT", name, "Cluster-1"), "ixUniqueIdentifier");
    // This first read caches the principal with an empty description.
    assertEquals("", description(token, id));
    update("UPDATE tblPWOUser SET sDescription = 'changed' WHERE lID = ?", Long.valueOf(id));
    // The row was changed without the cache knowing, so an empty answer proves it comes from the
    // cache.
    assertEquals("", description(token, id));
    return id;
  }

  /** Writes the change-log row that the node named writes for a change of the user. */
  private static void logChange(String changeNode, String name, String id) throws Exception {
    // The global counter is bumped first so that the inserted row takes the new number.
    update("UPDATE changeCounter SET lChangeNumber = lChangeNumber + 1 WHERE sCounterName = 'global'");
    update("INSERT INTO changeLog SELECT lChangeNumber, ?, 'change', 'ROOT', '_internal', ?, 'ixUser', ? "
        + "FROM changeCounter WHERE sCounterName = 'global'", changeNode, name, id);
  }

  @Test
  public void changeLogOfAnotherNodeFlushesTheCachedPrincipal() throws Exception {
    String admin = adminToken();
    String other = "clustered" + System.nanoTime();
    String own = "clustered" + System.nanoTime();
    String otherId = cachedAndChanged(admin, other);
    String ownId = cachedAndChanged(admin, own);
    try (Connection db = WebApp.database(); PreparedStatement ps = db.prepareStatement(
        "SELECT count(*) FROM changeLog WHERE sChangeNode = ? AND sName = ? AND sId = ?")) {
      // The server must have logged its own createUser under this node's name, or the check that
      // its own rows are skipped would prove nothing.
      ps.setString(1, UMSDBAccess.nodeName);
      ps.setString(2, own);
      ps.setString(3, ownId);
      ResultSet rs = ps.executeQuery();
      rs.next();
      assertTrue("no change-log row of this node's write", rs.getInt(1) > 0);
    }

    // Rows are written both for this node and for a node called node2; only the node2 row should
    // flush its user from the cache.
    logChange(UMSDBAccess.nodeName, own, ownId);
    logChange("node2", other, otherId);
    // Polls every 100 ms for up to five seconds, since the checker runs on its one-second period.
    long end = System.currentTimeMillis() + 5000;
    while ("".equals(description(admin, otherId)) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals("changed", description(admin, otherId));
    assertEquals("rows of this node are skipped", "", description(admin, ownId));
  }

  /** The node list, and the client library failing over from a dead node to this one. */
  @Test
  public void nodeListAndFailoverWithEachHttpClient() throws Exception {
    // The list from the service holds both the default local URL and this web app's URL.
    assertTrue(Arrays.asList(call(AUTH, "getConnectStrings")).containsAll(
        Arrays.asList("http://localhost:8080/sec/servlet/DispatcherServlet", node)));
    ClusteredSoapClient.SoapTestCallParams test = WebApp.connectTest();
    List<String> nodes = Arrays.asList("http://127.0.0.1:1/sec/servlet/DispatcherServlet", node);
    // A single HTTP retry keeps the attempt on the dead node, port 1 on loopback, short before the
    // client moves on to the live one.
    System.setProperty(JSOAPClient.SYS_PARAM_CLIENT_HTTP_RETRIES, "1");
    try {
      // The same failover runs once for each client type from the first constant to the last; each
      // type is set through the system property before its client is built.
      for (int type = SoapClient.SPHEON_JSOAP_CLIENT; type <= SoapClient.APACHE_HTTP_CLIENT; type++) {
        System.setProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(type));
        ClusteredSoapClient client = new ClusteredSoapClient(nodes, null, false, test);
        assertEquals("10.0.1", client.doSoapCall(AUTH, "getVersion", new String[0], new Object[0])[0]);
      }
    } finally {
      System.clearProperty(JSOAPClient.SYS_PARAM_CLIENT_HTTP_RETRIES);
      System.clearProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE);
    }
  }

  /**
   * The change-log checker interrupted while it waits for the change lock, as ChangeLogs.shutDown
   * does: the reader's release goes through, the checker takes the lock and keeps its interrupt.
   */
  @Test
  public void interruptedWaiterDoesNotBlockTheLock() throws Exception {
    UMSLock.acquireReadLock();
    boolean[] interrupted = new boolean[1];
    Thread changer = new Thread(() -> {
      UMSLock.acquireChangeLock();
      interrupted[0] = Thread.currentThread().isInterrupted();
      UMSLock.releaseCurrentLock();
    });
    changer.setDaemon(true);
    changer.start();
    // Waits until the changer is parked on the lock, so that the interrupt reaches it while it
    // waits.
    while (changer.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    changer.interrupt();
    // The read lock is released from another thread while the interrupted changer still waits.
    Thread reader = new Thread(UMSLock::releaseCurrentLock);
    reader.setDaemon(true);
    reader.start();
    // The join gives up after five seconds; a changer still alive then means the interrupt left it
    // stuck.
    changer.join(5000);
    assertFalse(changer.isAlive());
    // The changer must both get the lock and still see its interrupt flag afterwards.
    assertTrue(interrupted[0]);
  }
}
