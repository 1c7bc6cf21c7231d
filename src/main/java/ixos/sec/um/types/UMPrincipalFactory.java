package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.PrincipalImpl;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.monitoring.AccessObject;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.util.Principal;
import ixos.sec.util.server.ExceptionArrayGenerator;
import ixos.sec.xnaming.NamingContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Creates UMPrincipals.
 */
public class UMPrincipalFactory {
    private static final Log.Context LC = new Log.Context();

    /** Singleton design pattern. */
    private static UMPrincipalFactory instance;

    /** contains all loaded Stuff. */
    private PrincipalRepository repository = PrincipalRepository.getInstance();

    private RightChecker rc;

    /**
     * constructor.
     * @throws UserMgmtException repository not loadable or synchronizer not startable
     */
    private UMPrincipalFactory() throws UserMgmtException {
        // Called only for its side effect; the returned instance is not kept. The constructor's
        // doc ties a synchronizer that cannot be started to the UserMgmtException.
        DomainSynchronizer.getInstance();
        rc = RightChecker.getInstance();
    }


    /**
     * @return The singleton instance of this class.
     */
    public static synchronized UMPrincipalFactory getInstance() {
        // If construction throws, the failure is only logged, so this call returns null and the
        // next call tries to construct again.
        if (instance == null) {
            try {
                instance = new UMPrincipalFactory();
            } catch (UserMgmtException ex) {
                LC.fatal("getInstance", "Cannot instanciate principalfactory!", ex);
            }
        }

        return instance;
    }
    
    /**
     * the RepositoryInterface
     * @return the repository
     */
    public PrincipalRepository getRepository() {
        return repository;
    }

    /**
     * get the principals addressed by the given names.
     *
     * @param info the people who want to have the principals
     * @param ids the names of the principles
     * @return a collection with the found principals
     * @throws UserMgmtException if retrieval fails
     */
    public Collection getPrincipals(AccessInfo info, Collection ids) throws UserMgmtException {
        // The clientele of each principal is only known after loading, so rights are checked
        // afterwards. One failing check aborts the whole call and nothing is returned or
        // monitored.
        Collection result = repository.getPrincipals(ids, true);
        Iterator it = result.iterator();
        while (it.hasNext()) {
            UMPrincipal umPrincipal = (UMPrincipal) it.next();
            rc.checkUserRights(info, umPrincipal.getClientele(), "getPrincipals", null);
        }

        MonitorCategory mcSelect
            = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getsingle");
        if (mcSelect.isInfoEnabled()) {
            // A second pass writes monitoring only after every rights check has passed. There is
            // one read record per principal.
            it = result.iterator();
            ActorObject ao = new ActorObject(info);
            while (it.hasNext()) {
                UMPrincipal umPrincipal = (UMPrincipal) it.next();
                AccessObject ro = new AccessObject(umPrincipal.getVisibleAttributes());
                mcSelect.read(ao, ro);
            }
        }

        return result;
    }

    /**
     * Get the principal for the given argument.
     *
     * @param info the people who want to have the principals
     * @param clientele the clientele of the principal to be found
     * @param domain the domain of the principal to be found
     * @param name the given name of this principal
     * @param principalType the type of the principal to get
     * @return the only UMPrincipal fitting these parameters
     * @throws UserMgmtException when the user has no right to do this, or something
     *         is bogus
     */
    public UMPrincipal getPrincipal(AccessInfo info, String clientele, String domain, String name, String principalType)
        throws UserMgmtException {
        // The order is clientele/domain existence, then principal type, then rights. An unknown
        // clientele or type is reported before any rights failure.
        repository.checkClienteleDomainExistence(clientele, domain);
        if (!RelationChecker.getInstance().existsPrincipalType(principalType)) {
            throw new UserMgmtException("JSEC:03065",
                "Unknown principal type received: {0}",
                new Object[] {principalType});
        }
        rc.checkUserRights(info, clientele, "getPrincipal", null);
        UMPrincipal principal = repository.getPrincipal(clientele, domain, name, principalType);
        MonitorCategory mcSelect = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getsingle");
        if (mcSelect.isInfoEnabled()) {
            // Only the visible attributes go into the monitoring record.
            AccessObject ro = new AccessObject(principal.getVisibleAttributes());
            mcSelect.read(new ActorObject(info), ro);
        }
        return principal;
    }

