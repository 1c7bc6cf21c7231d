/*
 * Stand-in for the audit category of the ixos base library, which no registry serves. Each call
 * writes one INFO record "<kind> <actor> <object>" on the log4j logger of the category name
 * (MONITOR.*); the arguments' toString() is the audit text.
 */
package ixos.base.log4j;

public class MonitorCategory<T> extends Log.Category<T> {

  protected MonitorCategory(String name) {
    super(name);
  }

  public void login(Object actor, Object what) { record("login", actor, what); }
  public void read(Object actor, Object accessed) { record("read", actor, accessed); }
  public void admin(Object actor, Object object) { record("admin", actor, object); }
  public void modify(Object actor, Object change) { record("modify", actor, change); }

  private void record(String kind, Object actor, Object object) {
    logger.info(kind + " " + actor + " " + object);
  }
}
