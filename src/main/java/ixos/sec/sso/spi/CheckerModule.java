package ixos.sec.sso.spi;

import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;

import java.util.Map;

import javax.naming.directory.Attributes;

/**
 * A module handles one token type. It is named through initialize, and getName reports that name.
 */
public interface CheckerModule {
	/* Checker-Modules have to be able to create and check AccessTokens of some
	 * specific type, identified by moduleName.
	 */
	public static final String TOKEN_EXPIRATION_PERIOD = "expirationPeriod";
	public static final String TOKEN_INVALIDATION_PERIOD = "invalidationPeriod";

	// This function is called after instantiation of a CheckerModule. It prepares
	// a module for operation
	public void initialize(String moduleName, Map params) throws CheckerException;
	
	// Receives an AccessToken. If the AccessToken is valid, it should return its
	// AccessInfo. Otherwise a CheckerException should be thrown. 
	public AccessInfo checkToken(AccessToken token) throws CheckerException;
	
	/**
	 * buildAccessToken(String) is expected to create tokens of the type returned here.
	 */
	public String getName();

	// This method should create an AccessToken whose credentials are
	// given in authToken. The type of Token created is expected to be 
	// of type getName();
	// Return the created token.
	public AccessToken buildAccessToken(String authToken) throws CheckerException;

	/** Module-related method to reconstruct a token from an Attributes-Object.
	 *  This is only used internally to minimize data the tokens have to carry around */
	public AccessToken buildAccessToken(Attributes attributes) 
		throws CheckerException;
}
