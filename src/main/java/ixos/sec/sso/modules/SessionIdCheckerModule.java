/*
 * Validates and issues session-id tokens whose session data lives in one UMSSessionStore shared by
 * every instance. checkToken hands incoming tokens to retrieveAndCheckSession, which loads the
 * stored AccessInfo, rejects and removes invalid or expired sessions, and slides the expiration
 * forward. buildAccessToken turns a token string into a token: a parsed IX_SID_V1 string is looked
 * up directly, while an unparsable string, when CAP tokens are in use, is hashed to a session id
 * and, if no session is stored under it, validated by CAP and turned into a new session. Each
 * buildNewAccessToken variant creates a SessionIdToken and stores its AccessInfo under the token's
 * session id through storeSession.
 */
package ixos.sec.sso.modules;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExpiredTokenException;
import ixos.sec.sso.ExternalSessionInfo;
import ixos.sec.sso.InvalidTokenException;
import ixos.sec.sso.spi.CheckerModule;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;
import ixos.sec.util.UMSUserString;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * A trust-module that checks already existing sessions using their session-id.
 * SessionIdToken(s) require no signing or similar since they act as an index to
 * a server-side session store.
 * 
 * @see UMSSessionStore
 */
public class SessionIdCheckerModule implements CheckerModule
{
    /**
     * Serves both as the log context and as the lock guarding creation of the shared store.
     */
    private final static transient Log.Context LC = new Log.Context();

    
    /**
     * Static, so every module instance reads and writes the same sessions; assigned lazily by the
     * first constructor.
     */
    private static UMSSessionStore sessionStore = null;
    
    // set up per-instance
    protected String moduleName = null;
    /**
     * Idle timeout in milliseconds, 10 h = 36,000,000 ms by default; retrieveAndCheckSession
     * resets expiration to now plus this value on each successful check.
     */
    protected long expirationPeriod = 10 * 60 * 60 * 1000;
    /**
     * Absolute lifetime in milliseconds, 20 h = 72,000,000 ms by default; it is never extended.
     */
    protected long invalidationPeriod = 20 * 60 * 60 * 1000;
    

    public SessionIdCheckerModule() throws CheckerException
    {
        // sessionStore, and thus its cache, are shared among all instances
        synchronized (LC)
        {
            // The null check runs inside the lock on the static LC, so concurrent constructors
            // assign the store only once.
            if (sessionStore == null)
                sessionStore = UMSSessionStore.getInstance();
        }
    }
    
    /* (non-Javadoc)
     * @see ixos.sec.sso.spi.CheckerModule#getName()
     */
    public String getName()
    {
        // Null until initialize has been called.
        return moduleName;
    }

    /* (non-Javadoc)
     * @see ixos.sec.sso.spi.CheckerModule#initialize(java.lang.String, java.util.Map)
     */
    public void initialize(String name, Map param) throws CheckerException
    {
        moduleName = name;
        if (param != null && param.containsKey("expirationPeriod"))
        {
            // Values are given in seconds and converted to milliseconds, e.g. "3600" becomes
            // 3,600,000; a non-numeric value throws NumberFormatException.
            expirationPeriod = 1000 * Long.parseLong((String) param.get("expirationPeriod"));
        }
        if (param != null && param.containsKey("invalidationPeriod"))
        {
            invalidationPeriod = 1000 * Long.parseLong((String) param.get("invalidationPeriod"));
        }
        // queried for its side effect only, the result is not needed here
        CapAuthModule.useCapTokens();
        
    }

  
    /* (non-Javadoc)
     * @see ixos.sec.sso.spi.CheckerModule#checkToken(ixos.sec.sso.AccessToken)
     */
    public AccessInfo checkToken(AccessToken tok) throws CheckerException
    {
        SessionIdToken sit = null;
        try
        {
        	sit = (SessionIdToken) tok;
        }
        catch (ClassCastException e)
        {
        	throw new CheckerException("Wrong class received: " + tok.getClassName());
        }
        LC.debug("checkToken(token)", "checking session against local cache: " + sit.getSessionId());
        
        return retrieveAndCheckSession(sit); 
    }

