/*
 * Stand-in for the SOAP Body of the jsoap SOAP library, which no registry serves.
 */
package de.fmui.spheon.jsoap;

import org.w3c.dom.Element;

public class Body extends Entry {
  Body(Element element) {
    super(element);
  }

  /** The SOAP Fault in this Body, whatever its prefix, or null. */
  public Fault getFault() {
    Element fault = child(Envelope.SOAP_ENV, "Fault");
    return fault == null ? null : new Fault(fault);
  }
}
