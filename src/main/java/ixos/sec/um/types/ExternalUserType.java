package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.PrincipalAttribute;

import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Class containing properties and logic specific for
 * external/imported users.
 *
 */
public class ExternalUserType extends UserType {
	/**
	 * Log context shared by all external users.
	 */
	private static final long serialVersionUID = 1L;
	private static final Log.Context LC = new Log.Context();

	/**
	 * Bound to this instance in the constructor; all external logic is delegated to it.
	 */
	private ExternalPrincipalHelper fExternalHelper = null;

	/**
	 * constructor for object when being reloaded,
	 * data is filled up via set method;
	 */
	ExternalUserType(Attributes myAttrs) throws UserMgmtException {
		super(myAttrs);
		fExternalHelper = new ExternalPrincipalHelper(this);
	}

	/**
	 * Notification that this object is about to be created. Actions specific
	 * for external users began here.
	 */
	void preCreate() throws UserMgmtException {
		try {
			super.preCreate();
		}
		catch (UserMgmtException nv) {

			// A name error from the superclass, JSEC:02046, is reported as JSEC:02047 for external
			// objects; any other error is rethrown unchanged.
			if (nv.getKey().equals("JSEC:02046")) {

				throw new UserMgmtException(
					"JSEC:02047",
					"The name of the external object contains illegal characters: {0}",
					nv.getParameters());
			}
			else throw nv;
		}

		// Runs after the superclass checks; it fails if the external object does not exist.
		fExternalHelper.preCreate();

		Attributes attr = new BasicAttributes();
		attr.put("ixState", "enabled");
		//flag this object as being a external object
		attr.put("Extern", "1");

		// Local password attributes are dropped after the update, even if the caller supplied
		// them.
		update(attr);

		//illegal to create local-pw and pw-exp-date for external users
		getMyAttrs().remove("_password");
		getMyAttrs().remove("ixPwdExpires");
	}

	/**
	 * Called after an object has been created and its attributes have been set
	 * within the repository. Some types should synchronize their memberships with
	 * (external) holo-principals in respective external systems.
	 */
	void postCreate() throws UserMgmtException {
		super.postCreate();

		// Memberships are synced only after the superclass has stored the object.
		synchronizeExternalMemberships();
	}

	/**
	 * checks that no externally synched attribute is modified,
	 * then delegates to the superclass
	 *
	 * @throws UserMgmtException if trying to modify external attrs
	 */
	Attributes preChange(AccessInfo access, Attributes changeAttrs)
												throws NoPermissionException, UserMgmtException {

		// The external-attribute check runs before the superclass's own preChange.
		changeAttrs = fExternalHelper.preChange(changeAttrs);

		return super.preChange(access, changeAttrs);
	}

	/**
	 * Method used for login, tries to authenticate the user against
	 * an external resource.
	 *
	 * The stored password is ignored, both the name and the password
	 * are passed to an external source that checks if the user is allowed
	 * to login; this logic is currently kept within the
	 * NamingService/Repository
	 *
	 * @param pw ... passed to external source
	 * @throws FailedLoginException when password does not match, user is
	 *      orphaned, or user externally deleted
	 * @throws UserMgmtException with another calling Error
	 */
	public void login(String pw)
		throws FailedLoginException, UserMgmtException {

		//this method assumes a name for this instance
		if (getName() == null) {
			throw new UserMgmtException
				("JSEC:02007","incomplete user-information: " +
				 "organization, domain, name required", new Object[0]);
		}

		//check if account-locking on imported users is enabled
		boolean accountLockEnabled = isLockingEnabledForExternals();

		// An orphaned user raises a NamingException so that it takes the same failed-login path
		// below as a wrong password.
		try {
			//throw exception when user is orphaned, this prevents login
			Attribute orphanedAttr = myAttrs.get("isOrphaned");

			if (orphanedAttr != null) {
				if (orphanedAttr.get().equals(Boolean.TRUE.toString())) {
					throw new NamingException("User " + getName() + " is orphaned");
				}
			}

			//check for <state> and ixLocked
			checkStateAndExpiration(false, accountLockEnabled);

			BasicAttributes loginAttrs = new BasicAttributes();
			loginAttrs.put("_name", getName());
			loginAttrs.put("_password", pw);

			// The stored password is never checked; only the external context decides.
			fExternalHelper.getExternalContext().authenticateUser(loginAttrs);

			postLogin();
		}
		catch (NamingException nx) {
			// Errors while recording the failed login are logged, so the caller always receives a
			// FailedLoginException.
			try {
				postFailedLogin(nx, accountLockEnabled);
			}
			catch (Exception ex) {

				LC.error("login", "Error after failed login", ex);
			}

			throw new FailedLoginException(new Object[]{getName(),getDomain()}, nx);
		}
	}

	/**
	 * External users are not allowed to change their password.
	 */
	public void changePassword(String pw, String newPassword)
		throws UserMgmtException {

		throw new UserMgmtException("JSEC:02040", "password can not be changed for external domain {0}",
									new Object[]{getDomain()});
	}

	/**
	 * get all attrKeys that the given AccessInfo has write-access for
	 *
	 * @param access the AccessInfo to test
	 * @return Collection containing attrKeys that the given AccessInfo
	 *         has write-access for
	 * @throws UserMgmtException in case of construction error
	 */
	public Collection<String> getModifiableAttributeKeys(AccessInfo access)
		throws UserMgmtException {

		Collection modifyKeys = super.getModifiableAttributeKeys(access);
		// Externally synched attributes are never writable, whatever the access rights.
		modifyKeys.removeAll(fExternalHelper.getStoredExternalAttrKeys());

		return modifyKeys;
	}

	protected void synchronizeExternalAttrs() throws UserMgmtException {
		fExternalHelper.synchronizeExternalAttrs();
	}

	protected void synchronizeExternalMemberships() throws UserMgmtException {
		fExternalHelper.synchronizeExternalMemberships();
	}

	/**
	 * Account locking for imported accounts is enabled in the organization's config.
	 *
	 * @return boolean, indicating if support is enabled
	 * @throws UserMgmtException
	 */
	private boolean isLockingEnabledForExternals()
		throws UserMgmtException {
		//get the configured support flag
		String accountLockEnabled = "false";

		// Locking is enabled only for the exact value "true"; a missing or null setting means
		// false.
		PrincipalAttribute config =
			InternalPrincipalService.getInstance().
				getClienteleConfiguration(this.getClientele()).get("AccountLockingForImported");
		if (config != null) {
			accountLockEnabled = (String)config.get();
			if (accountLockEnabled == null) {

				LC.info("isLockingEnabledForExternals","AccountLockingForImported is not configured for " +
					"organization " + getClientele() + "??");
			}
		}

		return "true".equals(accountLockEnabled);
	}
}//class
