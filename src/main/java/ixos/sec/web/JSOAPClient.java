/*
 * Sends one RPC-style SOAP call to a dispatcher URL and returns the first result parameter as a
 * String array. init must run first: it stores the URL, registers the IAIK provider and starts
 * Crypto for https URLs, builds the SoapConfig and reads the timeout, client type and retry count
 * from system properties. doSoapCall validates the parameters, builds the call, creates a
 * SoapClient for each call and retries failed invocations after a one-second pause. SOAP faults
 * are converted into UserMgmtException. ClusteredSoapClient treats the "JSEC:03091" key thrown
 * here as a communication failure and switches nodes.
 */
package ixos.sec.web;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.ParamBag;
import de.fmui.spheon.jsoap.Parameter;
import de.fmui.spheon.jsoap.RPCCall;
import de.fmui.spheon.jsoap.SoapArray;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.SoapException;

import iaik.security.provider.IAIK;

import ixos.base.log4j.Log;
import ixos.sec.crypto.Crypto;
import ixos.sec.um.UserMgmtException;

import java.net.URL;
import java.security.Security;

public class JSOAPClient
{

    // -------------------------------------------------------
    // Statics
    // -------------------------------------------------------
    private static final transient Log.Context LC = new Log.Context();

    // --------------------------------------------------------
    // Fields
    // --------------------------------------------------------
    private URL dispatcherURL;

    /**
     * Created by init; doSoapCall uses it to build both the RPCCall and the SoapClient.
     */
    private SoapConfig sc;

    /**
     * In seconds; init multiplies by 1000, so the default 60 becomes 60000 ms.
     */
    final int DEFAULTHTTPTIMEOUT = 60;
    /**
     * Counts failed attempts, so 3 allows three attempts in total; a value of 0 or less still
     * makes one attempt.
     */
    final int DEFAULT_RETRIES = 3;

    // parameters to be used ...
    private int timeout;
    private int httpClientType;
    private int maxRetries;

    // -------------------------------------------------------
    // Constants
    // -------------------------------------------------------
    public static final String SYS_PARAM_CLIENT_HTTP_TIMEOUT = "ums.client.http.timeout";
    /**
     * System property names read in init; each value must parse as an int, or Integer.parseInt
     * throws NumberFormatException.
     */
    public static final String SYS_PARAM_HTTP_CLIENT_TYPE    = "ums.client.http.client";
    public static final String SYS_PARAM_CLIENT_HTTP_RETRIES = "ums.client.http.retries";

    // --------------------------------------------------------
    // Methods
    // --------------------------------------------------------

    public void init(URL dispatcherURL) throws UserMgmtException
    {
        LC.debug("init", "initializing with connectString: " + dispatcherURL);
        this.dispatcherURL = dispatcherURL;

        // Only URLs whose protocol starts with "https", in any case, set up the crypto provider.
        if (this.dispatcherURL.getProtocol().toLowerCase().startsWith("https"))
        {
            try
            {
                // Runs on every https init; Security.addProvider returns -1 without adding
                // anything when a provider of that name is already installed.
                Security.addProvider(new IAIK());
                Crypto.initiate();
            }
            catch (Exception e)
            {
                LC.fatal("init", "crypto.init failed", e);
                // Crypto failures carry their own key, JSEC:03081, which differs from the
                // communication key JSEC:03091.
                throw new UserMgmtException("JSEC:03081", "initialization of crypto-library failed", new Object[0], e);
            }
        } // https

        // -----------------------------------------
        // Initialize sc object
        // -----------------------------------------
        sc = new SoapConfig();
        sc.setActor("/sample/client");
        sc.addNamespace("http://web.sec.ixos.de");

        String timeout = System.getProperty(SYS_PARAM_CLIENT_HTTP_TIMEOUT, String.valueOf(DEFAULTHTTPTIMEOUT));
        String httpClientType = System.getProperty(SYS_PARAM_HTTP_CLIENT_TYPE, String.valueOf(SoapClient.CLIENT_DEFAULT));
        String maxRetry = System.getProperty(SYS_PARAM_CLIENT_HTTP_RETRIES, String.valueOf(DEFAULT_RETRIES));

        if (LC.debugOn())
        {
            LC.debug("init", "setting http-timeout to " + timeout + "s");
            LC.debug("init", "using http-client-type " + httpClientType);
            LC.debug("init", "maxRetries " + maxRetry);
        }

        // The values are stored in parsed form: the timeout in milliseconds, for example "30"
        // becomes 30000.
        this.timeout = 1000 * Integer.parseInt(timeout);
        this.httpClientType = Integer.parseInt(httpClientType);
        this.maxRetries = Integer.parseInt(maxRetry);
    }

