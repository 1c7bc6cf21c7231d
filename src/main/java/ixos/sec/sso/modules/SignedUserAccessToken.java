package ixos.sec.sso.modules;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.PKCSParsingException;
import iaik.utils.Util;

import ixos.base.log4j.Log;
import ixos.sec.crypto.sign.Signer;
import ixos.sec.crypto.sign.SignerAndVerifierFactory;
import ixos.sec.crypto.util.ASN1Utils;
import ixos.sec.sso.CheckerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

/**
 *  AccessToken implementation representing a signed AccessToken.
 *
 */
public class SignedUserAccessToken extends BasicTokenImpl {
	
	private static final transient Log.Context LC = new Log.Context();
	/**
	 * parameter: version.
	 */
	public static final String VAR_VERSION = "version";
	/**
	 * parameter: clientele.
	 */
	public static final String VAR_CLIENTELE = "client";
	/**
	 * param: domain to log in to.
	 */
	public static final String VAR_DOMAIN = "domain";
	/**
	 * param: user to login with.
	 */
	public static final String VAR_USER = "user";
	/**
	 * The name of the method invoked when sending the MuSSO URL.
	 */
	public static final String METHOD_NAME = "userAuthentication";
	/**
	 * This is the current version name (1).
	 */
	public static final String VERSION_NAME = "1";
	/**
	 * This is the current version name (2).
	 */
	public static final String VERSION_NAME2 = "2";
    
    /**
     *  The original url-s.
     *  @serial
     */
    private String _url = null;

	
	/**
	 *  Parameters included in the URL.
	 */
	private Map params;

    /**
     *  Extracted signature from the received token.
     */
    private String signature;
    
    /**
     *  Data that we are supposed to sign, i.e. the essiential elements within the real URL 
     *  concatenated to a single string. 
     */
    private String data2BeSigned;
    
