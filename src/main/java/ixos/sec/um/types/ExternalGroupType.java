/*
 * Group type for imported groups that hands creation, change checks and synchronization to an
 * ExternalPrincipalHelper built in the constructor. It turns the illegal-name error into an
 * external-object error and refuses new MemberRT members. It hides the stored external attribute
 * keys from the modifiable keys. Before the group is deleted, its member relations are removed.
 */
package ixos.sec.um.types;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.UserMgmtException;

import java.util.Collection;

import javax.naming.directory.Attributes;

public class ExternalGroupType
        extends GroupType {

    private static final long serialVersionUID = 1;

    /**
     * Bound to this group in the constructor, so every hook below can delegate to it.
     */
    private ExternalPrincipalHelper fExternalHelper = null;

    /* >> Constructor */
    ExternalGroupType(Attributes newAttrs) throws UserMgmtException {
        super(newAttrs);
        fExternalHelper = new ExternalPrincipalHelper(this);
    }

    /* >> preCreate - report illegal name characters as an external object error,
     * then let the external helper prepare the creation */
    void preCreate() throws UserMgmtException {

        try {
            super.preCreate();
        } catch (UserMgmtException ex) {
            // JSEC:02046 is rethrown as JSEC:02047 with the same parameters; other errors
            // propagate unchanged, and the helper's preCreate runs only after the superclass
            // succeeds.
            if (ex.getKey().equals("JSEC:02046")) {
                throw new UserMgmtException("JSEC:02047",
                        "The name of the external object contains illegal characters: {0}",
                        ex.getParameters());

            }

            throw ex;
        }
        fExternalHelper.preCreate();
    }


    /* >> postCreate - synchronize memberships for the external group:
     * (s. ExternalPrincipalHelper) */
    void postCreate() throws UserMgmtException {
        super.postCreate();

        // Memberships are synchronized only after the superclass postCreate has finished.
        synchronizeExternalMemberships();
    }

    /* >> persistDelete - remove member relations before deleting the group */
    void persistDelete() throws UserMgmtException {

        // Each MemberRT relation that has this group as its target is deleted before the
        // superclass deletes the group itself.
        for (String memberId : dbAccess.getMemberIds(getIdAsString(), "MemberRT")) {
            dbAccess.deleteRelation(memberId, getIdAsString(), "MemberRT");
        }

        super.persistDelete();
    }

    /***************************************************
     ********  Overriden Methods of UMPrincipal ********
     ***************************************************/

    Attributes preChange(AccessInfo as_all, Attributes new_attrs)
            throws NoPermissionException, UserMgmtException {

        // The helper sees the new attributes before the superclass checks run.
        fExternalHelper.preChange(new_attrs);
        return super.preChange(as_all, new_attrs);
    }

    public Collection getModifiableAttributeKeys(AccessInfo ai)
            throws UserMgmtException {

        Collection externalKeys = super.getModifiableAttributeKeys(ai);
        // Keys the helper stores as external are removed from the superclass list, so they are not
        // offered as modifiable.
        externalKeys.removeAll(fExternalHelper.getStoredExternalAttrKeys());
        return externalKeys;
    }


    /*************************************************
     ********  Overriden Methods of GroupType  ********
     *************************************************/

    void acceptAddMember(UMPrincipal member, String as_rel_type)
            throws UserMgmtException {

        // Only MemberRT is refused; other relation types are accepted without error.
        if (as_rel_type.equals("MemberRT")) {
            throw new UserMgmtException("JSEC:01014",
                                        "Add member in imported group {0} not allowed",
                                        new Object[] {getUserString()});
        }
    }

    protected void synchronizeExternalAttrs() throws UserMgmtException {
        fExternalHelper.synchronizeExternalAttrs();
    }

    protected void synchronizeExternalMemberships() throws UserMgmtException {
        fExternalHelper.synchronizeExternalMemberships();
    }

}
