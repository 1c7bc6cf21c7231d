/*
 * Principal type for departments. It fills in a default display name and description on creation
 * and adds the positions belonging to the department to its "MemberRT" members. It also limits a
 * department to one parent department and one "BossRT" relationship. Like the configuration type,
 * it drops "mail" and "ixState" on set.
 */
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

public class DepartmentType extends UMPrincipal {

	private static Map attributeDefinitions = null;

	DepartmentType(Attributes attributeList) throws UserMgmtException {
		super(attributeList);
	}

	void preCreate() throws UserMgmtException {
		super.preCreate();
		Attributes initialAttributes = new BasicAttributes();
		if (myAttrs.get("ixDisplayName") == null) {
			initialAttributes.put("ixDisplayName", getName());
		}
		if (myAttrs.get("description") == null) {
			// A department named "Sales" gets description "Department Sales".
			initialAttributes
					.put("description", "Department " + getName() );
		}
		if (initialAttributes.size() > 0) {
			super.update(initialAttributes);
		}
	}

	protected Collection getInternalMemberIds(String relType)
			throws UserMgmtException {
		// The superclass result is copied into a new list, so adding positions does not alter the
		// collection the superclass returned.
		Collection result = new ArrayList(super.getInternalMemberIds(relType));
		if (relType.equals("MemberRT")) {
			// Positions are matched by this department's name within the clientele, with "%" as a
			// wildcard for the other criteria.
			Iterator positions = dbAccess.getAttributesSetsPositionInDepartment(getClientele(),
					"%", getName(), "%").iterator();
			while (positions.hasNext()) {
				Attributes posAttributes = (Attributes) positions.next();
				Attribute idAttr = posAttributes.get("ixUniqueIdentifier");
				// A position whose id cannot be read is only printed and skipped, so the rest of
				// the list is still returned.
				try {
					result.add(idAttr.get());
				} catch (NamingException ne) {
					ne.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The check looks at this department's own "MemberRT" memberships, not at the member argument.
	 * It throws JSEC:03072 if any of them is an ixDepartment, so a department can have at most one
	 * parent department.
	 */
	protected void acceptAddMembership(UMPrincipal member, String type)
			throws UserMgmtException {
		if (type.equals("MemberRT")) {
			Iterator memberships = getMemberships("MemberRT")
					.iterator();
			UMPrincipal membership;
			while (memberships.hasNext()) {
				membership = (UMPrincipal) memberships.next();
				if (membership.getType().equals("ixDepartment")) {
					throw new UserMgmtException("JSEC:03072",
							"Principal {0} of type {1} has already parent",
							 new Object[] {getUserString(), "ixDepartment" } );
				}
			}
		}
		super.acceptAddMembership(member, type);
	}

	Map getAttributeDefinitions() throws UserMgmtException {
		if (attributeDefinitions == null) {
			attributeDefinitions = getInternalSchema("ixDepartment");
		}
		return attributeDefinitions;
	}

	/**
	 * A new "BossRT" member is refused as soon as any boss exists. The error names the first boss
	 * id found, resolved to its principal string through the repository.
	 */
	void acceptMember(UMPrincipal member, String type) throws UserMgmtException {
		if (type.equals("BossRT")) {
			Collection bosses = getInternalMemberIds("BossRT");
			if (bosses.size() > 0) {
				String bossId = (String) bosses.iterator().next();
				String bossStr = repository.getPrincipal(bossId)
						.getPrincipalString();
				throw new UserMgmtException("JSEC:03074",
						"Principal {0} already has relationship {1} with {2}",
						new Object[] { getUserString(), type, bossStr });
			}
		}
		super.acceptMember(member, type);
	}

	protected void set(Attributes newPrincipal) throws UserMgmtException {
		super.set(newPrincipal);
		myAttrs.remove("mail");
		myAttrs.remove("ixState");
	}

}
