/*
 * Stand-in for the connection manager type of a repackaged HTTP client library, which no registry
 * serves; it is the one of commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use.
 */
package com.opentext.commons.httpclient;

public interface HttpConnectionManager extends org.apache.commons.httpclient.HttpConnectionManager {
}
