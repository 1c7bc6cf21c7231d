/*
 * Sends a SOAP envelope to one HTTP or HTTPS endpoint and parses the reply into an Envelope. One
 * of three transports is picked by _type: the jsoap SoapHttpClient (or its SSL counterpart), a
 * java.net HttpURLConnection, or the commons HttpClient. The endpoint's scheme is checked once in
 * the constructor and decides whether each transport uses SSL, with the SSL client context coming
 * from SecureSocketFactoryProvider. The commons HttpClient path shares one pooled connection
 * manager and one global "https" protocol registration across all instances, both set up lazily
 * under a static lock. Each invokeHTTP call builds a fresh transport object, so setClientType and
 * setTimeout take effect on the next call.
 */
package ixos.sec.web;

import com.opentext.commons.httpclient.Header;
import com.opentext.commons.httpclient.HttpClient;
import com.opentext.commons.httpclient.HttpConnectionManager;
import com.opentext.commons.httpclient.MultiThreadedHttpConnectionManager;
import com.opentext.commons.httpclient.methods.PostMethod;
import com.opentext.commons.httpclient.protocol.Protocol;
import com.opentext.commons.httpclient.protocol.ProtocolSocketFactory;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.SoapParser;
import de.fmui.spheon.jsoap.transport.http.SoapHttpClient;

import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import ixos.sec.crypto.comm.SecureSocketFactoryProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * SOAP-Client-class
 * 
 * @note!!!! This Soap-Client-Class must be used instead of other Soap-Clients.
 *      Using another is possible, but may be not supported bei client-
 *      services!
 */
public class SoapClient
{
  /**
   * Selector values for setClientType; CLIENT_DEFAULT equals APACHE_HTTP_CLIENT (3), which the
   * constructor sets.
   */
  public static final int SPHEON_JSOAP_CLIENT = 1;
  public static final int HTTP_URL_CONNECTION_CLIENT = 2;
  public static final int APACHE_HTTP_CLIENT = 3;
  public static final int CLIENT_DEFAULT = APACHE_HTTP_CLIENT;

  private int _type;
  private boolean _ssl;
  /**
   * Timeout in milliseconds, applied as both connect and read timeout by the URL-connection and
   * commons transports.
   */
  private int _timeout;
  private SoapConfig _sc;
  private URL _endpoint;

  /**
   * constructs client based on given soap-config and endpoint-URL using the
   * default http-client implementation
   * 
   * @param config
   * @param url
   */
  public SoapClient (SoapConfig config, URL url)
  {
    _sc = config;
    _endpoint = url;
    // Throws IllegalArgumentException right away for a null URL or a scheme that is neither http
    // nor https, so later calls can rely on a valid endpoint.
    _ssl = isSSL (_endpoint);
    _type = CLIENT_DEFAULT;
    // Default of 60 * 1000 = 60000 ms, i.e. one minute.
    _timeout = 60 * 1000;
  }

  /**
   * @param clientType
   *          one of {@link #CLIENT_DEFAULT}, {@link #SPHEON_JSOAP_CLIENT},
   *          {@link #HTTP_URL_CONNECTION_CLIENT} and
   *          {@link #APACHE_HTTP_CLIENT}
   */
  public void setClientType (int clientType)
  {
    // Not validated here; an unknown value only fails later, when invokeHTTP throws
    // IllegalArgumentException.
    _type = clientType;
  }

  /**
   * if URL-Protocol == "https", ssl is used
   * 
   * @param endpoint
   * @return true if URL-Protocol == "https"
   */
  private boolean isSSL (URL endpoint)
  {
    if (endpoint == null)
    {
      throw new IllegalArgumentException ("Endpoint == null");
    }

    String protocol = endpoint.getProtocol ();

    if (protocol == null)
    {
      throw new IllegalArgumentException ("Protocol == null");
    }

    protocol = protocol.toLowerCase ();

    // "https" must be tested before "http" because "https" also starts with "http"; with prefix
    // matching, a scheme such as "httpx" counts as plain HTTP.
    if (protocol.startsWith ("https"))
    {
      return true;
    }

    if (protocol.startsWith ("http"))
    {
      return false;
    }

    throw new IllegalArgumentException ("Unknown protocol!");
  }

  public void setTimeout (int timeout)
  {
    _timeout = timeout;
  }

