/*
 * Stand-in for the keyed database error of the ixos database library (ixos.db), which no
 * registry serves. fromSQLException classifies a JDBC error by its SQLState and vendor code; the
 * SQLException stays the cause, so copies made from key, format, parameters and cause keep the
 * classification.
 */
package ixos.db;

import ixos.base.exceptions.LocalizableException;

import java.sql.SQLException;

public class BaseDBException extends LocalizableException {
  public static final String UNIQUE = "DB:000001";
  public static final String UNKNOWN = "DB:000002";
  public static final String CONNECTION_LOST = "DB:000003";
  static final String UNKNOWN_FORMAT = "Unknown ({0}): {1}";

  private boolean lostConnection;

  public BaseDBException(String key, String defaultFormat, Object[] parameters, Throwable cause) {
    super(key, defaultFormat, parameters, cause);
  }

  /** The vendor may be null: the SQLState and the vendor code of e decide. */
  public static BaseDBException fromSQLException(SQLException e, Object vendor) {
    String state = e.getSQLState();
    Object[] parameters = new Object[] {state, e.getMessage()};
    BaseDBException ex;
    if (isUnique(e)) {
      ex = new BaseDBException(UNIQUE, "Unique constraint violated ({0}): {1}", parameters, e);
    } else if (state != null && state.startsWith("08")) {
      ex = new BaseDBException(CONNECTION_LOST, "Connection lost ({0}): {1}", parameters, e);
      ex.setLostConnection(true);
    } else {
      ex = new BaseDBException(UNKNOWN, UNKNOWN_FORMAT, parameters, e);
    }
    return ex;
  }

  /** 23505 (SQL standard, PostgreSQL); 23000 with ORA-00001 or MS SQL 2627/2601. */
  private static boolean isUnique(SQLException e) {
    int code = e.getErrorCode();
    return "23505".equals(e.getSQLState())
        || "23000".equals(e.getSQLState()) && (code == 1 || code == 2627 || code == 2601);
  }

  public void setLostConnection(boolean lost) {
    lostConnection = lost;
  }

  public boolean isUniqueConstraint() {
    return UNIQUE.equals(getKey());
  }

  /** Oracle's ORA-01555, "snapshot too old". */
  public boolean isSnapshotTooOld() {
    return getCause() instanceof SQLException && ((SQLException) getCause()).getErrorCode() == 1555;
  }
}
