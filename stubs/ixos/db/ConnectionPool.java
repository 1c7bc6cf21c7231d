/*
 * Stand-in for the connection pool of the ixos database library (ixos.db), which no registry
 * serves: at most poolSize thread connections, opened on demand and reused; a taker waits while
 * all are in use.
 */
package ixos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class ConnectionPool {
  private static final long WAIT_MS = 30000;

  private final DBBase db;
  private final String url;
  private final String user;
  private final String password;
  private final int poolSize;
  private final Deque<ThreadConnection> free = new ArrayDeque<>();
  private int used;
  private int opened;
  private boolean closed;

  ConnectionPool(DBBase db, String url, String user, String password, int poolSize) {
    this.db = db;
    this.url = url;
    this.user = user;
    this.password = password;
    this.poolSize = poolSize;
  }

  /** A new physical connection with autocommit off. */
  Connection open() throws SQLException {
    Connection c = DriverManager.getConnection(url, user, password);
    c.setAutoCommit(false);
    return c;
  }

  synchronized ThreadConnection take() throws BaseDBException {
    long end = System.currentTimeMillis() + WAIT_MS;
    while (used >= poolSize) {
      long left = end - System.currentTimeMillis();
      if (left <= 0 || closed) {
        throw new BaseDBException(BaseDBException.UNKNOWN, BaseDBException.UNKNOWN_FORMAT,
            new Object[] {"pool", "no free connection of " + poolSize}, null);
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        end = 0;
      }
    }
    ThreadConnection tc = free.poll();
    if (tc == null) {
      try {
        tc = new ThreadConnection(db, this, opened + 1);
      } catch (SQLException e) {
        throw BaseDBException.fromSQLException(e, db.getMinimumVendorInterface());
      }
      opened++;
    }
    used++;
    return tc;
  }

  synchronized void give(ThreadConnection tc) {
    used--;
    if (closed) {
      tc.close();
    } else {
      free.push(tc);
    }
    notifyAll();
  }

  synchronized void close() {
    closed = true;
    for (ThreadConnection tc : free) {
      tc.close();
    }
    free.clear();
    notifyAll();
  }

  public int getPoolSize() {
    return poolSize;
  }

  public synchronized int getFreePoolSize() {
    return poolSize - used;
  }

  public synchronized int getUsedConnections() {
    return used;
  }

  /** A connection caches each statement once, so it holds at most all statements of all blocks. */
  public int getMaxStatements() {
    int n = 0;
    for (Object block : db.getStatementBlocks().values()) {
      n += ((StatementBlock) block).size();
    }
    return n;
  }
}