    /**
     *  Constructor.
     * @param tokenString the provided token string.
     */
    public SignedUserAccessToken(final String tokenString) throws CheckerException {
        super(tokenString);
        
        // store the original url:
        _url = _bareTokenString;
        
        params = new HashMap(10);
        
        // skip the class name:
        int cutName = _url.indexOf('?');
        // cut off the class-name and '?', find the first token:
        String tmpUrl = _url.substring(cutName + 1);
    	if (!tmpUrl.startsWith(METHOD_NAME)) {
    		throw new CheckerException("invalid");
    	}
        int start = tmpUrl.indexOf("&") + 1;
        while (true) {
	        int sep = tmpUrl.indexOf("=", start);
	        if (sep == -1) {
	        	throw new CheckerException("invalid");
	        }
	        String k = tmpUrl.substring(start, sep);
	        start = sep + 1;
	        sep = tmpUrl.indexOf("&", start);
	        if (sep == -1) {
	        	String v = tmpUrl.substring(start);
	        	params.put(k, v);
	        	break;
	        } else {
	        	String v = tmpUrl.substring(start, sep);
	        	params.put(k, v);
	        	start = sep + 1;
	        }
        }
        
        if (!params.containsKey(VAR_VERSION) || !params.containsKey(VAR_CLIENTELE) || !params.containsKey(VAR_DOMAIN)
        		|| !params.containsKey(VAR_USER) || !params.containsKey("authId")
        		|| !params.containsKey("expiration") || !params.containsKey("secKey")) {
        	throw new CheckerException("invalid");
        }
        
        // check version.
        String version = (String) params.get(VAR_VERSION);
        String encoding = getEncoding(version);
        
        // URL-unescape the signature:
        try {
			signature = URLDecoder.decode((String)params.get("secKey"), encoding);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

        // build up the string-data that the signature was created on.
        data2BeSigned = getData2BeSignedString((String)params.get(VAR_CLIENTELE), (String)params.get(VAR_DOMAIN), (String)params.get(VAR_USER), (String)params.get("authId"), (String)params.get("expiration"));
        
        try {
			params.put(VAR_CLIENTELE, URLDecoder.decode((String) params.get(VAR_CLIENTELE), encoding));
			params.put(VAR_DOMAIN, URLDecoder.decode((String) params.get(VAR_DOMAIN), encoding));
			params.put(VAR_USER, URLDecoder.decode((String) params.get(VAR_USER), encoding));
			params.put("authId", URLDecoder.decode((String) params.get("authId"), encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        // compose the clientele string:
        _clientele = (String) params.get(VAR_CLIENTELE);
        
        if (LC.debugOn()) {
        	String domain = (String) params.get(VAR_DOMAIN);
        	String user = (String) params.get(VAR_USER);
            LC.debug("SignedUserAccessToken(url)", "built SignedUserAccessToken for " +
                    _clientele + "\\" + domain + "\\" + user);
        }
    }
    
    @Override
	public String getClassName() {
    	return SignedUserAccessToken.class.getName();
    }
    
    public String getSignature()  {
    	return signature;
    }
    
    /**
     *  Returns the essiential url-parts concatenated to a single string, 
     *  which is supposed to be signed.
     * @return the url-data to be signed.
     */
    public String getData2BeSigned()  {
    	return data2BeSigned;
    }
    
    /**
     * Return a parameter decoded from the "&"-delimeted list of 
     * parameters.
     * @param key the name of the parameter.
     * @return the value, null if it doesn't exists.
     */
    public String getParam(String key) {
    	return (String) params.get(key);
    }
    
    /**
     * Returns the string to sign, build from the provided parameters.
     * The ordering is: userAuthentication-client-domain-user-authId-expiration
     * @param client the clientele, escaped.
     * @param domain the domain, escaped.
     * @param user the user, escaped.
     * @param authId the authId name, escaped.
     * @param expiration the expiration value, in a particular format.
     * @return the depicted concatenated string.
     */
    public static String getData2BeSignedString(String client, String domain, String user, String authId, String expiration) {
    	StringBuffer sb = new StringBuffer(128);
        sb.append(METHOD_NAME);
        sb.append(client);
        sb.append(domain);
        sb.append(user);
        sb.append(authId);
        sb.append(expiration);
        return sb.toString();
    }

    
    /**
     * Creates a signed user URL.<br>
     * <b>Note that a version string has to be provided to encode all values. Currently 1 and 2 
     * are supported. Please use VERSION_NAME or VERSION_NAME2.</b>
     * @param host the hostname of the MuSSO server.
     * @param port the port of the MuSSO server,
     * @param client the clientele.
     * @param domain the domain to log in to.
     * @param user the user to log in with.
     * @param authId the authId name.
     * @param expiration the expiration date in MuSSO specified format.
     * @param version the version used for encoding values.
     * @param keyAlias the alias of the key/certificate within the storage to sign with.
     * @return the entire URL as a string which can be sent to a user.
     * @throws CertificateException 
     * @throws KeyStoreException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws CheckerException 
     * @throws CodingException 
     * @throws PKCSParsingException 
     */
    public static String createSignedUserURL(String host, String port, String client, String domain, String user, String authId, String expiration, String version, String keyAlias) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, CheckerException, PKCSParsingException, CodingException {
    	String encoding = getEncoding(version);
    	
    	String u_client = URLEncoder.encode(client, encoding);
    	String u_domain = URLEncoder.encode(domain, encoding);
    	String u_user = URLEncoder.encode(user, encoding);
    	String u_authId = URLEncoder.encode(authId, encoding);

    	
		StringBuffer URL = new StringBuffer(1024);
		URL.append("http://");
		URL.append(host);
		URL.append(":" );
		URL.append(port);
		URL.append("?").append(METHOD_NAME);
		URL.append("&").append(VAR_CLIENTELE).append("=").append(u_client);
		URL.append("&").append(VAR_DOMAIN).append("=").append(u_domain);
		URL.append("&").append(VAR_USER).append("=").append(u_user);
		URL.append("&").append(VAR_VERSION).append("=").append(version); // no need to escape this.
		URL.append("&").append("authId").append("=").append(u_authId);
		URL.append("&").append("expiration").append("=").append(expiration);
		URL.append("&").append("secKey").append("=");
        String dataToSign = getData2BeSignedString(u_client, u_domain, u_user, u_authId, expiration);
        
        // do signing.
        Signer sig = SignerAndVerifierFactory.getInstance().getPKCS7ContentSigner("SHA", "RSA", keyAlias);
        
        sig.setData(dataToSign.getBytes());
        sig.sign();

        byte[] signature = sig.getEncoded();
        
        URL.append(URLEncoder.encode(new String(Util.Base64Encode(signature)), encoding));
        return URL.toString();
    }
    
    /**
     * Returns the built encoding. 
     * @param version the version string as proviced by user.
     * @return the encoding string associated with provided version.
     * @throws CheckerException in case the version string was not one of the available ones.
     */
    public static String getEncoding(String version) throws CheckerException {
    	String encoding;
    	if (version.equals(VERSION_NAME)) {
    		encoding = "ISO-8859-1";
    	} else if (version.equals(VERSION_NAME2)) {
    		encoding = "UTF-8";
    	} else {
    		throw new CheckerException("invalid");
    	}
        return encoding;
    }
    
    /**
     * Prints basic information on the signed data. 
     * @param signedData the byte-array containing the full signature.
     * @throws Exception whenever decoding, etc. fails.
     */
    public static void printInfoOnSignedData(byte[] signedData) throws Exception {
    	PrintWriter ps = new PrintWriter(System.out);
        ps.println();
        ASN1Utils.decodeAndPrintSignedData(new ByteArrayInputStream(signedData), ps);
        ps.flush();
        ps.println();
        ASN1Utils util = new ASN1Utils();
        ASN1Object signature = DerCoder.decode(signedData);
        util.printASN1Object(signature, ps);
        ps.flush();
    }
}
