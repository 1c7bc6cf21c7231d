/*
 * Stand-in for the enumeration of list elements of the external directory server's client API
 * (com.opentext.api), which no registry serves.
 */
package com.opentext.api;

import java.util.Collection;
import java.util.Iterator;

public class LLValueEnumeration {
  private final Iterator<LLValue> it;

  LLValueEnumeration(Collection<LLValue> values) {
    it = values.iterator();
  }

  public boolean hasMoreElements() {
    return it.hasNext();
  }

  public LLValue nextValue() {
    return it.next();
  }
}
