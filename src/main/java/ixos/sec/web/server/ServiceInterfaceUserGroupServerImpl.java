package ixos.sec.web.server;

import de.fmui.spheon.jsoap.SoapArray;
import de.fmui.spheon.jsoap.SoapFaultException;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.modules.UMSSessionStore;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.PrincipalServiceImpl;
import ixos.sec.um.UserAdministration;
import ixos.sec.um.UserManagement;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.RightChecker;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.server.UMSLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * SOAP endpoint for reading and administering users, groups, memberships, passwords and sessions.
 * Every public method follows the same pattern: it takes the UMS lock, validates the token inside
 * the lock, delegates to UserManagement, and turns any Throwable into a SoapFaultException.
 * Readers take the read lock and mutators take the change lock. The finally block always releases
 * the lock, on success and on every failure path.
 */
public class ServiceInterfaceUserGroupServerImpl {
    
    /**
     * Shared logging context for every SOAP operation in this class and for the static initializer
     * below.
     */
    private static final transient Log.Context LOG_CONTEXT = new Log.Context();
    
    // Initialize the ums with the root clientele
    static {
        // The ROOT clientele is requested once when the class loads. A failure is only logged, so
        // the class still loads, and each method below still calls getInstance itself.
        try {
            UserManagement.getInstance("ROOT");
        } catch (UserMgmtException exception) {
            LOG_CONTEXT.error("static", "Could not get UserManagement instance", exception);
        }
    }

