package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Implementation of a position.
 */
public class PositionType extends UMPrincipal {

    /**
     * the only instance of the AttributeRepresentation defining the attributes of a
     * PositionType Object.
     */
    private static Map attributeDefinitions = null;

    PositionType(Attributes attributes) throws UserMgmtException {
        super(attributes);
    }

    /**
     * This method sets some default values if they aren't set by the client: (1)
     * ixDisplayName: set to name also (2) description: set to description <name>. Then,
     * it calls the super implementation of preCreate().
     */
    @Override
    void preCreate() throws UserMgmtException {
        super.preCreate();

        // Defaults are added only for attributes the client left unset, and no update is made if
        // both were supplied.
        Attributes attributes = new BasicAttributes();
        if (myAttrs.get("ixDisplayName") == null) {
            attributes.put("ixDisplayName", getName());
        }
        if (myAttrs.get("description") == null) {
            attributes.put("description", "Position " + getName());
        }
        if (attributes.size() > 0) {
            update(attributes);
        }
    }

    /**
     * Let it retrieve the members in all department for this position.
     */
    @Override
    protected Collection getInternalMemberIds(String relationType) throws UserMgmtException {
        Collection memberIds;
        // For MemberRT the members are all positions in department for this position, in any
        // department, because "%" matches every department and name. A record whose identifier
        // cannot be read is skipped.
        if (relationType.equals("MemberRT")) {
            Collection members = dbAccess.getAttributesSetsPositionInDepartment(getClientele(), getName(), "%", "%");
            memberIds = new ArrayList(members.size());

            for (Iterator iter = members.iterator(); iter.hasNext();) {
                Attributes nextMember = (Attributes) iter.next();
                try {
                    memberIds.add(nextMember.get("ixUniqueIdentifier").get());
                }
                catch (NamingException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            memberIds = super.getInternalMemberIds(relationType);
        }

        return memberIds;
    }

    /**
     * @see ixos.sec.um.types.UMPrincipal#getAttributeDefinitions()
     */
    @Override
    Map getAttributeDefinitions() throws UserMgmtException {
        // The schema is loaded on first use and shared by all instances.
        if (attributeDefinitions == null) {
            attributeDefinitions = getInternalSchema("ixPosition");
        }
        return attributeDefinitions;
    }

    /**
     * This methods updates the attributes directly and relies on internal relations to
     * be preset properly.
     * 
     * @see ixos.sec.um.types.UMPrincipal#set(javax.naming.directory.Attributes)
     */
    @Override
    protected void set(Attributes attributes) throws UserMgmtException {
        super.set(attributes);
        // mail and ixState are dropped after every set, so they are never kept on this type.
        myAttrs.remove("mail");
        myAttrs.remove("ixState");
    }
}
