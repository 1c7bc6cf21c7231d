/*
 * Stand-in for the category factory of the ixos base library, which no registry serves. It gives
 * one MonitorCategory per category name.
 */
package ixos.base.log4j;

import java.util.HashMap;
import java.util.Map;

public class NotLogCategory {
  private static final Map<String, MonitorCategory<Object>> CATEGORIES = new HashMap<>();

  public static synchronized Log.Category<?> getInstance(String categoryName) {
    return CATEGORIES.computeIfAbsent(categoryName, MonitorCategory::new);
  }
}
