/*
 * Stand-in for the configuration error of the ixos base library, which no registry serves.
 */
package ixos.base.config;

public class ConfigException extends Exception {
  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
