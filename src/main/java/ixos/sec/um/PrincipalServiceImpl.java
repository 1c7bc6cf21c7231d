package ixos.sec.um;

import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.types.DomainSynchronizer;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.um.types.UMPrincipalFactory;
import ixos.sec.um.types.monitoring.AccessObject;
import ixos.sec.um.types.monitoring.ActorObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * PrincipalServiceImpl<br>
 */
public class PrincipalServiceImpl
{
    /** the one and only instance */
    private static PrincipalServiceImpl theInstance = null;

    /**
     * The factory is looked up once, when the singleton is constructed.
     */
    private UMPrincipalFactory factory = UMPrincipalFactory.getInstance();

    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_CHANGE = "change";

    /**
     * protected empty constructor
     */
    protected PrincipalServiceImpl()
    {
    }

    /**
     * get the singleton instance of PrincipalServiceImpl
     *
     * @return the singleton instance
     */
    public static PrincipalServiceImpl getInstance()
    {
        if ( theInstance == null )
        {
            theInstance = new PrincipalServiceImpl();
        }

        return theInstance;
    }


    public Attributes getPrincipal(AccessInfo ai, String userString) throws UserMgmtException
    {

        // get principal returns a list of attributes for another principal
        // You may only ask for a few attributes and hence, the information
        // returned from the internal representation of only a few attributes
        // has to be returned.
        // We therefore first get the internal copy from the
        // UMPrincipalFactory and then get the visible attributes.
        UMPrincipal principal = factory.getPrincipal(ai, userString);

        // An unknown principal yields null rather than an exception.
        if (principal == null)
        {
            return null;
        }

        return principal.getVisibleAttributes();
    }


    public Attributes getPrincipal(AccessInfo ai, String clientele, String domain, String principalName, String objectClass) throws UserMgmtException
    {

        // get principal returns a list of attributes for another principal
        // You may only ask for a few attributes and hence, the information
        // returned from the internal representation of only a few attributes
        // has to be returned.
        // We therefore first get the internal copy from the
        // UMPrincipalFactory and then get the visible attributes.
        UMPrincipal principal = factory.getPrincipal(ai, clientele, domain, principalName, objectClass);

        if (principal == null)
        {
            return null;
        }

        return principal.getVisibleAttributes();
    }


    public Collection getModifiableAttributeKeys(AccessInfo ai, String principal) throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal(ai, principal);

        if (prc == null)
        {
            // Returns null, not an empty collection, when the principal is not found.
            return null;
        }

