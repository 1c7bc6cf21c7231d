/*
 * Stand-in for the TLS client socket of the IAIK SSL toolkit, which no registry serves. It hands
 * on to a JSSE socket made by the context's factory; only the members its callers use (the
 * project's HTTPS clients and commons-httpclient) are forwarded.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SSLSocket extends Socket {
  private final javax.net.ssl.SSLSocket socket;

  public SSLSocket(String host, int port, SSLClientContext context) throws IOException {
    socket = (javax.net.ssl.SSLSocket) context.getSSLContext().getSocketFactory().createSocket(host, port);
  }

  /** TLS with host over an open connection (a proxy tunnel). */
  public SSLSocket(Socket tunnel, SSLClientContext context, String host, int port) throws IOException {
    socket = (javax.net.ssl.SSLSocket) context.getSSLContext().getSocketFactory().createSocket(tunnel, host, port, true);
  }

  public void setUseClientMode(boolean mode) {
    socket.setUseClientMode(mode);
  }

  public void startHandshake() throws IOException {
    socket.startHandshake();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  @Override
  public void setTcpNoDelay(boolean on) throws SocketException {
    socket.setTcpNoDelay(on);
  }

  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  @Override
  public int getSoTimeout() throws SocketException {
    return socket.getSoTimeout();
  }

  @Override
  public void setSendBufferSize(int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  @Override
  public int getSendBufferSize() throws SocketException {
    return socket.getSendBufferSize();
  }

  @Override
  public int getReceiveBufferSize() throws SocketException {
    return socket.getReceiveBufferSize();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
