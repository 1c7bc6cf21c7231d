/*
 * Stand-in for iaik.pkcs.PKCSParsingException of the IAIK toolkit, which no registry serves:
 * thrown when a PKCS structure cannot be read.
 */
package iaik.pkcs;

public class PKCSParsingException extends Exception {
  public PKCSParsingException(String message) {
    super(message);
  }
}