    /* (non-Javadoc)
     * @see ixos.sec.sso.spi.CheckerModule#buildAccessToken(java.lang.String)
     */
    public AccessToken buildAccessToken(String tokenString) throws CheckerException
    {
    	SessionIdToken sit = null;
    	String sessionId = null;
    	try
    	{
    		// Succeeds only for strings of the form IX_SID_V1#id#; any other string lands in the
    		// catch, leaving sit null.
    		sit = new SessionIdToken(tokenString);
    		sessionId = sit.getSessionId();
    	}
    	catch (CheckerException e)
    	{
    		// without CAP tokens, an unparsable string is no token of this module
    		if (!CapAuthModule.useCapTokens()) return null;
    		
    		// session-id is really just an MD5 hash of the token
    		sessionId = SessionIdToken.getSessionIdFromString(tokenString);
    		if (LC.debugOn())
    			LC.debug("buildAccessToken(tokenString)", "computed possible sessionId: " + sessionId);
    	}
    	
    	// look for the corresponding session
    	AccessInfo session = null;
    	try
    	{
    		// getSession throws CheckerException when nothing is stored under the id; for a parsed
    		// session-id token this is rethrown, while for a hashed CAP string it is swallowed so
    		// that session stays null and the CAP check below runs.
    		session = sessionStore.getSession(sessionId);
    	}
    	catch (CheckerException e)
    	{
    		if (LC.debugOn())
    			LC.debug("buildAccessToken(tokenString)", "sessionId not found in store: " + sessionId);
    		// re-throw only if it wasn't a cap-token
    		if (sit != null) throw e;
    	}
    	
    	// either we are here because a token came in that actually specified a session-id,
    	// or because a CAP-token came in and the check whether it has been cached has failed
    	// ==>hard CAP-check needed!
    	
    	// also, it may occur that only the clientele is not yet set, then
    	// this creates a previously unknown token
    	if (session != null)
    	{
    		// sit is null only on the CAP path; the stored token is replaced by one built from the
    		// CAP string, which hashes to the same session id and keeps the original string as an
    		// unsigned parameter.
    		if (sit == null)
    		{
	    		if (LC.debugOn())
		    		LC.debug("buildAccessToken(tokenString)", "found session for computed id: " + sessionId);
	    		
	    		// set the tokenString
				((AccessInfoImpl)session).setToken(new SessionIdToken(session.getClientele(), tokenString));
    		}
    		else
    		{
    			if (LC.debugOn())
    				LC.debug("buildAccessToken(tokenString)", "found a session for the id: " + sessionId);
    		}
    		
			// The token returned is the one held by the stored session, not the freshly parsed
			// one.
			sit = (SessionIdToken)session.getToken();
    	}
    	else
    	{
    		// no session was found in database ==> cap-mumbo-jumbo
    		CapAuthModule cam = null;

			try
			{
				// Reached only for hashed CAP strings, because a missing session for a parsed
				// token has already been rethrown above.
				cam = CapAuthModule.getInstance();
			}
			catch (UserMgmtException e)
			{
				throw new CheckerException("could not get CAP connection: " + e.getMessage());
			}
			
			// contact the CAP instance for validation 
			ExternalSessionInfo esi = null;
			try
			{
				esi = cam.checkCapToken(tokenString);
			}
			catch (CheckerException e)
			{
				if (LC.debugOn())
				{
					LC.debug("buildAccessToken(tokenString)",
							 "unknown tokenString was rejected by CAP: " + e.getMessage());
					LC.debug("buildAccessToken(tokenString)",
							 "tokenString is not a SessionIdToken or CAPToken");
				}
				// A string rejected by CAP is treated as not belonging to this module, so null is
				// returned rather than an exception.
				return null;
			}
			LC.debug("buildAccessToken(tokenString)", "the unknown tokenstring was validated by CAP");
				
			Principal principal = cam.findUserFromCapToken(esi);
			if (principal == null)
			{
				throw new CheckerException(
					"could not find a ums user for the cap-id " + esi.identifier + " retrieved from the capToken");
			}

			try
			{
				// The new session is created through CheckerContext; the lookup below relies on it
				// having been stored under the same hashed id, otherwise getSession throws.
				sit = (SessionIdToken)CheckerContext.buildNewAccessToken(principal, esi);
			}
			catch (UserMgmtException e)
			{
				throw new CheckerException(e.getMessage());
			}
            
			// retrieve the session again, now that it has been cached for this instance
			session = sessionStore.getSession(sessionId);
			
			if (LC.debugOn())
			{
				LC.debug("buildAccessToken(tokenString)",
						 "built token for user " + UMSUserString.getUserString(session));
				LC.debug("buildAccessToken(tokenString)",
						 "copying session retrieved from db into locale cache");
			}
    	}
    	
    	// Both paths end here, so every returned token carries the clientele of its stored
    	// session.
    	sit.setClientele(session.getClientele());
        return sit;
    }

