package ixos.sec.web;

import ixos.base.log4j.Log;
import ixos.sec.um.UserMgmtException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Holds one JSOAPClient at a time and switches to another cluster node when a call fails with a
 * communication error.
 */
public class ClusteredSoapClient
{
    // ------------------------------------ statics and constants

    private static final transient Log.Context LC = new Log.Context();

    private static Random rnd = new Random();

    // ------------------------------------ inner classes

    public static class SoapTestCallParams
    {
        public String nameSpace;
        public String functionName;
        public String[] paramNames;
        public Object[] paramValues;
        public String expectedExceptionKey;

    }

    // ------------------------------------ members

    private SoapTestCallParams testCallParams = null;

    /**
     * Holds URL objects in the protocol of proto2Use and never contains preferredURL.
     */
    private List connectURLs = new ArrayList(); // List of URLs

    private URL preferredURL = null;
    private String proto2Use = null; // "http:" or "https:"

    private JSOAPClient jsc = null;
    /**
     * Updated only by a successful buildAndTestConnection.
     */
    private URL currentURL = null; // the connectString the current client was built from

    // ----------------------------------- Constructor

    /**
     * This method takes a list of connectStrings, removes its elements, where
     * protocol does not match and determines, whether at least one of them is
     * working properly.
     *
     * @param connectStrings a List containing the connectStrings in String form
     * ("https://hostname:7141/sec/servlet/DispatcherServlet")
     * @param preferredConnectString one element to be used preferably by this client, or null, if none
     * is available
     * @param secure denotes if https (true) or http (false) is to be used
     * @param testCallParams structure containing the parameters for the testcall
     * @throws UserMgmtException if proper init of communication not possible
     */
    public ClusteredSoapClient(List connectStrings,
                               String preferredConnectString,
                               boolean secure,
                               SoapTestCallParams testCallParams)
            throws UserMgmtException
    {
        // The copy is iterated, so the caller's list is left untouched.
        List connectStringsCopy = new ArrayList(connectStrings);

        this.testCallParams = testCallParams;

        // The trailing colon keeps "http:" from matching https URLs when compared with startsWith.
        proto2Use = (secure ? "https:" : "http:");

        LC.debug("ClusteredSoapClient", "protocoll to use: " + proto2Use);
        // One extra slot for the preferred URL.
        List relevantURLlist = new ArrayList(connectStringsCopy.size() + 1);

        if (preferredConnectString != null)
        {
            // A bad preferred string throws, whereas bad entries in the list are silently skipped.
            preferredURL = checkConnectString(preferredConnectString, true);
            relevantURLlist.add(preferredURL);
            LC.debug("ClusteredSoapClient", "given preferred URL: " + preferredURL);
        }
        else
        {
            LC.debug("ClusteredSoapClient", "no preferred URL given");
        }

        Object os;
        for (Iterator i = connectStringsCopy.iterator(); i.hasNext(); )
        {
            os = i.next();
            URL url = checkConnectString(os, false);
            // Entries equal to the preferred URL are skipped, so it is tried only once; other
            // duplicates stay.
            if (url != null && !url.equals(preferredURL))
            {
                relevantURLlist.add(url);
                LC.debug("ClusteredSoapClient", "given connect URL: " + url);
            }
        } // for each element

        if (relevantURLlist.size() == 0)
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"no valid urls given"});

        boolean connectionBuilt = false;


        // now we have at least one connecting point  ...
        for (Iterator i = relevantURLlist.iterator(); i.hasNext() && !connectionBuilt; )
        {
            URL current = (URL) i.next();
            connectionBuilt = buildAndTestConnection(current);
            if (connectionBuilt)
            {
                try
                {
                    // Replaces the list with the nodes the server reports; on any failure the loop
                    // moves on to the next candidate.
                    refreshConnectURLs(); // replace with retrieved stuff
                }
                catch (UserMgmtException exc)
                {
                    LC.warn("ClusteredSoapClient", "failed to get the connectStrings from " + current, exc);
                    connectionBuilt = false;
                    // An older server is recognised by the key plus the message text naming
                    // getConnectStrings as not supported.
                    if (exc.getKey().equals("JSEC:05001") && exc.getMessage().indexOf("getConnectStrings") > -1 && exc.getMessage().indexOf("not supported") > -1)
                    {
                        // ok, this URL works, but it seems to be a pre 9.6-UMS!
                        LC.warn("ClusteredSoapClient", current + " is a pre 9.6 version of the UMS");
                        // Such a server is accepted only when it was the sole candidate; otherwise
                        // the next URL is tried.
                        if (relevantURLlist.size() == 1)
                        {
                            // use pre 9.6 UMS
                            connectionBuilt = true;
                            connectURLs = new ArrayList(1);
                            if (!current.equals(preferredURL))
                                connectURLs.add(current);
                            LC.warn("ClusteredSoapClient", "using the given url: " + current + ", a pre 9.6 UMS!");
                        } // if only one url
                    } // if unsupported function exception
                }
            } // try to get the list of other URLs from the first connection
        } // for possible initial connections

        if (!connectionBuilt)
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"initial-connection to cluster could not be established through " + relevantURLlist});

        // The refresh may have cleared preferredURL; if it is still set, it gets the final
        // connection ahead of the other nodes.
        if (preferredURL != null) // try to build connection to preferredURL
            connectionBuilt = buildAndTestConnection(preferredURL);

        // The remaining nodes are tried in the order the server returned them.
        for (int i = 0; !connectionBuilt && i < connectURLs.size(); i++)
            connectionBuilt = buildAndTestConnection((URL) connectURLs.get(i));

        if (!connectionBuilt)
        {
            List allURLs = new ArrayList(connectURLs);
            if (preferredURL != null) allURLs.add(preferredURL.toString());
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"connection to cluster could not be established at " + allURLs});
        } // not connectionBuilt

        LC.info("ClusteredSoapClient", "using connection through " + currentURL);
        LC.debug("ClusteredSoapClient", "preferred  URL: " + preferredURL);
        LC.debug("ClusteredSoapClient", "other URLs: " + connectURLs);
    } // constructor

    /**
     * Only JSEC:03091 (communication failure) causes failover; every other exception goes straight
     * to the caller. Each node is tried at most once per call, and the original call is repeated
     * on the new connection.
     */
    public String[] doSoapCall(String ns, String cmd, String[] pNames, Object[] pValues)
            throws UserMgmtException
    {
        List toTryURLs = null;

        while (true)
        {
            try
            {
                return jsc.doSoapCall(ns, cmd, pNames, pValues);
            }
            catch (UserMgmtException exc)
            {
                if (exc.getKey().equals("JSEC:03091"))
                {
                    LC.info("doSoapCall", "error in soap-call: " + exc.getMessage());
                    if (toTryURLs == null)
                        toTryURLs = buildRandomListOfNodes2Try();
                    URL current;
                    // seek for an active node
                    boolean connectionBuilt = false;
                    for (Iterator i = toTryURLs.iterator(); !connectionBuilt && i.hasNext(); )
                    {
                        current = (URL) i.next();
                        // Removed before testing, so a later failure in the same call never
                        // returns to this node.
                        i.remove();
                        connectionBuilt = buildAndTestConnection(current);
                    } // for alternative connectStrings

                    if (!connectionBuilt)
                    {
                        throw new UserMgmtException("JSEC:01019", "communication failure with all cluster-nodes", new Object[0], exc);
                    }

                    // Goes through doSoapCall again, and throws if the new node does not list
                    // itself.
                    refreshConnectURLs(); // replace with retrieved stuff

                    LC.info("doSoapCall", "retrying call with new connection: " + currentURL);
                } // if communication exception
                else
                {
                    throw exc; // just forward
                }
            } // catch user management exception to check for communication exc
        } // for retries
    } // doSoapCall

    /**
     * The preferred URL comes first when it is not the current node; the others follow in random
     * order, excluding the current node. For example, connectURLs [A,B,C], current B and preferred
     * P give P followed by A and C in either order.
     */
    private List buildRandomListOfNodes2Try()
    {
        List result = new ArrayList();
        int i, j;
        URL cand;
        int startIndex = 0;
        if (!currentURL.equals(preferredURL))
        {
            // current Node was not the preferrable one
            startIndex = 1;
            if (preferredURL != null) result.add(preferredURL); // try this one first
        }

        // When the current node is not the preferred one, it is in connectURLs and excluded, so
        // startIndex 1 leaves exactly size-1 slots and the search below always finds a candidate.
        for (i = startIndex; i < connectURLs.size(); i++)
        {
            // find random url in connectURLs not once put into list before
            do
            {
                // Rejection sampling; draws repeat until a URL not yet taken turns up.
                j = rnd.nextInt(connectURLs.size());
                cand = (URL) connectURLs.get(j);
                // also avoid the current url
            }
            while (result.contains(cand) || cand.equals(currentURL));
            result.add(cand);
        } // for every url
        return result;
    }

    private boolean buildAndTestConnection(URL current)
            throws UserMgmtException
    {
        // jsc is replaced before testing, so after a failed test it points at the failed node
        // while currentURL still names the last working one.
        jsc = new JSOAPClient();
        // An init failure, such as crypto initiation, propagates as an exception instead of
        // returning false.
        jsc.init(current);
        try
        {
            jsc.doSoapCall(testCallParams.nameSpace, testCallParams.functionName, testCallParams.paramNames, testCallParams.paramValues);
            if (LC.debugOn()) LC.debug("buildAndTestConnection", "testcall " + testCallParams.functionName + " succeeded for connectString " + current);
        } // ok, connection is working
        catch (UserMgmtException mufe)
        {
            // the expected exception also proves a working connection
            if (mufe.getKey().equals(testCallParams.expectedExceptionKey))
            {
                currentURL = current;
                return true;
            }
            else
            {
                LC.error("buildAndTestConnection", "testcall " + testCallParams.functionName + " failed for connectString " + current, mufe);
                return false;
            }
        } // unexpected exception during testcall
        currentURL = current;
        return true;
    } // buildAndTestConnection

    private void refreshConnectURLs()
            throws UserMgmtException
    {
        LC.debug("refreshConnectURLs", "attempting to retrieve connectStrings from " + currentURL);
        String[] connectStrings =
                doSoapCall("urn:ServiceInterfaceAuthentication", "getConnectStrings", new String[0], new Object[0]);
        LC.debug("refreshConnectURLs", "retrieved " + connectStrings.length + " connectStrings from " + currentURL);
        int i;
        URL convertedURL;
        String currentStr2Show;

        // if seen, the preferred one is expected to match a new one ...
        boolean foundPreferredAgain = false;
        // Rebuilt from scratch each time, so nodes the server no longer reports are dropped.
        connectURLs = new ArrayList(connectStrings.length);

        // parse values, check for proper protocol
        for (i = 0; i < connectStrings.length; i++)
        {
            currentStr2Show = connectStrings[i];
            convertedURL = null;
            try
            {
                convertedURL = new URL(currentStr2Show);
            }
            catch (MalformedURLException e)
            {
                LC.info("refreshConnectURLs", "connectString " + currentStr2Show + ": " + e.getMessage());
                // Malformed entries are logged and skipped, while a protocol mismatch below is
                // skipped silently.
                continue; // this one is not acceptable
            }

            // protocoll matches and it is not just the preferred one
            if (convertedURL.toString().startsWith(proto2Use))
            {
                // is not preferred url
                if (!convertedURL.equals(preferredURL))
                    connectURLs.add(convertedURL);
                else
                    foundPreferredAgain = true;
            } // URL protocol matches proto2Use

        } // for all retrieved connect-Strings


        if (preferredURL != null && !foundPreferredAgain)
        {
            // given one was not found in the new clusterTable !!!
            LC.warn("refreshConnectURLs", "given preferred connectString " + preferredURL + " was not found in retrieved list and will be ignored");
            // Once cleared, preferredURL stays null for the rest of this client's life.
            preferredURL = null;
        } // false preferred


        int realstrings = (connectURLs.size() + (preferredURL == null ? 0 : 1));

        if (realstrings == 0)
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"no suitable connectstrings found in DB of node " + currentURL});

        // The node answering must appear in its own list, either as a regular entry or as the
        // preferred URL.
        if (!connectURLs.contains(currentURL) && !currentURL.equals(preferredURL))
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"current connectstring " + currentURL + " not found in DB of node " + currentURL});

        LC.debug("refreshConnectURLs", "retrieved " + realstrings + " suitable connectStrings from " + currentURL);
    } // refresh ConnectStrings

    // checks, wheter connectString is a String, has correct protocol and convert to URL
    // exception on incorrect, if strict is true, null-result on non-strict
    private URL checkConnectString(Object connectString, boolean strict)
            throws UserMgmtException
    {
        URL result = null;

        if (connectString instanceof String)
        {
            try
            {
                result =
                        new URL((String) connectString);
                // now: check for proper protocol
                if (!result.toString().startsWith(proto2Use))
                {
                    if (strict)
                        throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{connectString + " is not " + proto2Use});
                    result = null;
                }
            } // connectString is string expected
            catch (MalformedURLException e)
            {
                if (strict)
                    throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{e.getMessage()}, e);
                result = null;
            } // connectString is malformed
        } // connectString is string
        else if (strict)
            throw new UserMgmtException("JSEC:02053", "The given list of connectStrings is invalid: {0}", new Object[]{"non-String entries"});

        return result;
    } // checkConnectString

} // ClusteredSoapClient