    /**
     * Returns all clientele names
     */
    public String[] getClienteleNames(String token)
    throws SoapFaultException {
        try {
            // The lock is taken before the token check, so an invalid token is rejected while the
            // lock is held. The finally block still releases it.
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is
            // not valid
            WebCommon.checkToken(token);
            // Clientele names are always read through the ROOT instance, whatever clientele the
            // caller belongs to.
            return AttributeSets.collection2StringArray(UserManagement.getInstance("ROOT").getClienteleNames());
        } catch (Throwable t) {
            // Catching Throwable means even Errors reach the client as a SOAP fault instead of
            // escaping the endpoint.
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all clientele domain (shortname) names
     */
    public String[] getClienteleDomainNames(String token)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            WebCommon.checkToken(token);
            return AttributeSets.collection2StringArray(UserManagement.getInstance("ROOT").getClienteleDomainNames());
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the domain (shortname) for a clientele
     */
    public String[] getDomainsForClientele(String token, String clientele)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            WebCommon.checkToken(token);
            // Unlike the two methods above, this looks up the instance of the requested clientele
            // rather than ROOT.
            return AttributeSets.collection2StringArray(
                    UserManagement.getInstance(clientele).getDomainsForClientele(clientele));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all groups for the specified clientele.
     */
    public String[] getAllGroups(String token, String clientele)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            // The "basic" attribute set is used for list results. Only getAttributesForIds returns
            // the "full" set.
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getAllGroups(ai),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all groups for the specified domain and its clientele.
     */
    public String[] getAllGroupsForDomain(String token,
            String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getAllGroups(ai, domain),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all users for the specified domain and its clientele based on the specified name filter.
     */
    public String[] getAllUsers(String token, String clientele,
            String domain, String filterUserName)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getAllUsers(ai, domain, filterUserName),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }
    
    /**
     * Returns all users for the specified domain and its clientele based on the specified name filter,
     * searching the prefix in the ixDisplayName.
     */
    public String[] getAllUsersWithDisplayNamePrefix(String token, String clientele, String domain, String prefix) throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getAllUsersWithDisplayNamePrefix(ai, domain, prefix),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the users of the given groups (by id) whose name or display name
     * (selected by attr) starts with the given prefix.
     */
    public String[] getAllUsersFromGroups(String token, String clientele, String ixUserid, String attr, String prefix, SoapArray groupNames) throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement ums = UserManagement.getInstance(clientele);
            
            // attr accepts exactly "_name" or "ixDisplayName". Any other value, including null,
            // fails with JSEC:02044 before any group is read.
            boolean searchByDisplayName = false;
            if("_name".equals(attr)) {
            	; // search by name
            } else if("ixDisplayName".equals(attr)) {
            	searchByDisplayName = true;
            } else {
            	throw new UserMgmtException("JSEC:02044", "The given attribute-key is wrong: {0}", new Object[] {attr});
            }
            
            PrincipalServiceImpl ps = PrincipalServiceImpl.getInstance();
            // An ArrayList, not a set, so a user who belongs to several of the given groups is
            // added once per group. Nothing here removes the duplicates.
            Collection<Principal> users = new ArrayList<Principal>(100);

            // SoapArray bounds are inclusive on both ends, and exists() skips unset slots, so
            // sparse arrays are accepted.
            for(int i=groupNames.getLower()[0]; i<=groupNames.getUpper()[0]; i++) {
                if(groupNames.exists(i)) {
                	String id = (String)groupNames.get(i);
                    Attributes at = ps.getPrincipal(ai, id);
                    try {
                    	// Only principals whose objectClass is "ixGroup" are expanded. Any other
                    	// id raises JSEC:02045, and since that is not a NamingException it aborts
                    	// the whole call rather than skipping the entry.
                    	if("ixGroup".equals(at.get("objectClass").get())) {
                        	Collection<Principal> moreUsers = ums.getUsersForGroup(ai, (String)at.get("_domain").get(), (String)at.get("_name").get());
                        	users.addAll(moreUsers);
                    	} else {
                    		throw new UserMgmtException("JSEC:02045", "The given id is no group: {0}", new Object[] {id});
                    	}
                    } catch (NamingException nEx) {
                    	// A NamingException while reading the group's attributes drops only that
                    	// group, and the remaining ids are still processed.
                    	; // groups whose attributes cannot be read are skipped
                    }
                }
            }
            
            // The prefix filter is applied once to the combined members of all groups, not per
            // group.
            Collection<Principal> selectedUsers = ums.selectWithPrefix(users, prefix, searchByDisplayName);
            return AttributeSets.principalCollection2StringArray(selectedUsers, "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the imported groups.
     */
    public String[] getImportedGroups(String token, String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getImportedGroups(ai, domain),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all groups for the specified user.
     */
    public String[] getGroupsForUser(String token,
            String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getGroupsForUser(ai, domain, userName),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns all users for the specified group.
     */
    public String[] getUsersForGroup(String token,
            String clientele, String domain, String name)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getUsersForGroup(ai, domain, name),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the imported users.
     */
    public String[] getImportedUsers(String token, String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getImportedUsers(ai, domain),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the disabled users.
     */
    public String[] getDisabledUsers(String token, String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getDisabledUsers(ai, domain),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the disabled groups.
     */
    public String[] getDisabledGroups(String token, String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principalCollection2StringArray(
                    UserManagement.getInstance(clientele).getDisabledGroups(ai, domain),
                    "basic");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the user attributes for a specific username.
     */
    public String[] getUserAttributes(String token,
            String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getUserAttributes(ai, domain, userName));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the full attributes of the principals with the given numeric ids.
     */
    public String[] getAttributesForIds(String token, SoapArray ids)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            // This is only an initial capacity, so the list still grows as needed. With bounds
            // 0..4 it starts at 5, one slot per possible id.
            ArrayList principals = new ArrayList(ids.getUpper()[0]-ids.getLower()[0]+1);
            // Inclusive bounds with exists(), as in getAllUsersFromGroups, so unset slots are
            // skipped and produce no entry in the result.
            for(int i=ids.getLower()[0]; i<=ids.getUpper()[0]; i++) {
                if(ids.exists(i)) {
					String id = (String)ids.get(i);
					Principal prin = null;
					// Ids are always resolved through the ROOT instance, so one call can return
					// principals of any clientele.
					UserManagement ums = UserManagement.getInstance("ROOT");
					try {
						// Each id must parse as a Long. A non-numeric string fails the whole call
						// with JSEC:03075, wrapping the NumberFormatException.
						prin = ums.getAttributes(ai, new Long(id));
					} catch(NumberFormatException nfEx) {
						throw new UserMgmtException("JSEC:03075", "the given number-string does not have the correct format", new Object[0], nfEx);
					}
                	principals.add(prin);
                }
            }
            // Results are in ascending index order of the ids that exist, with the "full"
            // attribute set.
            return AttributeSets.principalCollection2StringArray(
            		principals, "full");
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the ids for the given names, looking each up as a group first
     * and as a user otherwise.
     */
    public String[] getIdsForNames(String token, String clientele, String domain, SoapArray names)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement ums = UserManagement.getInstance(clientele);
            // The result is index-aligned with the input. Indices 0..getLength()-1 are used here,
            // unlike the lower/upper bound loops elsewhere in this class.
            String[] ids = new String[names.getLength()];
            for(int i=0; i<names.getLength(); i++) {
				String n = (String)names.get(i);
				try {
					// Each name is tried as a group first, so a name that exists both as a group
					// and as a user resolves to the group's id.
					Principal p = ums.getGroupAttributes(ai, domain, n);
					ids[i] = p.getId().toString();
				} catch(UserMgmtException umEx0) {
					// Any UserMgmtException from the group lookup triggers the user lookup. If the
					// user lookup fails too, the whole call faults and no partial array is
					// returned.
					Principal p = ums.getUserAttributes(ai, domain, n);
					ids[i] = p.getId().toString();
				}
            }
            return ids;
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Returns the group attributes for a specific name.
     */
    public String[] getGroupAttributes(String token,
            String clientele, String domain, String name)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getGroupAttributes(ai, domain, name));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Checks if a user is imported.
     */
    public String isImportedUser(String token,
            String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            boolean isImported = UserManagement.getInstance(clientele).isImportedUser(ai, domain, userName);
            // The boolean is returned as the string "true" or "false".
            return new Boolean(isImported).toString();
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Checks if a group is imported.
     */
    public String isImportedGroup(String token,
            String clientele, String domain, String groupName)
    throws SoapFaultException {
        try {
            UMSLock.acquireReadLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            boolean isImported = UserManagement.getInstance(clientele).isImportedGroup(ai, domain, groupName);
            return new Boolean(isImported).toString();
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Imports a group with the specified name.
     */
    public String[] importGroup(String token,
            String clientele, String domain, String groupName)
    throws SoapFaultException {
        try {
            // The change lock is taken here and in the other mutating methods. Reads above use the
            // read lock.
            UMSLock.acquireChangeLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).importGroup(ai, domain, groupName));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Imports a group and all its members with the specified name.
     */
	public String[] importGroupAndAllUsers(String token, String clientele, String domain, String groupName) throws SoapFaultException {
        // Imports the group and walks its nested groups breadth-agnostically. Every direct
        // external user member of each visited group is imported if it has no id yet. All groups
        // and users are taken from the same domain.
        try {
            UMSLock.acquireChangeLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement ums = UserManagement.getInstance(clientele);
            InternalPrincipalService ips = InternalPrincipalService.getInstance();
            PrincipalServiceImpl ps = PrincipalServiceImpl.getInstance();
            UserAdministration admin = ums.getAdmin(ai);
            
            // toProcess holds group names still to visit, and processed holds names already
            // visited. Because both are sets, a group reached along several paths is visited once.
            // Cycles such as A in B and B in A also terminate.
            Set<String> toProcess = new HashSet<String>();
            Set<String> processed = new HashSet<String>();
            Principal p;
            
            toProcess.add(groupName);
            while (toProcess.size() > 0) {
            	// take element
            	String o = toProcess.iterator().next();
            	// remove o from toProcess
            	toProcess.remove(o);
            	// put o into processed
            	String onlyName = o;
            	// The name is marked processed before its members are read, so a group listing
            	// itself as a member is not queued again.
            	processed.add(onlyName);
            	LOG_CONTEXT.debug("importGroupAndAllUsers", "processing group " + onlyName);

            	// -- group processing --
            	// get id of group with name
            	p = ips.getPrincipal(clientele, domain, onlyName, "ixGroup");
            	// if no id, import group
            	if(Constants.NO_ID.equals(p.getId())) {
                	// Only groups without an id are imported. Groups already known are still
                	// traversed so their members get imported.
                	LOG_CONTEXT.debug("importGroupAndAllUsers", "importing group " + onlyName);
                	p = admin.importGroup(ai, domain, onlyName);            		
            	}

            	// Only direct members are read per group. Deeper levels are reached through the
            	// queue.
            	Collection<Principal> externalMembers = (Collection<Principal>) ps.getDirectExternalMembers(ai, clientele, domain, onlyName);
            	for (Principal member : externalMembers) {
                	// Any member whose type is not "ixUser" is treated as a group and queued by
                	// name.
                	LOG_CONTEXT.debug("importGroupAndAllUsers", "processing member " + member.getName() + " of group " + onlyName);
                	// -- member processing --
                	// if ixUser
                	if(member.getType().equals("ixUser")) {
                		// if user is not imported yet, import it
                    	if(Constants.NO_ID.equals(member.getId())) {
                        	LOG_CONTEXT.debug("importGroupAndAllUsers", "importing user " + member.getName() + " as member of group " + onlyName);
                    		// Users that already have an id are left untouched. The result of the
                    		// import is not used here.
                    		admin.importUser(ai, domain, member.getName());
                    	}
                    // else, it is a group
                	} else {
                    	if(! processed.contains(member.getName())) {
                    		// Membership is tested against processed only. A name already waiting
                    		// in toProcess is absorbed by the set.
                    		toProcess.add(member.getName());
                    	}
                	}
            	} // end for
            } // end while

            // The top group is re-read after the traversal so the returned attributes reflect the
            // completed import.
            p = ums.getGroupAttributes(ai, domain, groupName);
            return AttributeSets.principal2StringArray(p);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
	}

    /**
     * Imports a user with the specified name.
     */
    public String[] importUser(String token,
            String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).importUser(ai, domain, userName));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Creates a new user with the specified name.
     */
    public String[] createUser(String token,
            String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).createUser(ai, domain, userName));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Deletes a user with the specified name.
     */
    public void deleteUser(String token, String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            // The mutators without the token comment still validate the token first, inside the
            // change lock.
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).deleteUser(ai, domain, userName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Creates a new group.
     */
    public String[] createGroup(String token,
            String clientele, String domain)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            // First of all check the token, throws an exception when it is not valid.
            AccessInfo ai = WebCommon.checkToken(token);
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).createGroup(ai, domain));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Deletes a group with the specified name.
     */
    public void deleteGroup(String token, String clientele, String domain, String groupName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).deleteGroup(ai, domain, groupName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Enables a user account with the specified name.
     */
    public void enableUserAccount(String token, String clientele, String domain, String name)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).enableUserAccount(ai, domain, name);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Disables a user account with the specified name.
     */
    public void disableUserAccount(String token, String clientele, String domain, String name)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).disableUserAccount(ai, domain, name);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Enables a group with the specified name.
     */
    public void enableGroup(String token, String clientele, String domain, String groupName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).enableGroup(ai, domain, groupName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Disables a group with the specified name.
     */
    public void disableGroup(String token, String clientele, String domain, String groupName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).disableGroup(ai, domain, groupName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Adds a membership entry between two principals, each given by its
     * name and type in the internal domain.
     */
    public void addMembership(String token, String clientele, String superiorName, String superiorType,
            String subordinateName, String subordinateType)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            // Both principals are resolved before any change is made. If either lookup fails, no
            // membership is added.
            Principal superior = this.getPrincipalByName(ai, clientele, superiorName, superiorType);
            Principal subordinate = this.getPrincipalByName(ai, clientele, subordinateName, subordinateType);
            UserManagement.getInstance(clientele).getAdmin(ai).addMembership(ai,
                    subordinate.getId().toString(),
                    superior.getId().toString());
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Removes a membership entry between two principals, each given by its
     * name and type in the internal domain.
     */
    public void removeMembership(String token, String clientele, String superiorName, String superiorType,
            String subordinateName, String subordinateType)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            // Both principals are resolved before any change is made. If either lookup fails, no
            // membership is removed.
            Principal superior = this.getPrincipalByName(ai, clientele, superiorName, superiorType);
            Principal subordinate = this.getPrincipalByName(ai, clientele, subordinateName, subordinateType);
            UserManagement.getInstance(clientele).getAdmin(ai).removeMembership(ai,
                    subordinate.getId().toString(),
                    superior.getId().toString());
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Sets the user attributes.
     *
     * @return the new attributes
     */
    public String[] setUserAttributes(String token, SoapArray attributes)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            // Clientele, domain and name are not separate parameters. They are read from the
            // submitted attributes, which must carry _clientele, _domain and _name.
            Attributes atts = AttributeSets.soapArray2Attributes(attributes);
            String clientele = (String)atts.get("_clientele").get();
            String domain = (String)atts.get("_domain").get();
            String name = (String)atts.get("_name").get();
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).setUserAttributes(
                            ai, domain, name, atts));
        } catch (NamingException ne) {
            throw SoapFaultCreator.convert2SoapFaultException(new UserMgmtException("JSEC:03043",
                    "Attributes content: organization, domain, name could not be retrieved",
                    new Object[] {},
                    ne));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Sets the group attributes.
     *
     * @return the new attributes
     */
    public String[] setGroupAttributes(String token, SoapArray attributes)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            // Same contract as setUserAttributes: the target is identified by the _clientele,
            // _domain and _name entries of the submitted attributes.
            Attributes atts = AttributeSets.soapArray2Attributes(attributes);
            String clientele = (String)atts.get("_clientele").get();
            String domain = (String)atts.get("_domain").get();
            String name = (String)atts.get("_name").get();
            return AttributeSets.principal2StringArray(
                    UserManagement.getInstance(clientele).getAdmin(ai).setGroupAttributes(
                            ai, domain, name, atts));
        } catch (NamingException ne) {
            throw SoapFaultCreator.convert2SoapFaultException(new UserMgmtException("JSEC:03043",
                    "Attributes content: organization, domain, name could not be retrieved",
                    new Object[] {},
                    ne));
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Changes the current password
     */
    public void changePassword(String clientele, String domain, String userName,
            String oldPassword, String newPassword)
    throws SoapFaultException {
        try {
            // No token is checked here. The call is authorized only by whatever changePassword
            // does with the old password, yet it still takes the change lock.
            UMSLock.acquireChangeLock();
            UserManagement.getInstance(clientele).changePassword(
                    domain, userName, oldPassword, newPassword);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Sets a new default password
     */
    public void resetPassword(String token, String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            UserManagement.getInstance(clientele).getAdmin(ai).resetPassword(ai, domain, userName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * This method invalidates all sessions of an user (used for forced logout)
     */
    public void invalidateAllSessionsOfUser(String token, String userName) throws SoapFaultException {
        try {
            UMSLock.acquireChangeLock();
            AccessInfo ai = WebCommon.checkToken(token);
            // The admin-rights check runs before any session is touched, so an unauthorized caller
            // leaves all sessions intact.
            RightChecker.getInstance().checkAdminRightsOnObject(ai, userName, "invalidateAllSessionsOfUser");
            
            UMSSessionStore uss = UMSSessionStore.getInstance();
            // Sessions are invalidated before the monitoring step. If the principal lookup below
            // fails, the client gets a fault even though the sessions are already gone.
            uss.invalidateAllSessionsOfUser(userName);
            
            MonitorCategory mc = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.invalidateall");
            // The principal lookup for the monitoring record runs only when info-level monitoring
            // is enabled, so its cost is skipped otherwise.
            if(mc.isInfoEnabled()) {
            	PrincipalServiceImpl psi = PrincipalServiceImpl.getInstance();
            	Attributes victim = psi.getPrincipal(ai, userName);
            	mc.admin(new ActorObject(ai), new ActorObject(victim));
            }
            
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }
    
    /**
     * Returns the accountstate of the user specified by domain and username
     */
    public String getAccountState(String token, String clientele, String domain, String userName)
    throws SoapFaultException {
        try {
            // Read-only query, so only the read lock is taken.
            UMSLock.acquireReadLock();
            AccessInfo ai = WebCommon.checkToken(token);
            return UserManagement.getInstance(clientele).getAccountState(ai, domain, userName);
        } catch (Throwable t) {
            throw SoapFaultCreator.convert2SoapFaultException(t);
        } finally {
            UMSLock.releaseCurrentLock();
        }
    }

    /**
     * Resolves a principal by name in the fixed "_internal" domain. Type "ixUser" selects a user
     * lookup. Any other value, including null, selects a group lookup.
     */
    private Principal getPrincipalByName(AccessInfo ai, String clientele,
            String name, String type) throws UserMgmtException {
        UserManagement ums = UserManagement.getInstance(clientele);
        if("ixUser".equals(type)) {
            return ums.getUserAttributes(ai, "_internal", name);
        } else {
            return ums.getGroupAttributes(ai, "_internal", name);
        }
    }
}
