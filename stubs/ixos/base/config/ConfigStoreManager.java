/*
 * Stand-in for the host-wide configuration store of the ixos base library, which no registry
 * serves. The store is one settings file in INI form, named by the system property
 * "ixos.config.file"; without it the default "ixos-config.ini" shipped on the class path is read.
 */
package ixos.base.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigStoreManager {
  public static final String CONFIG_FILE_PROPERTY = "ixos.config.file";
  static final String DEFAULT_RESOURCE = "/ixos-config.ini";
  private static ConfigStore store;

  /** Loads the store on the first call; later calls return the same store. */
  public static synchronized ConfigStore initDMSConfigStore() throws ConfigException {
    if (store == null) {
      String file = System.getProperty(CONFIG_FILE_PROPERTY);
      try (InputStream in = file != null ? new FileInputStream(file)
          : ConfigStoreManager.class.getResourceAsStream(DEFAULT_RESOURCE)) {
        if (in == null) {
          throw new ConfigException("no settings file: " + DEFAULT_RESOURCE + " is not on the class path");
        }
        store = new ConfigStore(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new ConfigException("cannot read settings file " + file + ": " + e.getMessage(), e);
      }
    }
    return store;
  }

  public static ConfigStore getConfigStore() throws ConfigException {
    return initDMSConfigStore();
  }

  public static Section getSectionForPackage(String name) throws ConfigException {
    return initDMSConfigStore().getSection(name);
  }

  public static Section getSectionForClass(Class c) throws ConfigException {
    return initDMSConfigStore().getSection(c.getName());
  }

  /** The log4j settings shipped on the class path (log4j.properties). */
  public static Properties getDMSLogProperties() throws ConfigException {
    Properties p = new Properties();
    try (InputStream in = ConfigStoreManager.class.getResourceAsStream("/log4j.properties")) {
      if (in != null) {
        p.load(in);
      }
    } catch (IOException e) {
      throw new ConfigException("cannot read log4j.properties", e);
    }
    return p;
  }
}
