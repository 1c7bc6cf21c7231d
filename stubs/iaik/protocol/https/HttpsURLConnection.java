/*
 * Stand-in for the HTTPS connection of the IAIK SSL toolkit, which no registry serves. It hands on
 * to the JDK's javax.net.ssl.HttpsURLConnection with the socket factory of the given context;
 * only the members its callers use are forwarded.
 */
package iaik.protocol.https;

import iaik.security.ssl.SSLClientContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Members not overridden here read this object's own unconnected state, not the JDK connection.
 * getHeaderField therefore gives null, getResponseCode gives -1 and getRequestMethod stays "GET".
 * The IAIK class reports the server's reply and the method that was set.
 */
public class HttpsURLConnection extends HttpURLConnection {
  private final javax.net.ssl.HttpsURLConnection connection;

  public HttpsURLConnection(URL url) throws IOException {
    super(url);
    connection = (javax.net.ssl.HttpsURLConnection) url.openConnection();
  }

  public void setSSLContext(SSLClientContext context) {
    connection.setSSLSocketFactory(context.getSSLContext().getSocketFactory());
  }

  @Override
  public void setRequestMethod(String method) throws ProtocolException {
    connection.setRequestMethod(method);
  }

  @Override
  public void setDoOutput(boolean on) {
    connection.setDoOutput(on);
  }

  @Override
  public void setDoInput(boolean on) {
    connection.setDoInput(on);
  }

  @Override
  public void setUseCaches(boolean on) {
    connection.setUseCaches(on);
  }

  @Override
  public void setRequestProperty(String key, String value) {
    connection.setRequestProperty(key, value);
  }

  @Override
  public void setReadTimeout(int timeout) {
    connection.setReadTimeout(timeout);
  }

  @Override
  public void setConnectTimeout(int timeout) {
    connection.setConnectTimeout(timeout);
  }

  @Override
  public void connect() throws IOException {
    connection.connect();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return connection.getOutputStream();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return connection.getInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    return connection.getErrorStream();
  }

  @Override
  public String getContentType() {
    return connection.getContentType();
  }

  @Override
  public void disconnect() {
    connection.disconnect();
  }

  @Override
  public boolean usingProxy() {
    return connection.usingProxy();
  }
}
