package ixos.sec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fmui.spheon.jsoap.transport.http.DispatcherServlet;

import ixos.sec.um.UserMgmtException;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client library over HTTP against the dispatcher of a server that offers no services. */
public class ClusteredSoapClientTest {
  private static final String AUTH = "urn:ServiceInterfaceAuthentication";
  private Server server;
  private String url;

  @Before
  public void startServer() throws Exception {
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/sec");
    ServletHolder dispatcher = context.addServlet(DispatcherServlet.class, "/servlet/DispatcherServlet");
    dispatcher.setInitParameter(DispatcherServlet.FAULT_CONVERTER,
        "ixos.sec.web.server.SoapFaultCreator.convert2SoapFaultException");
    server.setHandler(context);
    server.start();
    url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + "/sec/servlet/DispatcherServlet";
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
    System.clearProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE);
  }

  /** A node without getConnectStrings is taken as an old server when it is the only one given. */
  @Test
  public void loneOldServerIsUsedWithEachHttpClient() throws Exception {
    ClusteredSoapClient.SoapTestCallParams test = new ClusteredSoapClient.SoapTestCallParams();
    test.nameSpace = AUTH;
    test.functionName = "validate";
    test.paramNames = new String[] {"token"};
    test.paramValues = new Object[] {"invalidTokenForConnectTest"};
    test.expectedExceptionKey = "JSEC:05001";
    for (int type = SoapClient.SPHEON_JSOAP_CLIENT; type <= SoapClient.APACHE_HTTP_CLIENT; type++) {
      System.setProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(type));
      ClusteredSoapClient client = new ClusteredSoapClient(Collections.singletonList(url), null, false, test);
      try {
        client.doSoapCall(AUTH, "getVersion", new String[0], new Object[0]);
        fail("client type " + type + ": no fault");
      } catch (UserMgmtException e) {
        assertEquals("JSEC:05001", e.getKey());
        assertTrue(e.getMessage(), e.getMessage().contains("getVersion not supported by " + AUTH));
      }
    }
  }
}