    /**
     * implementation of UMSInterface.getAllExtIntAttrs().
     *
     * @param info the info about the person who wants to have the principals
     * @param clientele the clientele of the requested principal
     * @param domain the domain of the requested principal
     * @param type the type of the requested principal
     * @return a Collection of attributes
     * @throws UserMgmtException if the info-owning User hasn't enough rights for this operation
     */
    public Collection getAllExtIntAttrs(AccessInfo info,
        String clientele, String domain, String type) throws UserMgmtException {
        repository.checkClienteleDomainExistence(clientele, domain);
        rc.checkUserRights(info, clientele, "getAllExtIntAttrs", null);
        // This runs after the existence and rights checks, so a caller without rights gets the
        // rights error even for _internal.
        if (domain.equals("_internal")) {
            throw new UserMgmtException("JSEC:03083",
                "The operation {0} can not be called for domain {1}",
                new Object[] {"getAllExtIntAttrs", domain});
        }
        // Only users and groups can be listed here, and the type test is case-sensitive.
        if (!type.equals("ixUser") && !type.equals("ixGroup")) {
            throw new UserMgmtException("JSEC:03084",
                "The external domain {0} can not be queried for objects "
                    + "of type {1}",
                new Object[] {domain, type});
        }
        Collection result = null;
        try {
            NamingContext namingContext = NamingContext.getInstance(clientele, domain);
            if (type.equals("ixUser")) {
                result = namingContext.getAllUsers();
            } else {
                result = namingContext.getAllGroups();
            }
            // Twice the entry count, so the default load factor of 0.75 does not force a rehash.
            // For example, 50 entries give a capacity of 100, which holds 75 before resizing.
            HashMap map = new HashMap(2 * result.size());
            Iterator it = result.iterator();
            while (it.hasNext()) {
                // Cloned because the puts below add _clientele and _domain, and the directory's
                // own objects must stay unchanged.
                Attributes attrs = (Attributes) ((Attributes) it.next()).clone();
                // in the attributes a clientele is not present
                attrs.put("_clientele", clientele);
                attrs.put("_domain", domain);
                // The map is keyed by _name. A later entry with the same name replaces an earlier
                // one. A missing _name attribute gives a NullPointerException, which the
                // NamingException handler does not catch.
                String principalName = (String) attrs.get("_name").get();
                map.put(principalName, attrs);
            }
            Collection internals = repository.getAllInternal(clientele, domain, type);
            it = internals.iterator();
            while (it.hasNext()) {
                // Ignore internal objects that are disabled: that should
                // make them look as they aren't there
                UMPrincipal internal = (UMPrincipal) it.next();
                if ("disabled".equals(internal.getState())) {
                    continue;
                }
                // Internal principals replace directory entries with the same name. A disabled
                // internal principal is skipped rather than removed, so a directory entry with its
                // name stays in the result.
                map.put(internal.getName(), internal.getVisibleAttributes());
            }
            // The result is the map's values view, so its order is not defined and it stays backed
            // by this local map.
            result = map.values();
        } catch (NamingException e) {
            throw new OperationFailedException(
                ExceptionArrayGenerator.getOperationFailed(
                    "getAllExtIntAttrs", null, e));
        }
        MonitorCategory mcSelectAll =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getall");
        if (mcSelectAll.isInfoEnabled()) {
            mcSelectAll.read(new ActorObject(info),
                new AccessObject("getAllExtIntAttrs", clientele, domain, type));
        }
        return result;
    }

