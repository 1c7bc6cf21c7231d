/*
 * Turns any Throwable raised by the web services into a SoapFaultException.
 * convert2SoapFaultException picks a converter by exception type, and each converter builds a
 * fault string that starts with a JSEC key and takes its detail text from SFCDetailString. All
 * faults share the same fault code and empty actor, and they all pass through
 * encodeAndCreateException. encode is a separate base64 helper that the converters do not call.
 */
package ixos.sec.web.server;

import de.fmui.spheon.jsoap.SoapFaultException;
import de.fmui.spheon.jsoap.encoding.base64;

import ixos.base.log4j.Log;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExpiredTokenException;
import ixos.sec.sso.InvalidTokenException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.server.XMLCleaner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 * Builds a jSoap SoapFaultException out of other fault exceptions and
 * keeps also helper methods out of all the services.
 * 
 */
public class SoapFaultCreator {
	private static final Log.Context LC = new Log.Context();
	final static String FAULTCODE = "SOAP-ENV:Server";
	final static String FAULTACTOR = "";
	final static String SEP = "#";

	/**
	 * takes an exception and returns an SoapFaultException
	 * according to the Soap 1.1 Definition
	 */
	public static SoapFaultException convert2SoapFaultException(
		Throwable thrw) {
		// The order of these checks matters: a CheckerException or UserMgmtException never reaches
		// the generic branch, so it never gets the JSEC:05001 key.
		if (thrw instanceof CheckerException) {
			return convertCheckerException((CheckerException) thrw);
		} else if (thrw instanceof UserMgmtException) {
			return convertUserMgmtException((UserMgmtException) thrw);
		} else {
			LC.info("convert2SoapFaultException",
				"some other exception occurred: " + thrw.getClass().getName() + ":" + thrw.getMessage());
			// The stack trace is rendered into a string only when debug logging is on.
			if(LC.debugOn()) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				thrw.printStackTrace(pw);
				LC.debug("convert2SoapFaultException", sw.toString());
			}
			// The format is key, space, class name, colon, message. For example, a
			// NullPointerException with no message gives "JSEC:05001
			// java.lang.NullPointerException:null".
			StringBuffer sbuf= new StringBuffer("JSEC:05001");
			sbuf.append(" ").append(thrw.getClass().getName()).append(":").append(thrw.getMessage());
			SFCDetailString sts = new SFCDetailString(thrw);
			return encodeAndCreateException(
				FAULTCODE,
				sbuf.toString(),
				FAULTACTOR, 
				sts.getDetailString());     
		}
	}
    
	private static SoapFaultException convertCheckerException(
		CheckerException ce) {
		boolean printIt = true;
		// This default key is replaced only for the expired and invalid token subclasses.
		String prefix = "JSEC:03078";
		
		if (ce instanceof ExpiredTokenException) {
			prefix = "JSEC:03062";
		} else if (ce instanceof InvalidTokenException) {
			prefix = "JSEC:03063";
		} else if(ce.getMessage().indexOf("invalidTokenForConnectTest") > 0) {
			/* connect test of the java-client */
			printIt = false;
			// The check needs the marker text after position 0, so a message that starts with it
			// is still logged. Either way only the info log is skipped, and the fault is still
			// built.
			LC.debug("convertCheckerException", "ConnectTest of java-client occurred");
		}
		if(printIt)
			LC.info("convertCheckerException",
				"CheckerException occurred: " + ce.getMessage());
		
		StringBuffer msg = new StringBuffer(prefix).append(" ").append(ce.getMessage());
		SFCDetailString sts = new SFCDetailString(ce);
		return encodeAndCreateException(
			FAULTCODE,
			msg.toString(),
			FAULTACTOR,
			sts.getDetailString());
	}
	   
	private static SoapFaultException convertUserMgmtException(UserMgmtException ume) {

		LC.info("convertUserMgmtException",
			"UserMgmtException " + ume.getKey() + " occurred: " + ume.getMessage());
		
		StringBuffer msg = new StringBuffer(ume.getKey());
		msg.append(" ").append(ume.getMessage());
		// The cause text follows a colon, giving "KEY message: cause message".
		if(ume.getCause() != null) // append the message of the cause
			msg.append(": ").append(ume.getCause().getMessage());
		SFCDetailString sts = new SFCDetailString(ume);
		return encodeAndCreateException(
			FAULTCODE,
			msg.toString(),
			FAULTACTOR,
			sts.getDetailString());	        
	}
	
	private static SoapFaultException encodeAndCreateException(String faultCode, String faultString, String faultActor, String faultDetail)
	{
		// Both the fault string and the detail are stripped of bytes that are illegal in XML, so
		// the SOAP response can be serialized.
		faultString = XMLCleaner.removeXMLillegalBytes(faultString);
		faultDetail = XMLCleaner.removeXMLillegalBytes(faultDetail);

		return new SoapFaultException(faultCode, faultString, faultActor, faultDetail);
	}

	static String encode(String s) {
		String toReturn;
		try {
			// A failure to use UTF-8 falls back to the platform default charset, so the output
			// bytes can differ between hosts.
			toReturn = base64.encode(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException une) {
			LC.warn("encode(String)", "Encoding UTF-8 not supported, using default!");
				toReturn = base64.encode(s.getBytes());
		}
		return toReturn;
	}
}
