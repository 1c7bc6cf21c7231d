/*
 * Stand-in for iaik.asn1.CodingException of the IAIK toolkit, which no registry serves: thrown
 * when an ASN.1 encoding cannot be read.
 */
package iaik.asn1;

public class CodingException extends Exception {
  public CodingException(String message) {
    super(message);
  }
}
