/*
 * Wraps one PrincipalRepository and turns each UMPrincipal it returns into a PrincipalImpl built
 * from that principal's visible attributes, so callers only ever get Principal objects. A lookup
 * by clientele, domain, name and objectClass falls back to the domain's NamingContext when the
 * repository reports key JSEC:03066 for any domain other than "_internal". Configuration
 * principals are fetched with an empty domain and a fixed objectClass. Login runs either against
 * the repository user or through CapAuthModule, depending on the domain and on
 * CapAuthModule.useCapTokens().
 */
package ixos.sec.um;

import ixos.base.log4j.Log;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExternalSessionInfo;
import ixos.sec.sso.modules.CapAuthModule;
import ixos.sec.um.types.PrincipalRepository;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.um.types.UMPrincipalFactory;
import ixos.sec.um.types.UserType;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.PrincipalString;
import ixos.sec.xnaming.NamingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**This Class is just a wrapper to the UMPrincipal Class*/
public class InternalPrincipalService {
	/** singleton instance */
	private static InternalPrincipalService theInstance = null;
	
	/** Log4j context */
    private final Log.Context LC = new Log.Context(InternalPrincipalService.class.getName());

	/** The repository that houses us. */
	private PrincipalRepository repository = null;
    
    /**
     * The repository is fetched once here, and every other method works against this same
     * reference.
     */
    protected InternalPrincipalService() {
        repository = UMPrincipalFactory.getInstance().getRepository();
    }
    
    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static InternalPrincipalService getInstance() {
        if(theInstance == null)
            theInstance = new InternalPrincipalService();
        
        return theInstance;
    }
    
    /**
     * Looks in the repository first. A miss can still succeed through the naming space, and any
     * other failure propagates unchanged.
     */
    public Principal getPrincipal(String clientele, String domain, String name, String objectClass) throws UserMgmtException {
        PrincipalImpl p = null;
        UMPrincipal p2;
        
        try {
            p2 = repository.getPrincipal(clientele, domain, name, objectClass);
            p = new PrincipalImpl(p2.getVisibleAttributes());
        } catch(UserMgmtException e) {
			// Only a JSEC:03066 failure outside "_internal" tries the naming lookup; every other
			// case falls through to rethrowing the original exception.
			if(!"_internal".equals(domain) &&
					"JSEC:03066".equals(e.getKey())) {
            	// the exception says we could not find the given
            	// principal, and the given principal is NOT 
            	// the internal domain.
            	//
            	// -> this means we might have a principal in
            	// the target name space.
            	
		        NamingContext naming = null;
		        try {
		        	// When no NamingContext exists for the domain, p stays null and the repository
		        	// exception is rethrown below.
		        	naming = NamingContext.getInstance(clientele,domain);
		        	
		        	if(naming != null) {
		        		Attributes namingAttrs = null;
		        		// The objectClass picks the attribute source: "ixUser" reads user
		        		// attributes and "ixGroup" reads group attributes.
		        		if("ixUser".equals(objectClass)) {
							namingAttrs = naming.getUserAttributes(name);
		        		} else if("ixGroup".equals(objectClass)) {
		        			namingAttrs = naming.getGroupAttributes(name);
		        		}

		        		p = new PrincipalImpl(namingAttrs);
		        	}
		        } catch (NamingException e1) {
					// The naming error is logged instead of propagated, so p stays null and the
					// caller receives the original JSEC:03066 exception.
					LC.error("getPrincipal","naming error while retrieving " + 
									PrincipalString.getPrincipalString(clientele,domain,name,objectClass), 
									e1);
				}
        	}
			
	        // Rethrowing the original exception keeps its key; LoginUserHandler maps JSEC:03066 to
	        // FailedLoginException.
	        if(p == null) {
	        	throw e;
	        }
        }
        
        return p;
    }
    
    /**
     * A lookup by id goes only to the repository and has no naming fallback.
     */
    public Principal getPrincipal(String id) throws UserMgmtException {
        PrincipalImpl p = null;
        UMPrincipal p2;
        
        p2 = repository.getPrincipal(id);
        p = new PrincipalImpl(p2.getVisibleAttributes());
        
        return p;
    }
    
    /**
     * Each related principal is converted into a fresh list in the iteration order of the
     * repository's collection.
     */
    public Collection getMembers(String id, String relType) throws UserMgmtException {
        PrincipalImpl pImpl;
        UMPrincipal ump;
        UMPrincipal p = repository.getPrincipal(id);
        Collection umps = p.getMembers(relType);
        Collection p2 = new ArrayList();
        
    	for(Iterator it = umps.iterator(); it.hasNext(); ) {
            ump = (UMPrincipal)it.next();
            pImpl = new PrincipalImpl(ump.getVisibleAttributes());
            p2.add(pImpl);
    	}
    	
    	return p2;
    }

