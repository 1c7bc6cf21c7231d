/*
 * Stand-in for the HTTP client of a repackaged HTTP client library, which no registry serves;
 * it hands on to commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use.
 */
package com.opentext.commons.httpclient;

public class HttpClient extends org.apache.commons.httpclient.HttpClient {
  public HttpClient(HttpConnectionManager manager) {
    super(manager);
  }
}
