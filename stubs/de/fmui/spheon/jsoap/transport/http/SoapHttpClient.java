/*
 * Stand-in for the plain HTTP client of the jsoap SOAP library, which no registry serves: one
 * socket per call.
 */
package de.fmui.spheon.jsoap.transport.http;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.SoapConfig;

import java.io.BufferedInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class SoapHttpClient extends SoapHttpBase {
  public SoapHttpClient(SoapConfig sc) {
    super(sc, null);
  }

  public Envelope invokeHTTP(URL url, String soapAction, Envelope env) throws Exception {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()),
          timeout);
      socket.setSoTimeout(timeout);
      return invokeInternal(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), url,
          soapAction, env);
    }
  }
}