    /**
     * get all users for a group.
     * @param info information about the current session
     * @param clientele the clientele of the group
     * @param domain the domain of the group
     * @param groupName the given name of the group
     * @return a Collection of users
     * @throws UserMgmtException if constraints are violated
     */
    public Collection getAllExtIntUsersForGroup(AccessInfo info, String clientele, String domain, String groupName)
        throws UserMgmtException {
        repository.checkClienteleDomainExistence(clientele, domain);
        rc.checkUserRights(info, clientele, "getAllExtIntUsersForGroup", null);
        Collection result = null;
        try {
            NamingContext namingContext = NamingContext.getInstance(clientele, domain);
            result = namingContext.getUsersForGroup(groupName);
            HashMap map = new HashMap(2 * result.size());
            Iterator it = result.iterator();
            while (it.hasNext()) {
                Attributes attrs = (Attributes) ((Attributes) it.next()).clone();
                // populate attrs with _clientele and _domain
                attrs.put("_clientele", clientele);
                attrs.put("_domain", domain);
                String principalName = (String) attrs.get("_name").get();
                map.put(principalName, attrs);
            }
            Collection internals = repository.getAllInternal(clientele, domain, "ixUser");
            it = internals.iterator();
            while (it.hasNext()) {
                // If a user is disabled, he shall not be returned as a member
                UMPrincipal internal = (UMPrincipal) it.next();
                if ("disabled".equals(internal.getState())) {
                    // A disabled internal user is removed even when the directory lists it as a
                    // member, so it never appears in the result.
                    if (map.containsKey(internal.getName())) {
                        map.remove(internal.getName());
                    }
                    continue;
                }
                // Internal data replaces the directory attributes only for users the directory
                // already lists in the group. Internal users that are not members are never added.
                if (map.containsKey(internal.getName())) {
                    map.put(internal.getName(), internal.getVisibleAttributes());
                }
            }
            result = map.values();
        } catch (NamingException e) {
            throw new UserMgmtException(
                "JSEC:01012",
                "Operation {0} on object {1} failed: {2}",
                ExceptionArrayGenerator.getOperationFailed("getAllExtIntUsersForGroup", null, e), e);
        }
        MonitorCategory mcSelectAll = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getall");
        if (mcSelectAll.isInfoEnabled()) {
            mcSelectAll.read(new ActorObject(info),
                new AccessObject("getAllExtIntUsersForGroup", clientele, domain, "ixUser"));
        }
        return result;
    }

    /**
     * gets all currently known direct external members of a group.
     * @param info the info about the user who wants to have the data
     * @param clientele the clientele of the group
     * @param domain the domain of the group
     * @param name the given name of the group
     * @return a Collection of PrincipalImpls of the direct members
     * @throws UserMgmtException if the user hasn't enough rights or an internal exception occured
     */
    public Collection getDirectExternalMembers(AccessInfo info,
        String clientele, String domain, String name) throws UserMgmtException {
        // Passing up = false fetches members, so containerType is not needed and is null.
        return getDirectExternalUpOrDown(info, clientele, domain, name, null, false, "getDirectExternalMembers");
    }

    /**
     * gets all currently known direct external memberships of a group.
     * @param info the info about the user who wants to have the data
     * @param clientele the clientele of the principal
     * @param domain the domain of the principal
     * @param name the given name of the principal
     * @param containerType the type of object that is a direct container (group/role)
     * @return a Collection of PrincipalImpls of the direct memberships
     * @throws UserMgmtException if the user hasn't enough rights or an internal exception occured
     */
    public Collection getDirectExternalMemberships(AccessInfo info,
        String clientele, String domain, String name, String containerType) throws UserMgmtException {
        // Passing up = true fetches the groups or roles, of the given containerType, that contain
        // the principal.
        return getDirectExternalUpOrDown(info, clientele, domain, name, containerType, true, "getDirectExternalMemberships");
    }


