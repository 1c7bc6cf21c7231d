/*
 * Stand-in for the vendor interface of the ixos database library (ixos.db), which no registry
 * serves: what a database vendor class tells its callers.
 */
package ixos.db;

public interface DBVendorInterface {
  /** The vendor id: 1 Oracle, 2 MS SQL Server, 0 any other database. */
  int getVendor();
}
