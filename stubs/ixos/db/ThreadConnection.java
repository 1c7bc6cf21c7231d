/*
 * Stand-in for the per-thread connection of the ixos database library (ixos.db), which no
 * registry serves: one JDBC connection with autocommit off, the statements of the blocks prepared
 * on it on first use and cached, and lost-connection detection and reconnect.
 */
package ixos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ThreadConnection {
  private static final int VALID_TIMEOUT_SECONDS = 5;

  private final DBBase db;
  private final ConnectionPool pool;
  private final int id;
  private final Map<PreparedStatementWrapper, PreparedStatement> statements = new HashMap<>();
  private Connection con;

  ThreadConnection(DBBase db, ConnectionPool pool, int id) throws SQLException {
    this.db = db;
    this.pool = pool;
    this.id = id;
    con = pool.open();
  }

  ConnectionPool getPool() {
    return pool;
  }

  public int getConnectionId() {
    return id;
  }

  public Connection getConnection() {
    return con;
  }

  /** The named statement of a block; unknown names throw. */
  public PreparedStatementWrapper getStatementWrapper(String blockName, String stmtName)
      throws BaseDBException {
    StatementBlock block = db.getStatementBlock(blockName);
    Object w = block == null ? null : block.getStatementWrappers().get(stmtName);
    if (w == null) {
      throw new BaseDBException(BaseDBException.UNKNOWN, BaseDBException.UNKNOWN_FORMAT,
          new Object[] {blockName, "no statement " + stmtName}, null);
    }
    return (PreparedStatementWrapper) w;
  }

  public PreparedStatement getStatement(String blockName, String stmtName)
      throws SQLException, BaseDBException {
    return getStatement(getStatementWrapper(blockName, stmtName));
  }

  /** Prepares the statement on this connection on first use; later calls reuse it. */
  public PreparedStatement getStatement(PreparedStatementWrapper w) throws SQLException {
    PreparedStatement ps = statements.get(w);
    if (ps == null) {
      ps = con.prepareStatement(w.getSQL());
      statements.put(w, ps);
    }
    return ps;
  }

  public static void closeResultSet(ResultSet rs) throws SQLException {
    if (rs != null) {
      rs.close();
    }
  }

  public void commit() throws SQLException {
    con.commit();
  }

  public void catchedRollback() {
    try {
      con.rollback();
    } catch (SQLException e) {
      // swallowed: the caller is already handling a failure
    }
  }

  public void removeAllStatements() {
    for (PreparedStatement ps : statements.values()) {
      try {
        ps.close();
      } catch (SQLException e) {
        // the statement is dropped anyway
      }
    }
    statements.clear();
  }

  /**
   * 1 before reads, 2 before writes. Both run in one transaction with autocommit off, which the
   * callers end with commit or rollback; read-only mode is not used, as it cannot change inside
   * a transaction.
   */
  public void setTransactionMode(int mode) throws SQLException {
    if (con.getAutoCommit()) {
      con.setAutoCommit(false);
    }
  }

  /** True when the physical connection is closed or no longer answers. */
  public boolean isNotConnected() {
    try {
      return con.isClosed() || !con.isValid(VALID_TIMEOUT_SECONDS);
    } catch (SQLException e) {
      return true;
    }
  }

  /** Replaces the physical connection; the cached statements are dropped. */
  public boolean reconnect() {
    close();
    try {
      con = pool.open();
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  void close() {
    removeAllStatements();
    try {
      con.close();
    } catch (SQLException e) {
      // already gone
    }
  }
}
