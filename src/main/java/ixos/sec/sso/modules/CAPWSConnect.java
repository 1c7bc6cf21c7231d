/*
 * Builds SOAP request documents by string concatenation for an authentication web service, sends
 * them through one SoapClient, and pulls single text values out of the responses. The constructor
 * probes the endpoint by logging in a made-up user and accepts the expected rejection as proof
 * that the server answers. authenticate and impersonate turn the returned token into session
 * details through a follow-up getSessionInfo call. search4UserByLogin and getNTStyleName send a
 * token in a header built by getAuthHeader. Every response passes through getCallResult, which
 * turns faults or missing elements into exceptions via logAndThrow.
 */
package ixos.sec.sso.modules;

import de.fmui.spheon.jsoap.Body;
import de.fmui.spheon.jsoap.Entry;
import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.Fault;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.util.Util;

import ixos.base.log4j.Log;
import ixos.sec.sso.ExternalSessionInfo;
import ixos.sec.web.SoapClient;

import java.net.URL;

public class CAPWSConnect {
  private static final Log.Context LC = new Log.Context (CAPWSConnect.class.getName());
  
  /**
   * Set once in the constructor and used only by doSoapCall, so all requests of an instance share
   * it.
   */
  private SoapClient client = null;

  /**
   * Throws if the URL is malformed, or if the probe call fails with a message that mentions
   * neither the rejection exception nor the probe user name; a probe that unexpectedly succeeds
   * also lets construction finish.
   */
  public CAPWSConnect(String urlString) throws Exception {
    SoapConfig config = new SoapConfig();
    URL url = new URL(urlString);
    client = new SoapClient (config,url);
  
    // -- try to connect
    try {
      // The null domain becomes an empty domain element; success is not expected, only the error
      // text of the failure is inspected below.
      authenticate (null,"WS_CONNECT_TEST","NOT_A_USEFUL_PASSWORD");
    }
    catch (Exception ex) {
      String exMsg = ex.getMessage();
      // A message naming the rejection exception or echoing the probe user shows that the server
      // parsed the request and answered it, so it counts as a working connection; a null message
      // or any other failure, such as a network error, is rethrown.
      if (exMsg != null && (
          exMsg.contains("IncorrectAuthenticationException") || 
          exMsg.contains("WS_CONNECT_TEST"))) {
        
        // -- this is the "expected" result
        LC.debug("CAPWSConnect()", "connect-test succeed against " + url);
      }
      else 
        logAndThrow ("CAPWSConnect()", "connect-test (authenticate() with non-existing user) failed: "+exMsg);
    }
  }

	/**
	 * One login costs two round trips: the token is read from AuthenticateResponse/return and then
	 * passed to getSessionInfo. Every value passes through Util.normalize before being embedded,
	 * and a null or empty domain is sent as an empty element rather than left out.
	 */
	ExternalSessionInfo authenticate (final String domain, final String username, final String password) throws Exception {
		
		StringBuffer msg = new StringBuffer (512);
		msg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"> <soap:Body><Authenticate xmlns=\"urn:auth.services.ecm.opentext.com\">");
		
		msg.append("<username xmlns=\"\">");
		msg.append(Util.normalize(username));
		msg.append("</username>");
    
		msg.append("<password xmlns=\"\">");
		msg.append(Util.normalize(password));
		msg.append("</password>");
		
		if(domain == null || domain.length() == 0) {
			msg.append("<domain xmlns=\"\" />");
		}
		else {
			msg.append("<domain xmlns=\"\">");
			msg.append(Util.normalize(domain));
			msg.append("</domain>");
		}

   	msg.append("</Authenticate></soap:Body></soap:Envelope>");
		
		// -- transmit 
		Envelope envelope = doSoapCall (msg.toString());

