package ixos.sec.xnaming.modules;

/**
 * Property keys read by the LDAP naming module. Most are PREFIX plus a name, e.g.
 * KEY_USER_SEARCH_FILTER is "LDAPDirNamingModule.UserSearchFilter". Keys starting with
 * "java.naming." are the standard JNDI environment property names, and "javax.net.ssl.trustStore"
 * is the JSSE trust store system property. Those carry no prefix, and renaming them would stop the
 * library from seeing them. KEY_ATTRMAP_USER and KEY_ATTRMAP_GROUP end in a dot because a name is
 * appended to them. The "user" and "group" values are shared by both stored-at properties.
 */
public final class LDAPConfigConstants {
	/**
	 * Prefix to be used for all keys.
	 */
	static final String PREFIX = "LDAPDirNamingModule.";

	/*************************************************************************
	 * LDAP related properties
	 *************************************************************************/

	/**
	 * Filter for user searches: "(objectClass=inetOrgPerson)"
	 */
	public static final String KEY_USER_SEARCH_FILTER = PREFIX
			+ "UserSearchFilter";

	/**
	 * Flag indicating if memberships are managed via static groups or not.
	 * Allowed are "true", "yes", "1" or "false", "no", "0" values.
	 */
	public static final String KEY_USERS_DEFINED_BY_GROUPS = PREFIX
			+ "UsersDefinedByGroups";

	/**
	 * Flag to decide if only first level users should be cached
	 */
	public static final String KEY_USERS_FIRST_LEVEL_ONLY = PREFIX
			+ "UsersFirstLevelOnly";

	/**
	 * Flag to decide if only first level groups (those directly defined under
	 * baseDN_GRP) should be cached.
	 */
	public static final String KEY_GROUPS_FIRST_LEVEL_ONLY = PREFIX
			+ "GroupsFirstLevelOnly";

	/**
	 * Flag indicating if robust get should be used.
	 */
	public static final String KEY_USE_ROBUST_GET = PREFIX + "UseRobustGet";

	/**
	 * Name of attribute containing the users full name.
	 */
	public static final String KEY_USER_NAME_ATTR = PREFIX + "UserNameAttr";

	/**
	 * Name of the attribute which stores the users name to authenticate.
	 */
	public static final String KEY_USER_LOGIN_NAME_ATTR = PREFIX
			+ "UserLoginAttr";

	/**
	 * Unlike its neighbours this key has no PREFIX, so it is looked up as the bare name
	 * "LDAPLogin".
	 */
	public static final String KEY_LDAP_LOGIN = "LDAPLogin";

	/**
	 * Filter for group searches: "(objectClass=group)"
	 */
	public static final String KEY_GROUP_SEARCH_FILTER = PREFIX
			+ "GroupSearchFilter";

	/**
	 * Name of attribute containing the group name.
	 */
	public static final String KEY_GROUP_NAME_ATTR = PREFIX + "GroupNameAttr";

	/**
	 * Name of attribute to be used for group member query
	 */
	public static final String KEY_GROUP_MEMBER_QUERY_ATTR = PREFIX
			+ "GroupMemberQueryAttr";

	/**
	 * Value for query property for group names at user objects.
	 */
	public static final String VALUE_MEMBERSHIP_STORED_AT_USER = "user";

	/**
	 * Value for query property for group names at group objects.
	 */
	public static final String VALUE_MEMBERSHIP_STORED_AT_GROUP = "group";

	/**
	 * URL to LDAP server, e.g. ldap://localhost:4389
	 */
	public static final String KEY_PROVIDER_URL = "java.naming.provider.url";

	/**
	 * (Full Path +) Name of the key store to be used as trust store
	 */
	public static final String KEY_SSL_KEYSTORE = "javax.net.ssl.trustStore";

	/**
	 * Defines the base DN to be used for user searches.
	 */
	public static final String KEY_PROVIDER_BASE_DN = PREFIX + "BaseDN";

	/**
	 * Defines the base DN to be used for group searches.
	 */
	public static final String KEY_PROVIDER_BASE_DN_GRP = PREFIX
			+ "BaseDNGroups";

	/**
	 * Bind user name of the LDAP user to use
	 */
	public static final String KEY_SECURITY_PRINCIPAL = "java.naming.security.principal";

	/**
	 * Password to the bind user
	 */
	public static final String KEY_SECURITY_CREDENTIALS = "java.naming.security.credentials";

	/**
	 * Flag indicating if referrals should be followed
	 */
	public static final String KEY_FOLLOW_REFERRAL = "java.naming.referral";

	/**
	 * Flag indicating if paged search is used instead of old sizelimit based.
	 */
	public static final String KEY_DO_PAGING = PREFIX + "doPaging";

	/**
	 * Defines (maximum) number of elements per page if paged search is used.
	 */
	public static final String KEY_PAGING_SIZE = PREFIX + "pagingSize";

	/**
	 * Defines maximum number of values to be collected during search
	 * operations.
	 */
	public static final String KEY_COUNT_LIMIT = PREFIX + "countLimit";

	/**
	 * Comma separated list of attributes to be encoded using base64.
	 */
	public static final String KEY_ATTRS2ENCODE = PREFIX + "attrs2EncodeBase64";

	/**
	 * Flag to correct byte values.
	 */
	public static final String KEY_CORRECTBYTEVALUES = PREFIX + "correctByteValues";

	/**
	 * Key prefix to define users attribute mappings
	 */
	public static final String KEY_ATTRMAP_USER = PREFIX + "mapping.user.";

	/**
	 * Key prefix to define user groups attribute mappings
	 */
	public static final String KEY_ATTRMAP_GROUP = PREFIX + "mapping.group.";

	/**
	 * Attribute name of group to resolve user memberships.
	 */
	public static String KEY_GROUP_TO_USER_ATTR = PREFIX
			+ "GroupToUserAttr";

	/**
	 * Value indicating at which side of a group->user relation we query the
	 * information.
	 */
	public static String KEY_GROUP_TO_USER_STORED_AT = PREFIX
			+ "GroupToUserStoredAt";

	/**
	 * Value for {@link #KEY_GROUP_TO_USER_STORED_AT} property. Query stored at
	 * user objects.
	 */
	public static String VALUE_GROUP_TO_USER_STORED_AT_USER = "user";

	/**
	 * Value for {@link #KEY_GROUP_TO_USER_STORED_AT} property. Query stored at
	 * group objects.
	 */
	public static String VALUE_GROUP_TO_USER_STORED_AT_GROUP = "group";

	/**
	 * Dummy DN key to access dn values in attribute list from xml file 
	 */
	public static final String KEY_MAPPING_DN = "$DN$";
}
