/*
 * Stand-in for the pooling connection manager of a repackaged HTTP client library, which no
 * registry serves; it hands on to commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use.
 */
package com.opentext.commons.httpclient;

public class MultiThreadedHttpConnectionManager extends org.apache.commons.httpclient.MultiThreadedHttpConnectionManager
    implements HttpConnectionManager {
}
