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

public class PosDeptInProjectType extends UMPrincipal {

	/* Definition der Attributgruppen*/
	private static Map attributeDefinitions = null;

	/**
	 * constructor for object when being reloaded,
	 * data is filled up via set method;
	 */
	PosDeptInProjectType(Attributes myAttrs) throws UserMgmtException {
		super(myAttrs);
	}

	/**
	 * Notification that this object is about to be created. Actions specific
	 * for PosDeptInProjects began here.
	 */
	void preCreate() throws UserMgmtException {
		super.preCreate();

		Attributes initialAttributes = new BasicAttributes();

		// Defaults are filled only for missing values; update runs only when at least one default
		// was added.
		if (myAttrs.get("ixDisplayName") == null) {
			initialAttributes.put("ixDisplayName", getName());
		}
		if (myAttrs.get("description") == null) {
			initialAttributes.put("description", "PosDeptInProject " + getName());
		}

		if (initialAttributes.size() > 0){
			update(initialAttributes);
		}
	}

	/**
	 * Called after an object has been created and its attributes have been set
	 * within the repository.
	 */
	void postCreate() throws UserMgmtException {
		//retrieve current project, read attrs, set -> reads in
		//resulting project-PoDeProj attrs including projId,
		//write projId of posDeptInProject;
		//retrieve project
		PrincipalAttribute projIdAttr = get("_projectId");
		// The project is looked up by _projectId; any principal that is not an ixProject aborts
		// with JSEC:03065.
		Collection projId = new ArrayList(2);
		projId.add(projIdAttr.get());
		Collection principals = repository.getPrincipals(projId, true);
		UMPrincipal actProj = null;

		Iterator it = principals.iterator();
		while (it.hasNext()) {

			UMPrincipal curPrincipal = (UMPrincipal)it.next();
			if (curPrincipal.getType().equals("ixProject")) {

				actProj = curPrincipal;
			}
			else {

				throw new UserMgmtException
					("JSEC:03065", "Unknown principal type received: {0}", new Object[] {
					curPrincipal.getType() });
			}
		}

		// The attribute sets are read by project name and this name; only the first set returned
		// is used.
		Collection props = dbAccess.getAttributesSetsPosDeptInProject
			(this.getClientele(),actProj.getName(),getName());

		//normally some attributes were read and one properties set was returned
		if (props.isEmpty()) {
			throw new UserMgmtException
				("JSEC:01012", "Operation {0} on object {1} failed: {2}",
				 ExceptionArrayGenerator.getOperationFailed("Create", this, "created object could not be retrieved"));
		}
		else {
			Attributes projAttrs = (Attributes)props.iterator().next();
			set(projAttrs);
		}

		// The _projectId read before set(projAttrs) is written back, so the value given at
		// creation is kept.
		Attributes projectIdAttrs = new BasicAttributes();
		projectIdAttrs.put(projIdAttr.getKey(), projIdAttr.get());
		update(projectIdAttrs);
	}

	/**
	 * for the MemberRT relation: returns the project this
	 * PosDeptInProject belongs to;
	 * other relations are handled by the superclass
	 */
	Collection getInternalMemberships(String relation) throws UserMgmtException {
		Collection entities = new ArrayList(0);

		// For MemberRT the membership comes from _projectId rather than a stored relation.
		if ("MemberRT".equals(relation)) {
			Collection projectCol = new ArrayList(2);
			try {
				projectCol.add(myAttrs.get("_projectId").get());
			}
			catch (NamingException e) {
				e.printStackTrace();
			}
			entities = repository.getPrincipals(projectCol, true);
		}
		else {

			entities = super.getInternalMemberships(relation);
		}

		return entities;
	}

	/**
	 * deletion is only allowed if the object has no members and no
	 * memberships other than the one to its own project
	 */
	void preDelete() throws UserMgmtException {
		//check for empty contents
		Collection leftTenants = getInternalMemberIds("%");
		// Any member under relation "%" blocks deletion.
		if (leftTenants.size() > 0) {
			throw new UserMgmtException
				("JSEC:03068", "Object {0} is not empty and cannot be deleted",
				 new Object[] {getUserString()});
		}

		//project-relation is handled by us separately,
		//does not count as a relevant membership;
		Collection membs = getMemberships("%");
		for (Iterator mIt = membs.iterator(); mIt.hasNext(); ) {

			UMPrincipal princ = (UMPrincipal)mIt.next();
			try {
				String prId = princ.getIdAsString();
				Object owningProjId = myAttrs.get("_projectId").get();
				// The membership to the owning project is removed from the list, so it alone does
				// not block deletion.
				if (prId.equals(owningProjId)) {

					mIt.remove();
				}
			}
			catch (NamingException e) {
				e.printStackTrace();
			}
		}

		if (membs.size() > 0) {
			throw new UserMgmtException
				("JSEC:03069", "Object {0} is linked and cannot be deleted",
				 new Object[] {getUserString()});
		}
	}

	/**
	 * Provides the internal attribute/logic implementation type to the
	 * superclass for internal purposes
	 */
	Map getAttributeDefinitions() throws UserMgmtException {
		if (attributeDefinitions == null) {
			attributeDefinitions = getInternalSchema("ixPosDeptInProj");
		}
		return attributeDefinitions;
	}

	/**
	 * only 1 person may have BossRT-relation to a PoDePro
	 */
	void acceptMember (UMPrincipal tenant, String relation) throws UserMgmtException {
		if (relation.equals("BossRT")) {
			//count present bosses
			Collection bossIds = getInternalMemberIds("BossRT");
			// Only one BossRT member is accepted; a second request is rejected and names the
			// existing boss.
			if (bossIds.size() > 0) {
				//get other boss
				String otherBossId = (String)bossIds.iterator().next();
				String otherBoss =
					repository.getPrincipal(otherBossId).getPrincipalString();

				throw new UserMgmtException
				("JSEC:03074", "Principal {0} already has relationship {1} with {2}",
				 new Object[] {getUserString(),relation,otherBoss});
			}
		}

		super.acceptMember(tenant, relation);
	}

	void postChange() throws UserMgmtException {
		String projName = null;
		try {
			projName = (String)myAttrs.get("project").get();
		}
		catch (NamingException e) {
			e.printStackTrace();
		}

		Collection props = dbAccess.getAttributesSetsPosDeptInProject
			(this.getClientele(),projName,getName());

		// After a change, the attributes are reloaded from the database set for the current
		// project name.
		if (props.isEmpty()) {
			throw new UserMgmtException
				("JSEC:01012", "Operation {0} on object {1} failed: {2}",
				 ExceptionArrayGenerator.getOperationFailed("Change", this, "changed object could not be retrieved"));
		}
		Attributes projAttrs = (Attributes)props.iterator().next();
		set(projAttrs);

		freeAttributes = null;
	}

	protected void set(Attributes attrs) throws UserMgmtException {
		super.set(attrs);

		try {

			// _projectId is derived from the project name on every set, so it follows a renamed or
			// moved project.
			if (myAttrs.containsKey("project")) {

				UMPrincipal project = repository.getPrincipal
					(getClientele(), getDomain(),
					 (String)myAttrs.get("project").get(), "ixProject");

				Attributes update = new BasicAttributes();
				update.put("_projectId", project.getIdAsString());

				update(update);
			}
		}
		catch (NamingException ncnx) {
			ncnx.printStackTrace();
		}

		// mail and ixState are removed after every set; ixState keeps its default and cannot be
		// changed for this type.
		myAttrs.remove("mail");
		//ixState is by default enabled;
		//it must not be changed for this type
		myAttrs.remove("ixState");
	}
}
