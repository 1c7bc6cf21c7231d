/*
 * Stand-in for the security provider of the IAIK crypto toolkit, which no registry serves. It
 * offers no services of its own: the JDK's providers do the work.
 */
package iaik.security.provider;

import java.security.Provider;

public class IAIK extends Provider {
  public IAIK() {
    super("IAIK", "1.0", "stand-in handing on to the JDK providers");
  }
}
