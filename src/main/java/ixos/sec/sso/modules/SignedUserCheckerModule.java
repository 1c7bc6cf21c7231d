package ixos.sec.sso.modules;

import iaik.utils.Base64Exception;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import ixos.base.Utils;
import ixos.base.log4j.Log;
import ixos.sec.crypto.sign.SignerAndVerifierFactory;
import ixos.sec.crypto.sign.Verifier;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.spi.CheckerModule;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 *  A checker module for AccessTokens of type SignedUserAccessToken<br>
 *  NOTE that the AccessInfo built by this module will only expire according to the
 *  expiration date provided in the token!
 */
public class SignedUserCheckerModule implements CheckerModule {
    private static final Log.Context LC = new Log.Context();  
    
    private String clientele;
    
    private String signingUsersDomain;

    /**
     *  Before methods are used, this has to be true.
     */
    private boolean isInitialized;
    
    private String moduleName;

    
    /**
     * Whether unknown users having NO_ID shall be imported.
     */
    private boolean importUnkownSignedUsers = true;
    
    /**
     * Configuration key for importing unkown users.
     */
    public static final String KEY_IMPORTUNKNOWNSIGNEDUSERS = "importUnknownSignedUsers";
    
    /**
     *  Constructor.
     */
    public SignedUserCheckerModule() {
        super();
        isInitialized = false;
    }

