package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.ExceptionArrayGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Implementation of a position in departament.
 */
public class PositionInDepartmentType extends UMPrincipal {

    /**
     * the only instance of the AttributeRepresentation defining the attributes of
     * a PositionInDepartmentType Object.
     */
    private static Map attributeDefinitions = null;

    /**
     * The constructor only hands the attributes to the superclass.
     */
    PositionInDepartmentType(Attributes attributes) throws UserMgmtException {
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

        // Only attributes the client left unset are collected here, so values supplied by the
        // client are never overwritten.
        Attributes attributes = new BasicAttributes();
        if (myAttrs.get("ixDisplayName") == null) {
            attributes.put("ixDisplayName", getName());
        }
        if (myAttrs.get("description") == null) {
            attributes.put("description", "PositionInDepartment " + getName());
        }
        // When the client supplied both attributes, no update is made.
        if (attributes.size() > 0) {
            update(attributes);
        }
    }

    /**
     * Reloads the created object from the DB and stores the ids of the referenced
     * department and position.
     */
    @Override
    void postCreate() throws UserMgmtException {
        // Both ids are taken before the stored record is loaded, so they can be written back once
        // set() has run.
        PrincipalAttribute attrDept = get("_departmentId");
        PrincipalAttribute attrPosition = get("_positionId");

        Collection referencedIds = new ArrayList(2);
        referencedIds.add(attrDept.get());
        referencedIds.add(attrPosition.get());

        // Both principals are fetched in one call. Their order in the result is not relied on;
        // each is picked out by its type below.
        Collection referencedPrincipals = repository.getPrincipals(referencedIds, true);

        UMPrincipal referencedDepartment = null;
        UMPrincipal referencedPosition = null;

        for (Iterator iter = referencedPrincipals.iterator(); iter.hasNext();) {
            UMPrincipal nextPrincipal = (UMPrincipal) iter.next();
            if (nextPrincipal.getType().equals("ixDepartment")) {
                referencedDepartment = nextPrincipal;
            }
            else if (nextPrincipal.getType().equals("ixPosition")) {
                referencedPosition = nextPrincipal;
            }
            else {
                // Only a department and a position may be referenced, so any other type aborts the
                // post-create step.
                throw new UserMgmtException("JSEC:03065", "Unknown principal type received: {0}", new Object[] {nextPrincipal.getType()});
            }
        }

        // The stored record is found by position name, department name and own name within the
        // clientele, so both principals must have been found above.
        Collection title = dbAccess.getAttributesSetsPositionInDepartment(getClientele(), referencedPosition.getName(), referencedDepartment.getName(), getName());

        // An empty result means the object just created cannot be read back, and this is reported
        // as a failed Create.
        if (title.isEmpty()) {
            throw new UserMgmtException("JSEC:01012", "Operation {0} on object {1} failed: {2}", ExceptionArrayGenerator.getOperationFailed("Create", this, "created object could not be retrieved"));
        }

        // set attributes of this object with reloaded user fetched from the DB
        this.set((Attributes) title.iterator().next());

        // add ids of departament and position
        Attributes attributes = new BasicAttributes();
        // This writes back the ids taken at the start, so they are present on the reloaded object.
        attributes.put(attrPosition.getKey(), attrPosition.get());
        attributes.put(attrDept.getKey(), attrDept.get());
        update(attributes);
    }

    /**
     * Returns the referenced position and department as the <code>MemberRT</code>
     * memberships, as the position in department instances is a collection of both a
     * department and a position.
     * 
     * Calls the super implementation if not handled.
     */
    @Override
    Collection getInternalMemberships(String relationType) throws UserMgmtException {
        Collection result = new ArrayList(0);

        // For MemberRT a position in department is a member of exactly its own position and its
        // department, resolved from the stored ids. Other relation types are handled by the
        // superclass.
        if ("MemberRT".equals(relationType)) {
            Collection referencedIds = new ArrayList(2);
            try {
                referencedIds.add(myAttrs.get("_positionId").get());
                referencedIds.add(myAttrs.get("_departmentId").get());
            }
            catch (NamingException e) {
                e.printStackTrace();
            }
            result = repository.getPrincipals(referencedIds, true);
        }
        else {
            result = super.getInternalMemberships(relationType);
        }
        return result;
    }