    /**
     * With a duration of 0, defaults apply: expiration is half of expirationPeriod, capped at
     * invalidationPeriod, e.g. 5 h and 20 h with the defaults. A non-zero duration sets both times
     * to the same value, which switches off the sliding refresh in retrieveAndCheckSession.
     */
    public SessionIdToken buildNewAccessToken(String clientele, String domain, String name, String locale,
        String id, Collection groupIds, long expirationInMillisFromNow, ExternalSessionInfo info)
        throws CheckerException
    {
        long exp = expirationInMillisFromNow;
        long inv = expirationInMillisFromNow;
        if (expirationInMillisFromNow == 0)
        {
            exp = expirationPeriod / 2;
            inv = invalidationPeriod;
            if (exp > inv)
                exp = inv;
        }
        
        // determine expiration and invalidation
        long currentDate = 0;
        long invalidationTime = 0;
        long expirationTime = 0;
        SessionIdToken result = null;
        
        if (info != null)
        {
        	// With external session info, the computed periods are ignored; both times equal the
        	// external expiration, so the session is never refreshed and ends exactly then, and
        	// its id is the hash of the external token.
        	invalidationTime = new Long(info.expiration).longValue();
        	expirationTime = invalidationTime;
        	result = new SessionIdToken(clientele, info.externalToken);
        }
        else
        {
            currentDate = System.currentTimeMillis();
            invalidationTime = currentDate + inv;
            expirationTime = currentDate + exp;
            // A null CAP string makes the token generate a random session id.
            result = new SessionIdToken(clientele, null);
        }
        
        storeSession(
            result,
            AccessInfoBuilder
                .createAccessInfo(clientele,domain,name,locale,id,groupIds,expirationTime,invalidationTime,result));
                
        return result;
    }
    

    /**
     * Copies the given AccessInfo unchanged apart from attaching a new random-id token, so its
     * expiration and invalidation times are kept.
     */
    public SessionIdToken buildNewAccessToken(AccessInfo ai) throws CheckerException
    {
        SessionIdToken result = new SessionIdToken(ai.getClientele(), null);
        
        AccessInfoImpl aii = new AccessInfoImpl(ai);
        aii.setToken(result);
        
        storeSession(result,aii);
        return result;
    }

