/*
 * Provides the HTTPS transport for SOAP calls over IAIK SSL sockets, connecting either directly to
 * the target host or through an HTTP proxy by a CONNECT tunnel. Each constructor passes
 * configuration and proxy settings to SoapHttpBase, then register fetches the SSL client context
 * from SecureSocketFactoryProvider. Both invokeHTTP overloads open one socket per call, force the
 * handshake and pass the streams to the base class's invokeInternal, one for an Envelope and one
 * for raw bytes. The socket is closed in a finally block whether the call succeeds or fails.
 */
package ixos.sec.web;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.transport.http.SoapHttpBase;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;

import ixos.sec.crypto.comm.SecureSocketFactoryProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class IAIKSoapHttpsClient extends SoapHttpBase
{

    /**
     * Set by register at the end of every constructor and used for both direct and tunnelled
     * sockets.
     */
    protected SSLClientContext clientContext;

    /**
     * Creates a client with the given configuration.
     */
    public IAIKSoapHttpsClient(SoapConfig sc)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, IllegalAccessException
    {

        super(sc, null);
        register();
    }


    /**
     * Creates a client with the given configuration and proxy server.
     */
    public IAIKSoapHttpsClient(SoapConfig sc, URL proxyServer)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, IllegalAccessException
    {

        super(sc, proxyServer, null, null);
        register();
    }


    /**
     * Creates a client with the given configuration, proxy server and proxy credentials.
     */
    public IAIKSoapHttpsClient(SoapConfig sc, URL proxyServer, String proxyUser, String proxyPassword)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, IllegalAccessException
    {

        super(sc, proxyServer, proxyUser, proxyPassword);
        register();
    }


    private void register()
            throws NoSuchProviderException, NoSuchAlgorithmException,
            KeyStoreException, IOException, IllegalAccessException
    {
        // Any failure here propagates out of the constructor, so no client exists without a
        // context.
        clientContext = SecureSocketFactoryProvider.getInstance().getSSLClientContext();
    }

                               
    /**
     * Invokes the specified Envelope and returns the received response.
     */
    public Envelope invokeHTTP(URL url, String action, Envelope env) throws Exception
    {
        if (url == null) throw new IllegalArgumentException("URL == null");

        int port = url.getPort();
        if (port < 0) port = 443;
        String urlhost = url.getHost();
        SSLSocket sslclientsocket;
        // The proxy field comes from the base class and is non-null only when a proxy server was
        // given.
        if (this.proxy != null)
        {
            // ssl tunnel to proxy server
            sslclientsocket = SSLTunnel(url, port);
        }
        else
        {
            // direct connect
            sslclientsocket = new SSLSocket(urlhost, port, clientContext);
        }

        try
        {
            sslclientsocket.setTcpNoDelay(true);
            sslclientsocket.setUseClientMode(true);
            // The read timeout comes from the base class; Socket.setSoTimeout takes it in
            // milliseconds.
            sslclientsocket.setSoTimeout(this.timeout);

            // The handshake runs inside the try, so an SSL failure still closes the socket.
            sslclientsocket.startHandshake();

            BufferedInputStream is_netin = new BufferedInputStream(sslclientsocket.getInputStream());
            OutputStream out = sslclientsocket.getOutputStream();

            return invokeInternal(is_netin, out, url, action, env);
        }
        finally
        {
            // One socket per request; it is closed once the response has been read or the call failed.
            sslclientsocket.close();
        }
    }


    /**
     * Same connection steps as the Envelope variant; doc_enc and the raw content bytes go to the
     * byte-based invokeInternal.
     */
    public byte[] invokeHTTP(URL url, String action, boolean doc_enc, byte[] content) throws Exception
    {
        if (url == null) throw new IllegalArgumentException("URL == null");

        int port = url.getPort();
        if (port < 0) port = 443;
        String urlhost = url.getHost();
        SSLSocket sslclientsocket = null;

        if (this.proxy != null)
            sslclientsocket = SSLTunnel(url, port);
        else
            sslclientsocket = new SSLSocket(urlhost, port, clientContext);

        try
        {
            sslclientsocket.setTcpNoDelay(true);
            sslclientsocket.setUseClientMode(true);
            sslclientsocket.setSoTimeout(this.timeout);

            sslclientsocket.startHandshake();

            BufferedInputStream is_netin = new BufferedInputStream(sslclientsocket.getInputStream());
            OutputStream out = sslclientsocket.getOutputStream();

            return invokeInternal(is_netin, out, url, action, doc_enc, content);
        }
        finally
        {
            sslclientsocket.close();
        }
    }


    private SSLSocket SSLTunnel(URL url, int port) throws Exception
    {
        // A proxy URL without a port falls back to 80; the null check repeats the caller's
        // condition.
        int proxyport = 80;
        if (this.proxy != null) proxyport = this.proxy.getPort();
        if (proxyport < 0) proxyport = 80;

        // construct tunnel to proxyserver: a plain connection, over which CONNECT is sent in clear
        Socket tunnel = new Socket(this.proxy.getHost(), proxyport);

        tunnel.setTcpNoDelay(true);

        try
        {
            OutputStream out_tunnel = tunnel.getOutputStream();
            InputStream in_tunnel = tunnel.getInputStream();

            // The CONNECT request ends with an empty line and has no headers. getBytes uses the
            // platform default charset.
            String command = "CONNECT " + url.getHost() + ":" + port + " HTTP/1.0\n\n";
            out_tunnel.write(command.getBytes());
            out_tunnel.flush();

            // A missing status line, or any status other than 200 under HTTP/1.0 or 1.1, aborts
            // the tunnel.
            String line = readLine(in_tunnel);
            // Only a status line starting with "HTTP/1.0 200" or "HTTP/1.1 200" is accepted.
            if (line == null || !(line.startsWith("HTTP/1.0 200") || line.startsWith("HTTP/1.1 200")))
                throw new Exception("Cannot connect through tunnel " + url.getHost() + ":" + port);

            // Skip the remaining response headers up to the blank line.
            String header;
            // Every header line up to the first empty line is consumed, so the SSL layer starts
            // reading right after the proxy's response.
            do
            {
                header = readLine(in_tunnel);
            }
            while (header != null && header.length() > 0);
        }
        catch (Exception e)
        {
            // On any failure the plain socket is closed before the exception is rethrown.
            tunnel.close();
            throw e;
        }

        // The SSL socket is layered over the open tunnel and uses the target host and port, not
        // the proxy's.
        return new SSLSocket(tunnel, this.clientContext, url.getHost(), port);
    }


    /**
     * Reads one byte at a time with no buffering, so nothing past the line is taken from the
     * stream. Carriage returns are dropped and a line feed ends the line, so "HTTP/1.0 200 OK\r\n"
     * gives "HTTP/1.0 200 OK" and "\r\n" gives "". It returns null only when the stream ends
     * before any character was read.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
        {
            if (c != '\r') sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }
}
