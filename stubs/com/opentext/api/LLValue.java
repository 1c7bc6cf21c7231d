/*
 * Stand-in for the value type of the external directory server's client API (com.opentext.api),
 * which no registry serves: a text, a record of named fields (names found without regard to case)
 * or a list of values.
 */
package com.opentext.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class LLValue {
  private String text;
  private TreeMap<String, LLValue> fields;
  private List<LLValue> values;

  public LLValue() {
  }

  /** Makes this value an empty record. */
  public LLValue setAssoc() {
    assign(new LLValue());
    fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    return this;
  }

  /** Sets a field of this record to a text. */
  public LLValue add(String name, String value) {
    LLValue v = new LLValue();
    v.text = value;
    fields.put(name, v);
    return this;
  }

  /** The elements of a list; none for any other value. */
  public LLValueEnumeration enumerateValues() {
    return new LLValueEnumeration(values == null ? Collections.<LLValue>emptyList() : values);
  }

  /** The field names of a record; none for any other value. */
  public LLNameEnumeration enumerateNames() {
    return new LLNameEnumeration(fields == null ? Collections.<String>emptySet() : fields.keySet());
  }

  /** The text of a field; "?" when the field is unset. */
  public String toString(String field) {
    LLValue v = fields == null ? null : fields.get(field);
    return v == null || v.text == null ? "?" : v.text;
  }

  static LLValue list(List<LLValue> elements) {
    LLValue v = new LLValue();
    v.values = elements;
    return v;
  }

  /** Replaces the content of this value with a copy of the other's. */
  void assign(LLValue other) {
    text = other.text;
    fields = other.fields == null ? null : new TreeMap<>(other.fields);
    values = other.values == null ? null : new ArrayList<>(other.values);
  }
}
