/*
 * Stand-in for the statement description of the ixos database library (ixos.db), which no
 * registry serves: a statement's name, its SQL and its input and output parameter lists (each in
 * placeholder or column order; null when not given).
 */
package ixos.db;

import java.util.List;

public class PreparedStatementWrapper {
  private final String key;
  private final String sql;
  private final List in;
  private final List out;

  public PreparedStatementWrapper(String key, String sql) {
    this(key, sql, null, null);
  }

  public PreparedStatementWrapper(String key, String sql, List in, List out) {
    this.key = key;
    this.sql = sql;
    this.in = in;
    this.out = out;
  }

  public Object getKey() {
    return key;
  }

  public String getSQL() {
    return sql;
  }

  public List getIn() {
    return in;
  }

  public List getOut() {
    return out;
  }
}