    /**
     * Builds a SignedUserAccessToken from the provided string.
     * @param tokenString if possible a SignedUserAccessToken is built from this string.
     * @return the built token, or null if the string is null or cannot be parsed.
     */
    public AccessToken buildAccessToken(String tokenString) {
    	if (tokenString != null) {
            // automatically remove a trailing and unnecessary sharp sign to avoid decode errors.
            if (tokenString.endsWith("#")) {
                tokenString = tokenString.substring(0, tokenString.length()-1);
            }
    		try {
    			return new SignedUserAccessToken(tokenString);
    		} catch (Exception e) {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }
    
    /**
     *  Checks the specified AccessToken and builds an AccessInfo object.
     *  the AccessInfo object created has only a timeout, no validity.<br>
     *  If there's an error, i.e., the token is invalid, the resources needed are
     *  not available or the checking somehow fails, a CheckerException will be thrown.
     */
    public AccessInfo checkToken(AccessToken accessToken) throws CheckerException {
        
        if (!isInitialized) {
            LC.warn("checkToken", "checker called without initialisation");
            return null;
        }
        
        SignedUserAccessToken su;
        try {
            su = (SignedUserAccessToken)accessToken;
        } catch (ClassCastException cce) {
            throw new CheckerException("invalid AccessToken: " + accessToken.getClass().getName());
        }
        
        LC.debug("checkToken", "checking token: " + su.getTokenString());
        byte[] signature = base64DecodeSignature("checkToken", su.getSignature());
        Date expiration = checkTokenExpiration(su.getParam("expiration"), su);
        String client = su.getParam("client");
        if (!clientele.equals(client)) {
        	throw new CheckerException("different clienteles are not supported: " + client);
        }

        Principal signingUser = getAndCheckSigningUser(su.getParam("authId"));
        String signingUserId=signingUser.getDomain()+"\\"+signingUser.getName();
        /* *** Limited certificates:
       	 * allow signing in behalf of other users?
       	 */ 
       	PrincipalAttribute allowedUsers = signingUser.get("limitedCertificateUserIds");
        
        /* *** Limited certificates:
		 * get certificate from signing user, indicate whether unlimited certificate
		 */
		SUCert cert = getCertificateFromCertUser(signingUser);
        if (LC.debugOn()) {
            StringBuffer sb = new StringBuffer();
            sb.append("retrieved ");
            if (cert.unlimitedSigner) {
                sb.append("UNlimited ");
            } else {
                sb.append("limited ");
            }
            sb.append("certificate from cert-user ");
            sb.append(signingUserId);
            sb.append(" for issuer ");
            sb.append(cert.certificate.getIssuerDN().toString());
        	LC.debug("checkToken", sb.toString());
        }

    	if (!cert.unlimitedSigner && allowedUsers==null) { 
    		throw new CheckerException("no allowed users configured for "
    				+ signingUserId);
    	}
        
        Verifier verifier = SignerAndVerifierFactory.getInstance().getPKCS7ContentVerifier();	
    	verifier.setVerifiers(new X509Certificate[] {cert.certificate});
	
        LC.devdbg("checkToken", "set certificate in verifier");
        verifier.setData(su.getData2BeSigned().getBytes());
        
        LC.devdbg("checkToken", "set unsigned-data in verifier");
        try {
    		verifier.setSignedData(new ByteArrayInputStream(signature));
            LC.devdbg("checkToken", "set signed data in verifier");
    		verifier.verify();
        } catch (Exception e) {
        	String emsg = "cannot verify signature: " + e.getClass().getName();
            LC.error("checkToken", emsg, e);
            throw new CheckerException(emsg + " - " + e.getMessage());
        }
        // get signed user. if no id, import
        String user = su.getParam("user");
        String d = su.getParam("domain");
        String domain;
        try {
			domain = InternalPrincipalService.getInstance().getCaseSensitiveDomainName(clientele, d);
		} catch (UserMgmtException e1) {
			throw new CheckerException(e1.getMessage());
		}
        String userId = domain + "\\" + user;
        LC.debug("checkToken", "user from SignedUserAccessToken: " + userId);

       	Principal signedUser = null;
        Exception e = null; String msg = null;
        if (user.equals(signingUser.getName()) && domain.equals(signingUser.getDomain())) {
        	signedUser = signingUser;
        } else {
	        try {
	        	signedUser = InternalPrincipalService.getInstance().getPrincipal(clientele, domain, user, "ixUser");
	    		if (Constants.NO_ID.equals(signedUser.getId())) {
	    			if (!importUnkownSignedUsers) {
		        		msg = "import of signed users from external domains is NOT enabled";
	    			} else if (!cert.unlimitedSigner) {
		        		msg = "the signing user " +signingUserId+" is NOT unlimited => no import attempted";	            				
	    			} else {
		        		Attributes attributes = new BasicAttributes();
		        		attributes.put("_clientele", this.clientele);
		        		attributes.put("_domain", domain);
		        		attributes.put("_name", user);
		        		attributes.put("objectClass", "ixUser");
		        		try {
		        			signedUser = InternalPrincipalService.getInstance().importPrincipal(attributes);
		        			LC.debug("checkToken", "new signed-user was imported: "+userId);
		        		} catch (UserMgmtException e3) {
			        		msg = "error while importing signed user " +userId;
		        			e=e3;
		        		}
	    			}
	    		}
			} catch (UserMgmtException e1) {
				e=e1;
				if ("JSEC:03066".equals(e1.getKey())) {
	        		msg = "signed user does not exist: " + userId;
				} else {
	        		msg = "error while attempting to find the signed user " + userId;
				}
			}
	    	if (e!=null) {
	            LC.error("checkToken", msg, e);
	            throw new CheckerException(e.getMessage());
	    	} else if (msg!=null) {
	            LC.debug("checkToken", msg);
	            throw new CheckerException(msg);
	    	} else {
	    			/* *** Limited certificates:
	    			 * the certificate used for signing is limited to only some user;
	    			 * this is checked here
	    			 */
	    			if (!cert.unlimitedSigner) {
    					// consider only user-ids
			    		if (!allowedUsers.contains(signedUser.getId().toString())) {
				    		throw new CheckerException("signing user " +signingUserId+" is not allowed to sign user: " +userId);
			    		}
	    			}
		    		PrincipalAttribute ixState = signedUser.get("ixState");
		    		Object state = ixState.get();
		    		if (!"enabled".equals(state)) {
		    			throw new CheckerException("signed user is disabled: " + userId);
		    		}
	    	}
        }
        
        LC.debug("checkToken", "building AccessInfo for SignedUserAccessToken for user " + userId);
        return AccessInfoBuilder.createAccessInfo(signedUser, expiration.getTime(), expiration.getTime(), su);
    }


    /**
     *  Builds an access token from the specified attributes.
     *  If the provided Attributes cannot be used to create a token, null will be returned.
     *  If there's an error, i.e., the token is invalid, the resources needed are
     *  not available or the creation somehow fails, a CheckerException will be thrown.
     */
    public AccessToken buildAccessToken(Attributes attrs) throws CheckerException {
	    Attribute tokenStringAttr = attrs.get("tokenString");
	    Attribute tokenIdAttr = attrs.get("tokenId");
	    try {
	    	if (tokenIdAttr != null && !((String)tokenIdAttr.get()).equals(SignedUserAccessToken.class.getName())) {
	    		// cannot deal with that token type:
	    		return null;
	    	} else {
	    		if (tokenStringAttr == null) {
	    			return null;
	    		}
	    		String tokenString = (String) tokenStringAttr.get();
	    		return new SignedUserAccessToken(tokenString);
	    	}
	    } catch (NamingException ne) {
	        LC.error("buildAccessToken", ne.getMessage(), ne);
	        return null;
	    }
    }
    
    public String getName() {
        return moduleName;
    }

    /**
     *  Initializes the module with the specified configuration.<br>
     *  The clientele key is required!<br>
     *  If the configuration is incomplete or the crypto initialization
     *  fails, a CheckerException will be thrown.
     */
    public void initialize(String modName, Map cfg) throws CheckerException {
    	moduleName = modName;
        LC.debug("initialize", "initializing " + this.getClass().getName());
        clientele = (String) cfg.get("_clientele");
        if (clientele == null) {
            throw new CheckerException("No clientele configured, cannot initialize!");
        }
        signingUsersDomain = "_internal";
        CheckerCryptoInit.initCrypto();
        Object unknownUsrs = cfg.get(KEY_IMPORTUNKNOWNSIGNEDUSERS);
        if (unknownUsrs!=null && "false".equals(unknownUsrs)) {
        	importUnkownSignedUsers = false;
            LC.debug("initialize", "disabling import of unkown SignedUsers");
        }
        isInitialized = true;
        return;
    }

    /**
     * Checks the expirationtime of a token.
     * If the token expired or the date string could not be parsed, a CheckerException is thrown.
     * @param expiration the string denoting the expiration date/time in a particular format.
     * @param token the AccessToken originating this request.
     * @return the parsed Date instance.
     * @throws CheckerException whenever a problem occur.
     */
    private Date checkTokenExpiration(String expiration, AccessToken token)
    		throws CheckerException {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        TimeZone tz = TimeZone.getTimeZone("GMT");
        sdf.setTimeZone(tz);
        Date d = null;
        try {
        	d = sdf.parse(expiration);
        } catch (ParseException pe) {
            throw new CheckerException("invalid AccessToken: " + token.getClass().getName() + ": " + pe.getMessage());
        }
        if (d.getTime() < System.currentTimeMillis()) {
            throw new CheckerException("expired AccessToken: " + token.getClass().getName() + " at " + d.toGMTString());
        }
        return d;
    }

    /**
     * Base64-decode the provided String. Neither unescape or such things are done.
     * @param encodedSignature the string to be decoded from base64.
     * @return the decoded byte array. Never null.
     * @throws CheckerException whenever an error occurs.
     */
    private byte[] base64DecodeSignature(String method, String encodedSignature)
    		throws CheckerException {
        byte[] normalSignature = null;
        try {
        	normalSignature = Util.Base64Decode(encodedSignature.getBytes());
        } catch (Base64Exception b64e) {
        	String emsg = "cannot decode the escaped secKey: " + encodedSignature;
        	LC.error(method, emsg, b64e);
        	throw new CheckerException(emsg + ", error: " + b64e.getMessage());
        }
        return normalSignature;
    }

    /**
     * Does various checks to authenticate the signer.
     * @param tokenAuthId the string set in token, will name the name of the cert-user used for signing.
     * @return the found cert-user.
     * @throws CheckerException whenever an error occur.
     */
    private Principal getAndCheckSigningUser(String tokenAuthId)
    		throws CheckerException {
        Principal certUser;
        try {
            final String certUserType = "ixUser";
            certUser = InternalPrincipalService.getInstance().getPrincipal(clientele, signingUsersDomain,
                                                        tokenAuthId, certUserType);

        } catch (UserMgmtException ume) {
        	if (ume.getKey().equals("JSEC:03066")) {
        		throw new CheckerException("Unknown signing user: " + tokenAuthId);
        	} else {
        		throw new CheckerException("Could not access signing user "
    				+ tokenAuthId + ": " + ume.getMessage());
        	}
        }
        
        PrincipalAttribute ixState = certUser.get("ixState");
        Object state = ixState.get();
        if (!"enabled".equals(state)) {
            throw new CheckerException("Signing user disabled: " + tokenAuthId);
        }
        
        return certUser;
    }

    /**
     * Builds a simple struct containing the signers certificate and 
     * whether his certificate is an unlimited one. 
     * @param certUser the cert-user from which the certificate should be taken from.
     * @return the captured certificate and the unlimited indication.
     * @throws CheckerException
     */
    private SUCert getCertificateFromCertUser(Principal certUser) throws CheckerException {
    	SUCert retCert = new SUCert();
        PrincipalAttribute certAttrObj = certUser.get("userCertificateBinary");
        if (certAttrObj == null) {
            throw new CheckerException("No certificate found in cert-user "
                    + certUser.getName());
        }
        
        PrincipalAttribute unlimitedCertAttrObj = certUser.get("unlimitedCertificate");
        retCert.unlimitedSigner = false;
        if (unlimitedCertAttrObj!=null) {
        	if (Boolean.valueOf((String) unlimitedCertAttrObj.get()).booleanValue()) {
        		retCert.unlimitedSigner = true;
        	}
        }

        byte[] certBytes = Utils.uudecode((String) certAttrObj.get());
        ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
        try {
			retCert.certificate = new X509Certificate(bais);
		} catch (CertificateException e) {
            throw new CheckerException(
                    "Invalid certificate found in cert-user " + certUser);
		} catch (IOException e) {
			e.printStackTrace();
            throw new CheckerException(e.getMessage());
		}
		return retCert;
    }
    
    private class SUCert {
    	X509Certificate certificate;
    	boolean unlimitedSigner;
    }
}
