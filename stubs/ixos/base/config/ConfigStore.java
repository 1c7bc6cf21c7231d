/*
 * Stand-in for the configuration store of the ixos base library, which no registry serves: the
 * sections of one settings file. Keys before the first "[section]" header form the root section.
 */
package ixos.base.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
  static final String ROOT = "";
  private final Map<String, Map<String, String>> sections = new HashMap<>();

  ConfigStore(Reader in) throws IOException {
    Map<String, String> current = section(ROOT);
    BufferedReader r = new BufferedReader(in);
    for (String line; (line = r.readLine()) != null;) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
        continue;
      }
      if (line.startsWith("[") && line.endsWith("]")) {
        current = section(line.substring(1, line.length() - 1).trim());
      } else if (line.indexOf('=') > 0) {
        int eq = line.indexOf('=');
        current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
  }

  private Map<String, String> section(String name) {
    return sections.computeIfAbsent(name, n -> new HashMap<>());
  }

  public Section getRootSection() {
    return getSection(ROOT);
  }

  /**
   * The section of a dotted name; a key missing there is looked up in the sections of the parent
   * names, then in COMMON, then in the root section.
   */
  Section getSection(String name) {
    if (name.isEmpty()) {
      return new Section(section(ROOT), null);
    }
    int dot = name.lastIndexOf('.');
    Section parent = dot > 0 ? getSection(name.substring(0, dot))
        : name.equals("COMMON") ? getRootSection() : getSection("COMMON");
    return new Section(section(name), parent);
  }
}