  /**
   * write a Soap-envelope and read response,this may throw or return a
   * Soap-fault
   * 
   * @param soapAction
   *          the type of operation
   * @param request
   * @return response
   */
  public Envelope invokeHTTP (String soapAction, Envelope request)
      throws Exception
  {
    // spheon-client
    if (_type == SPHEON_JSOAP_CLIENT)
    {
      // The jsoap transports take the timeout through setTimeout and do the writing and parsing
      // themselves; nothing else in this class is involved.
      if (!_ssl)
      {
        // no ssl
        SoapHttpClient c = new SoapHttpClient (_sc);
        c.setTimeout (_timeout);
        return c.invokeHTTP (_endpoint, soapAction, request);
      }
      else
      {
        // ssl
        IAIKSoapHttpsClient c = new IAIKSoapHttpsClient (_sc);
        c.setTimeout (_timeout);
        return c.invokeHTTP (_endpoint, soapAction, request);
      }
    }

    // url connection
    else if (_type == HTTP_URL_CONNECTION_CLIENT)
    {
      return invokeHttpURLConnection (soapAction, request);
    }

    // apache client
    else if (_type == APACHE_HTTP_CLIENT)
    {
      return invokeApacheClient (soapAction, request);
    }

    // unknown
    else
    {
      throw new IllegalArgumentException ("Unknown HTTP client type!");
    }
  }

  private Envelope invokeHttpURLConnection (String soapAction,
      Envelope soapEnvelope)

      throws Exception
  {
    // Held as Object so the reflective lookup below searches the runtime class, whichever
    // connection type was created.
    Object httpMessage = null;

    if (!_ssl)
    {
      httpMessage = (HttpURLConnection) (_endpoint.openConnection ());
    }
    else
    {
      httpMessage = new HttpsURLConnection (_endpoint);
      ((HttpsURLConnection) httpMessage)
          .setSSLContext (SecureSocketFactoryProvider
              .getInstance ().getSSLClientContext ());
    }

    ((HttpURLConnection) httpMessage).setRequestMethod ("POST");
    ((HttpURLConnection) httpMessage).setDoOutput (true);
    ((HttpURLConnection) httpMessage).setDoInput (true);
    ((HttpURLConnection) httpMessage).setUseCaches (false);
    ((HttpURLConnection) httpMessage).setRequestProperty ("Content-Type",
        "text/xml; charset=utf-8");
    ((HttpURLConnection) httpMessage).setRequestProperty ("SOAPAction",
        "\"" + soapAction + "\"");

    // setReadTimeout and setConnectTimeout are looked up by reflection; if either is absent or
    // fails, the exception is swallowed and the connection keeps its own timeouts.
    try
    {
      // setTimeout
      Method setTimeoutMethod = httpMessage.getClass ().getMethod ("setReadTimeout",
          new Class[] { Integer.TYPE });
      setTimeoutMethod.invoke (httpMessage, new Object[] { new Integer (_timeout) });

      setTimeoutMethod = httpMessage.getClass ().getMethod ("setConnectTimeout",
          new Class[] { Integer.TYPE });
      setTimeoutMethod.invoke (httpMessage, new Object[] { new Integer (_timeout) });
    }
    catch (Exception ex)
    {
      // ignore, no check - because java version ...
    }

    // The body is written as UTF-8 to match the charset in the Content-Type header; closing the
    // writer completes the request before the response is read.
    PrintWriter req = new PrintWriter (new OutputStreamWriter (
        ((HttpURLConnection) httpMessage).getOutputStream (), "UTF-8"));
    req.print (soapEnvelope.toString ());
    req.flush ();
    req.close ();

    ((HttpURLConnection) httpMessage).connect ();

    InputStream inputStream = null;

    boolean success = false;

    Exception exception = null;

    // For an HTTP error status getInputStream throws, so the exception is kept and the error
    // stream is tried next, which carries the body of a SOAP fault reply.
    try
    {
      inputStream = new BufferedInputStream (
          ((HttpURLConnection) httpMessage).getInputStream ());

      success = inputStream != null;
    }
    catch (Exception ex)
    {
      exception = ex;
    }

    if (!success)
    {
      try
      {
        inputStream = ((HttpURLConnection) httpMessage).getErrorStream ();

        success = inputStream != null;

        if (success)
        {
          inputStream = new BufferedInputStream (inputStream);
        }
      }
      catch (Exception ex)
      {
        exception = ex;
      }
    }

    // The call fails only when neither stream is available: with the last caught exception, or
    // with a RuntimeException if both simply returned nothing.
    if (!success)
    {
      if (exception == null)
      {
        throw new RuntimeException ("No HTTP response!");
      }
      else
      {
        throw exception;
      }
    }

    int contentLength = 0;

    // responseContent accumulates the whole body, while readContent receives each chunk of at most
    // 4096 bytes.
    byte[] responseContent = new byte[4096];

    byte[] readContent = new byte[4096];

    int readBytes = inputStream.read (readContent);

    while (readBytes >= 0)
    {
      // resize

      if (contentLength + readBytes >= responseContent.length)
      {
        // Doubles the buffer once, capped at 1073741824 bytes. For example, a first full read of
        // 4096 bytes gives 0 + 4096 >= 4096, so the buffer grows to 8192 before the copy. Because
        // each chunk is at most 4096 bytes and the buffer is at least that long, one doubling is
        // enough below the cap.
        responseContent = (byte[]) resizeArray (responseContent,
            Byte.TYPE,
            (2 * responseContent.length) < 1073741824 ? (2 * responseContent.length)
                : 1073741824);
      }

      System.arraycopy (readContent, 0, responseContent, contentLength,
          readBytes);

      contentLength += readBytes;

      readBytes = inputStream.read (readContent);
    }

    inputStream.close (); // close for GC

    // Trims the buffer to exactly contentLength bytes so the parser sees no trailing zeros; an
    // empty body yields a zero-length array.
    responseContent = (byte[]) resizeArray (responseContent, Byte.TYPE,
        contentLength);

    // The response's Content-Type is passed along so SoapParser can interpret the bytes.
    return SoapParser.read (_sc, responseContent,
        ((HttpURLConnection) httpMessage).getContentType ());
  }

