/*
 * Checks single-sign-on tokens whose signature comes from a certificate stored on an internal user
 * account. Tokens are built either from a directory attribute set or from a token string, and both
 * paths yield an SAPSSOToken. checkToken then checks expiry and clientele, verifies the PKCS7
 * signature against the certificate of the token's workplace principal, and loads the named user,
 * whom that certificate must be allowed to sign. initialize must run first: it sets the clientele,
 * both lookup domains and the crypto setup. Until it has run, checkToken returns null.
 */
package ixos.sec.sso.modules;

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
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.UMSUserString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class SAPSSOCheckerModule implements CheckerModule {
	public static final String KEY_USER_DOMAIN = "UserDomain";
	private static final Log.Context LC = new Log.Context();
	private String moduleName;
	private String clientele;
	private String certUserDomain;
	private String userDomain;
	/**
	 * Set only as the last step of initialize, so an exception there leaves it false and
	 * checkToken keeps returning null.
	 */
	private boolean isInitialized = false;

	public AccessToken buildAccessToken(Attributes attrs) throws CheckerException {
		if (LC.enterOn())
			LC.enter("buildAccessToken", attrs.toString());

		try {
		    // An attribute set is only turned into a token when its tokenId value equals this
		    // module's name; any other set falls through to return null.
		    if (attrs.get("tokenId") != null && attrs.get("tokenId").get().equals(moduleName)) {
		        return new SAPSSOToken(moduleName, attrs);
		    }
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (LC.leaveOn())
			LC.leave("buildAccessToken");
		return null;
	}
	public AccessToken buildAccessToken(String tokenString) {
		if (LC.enterOn())
			LC.enter("buildAccessToken", tokenString);

		// A null string returns null, and any exception from the token constructor is also turned
		// into a null result instead of being passed on.
		if (null != tokenString) {
			try {
				return new SAPSSOToken(moduleName, tokenString);
			} catch (Exception ex) {
			}
		}
		if (LC.leaveOn())
			LC.leave("buildAccessToken");
		return null;
	}

	public AccessInfo checkToken(AccessToken token) throws CheckerException {
		if (LC.enterOn())
			LC.enter("checkToken");
		// Without initialize the clientele is still null, so the code stops here with a warning
		// before anything uses it.
		if (!isInitialized) {
			LC.warn("checkToken", "checker called without initialisation");
			return null;
		}

		// typecast token to correct class
		SAPSSOToken sapssoToken;
		// A token from another module fails the cast and is reported by its class name rather than
		// as a ClassCastException.
		try {
			sapssoToken = (SAPSSOToken) token;
		} catch (ClassCastException cce) {
			throw new CheckerException("invalid AccessToken: " + token.getClass().getName());
		}

		// log the owner of the token
		LC.debug("checkToken", "user: " + sapssoToken.getUser() + ", workplace: " + sapssoToken.getWorkplace());

		// check if expired
		if (sapssoToken.getExpiration() < System.currentTimeMillis()) {
			// Expiration is the cookie's creation time plus its validity hours, in milliseconds,
			// compared against the current clock.
			throw new CheckerException("expired AccessToken: " + token.getClass().getName());
		}

		// The signer and the user are both looked up under this.clientele, so a token issued for a
		// different clientele is refused outright.
		if (!this.clientele.equals(sapssoToken.getClientele())) {
			throw new CheckerException("Cross-clientele signing is not supported");
		}

		// get signature from token
		byte[] signature = sapssoToken.getSignature();

		Verifier pkcs7Verifier = SignerAndVerifierFactory.getInstance().getPKCS7ContentVerifier();

		Principal certPrincipal;
		try {
			// The signing principal is found by the token's workplace field in the fixed
			// certificate domain, never in the configured user domain.
			certPrincipal = InternalPrincipalService.getInstance().getPrincipal(clientele,
					certUserDomain, sapssoToken.getWorkplace(), "ixUser");			
		} catch (UserMgmtException e) {
			throw new CheckerException("Unknown signing user: " + sapssoToken.getWorkplace());
		}
		// Only the exact value "enabled" passes; any other state refuses the signer.
		if (!"enabled".equals(certPrincipal.get("ixState").get())) {
			throw new CheckerException("Disabled signing user: " + sapssoToken.getWorkplace());
		}

		PrincipalAttribute certAttribRaw = certPrincipal.get("userCertificateBinary");
		if (certAttribRaw == null) {
			throw new CheckerException("No certificate stored in signing user: " + sapssoToken.getWorkplace());
		}
		String certString = (String) certAttribRaw.get();
		// The certificate is stored as uuencoded text and must be decoded to DER bytes before
		// parsing.
		byte[] certBytes = Utils.uudecode(certString);
        InputStream cert = new ByteArrayInputStream(certBytes);
        X509Certificate cert509 = null;
        try {
			cert509 = new X509Certificate(cert);
		} catch (IOException e) {
			e.printStackTrace();
			 throw new CheckerException(e.getMessage());
		}catch (CertificateException ce) {
			throw new CheckerException("Invalid certificate stored in signing user: " + certPrincipal);
		}
        // This one stored certificate is the only verifier, so a signature made with any other key
        // fails to verify.
        java.security.cert.X509Certificate[] certs=new java.security.cert.X509Certificate[]{cert509};
        pkcs7Verifier.setVerifiers(certs);
        // The signed content is the cookie prefix up to the signature marker, which
        // SAPSSOToken.parseCookie collects as its data bytes.
        pkcs7Verifier.setData(sapssoToken.getData());
		try {
			pkcs7Verifier.setSignedData(new ByteArrayInputStream(signature));
			pkcs7Verifier.verify();
		} catch (Exception e) {
			LC.error("checkToken", "Caught exception", e);
			throw new CheckerException("cannot verify signature: " + e.getClass().getName() + " - " + e.getMessage());
		}

		AccessInfo accessInfo;
		String id = sapssoToken.getUser();
		try {
			// The user is resolved in userDomain, which is the configured UserDomain or, if none
			// is set, the same internal domain as the signer.
			Principal userPrinc = InternalPrincipalService.getInstance().getPrincipal(clientele, userDomain, id, "ixUser");
			if (!"enabled".equals(userPrinc.get("ixState").get())) {
				throw new CheckerException("The user to be signed has a invalid state: "
						+ userPrinc.getUserString());
			}

			PrincipalAttribute unlimitedAttr = certPrincipal.get("unlimitedCertificate");
			// The check passes only if the attribute exists and its string parses as true; a
			// missing attribute or any other text counts as limited.
			if (unlimitedAttr == null || !Boolean.valueOf((String) unlimitedAttr.get()).booleanValue()) {
				// not unlimited so get the list of allowed user ids and make sure that this user id is in the list
				PrincipalAttribute limitedUsersAttr = certPrincipal.get("limitedCertificateUserIds");
				// check if the user is one of the limited users; a limited certificate with no
				// limitedCertificateUserIds attribute may sign no user.
				boolean allowedUser = limitedUsersAttr != null
						&& limitedUsersAttr.contains(userPrinc.getId().toString());
				if (!allowedUser) {
					throw new CheckerException("The user is not allowed to be signed: "
							+ UMSUserString.getUserString(this.clientele, this.userDomain, id));
				}
			}

			// The token's expiration is passed for both time arguments, so the session cannot
			// outlive the cookie.
			accessInfo = AccessInfoBuilder.createAccessInfo(userPrinc, sapssoToken.getExpiration(),
					sapssoToken.getExpiration(), sapssoToken);
			if (LC.leaveOn())
				LC.leave("checkToken");
			return accessInfo;
		} catch (UserMgmtException e) {
			// Only user-management failures are rewrapped here; the CheckerExceptions thrown
			// inside the try pass through unchanged.
			throw new CheckerException("Error while accessing the user to be signed: "
					+ UMSUserString.getUserString(this.clientele, this.userDomain, id));
		}
	}

	public String getName() {
		return this.moduleName;
	}

	public void initialize(String moduleName, Map params) throws CheckerException {
		this.moduleName = moduleName;
		// The clientele is mandatory. The user domain is optional and falls back to the
		// certificate domain.
		this.clientele = (String) params.get("_clientele");
		if (this.clientele == null) {
			throw new CheckerException("No clientele configured, cannot initialize!");
		}

		this.certUserDomain = "_internal";

		this.userDomain = (String) params.get(KEY_USER_DOMAIN);
		if (this.userDomain == null) {
			this.userDomain = this.certUserDomain;
		}

		// Crypto setup runs before the flag is set, so checkToken cannot proceed without it.
		CheckerCryptoInit.initCrypto();

		this.isInitialized = true;
	}
} // end class SAPSSOCheckerModule
