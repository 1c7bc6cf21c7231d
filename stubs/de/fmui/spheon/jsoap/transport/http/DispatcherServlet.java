/*
 * The server part of the jsoap SOAP library, which no registry serves: a servlet answering SOAP 1.1
 * RPC calls (POST only) with the public methods of service classes. It knows no class itself:
 * - every init parameter but faultConverter maps a namespace URI to a class name; the class is
 *   loaded and instantiated at its first call, one instance per class, and no lock is taken;
 * - the namespace of the Body's first element picks the class, its local name the method, and its
 *   child elements bind to the method's parameters by position (String, SoapArray or null);
 * - a String or String[] result is returned as "return" in <method>Response, void as nothing;
 * - a thrown SoapFaultException is written as it is; any other Throwable goes through the static
 *   method that the init parameter faultConverter names ("package.Class.method", taking a
 *   Throwable and returning a SoapFaultException), or without it becomes a fault with its
 *   toString(). Faults are answered with HTTP 500; an unknown namespace or method gets the text
 *   "Method <method> not supported by <namespace>".
 */
package de.fmui.spheon.jsoap.transport.http;

import de.fmui.spheon.jsoap.Body;
import de.fmui.spheon.jsoap.Entry;
import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.ParamBag;
import de.fmui.spheon.jsoap.RPCCall;
import de.fmui.spheon.jsoap.SoapFaultException;
import de.fmui.spheon.jsoap.SoapParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherServlet extends HttpServlet {
  public static final String FAULT_CONVERTER = "faultConverter";
  private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
  private Method faultConverter;

  @Override
  public void init() throws ServletException {
    String name = getInitParameter(FAULT_CONVERTER);
    if (name != null) {
      int dot = name.lastIndexOf('.');
      try {
        faultConverter = Class.forName(name.substring(0, dot)).getMethod(name.substring(dot + 1), Throwable.class);
      } catch (Exception e) {
        throw new ServletException("fault converter " + name + ": " + e, e);
      }
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String answer;
    try {
      answer = invoke(SoapParser.read(null, req.getInputStream().readAllBytes(), req.getContentType())).toString();
      resp.setStatus(HttpServletResponse.SC_OK);
    } catch (Throwable t) {
      answer = fault(t);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    resp.setContentType("text/xml; charset=utf-8");
    resp.setContentLength(bytes.length);
    resp.getOutputStream().write(bytes);
  }

  private Envelope invoke(Envelope request) throws Throwable {
    Body body = request.getBody();
    Entry call = body == null ? null : body.getFirstChild();
    if (call == null) {
      throw new SoapFaultException("SOAP-ENV:Client", "no call in the SOAP body", "", "");
    }
    String ns = call.getNamespaceURI();
    String name = call.getLocalName();
    Object service = ns == null ? null : service(ns);
    Method method = null;
    for (Method m : service == null ? new Method[0] : service.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getDeclaringClass() != Object.class) {
        method = m;
      }
    }
    if (method == null) {
      throw new SoapFaultException("SOAP-ENV:Client", "Method " + name + " not supported by " + ns, "", "");
    }
    ParamBag params = new ParamBag(call);
    if (params.size() != method.getParameterCount()) {
      throw new SoapFaultException("SOAP-ENV:Client", "Method " + name + " of " + ns + " takes "
          + method.getParameterCount() + " parameters, not " + params.size(), "", "");
    }
    Object[] args = new Object[params.size()];
    for (int i = 0; i < args.length; i++) {
      args[i] = params.getParameter(i).getValue();
    }
    Object result;
    try {
      result = method.invoke(service, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    RPCCall response = new RPCCall(null, ns, name + "Response");
    if (method.getReturnType() != void.class) {
      response.setParameter("return", result, method.getReturnType());
    }
    return response.getEnvelope();
  }

  private Object service(String ns) throws Exception {
    Object service = services.get(ns);
    String className = getInitParameter(ns);
    if (service == null && className != null) {
      Object created = Class.forName(className).getDeclaredConstructor().newInstance();
      service = services.putIfAbsent(ns, created);
      if (service == null) {
        service = created;
      }
    }
    return service;
  }

  private String fault(Throwable t) throws IOException {
    try {
      if (!(t instanceof SoapFaultException)) {
        t = faultConverter == null ? new SoapFaultException("SOAP-ENV:Server", t.toString(), "", "")
            : (SoapFaultException) faultConverter.invoke(null, t);
      }
      return new Envelope((SoapFaultException) t).toString();
    } catch (Exception e) {
      throw new IOException("no SOAP fault for " + t, e);
    }
  }
}
