/*
 * Keeps three fixed sets of attribute keys, filled once by the static initializer, and answers
 * lookups against them for code in this package. A key can sit in more than one set:
 * "_auto_unlock_time" is both admin-only and non-modifiable, and "ixDisplayName", "description"
 * and "ixState" are both admin-only and reserved. The getters return the sets themselves, not
 * copies, so any change a caller makes to them also changes every later check.
 */
package ixos.sec.um.types;

import java.util.HashSet;
import java.util.Set;

public class AttributeChecker {

    private static Set<String> adminOnlyModifiable = new HashSet<String>();
	/**
	 * Reserved keys, built in the static block. Only five of them are also non-modifiable;
	 * "ixDisplayName", "description", "mail" and "ixState" are reserved but not in that set.
	 */
	private static Set<String> reserved;
	/**
	 * Keys rejected for modification, including the internal id keys such as "_userId" and
	 * "_positionId".
	 */
	private static Set<String> nonModifiable;

	static {
        adminOnlyModifiable.add("invalidationPeriodMinutes");
        adminOnlyModifiable.add("_auto_unlock_time");
        adminOnlyModifiable.add("ixPwdExpires");
        adminOnlyModifiable.add("ixFailedLoginAttempts");
        adminOnlyModifiable.add("ixDisplayName");
        adminOnlyModifiable.add("description");
        adminOnlyModifiable.add("ixState");
        adminOnlyModifiable.add("SysAdmin");

		reserved = new HashSet<String>();
        reserved.add("_clientele");
        reserved.add("_domain");
        reserved.add("_name");
        reserved.add("ixUniqueIdentifier");
        reserved.add("objectClass");
        reserved.add("ixDisplayName");
        reserved.add("description");
        reserved.add("mail");
        reserved.add("ixState");

        nonModifiable = new HashSet<String>();
        nonModifiable.add("_password");
        nonModifiable.add("ixPwdHistory");
        nonModifiable.add("Extern");
        nonModifiable.add("_auto_unlock_time");
        nonModifiable.add("externalKeys");
        nonModifiable.add("enrichmentKeys");
        nonModifiable.add("ixAccountEnds");
        nonModifiable.add("ixAccountStarts");
        nonModifiable.add("_clientele");
        nonModifiable.add("_clienteleId");
        nonModifiable.add("_domain");
        nonModifiable.add("_name");
        nonModifiable.add("ixUniqueIdentifier");
        nonModifiable.add("objectClass");
        nonModifiable.add("department");
        nonModifiable.add("position");
        nonModifiable.add("_userId");
        nonModifiable.add("_departmentId");
        nonModifiable.add("_positionId");
    }

    /**
     * Exact, case-sensitive string lookup in the admin-only set.
     */
    static boolean isForAdminOnly(String key) {
        return adminOnlyModifiable.contains(key);
    }

    static Set<String> getAdminOnlyKeys() {
        return adminOnlyModifiable;
    }

    static Set<String> getNonModifiableKeys() {
		return nonModifiable;
	}

	static Set<String> getReservedKeys() {
		return reserved;
	}

	/**
	 * Exact, case-sensitive string lookup in the reserved set.
	 */
	static boolean isReservedKey(String key) {
		return reserved.contains(key); 
	}
}
