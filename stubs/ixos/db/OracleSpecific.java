/*
 * Stand-in for the Oracle vendor class of the ixos database library (ixos.db), which no
 * registry serves. DBBase picks it by the database product name.
 */
package ixos.db;

public class OracleSpecific implements DBVendorInterface {
  public int getVendor() {
    return 1;
  }
}
