package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.AccountDisabledException;
import ixos.sec.um.AccountLockedException;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.PasswordExpiredException;
import ixos.sec.um.PasswordReuseException;
import ixos.sec.um.PasswordWeaknessException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.monitoring.AccessObject;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.um.types.monitoring.Monitoring;
import ixos.sec.util.Constants;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.ConfigValues;
import ixos.sec.util.server.ExceptionArrayGenerator;
import ixos.sec.util.server.PWDChecker;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Class containing properties and logic specific for local users: login, password
 * and account rules. The policy values come from the clientele's settings, with
 * ConfigValues as defaults. Points in time (ixPwdExpires, _auto_unlock_time) are
 * stored in Constants.TIMEFORMAT (yyyyMMddHHmmss), GMT.
 */
public class UserType extends UMPrincipal {
	private static final Log.Context LC = new Log.Context();

	/**
	 * Shared by all users; loaded lazily on first use.
	 */
	private static Map attributeDefinitions = null;

	/**
	 * A stored password is "PBKDF2WithHmacSHA256:iterations:salt:hash", salt and hash
	 * in Base64 without padding.
	 */
	private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int HASH_ITERATIONS = 210000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * constructor for object when being reloaded,
	 * data is filled up via set method;
	 */
	UserType(Attributes myAttrs) throws UserMgmtException {
		super(myAttrs);
	}

	/**
	 * Notification that this object is about to be created: the account starts
	 * enabled without failed logins, in the clientele's default language; a given
	 * clear password is replaced by its hash and gets its expiry date.
	 */
	void preCreate() throws UserMgmtException {
		super.preCreate();

		Attributes attr = new BasicAttributes();
		if (getState() == null) {
			attr.put(Constants.ATTR_ACCOUNTSTATE, Constants.STATE_ACCOUNTENABLED);
		}
		attr.put(Constants.ATTR_FAILEDLOGINS, "0");
		if (getLocale() == null) {
			attr.put(Constants.ATTR_LOCALE, InternalPrincipalService.getInstance().getDefaultLocale(getClientele()));
		}
		String password = getValue(Constants.ATTR_PWD);
		if (password != null) {
			attr.put(Constants.ATTR_PWD, hash(password, newSalt(), HASH_ITERATIONS));
			attr.put(Constants.ATTR_PWDEXPIRATIONTIME, getNewPasswordExpiry());
		}
		update(attr);
	}

	/**
	 * Every user is a member of its clientele's Everyone group.
	 */
	void postCreate() throws UserMgmtException {
		super.postCreate();

		repository.getPrincipal(getClientele(), Constants.INTERNAL_DOMAIN, Constants.NAME_EVERYONE, Constants.TYPE_GROUP)
			.doAddMember(getIdAsString(), "MemberRT");
	}

	/**
	 * An admin who enables a locked account also clears its failed logins and
	 * its auto-unlock time.
	 */
	Attributes preChange(AccessInfo access, Attributes changeAttrs) throws UserMgmtException {
		Attributes changes = super.preChange(access, changeAttrs);
		Attribute state = changes.get(Constants.ATTR_ACCOUNTSTATE);
		if (state != null && state.contains(Constants.STATE_ACCOUNTENABLED)
				&& Constants.STATE_ACCOUNTLOCKED.equals(getState())) {
			unlock(changes);
		}
		return changes;
	}

	/**
	 * Logs this user in with the given password; a wrong password counts as a
	 * failed login.
	 */
	public void login(String password) throws UserMgmtException {
		//this method assumes a name for this instance
		if (getName() == null) {
			throw new UserMgmtException
				("JSEC:02007","incomplete user-information: " +
				 "organization, domain, name required", new Object[0]);
		}

		checkStateAndExpiration(true, true);

		if (!matches(password, getValue(Constants.ATTR_PWD))) {
			FailedLoginException failed = new FailedLoginException(new Object[]{getName(), getDomain()});
			postFailedLogin(failed, true);
			throw failed;
		}
		postLogin();
	}

