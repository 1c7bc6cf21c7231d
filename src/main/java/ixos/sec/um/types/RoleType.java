package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;

import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Implementation of a Role.
 */
public class RoleType extends UMPrincipal {

    /**
     * the only instance of the AttributeRepresentation defining the attributes of a
     * RoleType Object.
     */
    private static Map attributeDefinitions = null;

    RoleType(Attributes attributes) throws UserMgmtException {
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
            attributes.put("description", "Role " + getName());
        }
        if (attributes.size() > 0) {
            update(attributes);
        }
    }

    /**
     * @see ixos.sec.um.types.UMPrincipal#getAttributeDefinitions()
     */
    @Override
    Map getAttributeDefinitions() throws UserMgmtException {
        // The schema is loaded on first use and shared by all instances.
        if (attributeDefinitions == null) {
            attributeDefinitions = getInternalSchema("ixRole");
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
        // mail and ixState are dropped after every set, so they are never kept on a role.
        myAttrs.remove("mail");
        myAttrs.remove("ixState");
    }

}
