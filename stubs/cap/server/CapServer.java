/*
 * Stand-in for the external authentication web service that ixos.sec.sso.modules.CAPWSConnect
 * calls (ROOT's capWSUrl), which no registry serves: a SOAP 1.1 server on the JDK's HttpServer,
 * bound to the loopback address, with users held in memory. It answers Authenticate,
 * GetSessionInfo, Impersonate, Search, Next and GetProfile (property NTStyleName) with the
 * element paths CAPWSConnect reads; a failure is a soap:Fault with faultcode and faultstring. A
 * user has a login, a password and a domain, a virtual id and the NTStyleName DOMAIN\login;
 * tokens are random strings that stay valid for an hour. Manual run (format of the users file in
 * the README):  java cap.server.CapServer <port> <users file>
 */
package cap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.fmui.spheon.jsoap.util.Util;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CapServer {
  static final long TOKEN_LIFETIME = 60 * 60 * 1000;

  /** A user: login, password, domain; the key in users is its virtual id. */
  private static class User {
    String login, password, domain;
  }

  private final Map<String, User> users = new LinkedHashMap<>();
  /** token: virtual id and expiration (epoch ms) */
  private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
  /** search handle: the virtual ids not yet fetched by Next */
  private final Map<String, List<String>> searches = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;

  /** Starts serving on 127.0.0.1:port (0 picks a free port). */
  public CapServer(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** The URL to set as capWSUrl. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
  }

  public void stop() {
    server.stop(0);
  }

  public void addUser(String login, String password, String domain) {
    addUser(login, password, domain, null);
  }

  /** A user with the given virtual id, or with "VID" and a number when id is null. */
  public synchronized void addUser(String login, String password, String domain, String id) {
    User u = new User();
    u.login = login;
    u.password = password;
    u.domain = domain;
    users.put(id != null ? id : "VID" + (1000 + users.size()), u);
  }

  /** Reads users, one a line: login | password | domain [| virtual id]; # starts a comment. */
  public void load(String file) throws Exception {
    for (String line : Files.readAllLines(Paths.get(file))) {
      String[] p = line.trim().split("\\s*\\|\\s*");
      if (p[0].isEmpty() || p[0].startsWith("#")) {
        continue;
      }
      if (p.length != 3 && p.length != 4) {
        throw new IllegalArgumentException("not login | password | domain [| virtual id]: " + line);
      }
      addUser(p[0], p[1], p[2], p.length == 4 ? p[3] : null);
    }
  }

  private void handle(HttpExchange ex) {
    String answer;
    int status = 200;
    try {
      Element envelope = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
      Element op = first(child(envelope, "Body"));
      String result = answer(op, text(envelope, "AuthenticationToken"));
      answer = "<" + op.getLocalName() + "Response xmlns=\"" + Objects.toString(op.getNamespaceURI(), "")
          + "\">" + result + "</" + op.getLocalName() + "Response>";
    } catch (Exception e) {
      status = 500;
      answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
          + Util.normalize(e.getMessage()) + "</faultstring></soap:Fault>";
    }
    try {
      byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
          + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer
          + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
    } catch (Exception e) {
      // the client has gone
    } finally {
      ex.close();
    }
  }

  /** The inner XML of the operation's response. */
  private synchronized String answer(Element op, String headerToken) throws Exception {
    switch (op.getLocalName()) {
      case "Authenticate": {
        String login = text(op, "username"), domain = text(op, "domain");
        for (Map.Entry<String, User> e : users.entrySet()) {
          User u = e.getValue();
          if (u.login.equals(login) && u.password.equals(text(op, "password"))
              && (domain == null || domain.isEmpty() || u.domain.equalsIgnoreCase(domain))) {
            return "<return>" + newToken(e.getKey()) + "</return>";
          }
        }
        throw new Exception("IncorrectAuthenticationException: wrong login, password or domain for "
            + login);
      }
      case "GetSessionInfo": {
        String[] session = session(text(op, "token"));
        return "<CapSessionInfo><Expiration>" + session[1] + "</Expiration><Identifier>"
            + Util.normalize(session[0]) + "</Identifier></CapSessionInfo>";
      }
      case "Impersonate":
        session(headerToken);
        return "<return>" + newToken(user(text(op, "identifier"))) + "</return>";
      case "Search": {
        session(headerToken);
        Element match = child(child(op, "criteria"), "propertyToMatch");
        if (!"LoginName".equals(text(match, "name"))) {
          throw new Exception("search by " + text(match, "name") + " is not supported");
        }
        List<String> hits = new ArrayList<>();
        for (Map.Entry<String, User> e : users.entrySet()) {
          if (e.getValue().login.equals(text(match, "value"))) {
            hits.add(e.getKey());
          }
        }
        String handle = randomString();
        searches.put(handle, hits);
        return "<return><profileIteratorHandle>" + handle + "</profileIteratorHandle></return>";
      }
      case "Next": {
        session(headerToken);
        List<String> hits = searches.get(text(op, "handle"));
        if (hits == null) {
          throw new Exception("unknown search handle");
        }
        StringBuilder out = new StringBuilder();
        Iterator<String> it = hits.iterator();
        for (int n = Integer.parseInt(text(op, "count")); n > 0 && it.hasNext(); n--) {
          out.append("<return><id>").append(Util.normalize(it.next())).append("</id></return>");
          it.remove();
        }
        return out.toString();
      }
      case "GetProfile": {
        session(headerToken);
        String id = user(text(op, "identifier"));
        String property = text(child(op, "property"), "name");
        if (!"NTStyleName".equals(property)) {
          throw new Exception("unknown property " + property);
        }
        User u = users.get(id);
        return "<return><property><name>NTStyleName</name><value>"
            + Util.normalize(u.domain + "\\" + u.login) + "</value></property></return>";
      }
      default:
        throw new Exception("operation " + op.getLocalName() + " is not supported");
    }
  }

  private String newToken(String id) {
    String token = randomString();
    tokens.put(token, new String[] {id, Long.toString(System.currentTimeMillis() + TOKEN_LIFETIME)});
    return token;
  }

  private String randomString() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().encodeToString(bytes);
  }

  /** The virtual id and expiration of a valid token. */
  private String[] session(String token) throws Exception {
    String[] session = token == null ? null : tokens.get(token);
    if (session == null || Long.parseLong(session[1]) < System.currentTimeMillis()) {
      throw new Exception("InvalidTokenException: the token is unknown or has expired");
    }
    return session;
  }

  private String user(String id) throws Exception {
    if (!users.containsKey(id)) {
      throw new Exception("no user with the identifier " + id);
    }
    return id;
  }

  /** The first child element with the local name, or an exception. */
  private static Element child(Element parent, String name) throws Exception {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    throw new Exception("element " + name + " is missing");
  }

  private static Element first(Element parent) throws Exception {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    throw new Exception("the Body is empty");
  }

  /** The text of the first descendant with the local name, or null. */
  private static String text(Element parent, String name) {
    NodeList list = parent.getElementsByTagNameNS("*", name);
    return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
  }

  public static void main(String[] args) throws Exception {
    CapServer server = new CapServer(Integer.parseInt(args[0]));
    server.load(args[1]);
    System.out.println("serving " + server.users.size() + " users at " + server.url());
  }
}