	/**
	 * Refuses a disabled account, a locked one (unless its auto-unlock time has
	 * passed: then it is unlocked) and, if asked, an expired password.
	 */
	void checkStateAndExpiration(boolean checkPasswordExpiry, boolean lockingEnabled) throws UserMgmtException {
		if (Constants.STATE_ACCOUNTDISABLED.equals(getState())) {
			throw new AccountDisabledException(new Object[]{getName(), getDomain()});
		}
		if (lockingEnabled && Constants.STATE_ACCOUNTLOCKED.equals(getState())) {
			String unlockTime = getValue(Constants.ATTR_AUTOUNLOCK_TIME);
			if (unlockTime == null || !hasPassed(unlockTime)) {
				throw new AccountLockedException(new Object[]{getName(), getDomain()});
			}
			Attributes changes = new BasicAttributes(Constants.ATTR_ACCOUNTSTATE, Constants.STATE_ACCOUNTENABLED);
			unlock(changes);
			change(changes);
			LC.info("checkStateAndExpiration", "account of " + getUserString() + " unlocked automatically");
		}
		String expiry = getValue(Constants.ATTR_PWDEXPIRATIONTIME);
		if (checkPasswordExpiry && expiry != null && !"true".equals(getValue(Constants.ATTR_PWDNEVEREXPIRES))
				&& hasPassed(expiry)) {
			throw new PasswordExpiredException(new Object[]{getName(), expiry});
		}
	}

	/**
	 * After a successful login the failed logins start again from 0.
	 */
	void postLogin() throws UserMgmtException {
		if (getFailedLogins() != 0) {
			change(new BasicAttributes(Constants.ATTR_FAILEDLOGINS, "0"));
		}
		MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance(Monitoring.LOGIN_SUCCESS);
		if ( monitor.isInfoEnabled() )
			monitor.login( new ActorObject(getVisibleAttributes()), "<login succeeded>" );
	}

	/**
	 * Counts a failed login; with locking enabled, the account is locked once the
	 * count reaches MaxFailedLoginAttempts, until AutoUnlockPeriod seconds have passed
	 * (0: until an admin enables it).
	 */
	void postFailedLogin(Exception cause, boolean lockingEnabled) throws UserMgmtException {
		int failed = getFailedLogins() + 1;
		Attributes changes = new BasicAttributes(Constants.ATTR_FAILEDLOGINS, Integer.toString(failed));
		if (lockingEnabled && failed >= getPolicy(Constants.GLOBAL_MAXFAILEDLOGINS, ConfigValues.MAXFAILEDLOGINS)) {
			changes.put(Constants.ATTR_ACCOUNTSTATE, Constants.STATE_ACCOUNTLOCKED);
			int unlockPeriod = getPolicy(Constants.GLOBAL_AUTOUNLOCK_PERIOD, ConfigValues.AUTOUNLOCK_PERIOD);
			if (unlockPeriod > 0) {
				changes.put(Constants.ATTR_AUTOUNLOCK_TIME, timeIn(unlockPeriod));
			}
			LC.info("postFailedLogin", "account of " + getUserString() + " locked after " + failed + " failed logins");
		}
		change(changes);
		MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance(Monitoring.LOGIN_FAILED);
		if ( monitor.isInfoEnabled() )
			monitor.login( new ActorObject(getVisibleAttributes()), "<login failed: " + cause.getMessage() + ">" );
	}

