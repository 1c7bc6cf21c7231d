/*
 * Stand-in for a section of the ixos base library's configuration store, which no registry
 * serves. A key missing here is looked up in the parent section (package, COMMON, root).
 */
package ixos.base.config;

import java.util.Map;

public class Section {
  private final Map<String, String> properties;
  private final Section parent;

  Section(Map<String, String> properties, Section parent) {
    this.properties = properties;
    this.parent = parent;
  }

  public String getProperty(String key, String defaultValue) {
    for (Section s = this; s != null; s = s.parent) {
      String value = s.properties.get(key);
      if (value != null) {
        return value;
      }
    }
    return defaultValue;
  }
}
