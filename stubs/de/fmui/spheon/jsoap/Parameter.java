/*
 * Stand-in for an RPC parameter of the jsoap SOAP library, which no registry serves. Its value is
 * a String, a SoapArray of Strings, or null for xsi:nil.
 */
package de.fmui.spheon.jsoap;

import java.util.List;

import org.w3c.dom.Element;

public class Parameter {
  private final Element element;

  Parameter(Entry entry) {
    element = entry.element;
  }

  /** True for a SOAP-encoded array, empty or not. */
  public boolean isArray() {
    String type = element.getAttributeNS(Envelope.XSI, "type");
    return element.hasAttributeNS(Envelope.SOAP_ENC, "arrayType") || type.equals("Array") || type.endsWith(":Array");
  }

  public Object getValue() {
    if (isNil(element)) {
      return null;
    }
    if (!isArray()) {
      return element.getTextContent();
    }
    List<Entry> items = new Entry(element).getChildren();
    String[] values = new String[items.size()];
    for (int i = 0; i < values.length; i++) {
      Element item = items.get(i).element;
      values[i] = isNil(item) ? null : item.getTextContent();
    }
    return new SoapArray(String.class, values);
  }

  private static boolean isNil(Element e) {
    String nil = e.getAttributeNS(Envelope.XSI, "nil");
    return nil.equals("true") || nil.equals("1");
  }
}
