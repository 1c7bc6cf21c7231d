/*
 * Stand-in for the checked exception of the jsoap SOAP library, which no registry serves.
 */
package de.fmui.spheon.jsoap;

public class SoapException extends Exception {
  public SoapException(String message) {
    super(message);
  }

  public SoapException(String message, Throwable cause) {
    super(message, cause);
  }
}