	/**
	 * Changes the password, authorized by the old one. An expired password may be
	 * changed; the new one must be strong enough and none of the last
	 * PasswordHistoryLength passwords.
	 */
	public void changePassword(String oldPassword, String newPassword) throws UserMgmtException {
		checkStateAndExpiration(false, true);
		List<String> lastPasswords = getLastPasswords();
		if (lastPasswords.isEmpty() || !matches(oldPassword, lastPasswords.get(0))) {
			FailedLoginException failed = new FailedLoginException(new Object[]{getName(), getDomain()});
			postFailedLogin(failed, true);
			throw failed;
		}

		int minLength = getPolicy(Constants.GLOBAL_PWDMINLENGTH, ConfigValues.PWDMINLENGTH);
		int minSpecial = getPolicy(Constants.GLOBAL_PWDMINNUMSPECIAL, ConfigValues.PWDMINNUMSPECIAL);
		int minDigit = getPolicy(Constants.GLOBAL_PWDMINNUMDIGIT, ConfigValues.PWDMINNUMDIGITS);
		int minUpper = getPolicy(Constants.GLOBAL_PWDMINNUMUPPER, ConfigValues.PWDMINNUMUPPER);
		int minLower = getPolicy(Constants.GLOBAL_PWDMINNUMLOWER, ConfigValues.PWDMINNUMLOWER);
		if (!PWDChecker.hasRequiredStrength(newPassword, minLength, minSpecial, minDigit, minUpper, minLower)) {
			throw new PasswordWeaknessException(new Object[]{minLength, minSpecial, minUpper, minLower, minDigit});
		}

		int historyLength = getPolicy(Constants.GLOBAL_PWDHISTORYLENGTH, ConfigValues.PWDHISTORYLENGTH);
		for (String last : lastPasswords.subList(0, Math.min(historyLength, lastPasswords.size()))) {
			if (matches(newPassword, last)) {
				throw new PasswordReuseException(new Object[]{getName()});
			}
		}

		change(getPasswordChanges(newPassword, lastPasswords));
		MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance(Monitoring.MODIFY_CHANGE_PWD);
		if ( monitor.isInfoEnabled() )
			monitor.modify( new ActorObject(getVisibleAttributes()), "<password changed>" );
	}

	/**
	 * An admin sets a new password; this also unlocks a locked account.
	 */
	public void resetPassword(AccessInfo caller, String newPassword) throws UserMgmtException {
		rc.checkAdminRights(caller, getClientele(), "resetPassword", this);

		Attributes changes = getPasswordChanges(newPassword, getLastPasswords());
		if (Constants.STATE_ACCOUNTLOCKED.equals(getState())) {
			changes.put(Constants.ATTR_ACCOUNTSTATE, Constants.STATE_ACCOUNTENABLED);
			unlock(changes);
		}
		change(changes);
		MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance(Monitoring.ADMIN_RESETPWD);
		if ( monitor.isInfoEnabled() )
			monitor.admin( new ActorObject(caller), new AccessObject(getVisibleAttributes()) );
	}

	/**
	 * The enabled principals above this user whose ids count for its rights: its
	 * groups (nested), its positions and their departments, and the roles of all of them.
	 */
	public Collection getPrincipalsForAccessControl() throws UserMgmtException {
		Set<UMPrincipal> principals = new HashSet<UMPrincipal>(getInternalMemberships("PositionUserRT"));
		principals.add(this);
		principals = getFlattendMemberships(principals);
		for (UMPrincipal principal : new ArrayList<UMPrincipal>(principals)) {
			principals.addAll(principal.getInternalMemberships("RoleRT"));
		}
		principals.remove(this);
		return principals;
	}

	/**
	 * Provides the internal attribute/logic implementation type to the
	 * superclass for internal purposes
	 */
	Map getAttributeDefinitions() throws UserMgmtException {
		if (attributeDefinitions == null) {
			attributeDefinitions = getInternalSchema("ixUser");
		}
		return attributeDefinitions;
	}

