/*
 * Stand-in for the POST method of a repackaged HTTP client library, which no registry serves; it
 * hands on to commons-httpclient 2.0.2 (a Maven Central library), whose API the callers use.
 */
package com.opentext.commons.httpclient.methods;

import com.opentext.commons.httpclient.Header;

public class PostMethod extends org.apache.commons.httpclient.methods.PostMethod {
  public PostMethod(String uri) {
    super(uri);
  }

  /** The response header of that name, or null. */
  @Override
  public Header getResponseHeader(String name) {
    org.apache.commons.httpclient.Header header = super.getResponseHeader(name);
    return header == null ? null : new Header(header.getName(), header.getValue());
  }
}
