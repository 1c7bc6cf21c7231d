/*
 * Stand-in for the keyed exception of the ixos base library, which no registry serves. It holds a
 * key (e.g. "JSEC:02009"), a java.text.MessageFormat pattern, its parameters and optional
 * details; getMessage() is the rendered pattern, without the key and without the cause.
 */
package ixos.base.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

public class LocalizableException extends Exception {
  private final String key;
  private final String defaultFormat;
  private final Object[] parameters;
  private String details;

  public LocalizableException(String key, String defaultFormat, Object[] parameters) {
    this(key, defaultFormat, parameters, null);
  }

  public LocalizableException(String key, String defaultFormat, Object[] parameters, Throwable cause) {
    super(cause);
    this.key = key;
    this.defaultFormat = defaultFormat;
    this.parameters = parameters != null ? parameters : new Object[0];
  }

  public String getKey() {
    return key;
  }

  public String getDefaultFormat() {
    return defaultFormat;
  }

  public Object[] getParameters() {
    return parameters;
  }

  /** The details set, or else the stack trace of this exception and its causes. */
  public String getDetails() {
    if (details != null && details.length() > 0) {
      return details;
    }
    StringWriter trace = new StringWriter();
    printStackTrace(new PrintWriter(trace, true));
    return trace.toString();
  }

  public void setDetails(String details) {
    this.details = details;
  }

  @Override
  public String getMessage() {
    if (defaultFormat == null) {
      return key;
    }
    try {
      return MessageFormat.format(defaultFormat, parameters);
    } catch (IllegalArgumentException e) {
      return defaultFormat;
    }
  }
}