	/**
	 * The changes that store a new password: its hash, the previous ones that the
	 * history keeps, its expiry date and no failed logins.
	 * @param lastPasswords the current hash first, then the history
	 */
	private Attributes getPasswordChanges(String newPassword, List<String> lastPasswords) throws UserMgmtException {
		Attributes changes = new BasicAttributes();
		changes.put(Constants.ATTR_PWD, hash(newPassword, newSalt(), HASH_ITERATIONS));
		int keep = Math.min(getPolicy(Constants.GLOBAL_PWDHISTORYLENGTH, ConfigValues.PWDHISTORYLENGTH) - 1, lastPasswords.size());
		if (keep > 0) {
			Attribute history = new BasicAttribute(Constants.ATTR_PWDHISTORY, true);
			for (String last : lastPasswords.subList(0, keep)) {
				history.add(last);
			}
			changes.put(history);
		}
		changes.put(Constants.ATTR_PWDEXPIRATIONTIME, getNewPasswordExpiry());
		changes.put(Constants.ATTR_FAILEDLOGINS, "0");
		return changes;
	}

	/**
	 * @return the hash of the current password (if any) followed by the older ones
	 */
	private List<String> getLastPasswords() {
		List<String> result = new ArrayList<String>();
		String current = getValue(Constants.ATTR_PWD);
		if (current != null) {
			result.add(current);
			PrincipalAttribute history = get(Constants.ATTR_PWDHISTORY);
			if (history != null) {
				for (Enumeration e = history.getAll(); e.hasMoreElements();) {
					result.add((String) e.nextElement());
				}
			}
		}
		return result;
	}

	/**
	 * Adds to the changes that no failed logins are left, and drops the auto-unlock time.
	 */
	private void unlock(Attributes changes) throws UserMgmtException {
		changes.put(Constants.ATTR_FAILEDLOGINS, "0");
		if (myAttrs.containsKey(Constants.ATTR_AUTOUNLOCK_TIME)) {
			removeAttribute(Constants.ATTR_AUTOUNLOCK_TIME);
		}
	}

	private int getFailedLogins() {
		String failed = getValue(Constants.ATTR_FAILEDLOGINS);
		return failed == null ? 0 : Integer.parseInt(failed);
	}

	/**
	 * @return the clientele's setting, or the default if it is not set
	 */
	private int getPolicy(String key, int defaultValue) throws UserMgmtException {
		PrincipalAttribute value = InternalPrincipalService.getInstance().getClienteleConfiguration(getClientele()).get(key);
		return value == null ? defaultValue : Integer.parseInt((String) value.get());
	}

	private String getNewPasswordExpiry() throws UserMgmtException {
		return timeIn(getPolicy(Constants.GLOBAL_PWDEXPIRATIONTIME, ConfigValues.PWDEXPIRATIONTIME) * 86400L);
	}

	private static String timeIn(long seconds) {
		return timeFormat().format(new Date(System.currentTimeMillis() + seconds * 1000));
	}

	private boolean hasPassed(String time) throws UserMgmtException {
		try {
			return !timeFormat().parse(time).after(new Date());
		} catch (ParseException e) {
			throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed("time", getUserString(), e));
		}
	}

	private static SimpleDateFormat timeFormat() {
		SimpleDateFormat format = new SimpleDateFormat(Constants.TIMEFORMAT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private String getValue(String key) {
		PrincipalAttribute attr = get(key);
		return attr == null ? null : (String) attr.get();
	}

	private static byte[] newSalt() {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return salt;
	}

	/**
	 * @return true if the password hashes to the stored value
	 */
	private boolean matches(String password, String stored) throws UserMgmtException {
		String[] parts = stored == null ? new String[0] : stored.split(":");
		if (parts.length != 4 || !HASH_ALGORITHM.equals(parts[0])) {
			return false;
		}
		String hash = hash(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
		return MessageDigest.isEqual(hash.getBytes(), stored.getBytes());
	}

	private String hash(String password, byte[] salt, int iterations) throws UserMgmtException {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			byte[] hash = SecretKeyFactory.getInstance(HASH_ALGORITHM).generateSecret(spec).getEncoded();
			Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
			return HASH_ALGORITHM + ":" + iterations + ":" + base64.encodeToString(salt) + ":" + base64.encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed("hash", getUserString(), e));
		}
	}
}//class
