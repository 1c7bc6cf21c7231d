package ixos.sec.xnaming.modules;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingException;

public class LDAPSearchURL {
	// =========================================================================
	// Fields
	// =========================================================================
	public static final int BASE_SCOPE = 0;
	public static final int ONELEVEL_SCOPE = 1;
	public static final int SUBTREE_SCOPE = 2;
	
	private String fDN;
	private int fScope;
	private String fSearchFilter;
	
	// =========================================================================
	// Operations
	// =========================================================================
	
	public LDAPSearchURL(String urlString) throws NamingException {
		fDN = "";
		fScope = BASE_SCOPE;
		fSearchFilter = "(objectClass=*)";
		StringTokenizer tokens = new StringTokenizer(urlString, "/", true);
		String token;
		try {
			token = tokens.nextToken(); // read URL prefix
			token = tokens.nextToken(); // read 1st '/'
			if (!token.equals("/"))
				throw new NamingException(urlString);
			token = tokens.nextToken(); // read 2nd '/'
			if (!token.equals("/"))
				throw new NamingException(urlString);
			if (tokens.hasMoreTokens()) {
				token = tokens.nextToken(); // read host and port
				if (!token.equals("/") && tokens.hasMoreElements()) // Match
																	// upcoming
																	// '/'
					token = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) { // next token is DN (or empty)
				if (!token.equals("/"))
					throw new NamingException(urlString);
				// Switching the delimiter to '?' is permanent for this tokenizer, so a DN may
				// contain '/' and every later part is split on '?' only.
				token = tokens.nextToken("?"); 
				if (!token.equals("?")) {
					fDN = LDAPUtil.normalize(token);
					if (tokens.hasMoreElements())
						token = tokens.nextToken(); // read 1st '?'
				}
			}
			if (tokens.hasMoreTokens()) { // next token is attributes (or empty)
				if (!token.equals("?"))
					throw new NamingException(urlString);
				// Attributes are read only to skip past them; they are not kept.
				token = tokens.nextToken(); // read attributes or 2nd '?'
				if (!token.equals("?") && tokens.hasMoreElements())
					token = tokens.nextToken(); // read 2nd '?'
			}
			if (tokens.hasMoreTokens()) { // next token is scope
				if (!token.equals("?"))
					throw new NamingException(urlString);
				token = tokens.nextToken(); // read scope or 3rd '?'
				if (!token.equals("?")) { // scope found
					if (!setScope(token))
						throw new NamingException(urlString);
					if (tokens.hasMoreElements())								 
						token = tokens.nextToken();
				}
			}
			if (tokens.hasMoreTokens()) { // next token is search filter (or empty)
				if (!token.equals("?"))
					throw new NamingException(urlString);
				token = tokens.nextToken(); // read filter or 4th '?'
				if (!token.equals("?")) { // filter found
					fSearchFilter = token.trim();
					if (tokens.hasMoreElements())
						token = tokens.nextToken(); // read 4th '?'
				}
			}
			// remaining URL parts extensions (ignored)
		} catch (NoSuchElementException e) {
			// A URL that ends early, e.g. just "ldap:", surfaces as NamingException rather than
			// NoSuchElementException.
			throw new NamingException(urlString + e.getMessage());
		}
	}
	
	public String getDN() {
		return fDN;
	}
	
	private boolean setScope(String scopeName) {
		boolean succeeded = true; 
		// Scope names match regardless of case.
		if (scopeName.equalsIgnoreCase("base"))
			fScope = BASE_SCOPE;
		else if (scopeName.equalsIgnoreCase("one"))
			fScope = ONELEVEL_SCOPE;
		else if (scopeName.equalsIgnoreCase("sub")) 
			fScope = SUBTREE_SCOPE;
		else
			succeeded = false;
		return succeeded; 
	}
	
	public int getScope() {
		return fScope;
	}
	
	public String getSearchFilter() {
		return fSearchFilter;
	}
}
