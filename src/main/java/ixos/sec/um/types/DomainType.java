/*
 * Implements the domain principal type as a set of UMPrincipal lifecycle hooks. Creation fills in
 * a display name and description, then stores default NamingModule and cache settings. A change
 * that names a naming module gets that module's initial configuration merged in, and its
 * credential attributes go through encryptAtStorage. Deleting the _internal domain, or a domain
 * that still holds ixUser or ixGroup principals, is refused. Every change clears the repository's
 * case-sensitivity map for the domain. Domains report no members or memberships, and all instances
 * share one static schema map.
 */
package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.UserMgmtException;
import ixos.sec.xnaming.modules.FastLDAPNamingModule;
import ixos.sec.xnaming.modules.LDAPDirNamingModule2;
import ixos.sec.xnaming.modules.LLNamingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class DomainType
        extends UMPrincipal {
    private static final Log.Context LC = new Log.Context();

    /**
     * Shared by every DomainType instance; getAttributeDefinitions loads it from the ixDomain
     * schema on first use and returns the same map from then on.
     */
    private static Map attributeDefinitions = null;

    DomainType(Attributes newAttrs) throws UserMgmtException {
        super(newAttrs);
    }

    /* >> preCreate - Try to autogenerate ixDisplayName and description. */
    void preCreate() throws UserMgmtException {
        super.preCreate();

        // Only attributes absent from myAttrs are collected, so values given by the creator are
        // kept; a domain named "corp" with no description gets "Domain corp".
        Attributes newAttrs = new BasicAttributes();

        if (myAttrs.get("ixDisplayName") == null) {
            newAttrs.put("ixDisplayName", getName());
        }

        if (myAttrs.get("description") == null) {
            newAttrs.put("description", "Domain " + getName());
        }

        // update is called only when at least one default was actually missing.
        if (newAttrs.size() > 0) {
            update(newAttrs);
        }
    }

    /* >> getMembers - a domain has no members */
    public Collection getMembers(String as_rel_type) throws UserMgmtException {
        return emptyCol;
    }

    /* >> getInternalMemberships - a domain has no memberships */
    protected Collection getInternalMemberships(String relType)
            throws UserMgmtException {
        return emptyCol;
    }

    /* >> getAttributeDefinitions */
    Map getAttributeDefinitions() throws UserMgmtException {
        if (attributeDefinitions == null) {
            attributeDefinitions = getInternalSchema("ixDomain");
        }
        return attributeDefinitions;
    }

    /* >> preChange - Overwrite to add default values to the change */
    Attributes preChange(AccessInfo as_all, Attributes new_attrs)
            throws UserMgmtException {

        super.preChange(as_all, new_attrs);

        try {
            String sDefaultAttr = "NamingModule";
            Attribute defAttr = new_attrs.get(sDefaultAttr);
            // Add some attributes depending of the chosen naming module
            if (defAttr != null) {
                // The value is compared with fully qualified class names; both LDAP modules get
                // LDAPDirNamingModule2's initial configuration, and any other value merges
                // nothing.
                Object sCompare = defAttr.get();
                Attributes defaultAttr = null;
                if ((sCompare.equals(LDAPDirNamingModule2.class.getName()))
                    || (sCompare.equals(FastLDAPNamingModule.class.getName())))
                {
                    defaultAttr = LDAPDirNamingModule2.getInitialConfig();
                }
                if (sCompare.equals(LLNamingModule.class.getName())) {
                    defaultAttr = LLNamingModule.getInitialConfig();
                }

                // Defaults already stored on the domain are dropped, then each remaining default
                // is added only if the change lacks it, so neither stored nor incoming values are
                // overwritten; defaults {A,B,C} with A stored and B in the change add only C.
                if (defaultAttr != null) {
                    // If attributes are already defined either in new_attrs or myAttrs, omit them
                    for (String aid : myAttrs.keySet()) {
                        defaultAttr.remove(aid);
                    }
                    Enumeration allExisting = defaultAttr.getAll();
                    while (allExisting.hasMoreElements()) {
                        Attribute attr = (Attribute) allExisting.nextElement();
                        if (new_attrs.get(attr.getID()) == null) {
                            new_attrs.put(attr);
                        }
                    }
                }

            }

            // IDs of the credential and server-user attributes that are handed, with the change,
            // to encryptAtStorage.
            List lstCrypt = new ArrayList();
            lstCrypt.add("java.naming.security.credentials");
            lstCrypt.add("java.naming.security.principal");
            lstCrypt.add("LLNamingModule.LLServerUser");
            lstCrypt.add("LLNamingModule.LLServerUserPWD");


            // crypt password attributes
            encryptAtStorage(new_attrs, lstCrypt);
        } catch (NamingException e) {
        }
        // The merged and encrypted change goes through the superclass preChange again, and its
        // result is what the caller receives.
        return super.preChange(as_all, new_attrs);
    }

    /* >> preDelete - Check if all groups and users of this domain
     * have been deleted */
    void preDelete() throws UserMgmtException {

        // The _internal domain can never be deleted, whatever it contains.
        if (getName().equals("_internal")) {
            throw new UserMgmtException("JSEC:03076",
                                        "Delete internal domain is not allowed!",
                                        new Object[] {});
        }

        /* Check if all groups and users are deleted of the domain before delete */
        Collection userIds = repository.getAllInternal(getClientele(),
                                                       getName(),
                                                       "ixUser");
        // Users and groups are checked separately but raise the same JSEC:03077 error, so the
        // message does not say which kind remains.
        if (!userIds.isEmpty()) {

            throw new UserMgmtException("JSEC:03077",
                                        "Delete domain {0} is not allowed, there are still imported users or groups!",
                                        new Object[] {
                                        getName()});
        }

        Collection groupIds = repository.getAllInternal(getClientele(),
                getName(),
                "ixGroup");
        if (!groupIds.isEmpty()) {
            throw new UserMgmtException("JSEC:03077",
                                        "Delete domain {0} is not allowed, there are still imported users or groups!",
                                        new Object[] {
                                        getName()});
        }

        super.preDelete();
    }

    /* >> postChange - Clear case sensitivity map if domain has been modified */
    void postChange() throws UserMgmtException {

        // Any change to the domain discards the repository's case-sensitivity map for this
        // clientele and domain before the superclass post-processing runs.
        repository.clearCaseSensitivityMap(getClientele(), this.getName());

        super.postChange();
    }

    /* >> postCreate - Add default values to domain */
    void postCreate() throws UserMgmtException {

        super.postCreate();

        Attributes newAttrs = new BasicAttributes();
        // This NamingModule value matches none of the class names preChange compares against, so
        // no module defaults are merged here; cache values are stored as strings.
        newAttrs.put("NamingModule", "!ConfigureMe!");
        newAttrs.put("CacheSize", "10000");
        newAttrs.put("CacheTimeMinutes", "60");

        change(newAttrs);
    }

    /* >> set - a domain keeps no mail and ixState attributes */
    protected void set(Attributes attrs) throws UserMgmtException {
        super.set(attrs);

        // Removed after super.set, so a domain drops mail and ixState even when they are passed
        // in.
        myAttrs.remove("mail");
        myAttrs.remove("ixState");
    }
}
