package ixos.sec.web;

import static ixos.sec.web.server.WebApp.ADMIN_PASSWORD;
import static ixos.sec.web.server.WebApp.AUTH;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fmui.spheon.jsoap.SoapConfig;

import ixos.sec.crypto.Crypto;
import ixos.sec.um.UserMgmtException;
import ixos.sec.web.server.WebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client library over https: the web app in Jetty with a self-signed key made by keytool,
 * which the client trusts through the Crypto settings (truststore.*). SoapClient registers its
 * https protocol for the HTTP client type 3 once per JVM, at its first type-3 https call: here that
 * call is made with the trust store set.
 */
public class HttpsClientTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static Server server;
  private static String node;
  private static String settings;

  @BeforeClass
  public static void startHttps() throws Exception {
    File store = new File(tmp.getRoot(), "server.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The client trusts the certificate of the key entry in the same file.
    Properties crypto = new Properties();
    crypto.setProperty("truststore.file", store.getPath());
    crypto.setProperty("truststore.type", "PKCS12");
    crypto.setProperty("truststore.password", "secret");
    // The server side of this JVM (CheckerCryptoInit) reads the crypto settings from under
    // catalina.base: the same file.
    System.setProperty("catalina.base", tmp.getRoot().getPath());
    File cryptoFile = new File(tmp.getRoot(), "webapps/ums/WEB-INF/config/IxosCrypto.properties");
    cryptoFile.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(cryptoFile)) {
      crypto.store(out, null);
    }
    settings = cryptoFile.getPath();
    System.setProperty(Crypto.PROPERTY_FILE, settings);
    System.setProperty(JSOAPClient.SYS_PARAM_CLIENT_HTTP_RETRIES, "1");

    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(store.getPath());
    ssl.setKeyStoreType("PKCS12");
    ssl.setKeyStorePassword("secret");
    server = new Server();
    ServerConnector https = new ServerConnector(server, ssl);
    https.setHost("127.0.0.1");
    server.addConnector(https);
    WebAppContext app = new WebAppContext("src/main/webapp", "/sec");
    app.setParentLoaderPriority(true);
    server.setHandler(app);
    server.start();
    node = "https://127.0.0.1:" + https.getLocalPort() + "/sec/servlet/DispatcherServlet";
    WebApp.update("INSERT INTO connectStrings VALUES (?) ON CONFLICT DO NOTHING", node);
  }

  @AfterClass
  public static void stop() throws Exception {
    WebApp.update("DELETE FROM connectStrings WHERE sConnectString = ?", node);
    server.stop();
    System.clearProperty(Crypto.PROPERTY_FILE);
    System.clearProperty("catalina.base");
    System.clearProperty(JSOAPClient.SYS_PARAM_CLIENT_HTTP_RETRIES);
    System.clearProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE);
  }

  /**
   * Login and token check with each HTTP client type, failing over from a dead node; type 3 after
   * an http call of that type, which makes its shared connection manager first.
   */
  @Test
  public void clusteredClientOverHttpsWithEachHttpClient() throws Exception {
    ClusteredSoapClient.SoapTestCallParams test = WebApp.connectTest();
    System.setProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(SoapClient.APACHE_HTTP_CLIENT));
    JSOAPClient plain = new JSOAPClient();
    plain.init(new URL("http://127.0.0.1:1/sec/servlet/DispatcherServlet"));
    try {
      plain.doSoapCall(AUTH, "getVersion", new String[0], new Object[0]);
      fail("answered from a dead node");
    } catch (UserMgmtException e) {
      assertEquals("JSEC:03091", e.getKey());
    }
    for (int type = SoapClient.SPHEON_JSOAP_CLIENT; type <= SoapClient.APACHE_HTTP_CLIENT; type++) {
      System.setProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(type));
      ClusteredSoapClient client = new ClusteredSoapClient(
          Arrays.asList("https://127.0.0.1:1/sec/servlet/DispatcherServlet", node), null, true, test);
      String token = value(client.doSoapCall(AUTH, "authenticate", new String[] {"c", "d", "u", "p"},
          new Object[] {"ROOT", "_internal", "Admin", ADMIN_PASSWORD}), "obhOwnerToken");
      assertEquals("Admin", value(client.doSoapCall(AUTH, "validate", new String[] {"token"},
          new Object[] {token}), "_name"));
    }
  }

  /** The IAIK client reaches the server through an ordinary HTTP proxy, by CONNECT. */
  @Test
  public void iaikClientTunnelsThroughAnHttpProxy() throws Exception {
    Server proxy = new Server(new InetSocketAddress("127.0.0.1", 0));
    proxy.setHandler(new ConnectHandler());
    proxy.start();
    try {
      URL proxyUrl = new URL("http://127.0.0.1:" + ((ServerConnector) proxy.getConnectors()[0]).getLocalPort());
      String getVersion = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
          + "<SOAP-ENV:Body><ns1:getVersion xmlns:ns1=\"urn:ServiceInterfaceAuthentication\"/></SOAP-ENV:Body>"
          + "</SOAP-ENV:Envelope>";
      byte[] answer = new IAIKSoapHttpsClient(new SoapConfig(), proxyUrl)
          .invokeHTTP(new URL(node), "", false, getVersion.getBytes(StandardCharsets.UTF_8));
      assertTrue(new String(answer, StandardCharsets.UTF_8).contains("getVersionResponse"));
    } finally {
      proxy.stop();
    }
  }

  /**
   * Without a trust store the JDK's does not know the certificate: the handshake fails on every
   * try. Only the types 1 and 2 make their TLS context per call.
   */
  @Test
  public void untrustedServerCertificateIsRefused() throws Exception {
    System.clearProperty(Crypto.PROPERTY_FILE);
    System.clearProperty("catalina.base");
    try {
      for (int type = SoapClient.SPHEON_JSOAP_CLIENT; type <= SoapClient.HTTP_URL_CONNECTION_CLIENT; type++) {
        System.setProperty(JSOAPClient.SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(type));
        JSOAPClient client = new JSOAPClient();
        client.init(new URL(node));
        try {
          client.doSoapCall(AUTH, "getVersion", new String[0], new Object[0]);
          fail("answered over an untrusted connection");
        } catch (UserMgmtException e) {
          assertEquals("JSEC:03091", e.getKey());
          assertTrue(e.getCause().toString(), e.getCause() instanceof SSLException);
        }
      }
    } finally {
      System.setProperty(Crypto.PROPERTY_FILE, settings);
    }
  }
}