        return prc.getModifiableAttributeKeys(ai);
    }


    /**
    * get all attribute sets for all users given by list of user
    * strings (clientele/domain/name)
    *
    * @param     ai AccessInfo
    * @param     userStrings list of user strings
    * @return    collection of attribute sets of these users
    *
    * @throws UserMgmtException
    */
    public Collection getPrincipals(AccessInfo ai, String[] userStrings) throws UserMgmtException
    {
        // Keeps the order of userStrings when passing them to the factory, which takes a
        // Collection.
        Collection usernames = new ArrayList(userStrings.length);
        for(int i=0; i<userStrings.length; i++)
            usernames.add(userStrings[i]);

        return umPrincipalCollection2VisibleAttributes(ai, factory.getPrincipals(ai, usernames));
    }


    public Attributes createPrincipal(AccessInfo ai, String clientele, String name,
            String objectClass, Attributes attrs) throws UserMgmtException
    {
        Attributes newAttrs;
        // Works on a clone so the mandatory puts below never change the caller's attrs. A null
        // attrs starts from an empty set.
        if(attrs != null)
            newAttrs = (Attributes)attrs.clone();
        else
            newAttrs = new BasicAttributes();

        // basic attributes must always be identified. Add mandatory attributes
        newAttrs.put( "_clientele", clientele );
        // BasicAttributes.put replaces an existing attribute with the same ID, so caller-supplied
        // "_clientele", "_name" or "objectClass" values are overridden.
        newAttrs.put( "_name", name );
        newAttrs.put( "objectClass", objectClass );

        // The principal must be added before the config refresh, so the reload can see the new
        // object.
        UMPrincipal prc = factory.addPrincipal(ai, newAttrs);

        // if this is the addition of a new ixConfiguration, the configs
        // must be loaded again and a new user management object must be initialized
        updateClienteleAndConfig(prc);

        return prc.getVisibleAttributes();

    }


    // Get more details on attributes
    public Collection getAttributeDetails(AccessInfo ai, String userstring) throws UserMgmtException
    { 
        UMPrincipal prc = factory.getPrincipal(ai, userstring);

        return prc.getDetailedAttributes(ai);
    }

    public Attributes modifyPrincipal(AccessInfo ai, String usersString,
            Attributes attrs) throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal(ai, usersString);

        // The change is applied before the refresh, so a reload of the clientele sees the changed
        // values.
        prc.change(ai, attrs);

        // if this is the addition of a new ixConfiguration, the configs
        // must be loaded again and a new user management object must be initialized
        updateClienteleAndConfig(prc);

        return prc.getVisibleAttributes();
    }


    public Attributes addAttribute(AccessInfo ai, String userstring,
            String attributeName, String usage, String[] rules)
            throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal(ai, userstring);

        prc.addAttribute(ai, attributeName, usage, rules);
        updateClienteleAndConfig(prc);
        return prc.getVisibleAttributes();
    }


    public Attributes removeAttribute(AccessInfo ai, String userstring,
            String attributeName) throws UserMgmtException
    {

        UMPrincipal prc = factory.getPrincipal(ai, userstring);

        prc.removeAttribute(ai, attributeName);
        updateClienteleAndConfig(prc);
        return prc.getVisibleAttributes();
    }


    // deletes a principal
    public void deletePrincipal(AccessInfo ai, String userstring)
        throws UserMgmtException
    {
        UMPrincipal princ = factory.getPrincipal(ai, userstring);

        // Clientele and type are read before delete(), so the config update does not depend on the
        // deleted principal.
        String clientele = princ.getClientele();
        String objectclass = princ.getType();

        princ.delete(ai);
        updateClienteleAndConfig(objectclass, clientele, ACTION_DELETE);

        return;
    }


    // members by relation
    public Collection getMembers(AccessInfo ai, String groupString,
            String relation) throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal(ai, groupString);

        Collection principals = prc.getMembers(relation);
        // The monitor record is written only after getMembers returned; a failed lookup leaves no
        // record. getMemberships logs to the same category.
        MonitorCategory monitorcat = (MonitorCategory)
            NotLogCategory.getInstance("MONITOR.ums.read.getall");

        if (monitorcat.isInfoEnabled())
        {
            monitorcat.read(new ActorObject(ai),
                new AccessObject("getMembers", groupString,
                    relation));
        }

        return umPrincipalCollection2VisibleAttributes(ai, principals);
    }


    // memberships by relation
    public Collection getMemberships(AccessInfo ai, String groupString,
            String relation) throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal(ai, groupString);

        Collection principals = prc.getMemberships(relation);
        MonitorCategory monitorcat = (MonitorCategory)
            NotLogCategory.getInstance("MONITOR.ums.read.getall");

        if (monitorcat.isInfoEnabled())
        {
            monitorcat.read(new ActorObject(ai),
                new AccessObject("getMemberships", groupString,
                    relation));
        }

        return umPrincipalCollection2VisibleAttributes(ai, principals);
    }


    public Collection getDirectExternalMembers(AccessInfo ai, String clientele,
            String domain, String name) throws UserMgmtException
    {
        return factory.getDirectExternalMembers(ai, clientele, domain, name);
    }


    public Collection getDirectExternalMemberships(AccessInfo ai,
            String clientele, String domain, String name, String relation)
            throws UserMgmtException
    {
        return factory.getDirectExternalMemberships(ai, clientele, domain, name, relation);
    }


    public void addMember(AccessInfo ai, String groupString,
            String attributeString, String relation) throws UserMgmtException
    {
        UMPrincipal prc = factory.getPrincipal( ai, groupString );

        prc.addMember(ai, attributeString, relation);
        return;
    }


    public void removeMember(AccessInfo ai, String groupString,
            String attributeString, String relation) throws UserMgmtException
    {

        UMPrincipal prc = factory.getPrincipal(ai, groupString);

        prc.removeMember(ai, attributeString, relation);

        return;
    }


    /* Queries */

    /**
     * return all entries for a group or user object class ('ixGroup'
     * and 'ixUser') of one domain.
     *
     * @param    ai not null
     * @param    clientele not null
     * @param    domain the domain; '_internal' returns the internal objects
     * @param    objectclass not null and either 'ixUser' or 'ixGroup'
     *
     * @return A collection of Attributes instances.
     *
     * @throws UserMgmtException
     */
    public Collection getAll(AccessInfo ai, String clientele, String domain, String objectclass)
            throws UserMgmtException
    {
        // "_internal" goes through getAllInternal, which converts principals to visible
        // attributes. Other domains return the factory's attribute result directly.
        if ("_internal".equals(domain))
        {
            // return all internal objects
            return getAllInternal(ai, clientele, objectclass);
        }
        else
        {
            // return all internal and imported objetcs of one domain
            return factory.getAllExtIntAttrs(ai, clientele, domain, objectclass);
        }

    }


    /**
    * return the visible attributes of all disabled entries for a group or
    * user object class ('ixGroup' and 'ixUser').
    *
    * @param   ai not null
    * @param   clientele not null
    * @param   domain the domain
    * @param   objectclass not null and either 'ixUser' or 'ixGroup'
    *
    * @return A collection of Attributes instances.
    *
    * @throws UserMgmtException
    */
    public Collection getAllDisabled(AccessInfo ai, String clientele, String domain, String objectclass)
             throws UserMgmtException
    {
        return umPrincipalCollection2VisibleAttributes(ai, factory.getAllDisabled(ai, clientele, domain, objectclass));

    }


    /**
    * return the visible attributes of all entries for a group or user
    * object class ('ixGroup' and 'ixUser') of the given domain.
    *
    * @param   ai not null
    * @param   clientele not null
    * @param   domain name of the domain to be checked, may not be null
    * @param   objectclass not null and either 'ixUser' or 'ixGroup'
    *
    * @return A collection of Attributes instances.
    *
    * @throws UserMgmtException
    */
    public Collection getAllImported(AccessInfo ai, String clientele, String domain, String objectclass)
             throws UserMgmtException
    {
        // The given domain is passed straight to factory.getAllInternal. getAllInternal below
        // calls this method with "_internal".
        return umPrincipalCollection2VisibleAttributes(ai, factory.getAllInternal(ai, clientele, domain, objectclass));

    }



    public Collection getAllInternal(AccessInfo ai, String clientele, String objectclass)
        throws UserMgmtException
    {
        // return all users and groups which are internal objects
        return getAllImported(ai, clientele, "_internal", objectclass);
    }


    public void synchronizeExternalDomain(AccessInfo ai, String clientele, String domain) throws UserMgmtException
    {

        DomainSynchronizer.getInstance().synchronizeDomainNow( ai, clientele, domain );
    }


    /**
     * Every element must be a UMPrincipal. The result keeps the input's iteration order; an empty
     * input gives an empty list.
     */
    private Collection umPrincipalCollection2VisibleAttributes(AccessInfo ai,
            Collection collection)
    {
        Collection coll = new ArrayList();
        UMPrincipal prc = null;

        for (Iterator it = collection.iterator(); it.hasNext();)
        {
            prc = (UMPrincipal)it.next();

            coll.add(prc.getVisibleAttributes());
        }

        return coll;
    }


    private void updateClienteleAndConfig(UMPrincipal prc) throws UserMgmtException
    {
        updateClienteleAndConfig( prc.getType(), prc.getClientele(), ACTION_CHANGE );
    }


    public void updateClienteleAndConfig(String objectclass, String clientele, String action) throws UserMgmtException
    {

        // Only ixConfiguration, ixClientele and ixDomain trigger a reset. Every other object class
        // makes this a no-op.
        if ( "ixConfiguration".equals( objectclass ) ||
             "ixClientele".equals( objectclass )     ||
             "ixDomain".equals( objectclass )
            )
        {
            //if this is the addition of a new ixConfiguration, the complete
            //class structure has to change
            UserManagement.reset( clientele );

            // Reloading is skipped only when a clientele is deleted; deleting a domain or
            // configuration still reloads. The && short-circuits, so action is read only for
            // ixClientele.
            if ( !("ixClientele".equals( objectclass ) &&
                   action.equals( PrincipalServiceImpl.ACTION_DELETE )       )
               )
            {
                // reload the structure
                UserManagement.getInstance(clientele);
            }

            // otherwise the clientele was deleted so it makes no sense
            // to reload the structure
        }


    }
}
