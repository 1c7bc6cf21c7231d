/*
 * Stand-in for iaik.utils.Base64Exception of the IAIK toolkit, which no registry serves: thrown
 * for text that is not Base64.
 */
package iaik.utils;

public class Base64Exception extends Exception {
  public Base64Exception(String message) {
    super(message);
  }
}