    /**
     * checks rights, fetches the direct external members (up == false) or
     * memberships (up == true) and logs the access.
     * @return the related principals, or null for the internal domain
     */
    private Collection getDirectExternalUpOrDown(AccessInfo info,
        String clientele, String domain, String name, String containerType, boolean up, String operation)
        throws UserMgmtException
    {

        repository.checkClienteleDomainExistence(clientele, domain);
        rc.checkUserRights(info, clientele, operation, null);
        // if we get asked for from INT, return null, because the interface allows that we return null
        if ("_internal".equals(domain)) {
            return null;
        }
        Collection relatedPrincipals = doGetDirectExternalUpOrDown(clientele,
            domain, name, containerType, up);
        // now log the monitoring
        MonitorCategory mcSelectAll =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getall");
        if (mcSelectAll.isInfoEnabled()) {
            mcSelectAll.read(new ActorObject(info),
                new AccessObject(operation, clientele, domain, name, containerType));
        }
        return relatedPrincipals;
    }

        /**
         * gets all currently known direct external members or memberships of a principal.
         * @see #getDirectExternalUpOrDown(AccessInfo, String, String, String, String, boolean, String)
         */
    Collection doGetDirectExternalUpOrDown(String clientele,
        String domain, String name, String containerType, boolean up)
        throws UserMgmtException {

        Collection relations = null;
        try {
            NamingContext namingContext = NamingContext.getInstance(clientele, domain);
            if (up) {
                relations = namingContext.getDirectMemberships(name, containerType);
            } else {
                relations = namingContext.getDirectMembers(name);
            }
        } catch (NamingException e) {
            throw new UserMgmtException(
                "JSEC:01012",
                "Operation {0} on object {1} failed: {2}",
                ExceptionArrayGenerator.getOperationFailed("doGetDirectExternalUpOrDown", null, e), e);
        }
        // relations is non-null here in the shown path, because a failed lookup throws above.
        if (LC.debugOn()) {
            String direction = (up) ? "memberships" : "members";
            LC.debug("doGetDirectExternalUpOrDown",
                "found " + relations.size() + " direct external " + direction + " for " + containerType + " " + name);
        }
        // Initial sizes only; both lists grow past 20 as needed.
        Collection returnList = new ArrayList(20);
        Collection directoryOnlyAttrs = new ArrayList(20);
        Iterator it = relations.iterator();
        while (it.hasNext()) {
            // The returning Attributes are cloned, because they get modified later on
            // by setting some values onto the Attributes data
            Attributes att = (Attributes) ((Attributes) it.next()).clone();
            UMPrincipal rel = null;
            try {
                // A missing _domain, _name or objectClass attribute gives a NullPointerException
                // here, which neither handler catches.
                String relDomain = (String) att.get("_domain").get();
                String relName = (String) att.get("_name").get();
                // The first objectClass value is taken as the principal type for the repository
                // lookup.
                String relType = (String) att.get("objectClass").get();
                // when we find the external membership, we first test if internally got a representation of it
                rel = repository.getPrincipal(clientele, relDomain, relName, relType);
            } catch (NamingException e1) {
                // attribute values not readable: use the attributes from the directory
            } catch (UserMgmtException e) {
                // if the principal was not found internally, the attributes from the directory are used
                if (!e.getKey().equals("JSEC:03066")) {
                    throw e;
                }
            }

            if (rel != null) {
                returnList.add(rel);
            } else {
                directoryOnlyAttrs.add(att);
            }
        }
        // Principals found in the repository come first and directory-only ones last, so the
        // result does not keep the directory's order.
        returnList.addAll(attributesCollection2PrincipalCollection(directoryOnlyAttrs, clientele));
        if (LC.debugOn()) {
            LC.debug("doGetDirectExternalUpOrDown", "filled datasets of the direct external relationships for " + containerType + " " + name);
        }
        return returnList;
    }

    /**
     * returns all users within a clientele/domain.
     * @param info the user who wants to have the info
     * @param clientele the clientele
     * @param domain the domain
     * @param type the type of objects we want returned
     * @return a Collection of principals
     * @throws UserMgmtException if the calling user doesn't have the right to call
     *                           this method
     */
    public Collection getAllInternal(AccessInfo info, String clientele, String domain, String type)
        throws UserMgmtException {
        repository.checkClienteleDomainExistence(clientele, domain);
        rc.checkUserRights(info, clientele, "getAllInternal", null);
        // Disabled principals are left out. A principal whose state is null counts as not
        // disabled.
        Collection result = removeDisabled(repository.getAllInternal(clientele, domain, type));
        MonitorCategory mcSelectAll =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getall");
        if (mcSelectAll.isInfoEnabled()) {
            mcSelectAll.read(new ActorObject(info),
                new AccessObject("getAllInternal", clientele, domain, type));

        }
        return result;
    }