    /**
     * This method performs additional checks: (1) no members are allowed in a position
     * in department; (2) no references are allowed to a position in department.
     */
    @Override
    void preDelete() throws UserMgmtException {
        // "%" matches every relation type, so a member of any kind blocks deletion.
        if (getInternalMemberIds("%").size() > 0) {
            throw new UserMgmtException("JSEC:03068", "Object {0} is not empty and cannot be deleted", new Object[] {getUserString()});
        }

        // Memberships in the own position and department come with the object itself, so they are
        // removed from the list. Any membership left means another principal links to this one.
        Collection memberships = this.getMemberships("%");
        Iterator iter = memberships.iterator();
        try {
            while (iter.hasNext()) {
                UMPrincipal nextMember = (UMPrincipal) iter.next();
                if (!nextMember.getIdAsString().equals(myAttrs.get("_positionId").get()) && !nextMember.getIdAsString().equals(myAttrs.get("_departmentId").get())) {
                    continue;
                }
                iter.remove();
            }
        }
        catch (NamingException e) {
            e.printStackTrace();
        }

        if (memberships.size() > 0) {
            throw new UserMgmtException("JSEC:03069", "Object {0} is linked and cannot be deleted", new Object[] {getUserString()});
        }
    }

    /**
     * @see ixos.sec.um.types.UMPrincipal#getAttributeDefinitions()
     */
    @Override
    Map getAttributeDefinitions() throws UserMgmtException {
        // The schema is loaded on first use and shared by all instances.
        if (attributeDefinitions == null) {
            attributeDefinitions = getInternalSchema("ixPosInDept");
        }
        return attributeDefinitions;
    }

    /**
     * Check the correctness of the membership to be added: a position in a department
     * can only have one relationship <code>BossRT</code> and one relationship
     * <code>PositionUserRT</code>.
     * 
     * @see ixos.sec.um.types.UMPrincipal#acceptMember(ixos.sec.um.types.UMPrincipal,
     *      java.lang.String)
     */
    @Override
    void acceptMember(UMPrincipal member, String relationType) throws UserMgmtException {
        Collection memberIds = getInternalMemberIds(relationType);

        // At most one BossRT member and one PositionUserRT member are allowed. A second one is
        // rejected, and the message names the existing member. Other relation types go to the
        // superclass check.
        if (("BossRT".equals(relationType) || "PositionUserRT".equals(relationType)) && (memberIds.size() > 0)) {
            String memberId = (String) (memberIds.iterator()).next();
            String memberString = repository.getPrincipal(memberId).getPrincipalString();

            throw new UserMgmtException("JSEC:03074", "Principal {0} already has relationship {1} with {2}", new Object[] {getUserString(), relationType, memberString});
        }
        else {
            super.acceptMember(member, relationType);
        }
    }

    /**
     * This method reloads the attributes {@link #myAttrs} from the DB.
     */
    @Override
    void postChange() throws UserMgmtException {
        String positionString = null;
        String departmentString = null;
        try {
            positionString = (String) myAttrs.get("position").get();
            departmentString = (String) myAttrs.get("department").get();
        }
        catch (NamingException e) {
            e.printStackTrace();
        }
        // The record is reloaded by the position and department names held in the current
        // attributes, and the first match is used.
        Collection titles = dbAccess.getAttributesSetsPositionInDepartment(getClientele(), positionString, departmentString, getName());
        Attributes nextTitle = (Attributes) titles.iterator().next();
        set(nextTitle);
        freeAttributes = null;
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

        // if the information on the department has been loaded, add the requested
        // relations
        try {
            UMPrincipal relatedDepartment;
            UMPrincipal relatedPosition;
            // ixUniqueIdentifier is present only once the record has been loaded. Then the related
            // department and position are looked up by name, and their ids are stored as
            // _positionId and _departmentId, which getInternalMemberships and preDelete read.
            if (myAttrs.containsKey("ixUniqueIdentifier")) {
                relatedDepartment = repository.getPrincipal(getClientele(), getDomain(), (String) myAttrs.get("department").get(), "ixDepartment");
                relatedPosition = repository.getPrincipal(getClientele(), getDomain(), (String) myAttrs.get("position").get(), "ixPosition");
                Attributes posDept = new BasicAttributes();
                posDept.put("_positionId", relatedPosition.getIdAsString());
                posDept.put("_departmentId", relatedDepartment.getIdAsString());

                update(posDept);
            }
        }
        catch (NamingException e) {
            e.printStackTrace();
        }

        // mail and ixState are dropped after every set, so they are never kept on this type.
        myAttrs.remove("mail");
        myAttrs.remove("ixState");
    }
}
