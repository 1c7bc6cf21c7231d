/*
 * Stand-in for the logging part of the ixos base library (ixos.base.log4j), which no registry
 * serves. It hands every call on to log4j 1.2: a Context writes to the log4j logger of its class
 * (or of the name given), and a Category wraps the log4j logger of its category name.
 */
package ixos.base.log4j;

import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log {

  /**
   * Configures log4j from the given properties. When logFile is set, the root logger also
   * writes to that file.
   */
  public static void init(Properties logProps, String logFile) {
    Properties p = new Properties();
    p.putAll(logProps);
    if (logFile != null) {
      p.setProperty("log4j.appender.IXOSFILE", "org.apache.log4j.FileAppender");
      p.setProperty("log4j.appender.IXOSFILE.File", logFile);
      p.setProperty("log4j.appender.IXOSFILE.layout", "org.apache.log4j.PatternLayout");
      p.setProperty("log4j.appender.IXOSFILE.layout.ConversionPattern", "%d %-5p [%t] %c - %m%n");
      String root = p.getProperty("log4j.rootLogger", "INFO");
      p.setProperty("log4j.rootLogger", root + ", IXOSFILE");
    }
    PropertyConfigurator.configure(p);
  }

  /** The logging context of a class: method-tagged records on one log4j logger. */
  public static class Context {
    private final Logger logger;

    /** A context named after the class that creates it. */
    public Context() {
      this(new Throwable().getStackTrace()[1].getClassName());
    }

    public Context(String name) {
      logger = Logger.getLogger(name);
    }

    public boolean debugOn() { return logger.isDebugEnabled(); }
    public boolean infoOn() { return logger.isInfoEnabled(); }
    /** Developer debugging, below DEBUG. */
    public boolean devOn() { return logger.isTraceEnabled(); }
    public boolean enterOn() { return logger.isTraceEnabled(); }
    public boolean leaveOn() { return logger.isTraceEnabled(); }

    public void debug(String method, String msg) { log(Level.DEBUG, method, msg, null); }
    public void debug(String method, String msg, Throwable t) { log(Level.DEBUG, method, msg, t); }
    public void devdbg(String method, String msg) { log(Level.TRACE, method, msg, null); }
    public void devdbg(String method, String msg, Throwable t) { log(Level.TRACE, method, msg, t); }
    public void info(String method, String msg) { log(Level.INFO, method, msg, null); }
    public void warn(String method, String msg) { log(Level.WARN, method, msg, null); }
    public void warn(String method, String msg, Throwable t) { log(Level.WARN, method, msg, t); }
    public void error(String method, String msg, Throwable t) { log(Level.ERROR, method, msg, t); }
    public void fatal(String method, String msg, Throwable t) { log(Level.FATAL, method, msg, t); }
    public void enter(String method) { log(Level.TRACE, method, "enter", null); }
    public void enter(String method, Object arg) { log(Level.TRACE, method, "enter " + arg, null); }
    public void leave(String method) { log(Level.TRACE, method, "leave", null); }
    public void leave(String method, Object result) { log(Level.TRACE, method, "leave " + result, null); }

    private void log(Level level, String method, String msg, Throwable t) {
      if (logger.isEnabledFor(level)) {
        logger.log(level, method + ": " + msg, t);
      }
    }
  }

  /** A named category; it wraps the log4j logger of the same name. */
  public static class Category<T> {
    protected final Logger logger;

    protected Category(String name) {
      logger = Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
    }
  }
}