  /**
   * Allocates an array of newType with newCapacity and copies the shorter of the old length and
   * newCapacity, so the same helper both grows and truncates.
   */
  private Object resizeArray (Object array, Class newType, int newCapacity)
  {
    Object newArray = Array.newInstance (newType, newCapacity);

    int maxLength = Array.getLength (array);

    maxLength = maxLength < newCapacity ? maxLength : newCapacity;

    System.arraycopy (array, 0, newArray, 0, maxLength);

    return newArray;
  }

  private Envelope invokeApacheClient (String soapAction, Envelope requestEnv)
      throws Exception
  {
    return invokeApacheClient (soapAction, requestEnv.toString ());
  }

  /**
   * Public entry for callers that already hold a serialized request; the private overload reaches
   * it through Envelope.toString().
   */
  public Envelope invokeApacheClient (String soapAction, String requestString)
      throws Exception
  {
    // Each call wraps the shared pooled manager in a new HttpClient; setTimeout covers reading and
    // setConnectionTimeout covers connecting.
    HttpClient client = new HttpClient (getApacheConnectionManager ());
    client.setTimeout (_timeout);
    client.setConnectionTimeout (_timeout);

    PostMethod post = new PostMethod (_endpoint.toString ());
    post.addRequestHeader ("SOAPAction", "\"" + soapAction + "\"");
    post.addRequestHeader ("Content-Type", "text/xml; charset=utf-8");
    // Encoded as UTF-8 to match the charset declared in the Content-Type header above.
    post.setRequestBody (new ByteArrayInputStream (requestString.getBytes ("UTF-8")));

    try
    {
      client.executeMethod (post);

      byte[] respByte = post.getResponseBody ();
      Header header = post.getResponseHeader ("Content-Type");

      // A reply without a Content-Type header is rejected because SoapParser.read is given that
      // value.
      if (header == null)
      {
        throw new Exception ("no header for Content-Type received");
      }
      String contentType = header.getValue ();
      return SoapParser.read (_sc, respByte, contentType);
    }
    finally
    {
      // Runs on both success and failure so the connection goes back to the shared pool, which
      // holds only 20 connections.
      post.releaseConnection ();
    }
  }

  /**
   * Shared by all SoapClient instances and guarded by _staticLock together with
   * _httpsProtocolRegistered.
   */
  private static MultiThreadedHttpConnectionManager _apacheConnectionManager;

  private static Object _staticLock = new Object ();

  private static boolean _httpsProtocolRegistered = false;

  private HttpConnectionManager getApacheConnectionManager () throws Exception
  {
    synchronized (_staticLock)
    {
      if (_ssl && !_httpsProtocolRegistered)
      {
        // Registered globally and only once, using the default port of the first SSL endpoint
        // seen. After that, every "https" URL the commons client opens gets its sockets from
        // IAIKProtocolSocketFactory.
        Protocol.registerProtocol ("https",
            new Protocol ("https",
                new IAIKProtocolSocketFactory (), _endpoint.getDefaultPort ()));
        _httpsProtocolRegistered = true;
      }

      if (_apacheConnectionManager == null)
      {
        // configure
        _apacheConnectionManager = new MultiThreadedHttpConnectionManager ();
        // Limits of 20 connections per host and 20 overall, set once when the manager is created.
        _apacheConnectionManager.setMaxConnectionsPerHost (20);
        _apacheConnectionManager.setMaxTotalConnections (20);
      }
    }
    return _apacheConnectionManager;
  }

  /**
   * Builds SSL sockets from the client context fetched once at construction; the variant taking a
   * local address and port does not use them and delegates to the two-argument form.
   */
  private class IAIKProtocolSocketFactory implements ProtocolSocketFactory
  {
    private SSLClientContext _clientContext;

    public IAIKProtocolSocketFactory () throws Exception
    {
      _clientContext = SecureSocketFactoryProvider
          .getInstance ().getSSLClientContext ();
    }

    public Socket createSocket (String host,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException, UnknownHostException
    {
      return createSocket (host, port);
    }

    public Socket createSocket (String host, int port) throws IOException,
        UnknownHostException
    {
      return new SSLSocket (host, port, _clientContext);
    }
  }

}
