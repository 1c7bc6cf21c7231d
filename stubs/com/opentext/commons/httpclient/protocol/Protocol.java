/*
 * Stand-in for the protocol registry of a repackaged HTTP client library, which no registry serves;
 * it hands on to commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use (registerProtocol is inherited).
 */
package com.opentext.commons.httpclient.protocol;

public class Protocol extends org.apache.commons.httpclient.protocol.Protocol {
  public Protocol(String scheme, ProtocolSocketFactory factory, int defaultPort) {
    super(scheme, factory, defaultPort);
  }
}
