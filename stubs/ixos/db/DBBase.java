/*
 * Stand-in for the database base class of the ixos database library (ixos.db), which no registry
 * serves. start() reads DB_DRIVER, DB_URL, DB_USER, DB_PASSWORD, DB_POOLSIZE (at least 2) and
 * DB_MAXRECONNECTS (default 1) from the settings section of getRegClass(), opens the pool and
 * picks the vendor class by the database product name. Each thread gets its own connection from
 * the pool; a separate system connection serves short transactions of its own; the statement
 * blocks are registered by the subclass; an in-process readers-writer lock guards reads and writes.
 */
package ixos.db;

import ixos.base.config.ConfigException;
import ixos.base.config.ConfigStoreManager;
import ixos.base.config.Section;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DBBase {
  /** The length of the pieces of splitLongString. */
  public static final int MAX_STRING_LENGTH = 255;
  private static final DBVendorInterface GENERIC = () -> 0;

  private final Map<String, Class> vendorClasses = new LinkedHashMap<>();
  private final Map<String, StatementBlock> blocks = new LinkedHashMap<>();
  private final ThreadLocal<ThreadConnection> threadConnection = new ThreadLocal<>();
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final ReentrantLock systemLock = new ReentrantLock();
  private Class datatypes;
  private DBVendorInterface vendor = GENERIC;
  private ConnectionPool pool;
  private ThreadConnection systemConnection;
  private int maxReconnects = 1;

  /** The class whose settings section holds the connection keys. */
  protected abstract Class getRegClass();

  public void start() throws BaseDBException {
    String url;
    String user;
    String password;
    int poolSize;
    try {
      Section s = ConfigStoreManager.getSectionForClass(getRegClass());
      String driver = s.getProperty("DB_DRIVER", null);
      url = s.getProperty("DB_URL", null);
      user = s.getProperty("DB_USER", null);
      password = s.getProperty("DB_PASSWORD", null);
      poolSize = Math.max(2, Integer.parseInt(s.getProperty("DB_POOLSIZE", "2")));
      maxReconnects = Integer.parseInt(s.getProperty("DB_MAXRECONNECTS", "1"));
      if (url == null) {
        throw new ConfigException("no DB_URL in section " + getRegClass().getName());
      }
      if (driver != null) {
        Class.forName(driver);
      }
    } catch (ConfigException | NumberFormatException | ClassNotFoundException e) {
      throw new BaseDBException(BaseDBException.UNKNOWN, BaseDBException.UNKNOWN_FORMAT,
          new Object[] {"settings", e.toString()}, e);
    }
    pool = new ConnectionPool(this, url, user, password, poolSize);
    ThreadConnection tc = pool.take();
    try {
      String product = tc.getConnection().getMetaData().getDatabaseProductName().toLowerCase();
      vendor = GENERIC;
      for (Map.Entry<String, Class> e : vendorClasses.entrySet()) {
        if (product.contains(e.getKey())) {
          vendor = (DBVendorInterface) e.getValue().getDeclaredConstructor().newInstance();
        }
      }
    } catch (SQLException e) {
      throw BaseDBException.fromSQLException(e, vendor);
    } catch (ReflectiveOperationException e) {
      throw new BaseDBException(BaseDBException.UNKNOWN, BaseDBException.UNKNOWN_FORMAT,
          new Object[] {"vendor", e.toString()}, e);
    } finally {
      pool.give(tc);
    }
  }

  public void close() {
    if (pool != null) {
      pool.close();
    }
    if (systemConnection != null) {
      systemConnection.close();
    }
    pool = null;
    systemConnection = null;
  }

  protected void setDatatypes(Class c) {
    datatypes = c;
  }

  protected void setVendorSpecificClass(String lowerCaseVendorName, Class vendorClass) {
    vendorClasses.put(lowerCaseVendorName, vendorClass);
  }

  /** The vendor picked at start; a generic one (id 0) before. */
  protected DBVendorInterface getMinimumVendorInterface() {
    return vendor;
  }

  protected ConnectionPool getConnectionPool() {
    return pool;
  }

  public int getMaxReconnects() {
    return maxReconnects;
  }

  private ConnectionPool startedPool() throws BaseDBException {
    if (pool == null) {
      throw new BaseDBException(BaseDBException.UNKNOWN, BaseDBException.UNKNOWN_FORMAT,
          new Object[] {"startup", "database layer not started"}, null);
    }
    return pool;
  }

  /** The calling thread's connection, taken from the pool on first use. */
  public ThreadConnection getThreadConnection() throws BaseDBException {
    ThreadConnection tc = threadConnection.get();
    if (tc == null) {
      tc = startedPool().take();
      threadConnection.set(tc);
    }
    return tc;
  }

  /** Hands the calling thread's connection back to the pool; nothing when it holds none. */
  public void releaseThreadConnection() {
    ThreadConnection tc = threadConnection.get();
    if (tc != null) {
      threadConnection.remove();
      tc.getPool().give(tc);
    }
  }

  /** The system connection, for one thread at a time until releaseSystemConnection. */
  protected ThreadConnection getSystemThreadConnection() throws BaseDBException {
    systemLock.lock();
    try {
      if (systemConnection == null) {
        systemConnection = new ThreadConnection(this, startedPool(), 0);
      }
      return systemConnection;
    } catch (SQLException e) {
      systemLock.unlock();
      throw BaseDBException.fromSQLException(e, vendor);
    } catch (BaseDBException e) {
      systemLock.unlock();
      throw e;
    }
  }

  protected void releaseSystemConnection() {
    if (systemLock.isHeldByCurrentThread()) {
      systemLock.unlock();
    }
  }

  public void acquireSharedLock() {
    lock.readLock().lock();
  }

  public void releaseSharedLock() {
    lock.readLock().unlock();
  }

  public void acquireExclusiveLock() {
    lock.writeLock().lock();
  }

  public void releaseExclusiveLock() {
    lock.writeLock().unlock();
  }

  protected void addStatementBlock(String name, StatementBlock block) {
    blocks.put(name, block);
  }

  /** The block of that name, or null. */
  public StatementBlock getStatementBlock(String name) {
    return blocks.get(name);
  }

  public Map getStatementBlocks() {
    return blocks;
  }

  /** Cuts a value into ordered pieces of at most MAX_STRING_LENGTH characters. */
  public String[] splitLongString(String value) {
    List<String> pieces = new ArrayList<>();
    int start = 0;
    do {
      int end = Math.min(value.length(), start + MAX_STRING_LENGTH);
      if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
        end--;
      }
      pieces.add(value.substring(start, end));
      start = end;
    } while (start < value.length());
    return pieces.toArray(new String[0]);
  }
}
