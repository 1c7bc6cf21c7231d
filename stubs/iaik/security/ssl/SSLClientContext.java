/*
 * Stand-in for the TLS client context of the IAIK SSL toolkit, which no registry serves; it holds
 * a JSSE SSLContext.
 */
package iaik.security.ssl;

import javax.net.ssl.SSLContext;

public class SSLClientContext {
  private final SSLContext context;

  public SSLClientContext(SSLContext context) {
    this.context = context;
  }

  public SSLContext getSSLContext() {
    return context;
  }
}
