/*
 * Stand-in for the statement block of the ixos database library (ixos.db), which no registry
 * serves: a named set of statements, kept by statement name in name order.
 */
package ixos.db;

import java.util.Map;
import java.util.TreeMap;

public class StatementBlock {
  private final String key;
  private final Map<String, PreparedStatementWrapper> wrappers = new TreeMap<>();

  public StatementBlock(String key) {
    this.key = key;
  }

  /** A later statement with the same name replaces the earlier one. */
  public void addStatement(PreparedStatementWrapper w) {
    wrappers.put((String) w.getKey(), w);
  }

  public Map getStatementWrappers() {
    return wrappers;
  }

  public Object getKey() {
    return key;
  }

  public int size() {
    return wrappers.size();
  }
}
