/*
 * Stand-in for the HTTP header of a repackaged HTTP client library, which no registry serves; it
 * hands on to commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use.
 */
package com.opentext.commons.httpclient;

public class Header extends org.apache.commons.httpclient.Header {
  public Header(String name, String value) {
    super(name, value);
  }
}
