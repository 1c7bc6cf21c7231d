/*
 * Stand-in for the SOAP 1.1 Fault element of the jsoap SOAP library, which no registry serves.
 */
package de.fmui.spheon.jsoap;

import org.w3c.dom.Element;

public class Fault extends Entry {
  Fault(Element element) {
    super(element);
  }

  public String getFaultstring() {
    Element faultstring = child(null, "faultstring");
    return faultstring == null ? null : new Entry(faultstring).getValue();
  }

  /** The detail element, or null. */
  public Entry getDetailEntry() {
    Element detail = child(null, "detail");
    return detail == null ? null : new Entry(detail);
  }
}