    // --------------------------------------------------------

    public String[] doSoapCall(String namespace, String functionName, String[] paramNames, Object[] paramValues)
            throws UserMgmtException
    {
        LC.debug("doSoapCall", "doing soap-call " + functionName);

        RPCCall call = null;
        call = new RPCCall(sc, namespace, functionName);

        // The lengths are checked before any parameter is set, so a mismatch fails without
        // touching the call.
        if (paramNames.length != paramValues.length)
            throw new UserMgmtException("JSEC:03090", "Error in Soap Input: {0}", new Object[]{"parameter arrays have unequal size"});

        for (int i = 0; i < paramNames.length; i++)
        {
            // A null value is rejected up front because the next step needs its runtime class.
            if (paramValues[i] == null)
            {
                String errmsg = "null values are not allowed, offending key: " + paramNames[i];
                throw new UserMgmtException("JSEC:03090", "Error in Soap Input: {0}", new Object[]{errmsg});
            } // null value

            try
            {
                // The SOAP type of each parameter follows the value's runtime class, for example
                // String or Integer.
                call.setParameter(paramNames[i], paramValues[i], paramValues[i].getClass());
            }
            catch (SoapException e)
            {
                throw new UserMgmtException("JSEC:03090", "Error in Soap Input: {0}", new Object[]{e.getMessage()});
            }
        } // for each param

        Envelope ans = null;
        SoapClient sclient = null;

        try
        {
            // A failure to create the client is reported under the same JSEC:03091 key as a failed
            // invocation.
            sclient = new SoapClient(sc, this.dispatcherURL);
        }
        catch (Exception e)
        {
            throw new UserMgmtException("JSEC:03091", "Error in Soap Call: {0}", new Object[]{e.toString()}, e);
        }

        // at this time sc, sclient and call-object created properly, execute call
        sclient.setTimeout(this.timeout);
        sclient.setClientType(httpClientType);

        UserMgmtException umfse = null;
        int retries = 0;
        // always try at least once, retry only after failures
        do
        {
            try
            {
                // ans stays null while attempts fail, which drives the loop condition below.
                ans = sclient.invokeHTTP("", call.getEnvelope());
            }
            catch (Exception e)
            {
                umfse = new UserMgmtException("JSEC:03091", "Error in Soap Call: {0}", new Object[]{e.toString()}, e);
                LC.warn("doSoapCall", "retrying call after exception: " + umfse.getMessage());
                retries++;
                try
                {
                    // The one-second pause also follows the last failed attempt, before the
                    // exception is thrown.
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    // no preventive action required
                }
            }
        }
        while (ans == null && retries < maxRetries);

        // ans is null only when every attempt failed; umfse then holds the exception from the last
        // attempt.
        if (ans == null) throw umfse;

        if (ans.hasFault())
        {
            // A fault answer came from the server, so it is converted and thrown without a retry.
            throw SoapFaultConverter.getUserMgmtException(ans.getFault());
        } // if answer has fault

        ParamBag result = null;

        // try answer transformation to source array
        try
        {
            result = call.getResults(ans);
        } // try to get results of call from answer
        catch (SoapException e)
        {
            // unexpected, pathological case
            throw new UserMgmtException("JSEC:03091", "Error in Soap Call: {0}", new Object[]{e.getMessage()}, e);
        }

        // Return result

        if (result.size() == 0) return null;
        // Only the first result parameter is read; any further ones are ignored.
        Parameter p = result.getParameter(0);

        if (!p.isArray())
        {
            // A scalar result is wrapped in a one-element array, which requires its value to be a
            // String.
            String[] a = new String[1];
            a[0] = (String) p.getValue();
            return a;
        } // if not array

        // An array result is converted via SoapArray.toArray and cast to String[].
        return (String[]) ((SoapArray) p.getValue()).toArray();
    } // doSoapCall
    
    
} // class JSOAPClient
