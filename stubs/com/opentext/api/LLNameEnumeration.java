/*
 * Stand-in for the enumeration of record field names of the external directory server's client
 * API (com.opentext.api), which no registry serves.
 */
package com.opentext.api;

import java.util.Collection;
import java.util.Iterator;

public class LLNameEnumeration {
  private final Iterator<String> it;

  LLNameEnumeration(Collection<String> names) {
    it = names.iterator();
  }

  public boolean hasMoreElements() {
    return it.hasNext();
  }

  public String nextName() {
    return it.next();
  }
}
