package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Implementation of an Project.
 */
public class ProjectType extends UMPrincipal {

    /**
     * the only instance of the AttributeRepresentation defining the attributes of a
     * ProjectType Object.
     */
    private static Map attributeDefinitions = null;

    ProjectType(Attributes attributes) throws UserMgmtException {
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
            attributes.put("description", "Project " + getName());
        }
        if (attributes.size() > 0) {
            update(attributes);
        }
    }

    /**
     * Adds the positions in departments assigned to this project to the
     * <code>MemberRT</code> members.
     */
    @Override
    protected Collection getInternalMemberIds(String relationType) throws UserMgmtException {
        // The superclass result is copied into a new list, so adding project members does not
        // change the collection the superclass returned.
        Collection memberIds = new ArrayList(super.getInternalMemberIds(relationType));

        // For MemberRT, the positions in department assigned to this project ("%" matches all) are
        // appended. For every other type the superclass ids are returned unchanged.
        if (relationType.equals("MemberRT")) {
            Collection members = dbAccess.getAttributesSetsPosDeptInProject(getClientele(), getName(), "%");
            for (Iterator iter = members.iterator(); iter.hasNext();) {
                Attributes nextMember = (Attributes) iter.next();
                Attribute memberId = nextMember.get("ixUniqueIdentifier");
                try {
                    memberIds.add(memberId.get());
                }
                catch (NamingException e) {
                    e.printStackTrace();
                }
            }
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
            attributeDefinitions = getInternalSchema("ixProject");
        }
        return attributeDefinitions;
    }

    /**
     * Check the correctness of the membership to be added: a project can only have one
     * relationship <code>BossRT</code>.
     * 
     * @see ixos.sec.um.types.UMPrincipal#acceptMember(ixos.sec.um.types.UMPrincipal,
     *      java.lang.String)
     */
    @Override
    void acceptMember(UMPrincipal member, String relationType) throws UserMgmtException {
        // Only one BossRT member is allowed, and the message for a second one names the existing
        // boss. The superclass check still runs whenever this one passes.
        if (relationType.equals("BossRT")) {
            Collection bosses = getInternalMemberIds("BossRT");
            if (bosses.size() > 0) {
                String bossId = (String) (bosses.iterator()).next();
                String bossString = repository.getPrincipal(bossId).getPrincipalString();

                throw new UserMgmtException("JSEC:03074", "Principal {0} already has relationship {1} with {2}", new Object[] {getUserString(), relationType, bossString});
            }
        }
        super.acceptMember(member, relationType);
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