    public AccessToken buildAccessToken(Attributes params) throws CheckerException
    {
        AccessToken result = null;
        
        // only the token-string attribute is evaluated
        Attribute attr = params.get("tokenString");
        if (attr != null)
        {
            try
            {
                // If attr.get() throws NamingException, it is logged and null is returned, as for
                // a missing attribute.
                result = buildAccessToken((String) attr.get());
            }
            catch (NamingException e)
            {
                LC.error("buildAccessToken(Attributes)", e.getMessage(), e);
            }
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see ixos.sec.sso.spi.CheckerModule#buildNewAccessToken(ixos.sec.sso.AccessInfo, ixos.sec.sso.AccessInfo)
     */
    public AccessInfo buildNewAccessToken(AccessInfo parent, AccessInfo child) throws CheckerException
    {
        // Builds a delegated session: owner fields come from parent, represented-user fields and
        // the locale from child, and each time limit is the earlier of the two, e.g. child
        // expiration 5000 and parent 8000 give 5000.
        AccessInfoImpl ai = new AccessInfoImpl();

        // copy owner
        ai.setClientele(parent.getClientele());
        ai.setDomain(parent.getDomain());
        ai.setName(parent.getName());
        ai.setUserId(parent.getUserId());
        ai.setGroupIds(parent.getGroupIds());
        // take locale
        ai.setLocale(child.getLocale());
        
        // set represenantives
        ai.setRepresentedClientele(child.getClientele());
        ai.setRepresentedDomain(child.getDomain());
        ai.setRepresentedName(child.getName());
        ai.setRepresentedUserId(child.getUserId());
        ai.setRepresentedGroupIds(child.getRepresentedGroupIds());
        
        // determine expiration
        long expiration = child.getExpirationTime() < parent.getExpirationTime()?
        		child.getExpirationTime():parent.getExpirationTime();
        
        // determine invalidation
        long invalidation = child.getInvalidationTime() < parent.getInvalidationTime()?
        		child.getInvalidationTime() : parent.getInvalidationTime();
        
        ai.setExpirationTime(expiration);
        ai.setInvalidationTime(invalidation);
        
        // The session is keyed by a new random id under the parent's clientele; the caller gets
        // the AccessInfo, whose getToken returns this token.
        SessionIdToken result = new SessionIdToken(parent.getClientele(), null);
        ai.setToken(result);
        storeSession(result,ai);
        return ai;
    }

    public void invalidateToken(SessionIdToken sit) throws CheckerException
    {
        String secId = sit.getSessionId();
        LC.debug("invalidateToken", "invalidating token: " + secId);

        // After removal, any later lookup of this id fails in getSession.
        sessionStore.removeSession(secId);
    }
    
    private void storeSession(SessionIdToken sit, AccessInfo ai) throws CheckerException
    {
        String secId = sit.getSessionId();

        sessionStore.putSession(secId, ai);
        if (LC.debugOn())
	        LC.debug("storeSession", "new token stored: " + secId);
    }
    
    private AccessInfo retrieveAndCheckSession(SessionIdToken sit) throws CheckerException
    {
    	// Throws CheckerException if the id is unknown; the unsigned parameters of the incoming
    	// token are then copied onto the stored token so the returned AccessInfo reflects the
    	// current request.
    	AccessInfo ai = sessionStore.getSession(sit.getSessionId());
    	((SessionIdToken)ai.getToken())._unsignedParams = sit._unsignedParams;
    	
    	long currentDate = System.currentTimeMillis();

		// Invalidation is checked before expiration; both failures remove the session, so a retry
		// fails in getSession instead of repeating the time check.
		if (ai.getInvalidationTime() < currentDate)
		{
			LC.debug("retrieveAndCheckSession", "session has become invalid: " + sit.getTokenString());
			sessionStore.removeSession(sit.getSessionId());
			throw new InvalidTokenException("Session has become invalid!");
		}
		else if (ai.getExpirationTime() < currentDate)
		{
			LC.debug("retrieveAndCheckSession", "session has expired: " + sit.getTokenString());
			sessionStore.removeSession(sit.getSessionId());
			throw new ExpiredTokenException("Session expired through lack of use!");
		}

		// refresh the expiration date
		if (ai.getExpirationTime() != ai.getInvalidationTime())
		{
			((AccessInfoImpl) ai).setExpirationTime(currentDate + expirationPeriod);
			if (LC.debugOn())
			{
				String hash =
					((SessionIdToken)ai.getToken()).getSessionId();
				LC.debug("retrieveAndCheckSession", "updating session " + hash);
			}

			// Only sessions whose two times differ are extended and written back; with defaults a
			// session checked every hour stays alive until its 20 h invalidation time, since that
			// check comes first even when the refreshed expiration exceeds it.
			sessionStore.updateSession(ai);
		}
    	
    	return ai;
    }
}