    public Collection getMemberships(String id, String relType) throws UserMgmtException {
        PrincipalImpl pImpl;
        UMPrincipal ump;
        UMPrincipal p = repository.getPrincipal(id);
        Collection umps = p.getMemberships(relType);
        Collection p2 = new ArrayList();
        
        for(Iterator it = umps.iterator(); it.hasNext(); ) {
            ump = (UMPrincipal)it.next();
            pImpl = new PrincipalImpl(ump.getVisibleAttributes());
            p2.add(pImpl);
        }
        return p2;
    }
    
    /** Returns the Ids of all principals used for access control of the
     *  given user */
    public Collection getGroupsIdsForUser(String userId) throws UserMgmtException {
        // The cast requires the id to denote a user. The result holds the string ids of all
        // principals used for access control, not PrincipalImpl objects.
        UserType user = (UserType)repository.getPrincipal(userId);
        Collection allGroupsForUser = user.getPrincipalsForAccessControl();
        
        Collection groupIds = new ArrayList(allGroupsForUser.size());
        UMPrincipal umpg;
        for(Iterator it = allGroupsForUser.iterator();it.hasNext();) {
            umpg = (UMPrincipal)it.next();
            groupIds.add(umpg.getIdAsString());
        }

        return groupIds;
    }

       
    /**
     * The result list is presized to the repository's count, since conversion is one to one.
     */
    public Collection getAllInternal(String clientele, String domain, String objectClass) throws UserMgmtException {
    	PrincipalImpl pImpl;
        Collection umps = repository.getAllInternal(clientele, domain, objectClass);
        Collection p2 = new ArrayList(umps.size());
        UMPrincipal ump;
        
    	for(Iterator it = umps.iterator(); it.hasNext(); ) {
            ump = (UMPrincipal)it.next();
            pImpl = new PrincipalImpl(ump.getVisibleAttributes());
            p2.add(pImpl);
    	}
    	
    	return p2;
	}

    
    /**
     * LoginUserHandler uses this for users that exist in the naming space but still carry NO_ID.
     */
    public Principal importPrincipal(Attributes attrs) throws UserMgmtException {
        UMPrincipal imported = repository.importPrincipal(attrs);
        return new PrincipalImpl(imported.getVisibleAttributes());
    }
    
    /** Logs in the user given in principal with password.
     *  Returns the external session info for cap logins, null otherwise */
    public ExternalSessionInfo loginUser(Principal p, String password) throws UserMgmtException {
    	UserType user;
    	
		// The "_internal" domain, or disabled CAP tokens, means a repository login that is keyed
		// by the numeric id rendered as a string; every other case authenticates through CAP and
		// returns its session info.
		if(p.getDomain().equals("_internal") || !CapAuthModule.useCapTokens()) {
		    user = (UserType)repository.getPrincipal(Long.toString(p.getId().longValue()));
			user.login(password);
		} else {
			CapAuthModule module = CapAuthModule.getInstance();
			try {
				return module.authenticateUser(p.getDomain(), p.getName(), password);
			} catch (CheckerException e) {
				LC.debug("loginUser","cap authenticate failed: ",e);
				// The CAP failure becomes a FailedLoginException whose arguments are the user name
				// and the literal "cap" in place of the domain.
				throw new FailedLoginException(new String[]{p.getName(),"cap"},e);
			}
		}
		
		// Only the repository path reaches this point, so it yields null.
		return null;
    }
    
    /** Returns the configuration-principal for the given clientele
     */
    public Principal getClienteleConfiguration(String clientele) throws UserMgmtException {
    	// The clientele itself is looked up as a name with empty clientele and domain;
    	// UMSSessionStore calls this with "ROOT".
    	return ump2Principal(repository.getPrincipal("","",clientele,"ixClientele"));
    }

    /** Returns the configuration-principal for the given domain in the
     * given clientele
     */
    public Principal getDomainConfiguration(String clientele, String domain) throws UserMgmtException {
    	// The domain name is passed as the principal name, with the domain argument left empty.
    	return ump2Principal(repository.getPrincipal(clientele,"",domain,"ixDomain"));
    }
    
    /** Get a specific SSO-Configuration */
    public Principal getSSOConfiguration(String clientele, String name) throws UserMgmtException {
    	return ump2Principal(repository.getPrincipal(clientele,"",name, "ixConfiguration"));
    }
    
    public String getCaseSensitiveDomainName(String clientele, String domain) throws UserMgmtException {
        return repository.getCaseSensitiveDomainName(clientele,domain);
    }

    /**
     * Starts from "en-US" and replaces it only when the clientele configuration has a
     * DefaultLocale attribute.
     */
    public String getDefaultLocale(String clientele) {
    	String defaultLocale = "en-US";

    	try {
			Principal cp = getClienteleConfiguration(clientele);
			PrincipalAttribute pa = cp.get("DefaultLocale");
			if(pa != null) {
				// this is configured, overwrite default value
				defaultLocale = (String)pa.get();
			}
    	} catch (UserMgmtException e) {
    		// catch here, so we always return some value
    	}
    	
    	return defaultLocale;
    }
    
    /**
     * The one conversion shared by the three configuration getters.
     */
    private Principal ump2Principal(UMPrincipal up) {
    	return new PrincipalImpl(up.getVisibleAttributes());
    }
}
