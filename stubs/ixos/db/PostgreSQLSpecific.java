/*
 * The PostgreSQL vendor class, added beside the stand-ins of the ixos database library
 * (ixos.db). DBBase picks it by the database product name.
 */
package ixos.db;

public class PostgreSQLSpecific implements DBVendorInterface {
  public int getVendor() {
    return 3;
  }
}