    /**
     * Get all UMPrincipals without a domain AND _internal-domain-names which are
     * disabled. This method should only be called by chief.
     * If no disabled elements are found, the Collection will be empty.
     *
     * @param info the user who wants to have the info
     * @param clienteleName the clientele in which we search
     * @param domainName the domain in which we search
     * @param type the type of objects we want to query for
     * @return the list with all Users without a domain or in the _INTERNAL domain with state disabled
     * @throws UserMgmtException when the user has no right to do this, or something
     *         is bogus
     */
    public Collection getAllDisabled(AccessInfo info, String clientele, String domainName, String type)
        throws UserMgmtException {
        // Only a chief or a later defined principal can do this:
        rc.checkAdminRights(info, clientele, "getAllDisabled", null);
        repository.checkClienteleDomainExistence(clientele, domainName);
        // Unlike the other getters, admin rights are checked before the clientele/domain
        // existence.
        Collection result = removeNotDisabled(repository.getAllInternal(clientele, domainName, type));
        MonitorCategory mcSelectAll =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getall");
        if (mcSelectAll.isInfoEnabled()) {
            mcSelectAll.read(new ActorObject(info),
                new AccessObject("getAllDisabled", clientele, domainName, type));
        }
        return result;
    }

    // Other Methods ----------------------------------------------------------

    /**
     * Add a new Principal to the application.
     *
     * @param info the user who wants to have the info
     * @param attrs The attributes describing the principal who should be added.
     * @return the UMPrincipal which was created
     * @throws UserMgmtException if something goes wrong or the user has no right
     */
    public UMPrincipal addPrincipal(AccessInfo info, Attributes attrs)
        throws UserMgmtException {
        try {
            Attribute domainObj = attrs.get("_domain");
            String domain = "";
            if (domainObj != null) {
                domain = (String) domainObj.get();
            }
            // _clientele must be present. Attributes.get returns null for a missing attribute,
            // which leads to a NullPointerException, not an OperationFailedException.
            String clientele = (String) attrs.get("_clientele").get();
            // For a clientele object, rights are checked against ROOT instead of the _clientele
            // value. Only the rights check uses this value; attrs itself is not changed.
            if ("ixClientele".equals((String) attrs.get("objectClass").get())) {
                clientele = "ROOT";
            }
            // A missing domain counts as empty. Principals without a domain or in _internal need
            // admin rights, while external domains need only user rights.
            if ("_internal".equals(domain) || "".equals(domain)) {
                rc.checkAdminRights(info, clientele, "addPrincipal", null);
            } else {
                rc.checkUserRights(info, clientele, "addPrincipal", null);
            }
        } catch (NamingException ex) {
            // an attribute value could not be read, so the rights cannot be determined
            throw new OperationFailedException(
                ExceptionArrayGenerator.getOperationFailed(
                    "addPrincipal", null, ex));
        }
        // The rights check above must pass before anything is added. A NamingException there stops
        // the call before the repository is touched.
        UMPrincipal principal = repository.addPrincipal(attrs);
        // monitoring
        MonitorCategory mcCreate =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.create");
        if (mcCreate.isInfoEnabled()) {
            ActorObject ao;
            if (info.getUserId() == null) {
                ao = new ActorObject(info);
            } else {
                ao = new ActorObject(info);
            }
            AccessObject ro = new AccessObject(principal.getVisibleAttributes());
            mcCreate.admin(ao, ro);
        }
        return principal;
    }

