/*
 * Stand-in for the fault exception of the jsoap SOAP library, which no registry serves: a SOAP 1.1
 * fault (faultcode, faultstring, faultactor, detail text) that a service throws;
 * new Envelope(fault) writes it.
 */
package de.fmui.spheon.jsoap;

public class SoapFaultException extends SoapException {
  private final String faultCode;
  private final String faultString;
  private final String faultActor;
  private final String detail;

  public SoapFaultException(String faultCode, String faultString, String faultActor, String faultDetail) {
    super(faultString);
    this.faultCode = faultCode;
    this.faultString = faultString;
    this.faultActor = faultActor;
    this.detail = faultDetail;
  }

  public String getFaultCode() {
    return faultCode;
  }

  public String getFaultString() {
    return faultString;
  }

  public String getFaultActor() {
    return faultActor;
  }

  public String getDetail() {
    return detail;
  }
}
