/*
 * Stand-in for the HTTP transport base of the jsoap SOAP library, which no registry serves. A
 * subclass opens the connection; invokeInternal writes one HTTP/1.0 POST over its streams and
 * reads the answer (status line, headers, then the body up to Content-Length or to the end).
 */
package de.fmui.spheon.jsoap.transport.http;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.SoapParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class SoapHttpBase {
  protected SoapConfig sc;
  protected URL proxy;
  protected String proxyUser;
  protected String proxyPassword;
  /** Read timeout in milliseconds; 0 waits without limit. */
  protected int timeout;
  private String contentType;

  protected SoapHttpBase(SoapConfig sc, URL proxy) {
    this(sc, proxy, null, null);
  }

  protected SoapHttpBase(SoapConfig sc, URL proxy, String proxyUser, String proxyPassword) {
    this.sc = sc;
    this.proxy = proxy;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  protected Envelope invokeInternal(InputStream in, OutputStream out, URL url, String soapAction, Envelope env)
      throws Exception {
    byte[] answer = invokeInternal(in, out, url, soapAction, false, env.toString().getBytes(StandardCharsets.UTF_8));
    return SoapParser.read(sc, answer, contentType);
  }

  protected byte[] invokeInternal(InputStream in, OutputStream out, URL url, String soapAction, boolean docEnc,
      byte[] content) throws Exception {
    String path = url.getFile().length() == 0 ? "/" : url.getFile();
    String head = "POST " + path + " HTTP/1.0\r\nHost: " + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort())
        + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + content.length + "\r\nSOAPAction: \""
        + soapAction + "\"\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(content);
    out.flush();
    String status = readLine(in);
    if (status == null || !status.startsWith("HTTP/")) {
      throw new IOException("no HTTP response from " + url + ": " + status);
    }
    int length = -1;
    contentType = null;
    for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
      int colon = line.indexOf(':');
      String name = colon < 0 ? line : line.substring(0, colon).trim();
      if (name.equalsIgnoreCase("Content-Length")) {
        length = Integer.parseInt(line.substring(colon + 1).trim());
      } else if (name.equalsIgnoreCase("Content-Type")) {
        contentType = line.substring(colon + 1).trim();
      }
    }
    return length < 0 ? in.readAllBytes() : in.readNBytes(length);
  }

  /** One header line without its line end, or null at the end of the stream. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) >= 0 && b != '\n') {
      if (b != '\r') {
        line.write(b);
      }
    }
    return b < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
  }
}
