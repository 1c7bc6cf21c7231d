/*
 * Stand-in for the MS SQL Server vendor class of the ixos database library (ixos.db), which
 * no registry serves. DBBase picks it by the database product name.
 */
package ixos.db;

public class MSSQLSpecific implements DBVendorInterface {
  public int getVendor() {
    return 2;
  }
}
