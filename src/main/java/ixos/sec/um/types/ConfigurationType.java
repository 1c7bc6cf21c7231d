/*
 * Principal type for configuration entries that hooks into the UMPrincipal lifecycle. Before
 * creation it fills in a missing display name and description. Before deletion it refuses one
 * specific config under conditions tied to domains. After any change or delete it resets user
 * management for the owning clientele, and it strips "mail" and "ixState" whenever attributes are
 * set.
 */
package ixos.sec.um.types;

import ixos.sec.sso.modules.SessionIdToken;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserManagement;
import ixos.sec.um.UserMgmtException;

import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class ConfigurationType extends UMPrincipal {

	private static Map attributeDefinitions = null;

	ConfigurationType(Attributes attributeList) throws UserMgmtException {
		super(attributeList);
	}

	/**
	 * Fills in only the attributes that are absent. A config named "foo" gets display name "foo"
	 * and description "Configuration foo", and update runs only if at least one default was added.
	 */
	void preCreate() throws UserMgmtException {
		super.preCreate();
		Attributes initialAttributes = new BasicAttributes();
		if (myAttrs.get("ixDisplayName") == null) {
			initialAttributes.put("ixDisplayName", getName());
		}
		if (myAttrs.get("description") == null) {
			initialAttributes.put("description", "Configuration "
					+ getName());
		}
		if (initialAttributes.size() > 0) {
			super.update(initialAttributes);
		}
	}

	void preDelete() throws UserMgmtException {
		InternalPrincipalService principalService = InternalPrincipalService.getInstance(); 

		// True if the clientele has at least one ixDomain principal.
		boolean domainsExist = (principalService.getAllInternal(getClientele(),
				"", "ixDomain").size() > 0);
		// True for a config at clientele level (empty domain) whose name differs from the
		// clientele name.
		boolean checkJumpContext = getDomain().equals("") && ! getName().equals(getClientele());
		boolean isSessionIdToken = getName().equals(SessionIdToken.class.getName());

		// Deletion is refused only when all three flags hold; in every other case it falls through
		// to the normal pre-delete checks.
		if (checkJumpContext && domainsExist) {
            if (isSessionIdToken) {
				throw new UserMgmtException("JSEC:02052", "This {0} config can not be deleted directly.", new Object[]{ "SSO-Context" });
			}
		}

		super.preDelete();
	}

	Map getAttributeDefinitions() throws UserMgmtException {
		// The schema is held in a static field, so it is loaded on the first call and shared by
		// all instances afterwards.
		if (attributeDefinitions == null) {
			attributeDefinitions = getInternalSchema("ixConfiguration");
		}
		return attributeDefinitions;
	}

	@Override
	void postChange() throws UserMgmtException {
		UserManagement.reset(getClientele());
		super.postChange();
	}

	@Override
	void postDelete() {
		UserManagement.reset(getClientele());
		super.postDelete();
	}
	public Attributes internalGetVisibleAttributes() {
		return getAttributes();
	}

	protected void set(Attributes newPrincipal) throws UserMgmtException {
		super.set(newPrincipal);
		// Removed after the superclass has copied the attributes, so a configuration never keeps
		// these two keys.
		myAttrs.remove("mail");
		myAttrs.remove("ixState");
	}
}