    /**
     * return all elements of a collection, which are disabled.
     */
    private Collection<Principal> removeNotDisabled(Collection c) throws UserMgmtException {
        Iterator it = c.iterator();
        Collection<Principal> result = new ArrayList<Principal>(c.size());
        UMPrincipal principal;
        while (it.hasNext()) {
            principal = (UMPrincipal) it.next();
            // The comparison is case-sensitive, and a null state never matches, so such principals
            // are excluded here.
            if ("disabled".equals(principal.getState())) {
                result.add(principal);
            }
        }
        return result;
    }

    /**
     * return all elements of a collection, which are not disabled.
     */
    private Collection<Principal> removeDisabled(Collection c) throws UserMgmtException {
        Iterator it = c.iterator();
        Collection<Principal> result = new ArrayList<Principal>(c.size());
        UMPrincipal principal;
        while (it.hasNext()) {
            principal = (UMPrincipal) it.next();
            // A null state counts as enabled and is kept.
            if (!"disabled".equals(principal.getState())) {
                result.add(principal);
            }
        }
        return result;
    }

    /**
     * @param info the user who wants to have the info
     * @param principalId the principal with this given name, if not existent,
     *        an exception will be thrown
     * @return the UMPrincipal which addresses that principal
     * @throws UserMgmtException if the user isn't allowed to get the information or the
     *         user doesn't exist
     */
    public UMPrincipal getPrincipal(AccessInfo info, String principalId)
        throws UserMgmtException {
        // The principal is loaded before the rights check because its clientele is only known from
        // it. A missing principal is therefore reported before any rights failure.
        UMPrincipal umPrincipal =
            repository.getPrincipal(principalId);
        rc.checkUserRights(info, umPrincipal.getClientele(), "getPrincipal", null);
        MonitorCategory mcSelect =
            (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.read.getsingle");
        if (mcSelect.isInfoEnabled()) {
            AccessObject ro = new AccessObject(umPrincipal.getVisibleAttributes());
            mcSelect.read(new ActorObject(info), ro);
        }
        return umPrincipal;
    }

    /**
     * Change the password of the Principal.
     *
     * @param clienteleName the clientele in which the principals exist
     * @param domainName the domain in which the principals exist
     * @param userId the user where the password belongs to
     * @param oldPassword The old password.
     * @param newPassword The new password which Principal should have.
     * @throws UserMgmtException when something goes wrong
     */
    public void changePassword(String clienteleName, String domainName, String userId,
                               String oldPassword, String newPassword)
        throws UserMgmtException {
        repository.checkClienteleDomainExistence(clienteleName, domainName);
        // The lookup is restricted to type ixUser, and the result is cast to UserType.
        UserType userType
            = (UserType) repository.getPrincipal(clienteleName, domainName,
                userId, "ixUser");
        userType.changePassword(oldPassword, newPassword);
    }

    /**
     * @return the clienteleNames in the Application
     * @throws UserMgmtException if no clienteles are found at all
     */
    public Collection<String> getClienteleNames() throws UserMgmtException {
        return repository.getClienteleNames();
    }

    /**
     * @param clienteleName the clientele in which the principal exist
     * @return the Collection of DomainName held in the Application or for the
     *         clientele
     * @throws UserMgmtException if no domains for that clientele are found at all
     */
    public Collection getDomainNames(String clienteleName)
        throws UserMgmtException {
        return repository.getDomainNames(clienteleName);
    }

    // End Other Methods ------------------------------------------------------

    // helper methods
    /**
     * converts a collection of attributes to a collection of PrincipalImpls.
     * @param clientele the clientele to be set to all elements
     * @param attrsColl the collection of Attributes to transform into principals
     * @return a collection of principals
     */
    private Collection<Principal> attributesCollection2PrincipalCollection(Collection<Attributes> attrsColl, String clientele) {
        Collection<Principal> principalColl = new ArrayList<Principal>(attrsColl.size());
        Iterator it = attrsColl.iterator();
        while (it.hasNext()) {
            Attributes attrs = (Attributes) it.next();
            // The given Attributes are changed in place. The only caller passes clones, so
            // directory data is not affected.
            attrs.put("_clientele", clientele);
            principalColl.add(new PrincipalImpl(attrs));
        }
        return principalColl;
    }
}
