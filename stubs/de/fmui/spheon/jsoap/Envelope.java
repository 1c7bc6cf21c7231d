/*
 * Stand-in for the SOAP 1.1 Envelope of the jsoap SOAP library, which no registry serves. It keeps
 * the message text (toString() gives it whole, XML declaration included) and its parsed DOM.
 */
package de.fmui.spheon.jsoap;

import de.fmui.spheon.jsoap.util.Util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Envelope {
  static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  private final String text;
  private final Entry root;

  /** Parses a message; a text that is no SOAP Envelope throws. */
  Envelope(String text) throws SoapException {
    this.text = text;
    Element element;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      element = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    } catch (Exception e) {
      throw new SoapException("no SOAP message: " + e.getMessage(), e);
    }
    if (!"Envelope".equals(element.getLocalName()) || !SOAP_ENV.equals(element.getNamespaceURI())) {
      throw new SoapException("no SOAP envelope but <" + element.getTagName() + ">");
    }
    root = new Entry(element);
  }

  /** A response envelope holding the fault. */
  public Envelope(SoapFaultException f) throws SoapException {
    this(wrap("<SOAP-ENV:Fault><faultcode>" + Util.normalize(f.getFaultCode()) + "</faultcode><faultstring>"
        + Util.normalize(f.getFaultString()) + "</faultstring><faultactor>" + Util.normalize(f.getFaultActor())
        + "</faultactor><detail><string>" + Util.normalize(f.getDetail()) + "</string></detail></SOAP-ENV:Fault>"));
  }

  /** A complete SOAP 1.1 message whose Body holds bodyContent. */
  static String wrap(String bodyContent) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV
        + "\" xmlns:SOAP-ENC=\"" + SOAP_ENC + "\" xmlns:xsi=\"" + XSI
        + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" SOAP-ENV:encodingStyle=\"" + SOAP_ENC
        + "\"><SOAP-ENV:Body>" + bodyContent + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
  }

  public Body getBody() {
    Element body = root.child(SOAP_ENV, "Body");
    return body == null ? null : new Body(body);
  }

  public boolean hasFault() {
    return getFault() != null;
  }

  public Fault getFault() {
    Body body = getBody();
    return body == null ? null : body.getFault();
  }

  @Override
  public String toString() {
    return text;
  }
}
