package ixos.sec.um;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExternalSessionInfo;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.UMSUserString;

import java.util.Collection;
import java.util.Enumeration;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/** Support for logging in users via usermgmt. If the user is not yet in the
 *  repository it will be imported. */
public class LoginUserHandler {
	/** Log4j static logging-context */
	private static final Log.Context LC = new Log.Context();

	/**
	 * The principal service is obtained once, when the class is loaded.
	 */
	private static InternalPrincipalService ips = InternalPrincipalService.getInstance();
	
    /**
     * Checks that all arguments are present, normalizes the case of the domain, imports a user
     * known only to the naming space, logs the user in, and returns a new token.
     */
    public static AccessToken authenticate(String clientele, String domain, String userName, String password) throws UserMgmtException {
    	AccessToken accessToken = null;
        try {
	        if(userName == null || domain == null || clientele == null)
	            throw new UserMgmtException("JSEC:02007",
                        "incomplete user-information: organization, domain, name required",
						new Object[0]);
	        
	        if(password == null)
	            throw new UserMgmtException("JSEC:02029",
                        "no password given for login",
						new Object[0]);

	        // get case-sensitive domain name
	        domain = ips.getCaseSensitiveDomainName(clientele, domain);
	        // userName is replaced by the stored name, so the import and any later error message
	        // use the repository's spelling.
	        Principal principal = ips.getPrincipal(clientele, domain, userName, "ixUser");
	        userName = principal.getName();
			
	        /* A user may have a NO_ID. This state can occur if the user exists in
	         * the naming space, but has not yet been imported into the repository.
	         * In this case the user will be imported before the login is done.
	         */ 
	        if(Constants.NO_ID.equals(principal.getId())) {
				Attributes attrs = new BasicAttributes();
				attrs.put("_name", userName);
				attrs.put("_domain", domain);
				attrs.put("_clientele", clientele);
				attrs.put("objectClass", "ixUser");
				principal = ips.importPrincipal(attrs);
			} 
            
            // extSessionInfo is null except for CAP logins.
            ExternalSessionInfo extSessionInfo = ips.loginUser(principal, password);
            LC.devdbg("authenticate","received externalSession: " + extSessionInfo);
            
            accessToken = CheckerContext.buildNewAccessToken(principal,extSessionInfo);
        } catch (UserMgmtException e) {
        	// A JSEC:03066 failure becomes a FailedLoginException, so callers see the same error
        	// as for other failed logins.
        	if(e.getKey().equals("JSEC:03066")) {
        		throw new FailedLoginException(new Object[]{userName, domain});
        	} else throw e;
        } catch (CheckerException e) {
        	// Failures while building the token are wrapped as JSEC:02009 with the cause kept.
        	throw new UserMgmtException("JSEC:02009", 
                    "Login error for user {0} in domain {1}",
					new Object[]{userName, domain},
					e);
        }

    	return accessToken;
    }

    /** Returns a Token to proxy the given user. No password is needed. Only the
     *  authorization to proxy-the-user is checked. Throws if access is 
     *  not allowed */
    public static AccessToken getProxyToken(AccessInfo proxy, String userId) throws UserMgmtException, CheckerException {
    	AccessToken accessToken = null;
    	// check if proxying is allowed:
    	// proxying is allowed for a principal if the attribute "allowProxy"
    	// is "true" and:
    	//
    	// - "proxyIds" contains the id of the authenticated user
    	// - "proxyIds" contains the id of a group of which the authenticated
    	//   user is a member
    	
    	Principal principal = ips.getPrincipal(userId);
    	PrincipalAttribute attr = principal.get("allowProxy");
    	
    	Collection allGroups = null;
    	
    	// Proxying requires allowProxy to equal exactly "true"; a missing attribute rejects the
    	// request.
    	if(attr == null || !attr.get().equals("true")) {
    		throw new UserMgmtException("JSEC:03088",
                    "The proxy-mechanism is not activated for user {0}",
					new Object[]{principal.getUserString()});
    	}

    	PrincipalAttribute proxyUsers = null;
    	boolean proxyAllowed = false;
    	
    	proxyUsers = principal.get("proxyIds");
    	if(proxyUsers != null) {
	    	// The proxy's own user id is tried first. Then each proxyIds entry is compared with
	    	// the proxy's group ids until one matches.
	    	if(proxyUsers.contains(proxy.getUserId())) {
	    		proxyAllowed = true;
	    	} else {
	    		Enumeration vals = proxyUsers.getAll();
	    		String nextProxyRestriction = null;
	    		
		    	while(!proxyAllowed && vals.hasMoreElements()) {
		    		nextProxyRestriction = (String)vals.nextElement();
		    		
	    			if(proxy.getGroupIds().contains(nextProxyRestriction)) {
	    				proxyAllowed = true;
	    			}
		    	}
	    	}
    	}
    	
    	if(!proxyAllowed) {
    		throw new UserMgmtException("JSEC:03089", 
                    "The user {0} is not in the list of proxy-users for user {1}",
					new Object[]{UMSUserString.getUserString(proxy),principal.getUserString()});
    	}
    		
    	// The token carries the proxy's principal but the target user's group ids plus the
    	// target's own id.
    	principal = ips.getPrincipal(proxy.getUserId());
    	allGroups = ips.getGroupsIdsForUser(userId);
    	// getGroupsIdsForUser returns a fresh ArrayList, so adding to it here is allowed.
    	allGroups.add(userId);
    	
    	accessToken = CheckerContext.buildNewAccessToken(principal,allGroups,0L,null);
    	
    	return accessToken;
    }
}
