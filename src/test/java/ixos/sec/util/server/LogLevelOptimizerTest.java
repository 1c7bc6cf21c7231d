/*
 * Checks that LogLevelOptimizer, run with a settings file whose COMMON/LOG_LEVEL is DEBUG, lowers
 * a foreign library logger from DEBUG to INFO and leaves a logger under ixos.sec and a MONITOR
 * logger at DEBUG. The test copies the bundled ixos-config.ini into a temporary file with the
 * level replaced, points the config store at it through a system property, and removes both
 * afterwards.
 */
package ixos.sec.util.server;

import static org.junit.Assert.assertEquals;

import ixos.base.config.ConfigStoreManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The log level optimiser with COMMON/LOG_LEVEL=DEBUG (this test class runs in a JVM of its own,
 * so the settings file it names is the one the store loads).
 */
public class LogLevelOptimizerTest {

  @Test
  public void lowLevelLoggersAreTrimmedToInfo() throws Exception {
    Path settings = Files.createTempFile("settings", ".ini");
    try (InputStream in = getClass().getResourceAsStream("/ixos-config.ini")) {
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Only the text "LOG_LEVEL=INFO" is replaced; if the resource lacks it, the copy keeps its
      // original level.
      Files.writeString(settings, text.replace("LOG_LEVEL=INFO", "LOG_LEVEL=DEBUG"));
    }
    System.setProperty(ConfigStoreManager.CONFIG_FILE_PROPERTY, settings.toString());
    Logger library = Logger.getLogger("org.example.library");
    Logger own = Logger.getLogger("ixos.sec.um.UserManagement");
    Logger audit = Logger.getLogger("MONITOR.ums.login.success");
    for (Logger l : new Logger[] {library, own, audit}) {
      // All three loggers start at DEBUG, so any level seen afterwards was set by the optimizer.
      l.setLevel(Level.DEBUG);
    }
    try {
      new LogLevelOptimizer().run();
    } finally {
      // Cleared in finally so a failing run neither leaves the property set for later tests nor
      // leaves the temporary file behind.
      System.clearProperty(ConfigStoreManager.CONFIG_FILE_PROPERTY);
      Files.delete(settings);
    }
    assertEquals(Level.INFO, library.getLevel());
    assertEquals(Level.DEBUG, own.getLevel());
    assertEquals(Level.DEBUG, audit.getLevel());
  }
}