		// -- build result
		String[] ifAuthResponseReturn = new String[] {"AuthenticateResponse", "return"};
		return getSessionInfo (getCallResult (envelope,ifAuthResponseReturn));
	}
	
	/**
	 * Same two-step pattern as authenticate, but the caller's token goes both into the
	 * OTAuthentication header and into the token element of the body; identifier names the user to
	 * act as.
	 */
	ExternalSessionInfo impersonate (final String identifier, final String authToken) throws Exception {
		
		StringBuffer msg = new StringBuffer (512);
		msg.append(getAuthHeader(authToken));
		msg.append("<soap:Body><Impersonate xmlns=\"urn:auth.services.ecm.opentext.com\">");
		
		msg.append("<identifier xmlns=\"\">");
		msg.append(Util.normalize(identifier));
		msg.append("</identifier>");
		
		msg.append("<token xmlns=\"\">");
		msg.append(Util.normalize(authToken));
		msg.append("</token></Impersonate></soap:Body></soap:Envelope>");
		
		// -- transmit 
		Envelope envelope = doSoapCall (msg.toString());

		// -- build result
		String[] ifAuthResponseReturn = new String[] {"ImpersonateResponse", "return"};
		return getSessionInfo (getCallResult (envelope,ifAuthResponseReturn));
	}
	
	/**
	 * Sends no auth header, because the token itself is the argument. Identifier and expiration
	 * are found by two separate walks over the same response. The passed token is copied into the
	 * result, so externalToken always equals the input.
	 */
	ExternalSessionInfo getSessionInfo (final String externalToken) throws Exception {
		StringBuffer msg = new StringBuffer (512);
		msg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetSessionInfo xmlns=\"urn:auth.services.ecm.opentext.com\">");
		
		msg.append("<token xmlns=\"\">");
		msg.append(Util.normalize(externalToken));
		msg.append("</token>");
		
  	msg.append("</GetSessionInfo></soap:Body></soap:Envelope>");
  	
  	// -- transmit 
  	Envelope envelope = doSoapCall (msg.toString());
  	
  	// -- build result
  	ExternalSessionInfo result = new ExternalSessionInfo();
  	String[] ifGetSessionInfoResponseCapSessionInfoIdentifier = new String[] { "GetSessionInfoResponse","CapSessionInfo","Identifier"};
  	String[] ifGetSessionInfoResponseCapSessionInfoExpiration = new String[] { "GetSessionInfoResponse","CapSessionInfo","Expiration"};
  	result.identifier = getCallResult (envelope,ifGetSessionInfoResponseCapSessionInfoIdentifier);
  	result.expiration = getCallResult (envelope,ifGetSessionInfoResponseCapSessionInfoExpiration);
  	result.externalToken = externalToken;
  	return result;	
	}
	
	/**
	 * Needs two dependent requests. Search matches profiles whose LoginName equals the login and
	 * returns an iterator handle. Next then fetches at most two entries from that handle.
	 * getCallResult takes the first element named id in the Next response, so when several
	 * profiles match, only the first one's id is returned.
	 */
	String search4UserByLogin (final String login, final String authToken) throws Exception {
		StringBuffer msg = new StringBuffer (512);
		msg.append(getAuthHeader(authToken));
		msg.append("<soap:Body><Search xmlns=\"urn:auth.services.ecm.opentext.com\">");
		msg.append("<criteria xmlns=\"\">");
		msg.append("<propertyToMatch><name>LoginName</name><value>");
    msg.append(Util.normalize(login));
		msg.append("</value></propertyToMatch>");
		msg.append("<propertyToFetch><name>LoginName</name><value>EMPTY</value></propertyToFetch>");
		msg.append("</criteria></Search></soap:Body></soap:Envelope>"); 
		
  	// -- transmit Search-request
  	Envelope envelope = doSoapCall (msg.toString());
  	
  	// -- build result
  	String[] ctResponseReturnHandle = new String[] { "SearchResponse","return","profileIteratorHandle"};
  	String iteratorHandle = getCallResult (envelope,ctResponseReturnHandle); 
  	
  	//  -- invoke Next, parameter is the returned (iterator) handle
		StringBuffer msg2 = new StringBuffer (512);
		msg2.append(getAuthHeader(authToken));
		msg2.append("<soap:Body><Next xmlns=\"urn:auth.services.ecm.opentext.com\">");
		msg2.append("<handle xmlns=\"\">");
    msg2.append(Util.normalize(iteratorHandle));
		msg2.append("</handle><count xmlns=\"\">2</count>");

		msg2.append("</Next></soap:Body></soap:Envelope>"); 
		
  	// -- transmit Next-request
  	Envelope envelope2 = doSoapCall (msg2.toString());
  	
  	// -- build result
  	String[] ctResponseReturnId = new String[] { "NextResponse","return","id"};
  	String virtualId = getCallResult (envelope2,ctResponseReturnId); 
  	LC.debug("search4UserByLogin", "cap returned virtual-id "+virtualId+" for user-login "+login);
  	return virtualId;
	}

	/**
	 * Reads the NTStyleName property of the profile named by esi.identifier, authenticating with
	 * esi.externalToken; CapAuthModule splits the result on a backslash into domain and login.
	 */
	String getNTStyleName (final ExternalSessionInfo esi) throws Exception {
		StringBuffer msg = new StringBuffer (512);
		msg.append(getAuthHeader(esi.externalToken));
		msg.append("<soap:Body>");
		msg.append("<GetProfile xmlns=\"urn:auth.services.ecm.opentext.com\">");
		msg.append("<entityType xmlns=\"\">USER</entityType>");
		msg.append("<identifier xmlns=\"\">");
    msg.append(Util.normalize(esi.identifier));
		msg.append("</identifier>");
		msg.append("<property xmlns=\"\"><name>NTStyleName</name></property>");
		msg.append("</GetProfile></soap:Body></soap:Envelope>");
		
  	// -- transmit
  	Envelope envelope = doSoapCall (msg.toString());
  	
  	// -- build result
  	String[] ctResponseReturnPropertyValue = new String[] { "GetProfileResponse","return","property","value"};
  	String ntStyleName = getCallResult (envelope,ctResponseReturnPropertyValue); 
  	LC.debug("getNTStyleName", "cap returned NTStyleName "+ntStyleName+" for virtual-id "+esi.identifier);
  	return ntStyleName;
	}

	/**
	 * Every request is sent here with an empty SOAPAction; the envelope comes back unchecked, and
	 * faults are detected only later in getCallResult.
	 */
	private Envelope doSoapCall (final String message) throws Exception {
		String soapAction = "";
    return client.invokeApacheClient(soapAction,message.toString());
	}
	
	/**
	 * Returns an unclosed prefix made of the XML declaration, the opening Envelope and a complete
	 * Header; callers append the Body and the closing Envelope tag themselves.
	 */
	private String getAuthHeader (final String authToken) {
		StringBuffer msg = new StringBuffer (512);
		msg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		msg.append("<soap:Header>");
		msg.append("<OTAuthentication xmlns=\"urn:api.ecm.opentext.com\">");
		msg.append("<AuthenticationToken>");
    msg.append(Util.normalize(authToken));
		msg.append("</AuthenticationToken></OTAuthentication></soap:Header>");

		return msg.toString();
	}

	/**
	 * Throws instead of returning null on a missing body, a SOAP fault, an ns2:Fault child, or any
	 * path step without a match. Each step descends into the first child whose name ends with that
	 * step, so namespace prefixes are ignored. For example, path AuthenticateResponse, return
	 * matches ns1:AuthenticateResponse and then return, and yields the text of that element.
	 */
	private String getCallResult (Envelope response, String[] path) throws Exception {
		Body body = response.getBody();
		if (body == null) {
      logAndThrow ("getCallResult", "envelope body is null");
		}
		
		Fault fault = body.getFault();
		if (fault != null) {
			String code = fault.getChild("faultcode").getValue();
			String string = fault.getChild("faultstring").getValue();
	    logAndThrow ("getCallResult", "fault found in body! code: \""+code+"\", string: \""+string+"\"");
		}
		// A second check looks for a child literally named ns2:Fault and reports its code and
		// string the same way.
		Entry f2 = body.getChild("ns2:Fault");
		if (f2 != null) {
			String code = f2.getChild("faultcode").getValue();
			String string = f2.getChild("faultstring").getValue();
      logAndThrow ("getCallResult", "fault-entry found in body! code: \""+code+"\", string: \""+string+"\"");
		}
		
		Entry section = body;
		boolean found = false;
		for (String node : path) {
			found = false;
			for (Object ni : section.getChildren()) {
				Entry ne = (Entry)ni;
				// Matching is by suffix and the first hit wins, so the order of children in the
				// response decides which element is chosen.
				if (ne.getName().endsWith(node)) {
					found = true; 
					section = ne;
					break;
				}
			}
			if (!found) {
        logAndThrow ("getCallResult", "section \""+node+"\" not found");
			}
		}
		return section.getValue();
	}
	
  /**
   * Logs at debug level only, then throws a plain Exception with the same text; the constructor's
   * probe check relies on that text containing the server's fault string.
   */
  private void logAndThrow (String functionName, String msg) throws Exception {
    LC.debug(functionName,msg);
    throw new Exception(msg);
  }

	/**
	 * Manual run against a fixed endpoint: logs in an admin, re-reads that session, logs in a
	 * second privileged account, impersonates a user with its token and reads that user's
	 * NTStyleName.
	 */
	public static void main (String[] args) throws Exception {
		CAPWSConnect myclient = new CAPWSConnect("http://cap-server.example:8080/ot-auth/services/Authentication");
		
		// -- authenticate Admin
		String domain = "";
		String adminName = "Admin";
		String userName = "jdoe";
		String adminpwd = "<ADMIN_PASSWORD>";

		ExternalSessionInfo esiAdmin = myclient.authenticate (domain, adminName, adminpwd);
		System.out.println("authenticate("+adminName+","+adminpwd+") ==> "+esiAdmin);
		
		// -- getSessionInfo
		ExternalSessionInfo esiAdminCheck = myclient.getSessionInfo(esiAdmin.externalToken);
		System.out.println("getSessionInfo("+esiAdminCheck.externalToken+") ==> "+esiAdminCheck);
		
		ExternalSessionInfo esiSuper = myclient.authenticate (domain, "superuser", "<SUPERUSER_PASSWORD>");
		ExternalSessionInfo esiUser = myclient.impersonate (userName, esiSuper.externalToken);
		System.out.println("impersonate("+esiUser.identifier+","+esiSuper.externalToken+") ==> "+esiUser);
		
		String ntStyleName = myclient.getNTStyleName(esiUser);
		System.out.println("getNTStyleName("+esiUser+"): "+ntStyleName);
	}
}
