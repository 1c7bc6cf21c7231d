/*
 * Stand-in for the RPC call of the jsoap SOAP library, which no registry serves. It writes a SOAP
 * 1.1 RPC/encoded request: one element named after the method in its namespace, holding the
 * parameters in call order (xsd:string, SOAP-ENC:Array of xsd:string, xsi:nil for null).
 */
package de.fmui.spheon.jsoap;

import de.fmui.spheon.jsoap.util.Util;

public class RPCCall {
  private final String namespaceURI;
  private final String methodName;
  private final StringBuilder params = new StringBuilder();

  public RPCCall(SoapConfig sc, String namespaceURI, String methodName) {
    this.namespaceURI = namespaceURI;
    this.methodName = methodName;
  }

  /** Appends a parameter: a String, a SoapArray, an Object[] (as an array) or null. */
  public void setParameter(String name, Object value, Class type) throws SoapException {
    StringBuilder param = new StringBuilder();
    write(param, name, value);
    params.append(param);
  }

  private static void write(StringBuilder out, String name, Object value) throws SoapException {
    if (value instanceof SoapArray) {
      value = ((SoapArray) value).getJavaArray();
    }
    if (value == null) {
      out.append('<').append(name).append(" xsi:nil=\"true\"/>");
    } else if (value instanceof String) {
      out.append('<').append(name).append(" xsi:type=\"xsd:string\">").append(Util.normalize((String) value))
          .append("</").append(name).append('>');
    } else if (value instanceof Object[]) {
      Object[] items = (Object[]) value;
      out.append('<').append(name).append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[")
          .append(items.length).append("]\">");
      for (Object item : items) {
        write(out, "item", item);
      }
      out.append("</").append(name).append('>');
    } else {
      throw new SoapException("parameter " + name + ": type " + value.getClass().getName() + " not supported");
    }
  }

  public Envelope getEnvelope() throws SoapException {
    return new Envelope(Envelope.wrap("<ns1:" + methodName + " xmlns:ns1=\"" + Util.normalize(namespaceURI) + "\">"
        + params + "</ns1:" + methodName + ">"));
  }

  /** The children of the first element in the Body of the response, in order. */
  public ParamBag getResults(Envelope response) throws SoapException {
    Body body = response.getBody();
    Entry result = body == null ? null : body.getFirstChild();
    if (result == null) {
      throw new SoapException("no result element in the response body");
    }
    return new ParamBag(result);
  }
}
