package ixos.sec.xnaming.modules;

import ixos.base.config.ConfigException;
import ixos.base.config.ConfigStoreManager;
import ixos.base.log4j.Log;
import ixos.sec.crypto.util.ASN1Utils;
import ixos.sec.crypto.util.EncrypterDecrypter;
import ixos.sec.util.server.XMLCleaner;
import ixos.sec.xnaming.spi.NamingModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * NamingModule retrieving users, groups and memberships from an LDAP
 * directory.
 */
public class LDAPDirNamingModule2 implements NamingModule {
	/**
	 * standard log4j context
	 */
	private static final Log.Context LC = new Log.Context(LDAPDirNamingModule2.class.getName());

	/** base context of the users */
	private DirContext fUserCtx = null;
	/** base context of the groups, the user context if no separate group base DN is set */
	private DirContext fGroupCtx = null;
	/**
	 * shared root context, used for looking up the user and group contexts
	 * and for the environment on authentication
	 */
	protected DirContext fRootCtx = null;

	protected String fDomain = null;
	/** environment for the LDAP root context */
	protected Hashtable<String, String> fEnv = null;

	/**
	 * true if paged queries are to be run against the LDAP server and if the
	 * server supports paging
	 */
	private boolean fDoPaging = false;
	private SearchControls fSubtreeSearch4Users;
	private SearchControls fSubtreeSearch4Groups;
	private SearchControls fSubtreeSearchWithObjects4Users;
	private SearchControls fSubtreeSearchWithObjects4Groups;

	/** default number of items to query at once (paged) */
	private static final int PAGESIZEDEFAULT = 500;
	/** maximum number of items to query at once (paged) */
	private int fPageSize = PAGESIZEDEFAULT;

	/** cached for byte[] identification */
	private static Class byteArrayClass;
	/**
	 * UMS attribute ids taken from attrs2EncodeBase64.
	 */
	private HashSet<String> fAttrs2Encode = new HashSet<String>(50);
	private boolean fDoByteCorrection = false;

	/** maps ums-attributes to ldap attributes or possibly other constants */
	private HashMap<String, String> fUserAttrNameMap = new HashMap<String, String>(10);
	private HashMap<String, String> fGroupAttrNameMap = new HashMap<String, String>(10);

	/** relative name used for searches on the base contexts */
	private static final String CTXTNAME = "";

	/** search filter for all groups, is updated reading the configuration */
	private String fAllGroupsFilter;
	/** search filter for all users, read from config as well */
	private String fAllUsersFilter;
	private String fGroupMemberFilter;
	private String fUserMembershipFilter;
	private String fUserAttrsFilter;
	private String fGroupAttrsFilter;

	/** pre-created attributes, which are added to every returned entry */
	private Attribute fDomainAttr;
	protected String fUserNameKey;
	private String fGroupNameKey;
	private Attribute fUserTypeAttr;
	private Attribute fGroupTypeAttr;

	/** true if the membership is stored at the users node */
	protected boolean fStoredAtUser;
	/** key of the attribute for getting the membership information */
	protected String fMembershipAttrKey;

	/**
	 * true if groups are stored below their own base DN, which gets its own
	 * context.
	 */
	private boolean fUseSeparateGroupCtxt;

	/**
	 * Both are normalized. fGroupBaseDN equals fUserBaseDN when no separate group base is
	 * configured.
	 */
	protected String fUserBaseDN;
	protected String fGroupBaseDN;

	/**
	 * Optional: If present then login data has to be retrieved from the
	 * attribute specified by fLoginAttrKey
	 */
	protected String fLoginAttrKey = null;

	/** just a 'cache' for only once constructing the attributes to retrieve */
	private String[] fUserAttrNames2Retrieve = null;
	private String[] fGroupAttrNames2Retrieve = null;

	/**
	 * flag indicating if LDAP-objects are searched by their DN, if retrieving
	 * them by their explicit DN fails.
	 */
	private boolean fUseRobustGet = false;

	/**
	 * Values for the forGroups/forGrp parameters: true means group.
	 */
	static final boolean SEARCH4GROUP = true;
	static final boolean SEARCH4USER = false;

	/**
	 * Returns a default configuration for this module.
	 * 
	 * @return Attributes with the configuration keys and their default values.
	 */
	public static Attributes getInitialConfig() {
		// These keys are the ones initialize reads. Principal and credentials must be supplied
		// encrypted, because initialize decrypts them.
		Attributes attrs = new BasicAttributes();
		attrs.put("java.naming.provider.url", "ldap://adServerName:389");
		attrs.put("LDAPDirNamingModule.BaseDN", "baseDN");
		attrs.put("java.naming.security.principal", "principal");
		attrs.put("java.naming.security.credentials", "password");
		attrs.put("java.naming.referral", "ignore");
		attrs.put("LDAPDirNamingModule.doPaging", "true");
		attrs.put("LDAPDirNamingModule.pagingSize", "500");
		attrs.put("LDAPDirNamingModule.countLimit", "1000000");
		attrs.put("LDAPDirNamingModule.UserNameAttr", "sAMAccountName");
		attrs.put("LDAPDirNamingModule.UserLoginAttr", "userPrincipalName");
		attrs.put("LDAPDirNamingModule.UserSearchFilter", "(&(objectClass=user)(sAMAccountType=805306368))");
		attrs.put("LDAPDirNamingModule.GroupNameAttr", "sAMAccountName");
		attrs.put("LDAPDirNamingModule.GroupSearchFilter", "(&(objectClass=group)(sAMAccountType=268435456))");
		attrs.put(LDAPConfigConstants.KEY_GROUP_TO_USER_STORED_AT, "group");
		attrs.put(LDAPConfigConstants.KEY_GROUP_TO_USER_ATTR, "member");
		attrs.put("LDAPDirNamingModule.mapping.user.description", "description");
		attrs.put("LDAPDirNamingModule.mapping.user.ixDisplayName", "name");
		attrs.put("LDAPDirNamingModule.mapping.user.mail", "mail");
		attrs.put("LDAPDirNamingModule.mapping.group.description", "description");
		attrs.put("LDAPDirNamingModule.mapping.group.ixDisplayName", "name");
		attrs.put("LDAPDirNamingModule.correctByteValues", "true");
		return attrs;
	}

	/**
	 * Initialize the NamingModule. This method must be called before any other.
	 * For ldaps connections with a configured trust store, the trust store
	 * location is taken relative to the parameter IXOS_SRV_CONFIG in the
	 * RootSection of the ConfigStoreManager's config store.
	 * 
	 * @param domain
	 *            Name of the domain, used to prefix the entities being
	 *            retrieved
	 * @param config
	 *            List of configuration attributes
	 * @throws NamingException
	 *             Problems on initializing the module.
	 */
	public void initialize(String domain, Map config) throws NamingException {
		/* cache for byte[] identification */
		try {
			// "[B" is the JVM name of byte[]. It is used for exact class comparisons in
			// cleanRetrievedAttrs and encodeThis.
			byteArrayClass = Class.forName("[B");
		} catch (ClassNotFoundException e) {
			// do nothing
		}

		// initialize internals values and attributes
		fDomain = domain;
		fDomainAttr = new BasicAttribute("_domain", domain);
		fUserTypeAttr = new BasicAttribute("objectClass", "ixUser");
		fGroupTypeAttr = new BasicAttribute("objectClass", "ixGroup");
		// initialization
		fEnv = new Hashtable<String, String>();
		fEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		checkAndCopyConfigKey(config, Context.PROVIDER_URL);
		checkAndCopyConfigKey(config, Context.SECURITY_PRINCIPAL);
		checkAndCopyConfigKey(config, Context.SECURITY_CREDENTIALS);
		checkConfigKey(config, "LDAPDirNamingModule.BaseDN");

		String url = fEnv.get(Context.PROVIDER_URL);
		LC.info("initialize", "provider url(s): " + url);
		String lowerUrl = url.toLowerCase();
		// This is a substring check, so a single ldaps URL among several provider URLs is enough
		// to require the trust store.
		if (lowerUrl.contains("ldaps://")) {
			if (config.containsKey("javax.net.ssl.trustStore")) {
				String configDir = "";
				try {
					configDir = ConfigStoreManager.getConfigStore().getRootSection().getProperty("IXOS_SRV_CONFIG", "");
					LC.debug("initialize", "config dir: " + configDir);
				} catch (ConfigException e1) {
					LC.error("initialize", "could not retrieve config-root", e1);
				}
				// The paths are joined without a separator. Config dir "/opt/cfg/" and trustStore
				// "ts.jks" give "/opt/cfg/ts.jks", but "/opt/cfg" would give "/opt/cfgts.jks". If
				// the config root cannot be read, the configured path is used as given.
				String keystoreLoc = configDir + (String) config.get("javax.net.ssl.trustStore");
				LC.info("initialize", "ssl keystore location: " + keystoreLoc);
				// This system property is JVM-wide and applies to every SSL connection of the
				// process. Opening the file only proves it is readable; if it cannot be opened,
				// initialization stops.
				System.setProperty("javax.net.ssl.trustStore", keystoreLoc);
				try {
					final FileInputStream trustStore = new FileInputStream(keystoreLoc);
					LC.info("initialize", "ssl keystore could be opened at location: " + keystoreLoc);
					trustStore.close();
				} catch (IOException ioe) {
					throw new NamingException(ioe.getMessage() + " when accessing " + keystoreLoc);
				}
			} else {
				LC.warn("initialize", "no ssl keystore location configured!?");
			}
		}
		if (config.containsKey(Context.SECURITY_AUTHENTICATION)) {
			String authStr = (String) config.get(Context.SECURITY_AUTHENTICATION);
			fEnv.put(Context.SECURITY_AUTHENTICATION, authStr);
			LC.info("initialize", "authentication mechanism: " + authStr);
		}
		fUserBaseDN = (String) config.get("LDAPDirNamingModule.BaseDN");
		if (fUserBaseDN != null && fUserBaseDN.length() > 0) {
			fUserBaseDN = LDAPUtil.normalize(fUserBaseDN);
		}
		LC.info("initialize", "baseDN: " + fUserBaseDN);
		// separate group context only if a group basedn key is present
		if (config.containsKey("LDAPDirNamingModule.BaseDNGroups")) {
			fGroupBaseDN = (String) config.get("LDAPDirNamingModule.BaseDNGroups");
			if (fGroupBaseDN != null && fGroupBaseDN.length() > 0) {
				fGroupBaseDN = LDAPUtil.normalize(fGroupBaseDN);
				// Only a non-empty value turns on the separate context. An empty value leaves
				// groups under the user base.
				fUseSeparateGroupCtxt = true;
				LC.info("initialize", "separate baseDN for groups configured: " + fGroupBaseDN);
			} else {
				LC.warn("initialize", "optional separate baseDN for groups is set without a value!");
			}
		}

		String referrals = (String) config.get(Context.REFERRAL);
		if (referrals != null) {
			LC.info("initialize", "referrals: " + referrals);
			fEnv.put(Context.REFERRAL, referrals);
		}

		/*
		 * The values of java.naming.security.principal and
		 * java.naming.security.credentials are passed encrypted
		 */
		LC.info("initialize", "expecting encrypted username/password");
		// Principal and credentials must be configured encrypted. They were copied unchanged into
		// fEnv above and are replaced here by their decrypted values.
		Object data = fEnv.get(Context.SECURITY_PRINCIPAL);
		if (data != null) {
			data = EncrypterDecrypter.decrypt((String) data);
			fEnv.put(Context.SECURITY_PRINCIPAL, (String) data);
			LC.info("initialize", "found and decrypted attribute java.naming.security.principal");
		}

		data = fEnv.get(Context.SECURITY_CREDENTIALS);
		if (data != null) {
			data = EncrypterDecrypter.decrypt((String) data);
			fEnv.put(Context.SECURITY_CREDENTIALS, (String) data);
			LC.info("initialize", "found and decrypted attribute java.naming.security.credentials");
		}

		/*
		 * These attributes are going to be converted to Base64 to save problems
		 * with corrupt values
		 */
		if (config.containsKey("LDAPDirNamingModule.attrs2EncodeBase64")) {
			String s = (String) config.get("LDAPDirNamingModule.attrs2EncodeBase64");
			// Both space and comma separate ids, so "a, b c" yields a, b and c.
			StringTokenizer tok = new StringTokenizer(s, " ,");
			while (tok.hasMoreTokens()) {
				String name = tok.nextToken();
				fAttrs2Encode.add(name);
				LC.info("initialize", "Storing UMS attribute id \"" + name + "\" for base64-encoding");
			}
		}

		Object obj = config.get("LDAPDirNamingModule.correctByteValues");
		/*
		 * only if not null and if containing a value other than false, activate,
		 * this means that if LDAPDirNamingModule.correctByteValues is
		 * uncommented it should have a value
		 */
		if (obj != null && !((String) obj).equals("false")) {
			fDoByteCorrection = true;
			LC.info("initialize", "Correction of bad byte values activated");
		}

		/* If present we have to get the login data from this attribute */
		if (config.containsKey("LDAPDirNamingModule.UserLoginAttr")) {
			fLoginAttrKey = (String) config.get("LDAPDirNamingModule.UserLoginAttr");
			// An empty login attribute falls back to binding with the user's DN.
			if (fLoginAttrKey.length() == 0) {
				fLoginAttrKey = null;
				LC.warn("initialize", "configuration for user login name is set without a value!");
			} else {
				LC.info("initialize", "Using value from attribute \"" + fLoginAttrKey + "\" as the users login");
			}
		}

		/*
		 * define where the membership is stored (at the user or at the group)
		 */
		checkConfigKey(config, LDAPConfigConstants.KEY_GROUP_TO_USER_STORED_AT);
		checkConfigKey(config, LDAPConfigConstants.KEY_GROUP_TO_USER_ATTR);
		String mode = (String) config.get(LDAPConfigConstants.KEY_GROUP_TO_USER_STORED_AT);
		// The mode is compared ignoring case; any other value stops initialization.
		if (!"user".equalsIgnoreCase(mode) && !"group".equalsIgnoreCase(mode)) {
			throw new NamingException("membership storage location is invalid: " + mode
					+ ", must be \"user\" or \"group\"");
		}
		fStoredAtUser = "user".equalsIgnoreCase(mode);
		fMembershipAttrKey = (String) config.get(LDAPConfigConstants.KEY_GROUP_TO_USER_ATTR);

		checkConfigKey(config, "LDAPDirNamingModule.UserNameAttr");
		fUserNameKey = (String) config.get("LDAPDirNamingModule.UserNameAttr");

		checkConfigKey(config, "LDAPDirNamingModule.GroupNameAttr");
		fGroupNameKey = (String) config.get("LDAPDirNamingModule.GroupNameAttr");

		/* using the robust (GET+SEARCH) retrieval of objects by DN */
		String prop = (String) config.get("LDAPDirNamingModule.UseRobustGet");
		if (prop != null && prop.equalsIgnoreCase("true")) {
			fUseRobustGet = true;
			LC.info("initialize", "using robust getAttributes()");
		}

		/* determine attribute mapping: */
		configureAttrMapping(config);

		/** check if paging is supposed to be used. Boolean parse-safe! */
		String usePaging = (String) config.get("LDAPDirNamingModule.doPaging");
		// Only the exact lower-case "true" enables paging. A non-numeric page size keeps the
		// current value (500 unless changed), and a value below 1 is reset to 500.
		if (usePaging != null && usePaging.equals(Boolean.TRUE.toString())) {
			LC.info("initialize", "paging ENABLED by Key: LDAPDirNamingModule.doPaging");
			fDoPaging = true;
			// check if the pageSize is defined
			String newPageSize = (String) config.get("LDAPDirNamingModule.pagingSize");
			try {
				if (newPageSize != null) {
					fPageSize = Integer.parseInt(newPageSize);
				}
			} catch (NumberFormatException e) {
				LC.error("initialize", newPageSize + "is not a valid integer value for the pageSize ", e);
			}
			if (fPageSize < 1) {
				LC.warn("initialize", "configured pageSize of " + fPageSize + " is not valid.");
				fPageSize = PAGESIZEDEFAULT;
			}
			LC.info("initialize", "using pageSize of " + fPageSize);
		}

		int sscope = SearchControls.SUBTREE_SCOPE;
		String searchOneLevelOnly = (String) config.get("LDAPDirNamingModule.UsersFirstLevelOnly");
		// Only the exact value "true" switches to one-level scope; anything else keeps subtree
		// scope.
		if ("true".equals(searchOneLevelOnly)) {
			sscope = SearchControls.ONELEVEL_SCOPE;
			LC.info("initialize", "only searching first level for users");
		}

		int gsscope = SearchControls.SUBTREE_SCOPE;
		searchOneLevelOnly = (String) config.get("LDAPDirNamingModule.GroupsFirstLevelOnly");
		if ("true".equals(searchOneLevelOnly)) {
			gsscope = SearchControls.ONELEVEL_SCOPE;
			LC.info("initialize", "only searching first level for groups");
		}

		/*
		 * create the search constraints for users and groups
		 */
		long cntLimit = 1000000;
		if (config.containsKey("LDAPDirNamingModule.countLimit")) {
			final String countLimit = (String) config.get("LDAPDirNamingModule.countLimit");
			// A non-numeric value throws NumberFormatException out of initialize. In
			// SearchControls a limit of 0 means no limit.
			cntLimit = Long.parseLong(countLimit);
		}
		LC.info("initialize", "count limit value for non-paged search: " + cntLimit);
		fSubtreeSearch4Users = new SearchControls();
		LC.info("initialize", "Search TimeLimit: " + fSubtreeSearch4Users.getTimeLimit());
		fSubtreeSearch4Users.setSearchScope(sscope);
		fSubtreeSearch4Users.setCountLimit(cntLimit);
		// The attribute lists were built by configureAttrMapping above, and that call must stay
		// before these controls are created. A null list would make every search return all
		// attributes.
		fSubtreeSearch4Users.setReturningAttributes(fUserAttrNames2Retrieve);

		fSubtreeSearch4Groups = new SearchControls();
		fSubtreeSearch4Groups.setSearchScope(gsscope);
		fSubtreeSearch4Groups.setCountLimit(cntLimit);
		fSubtreeSearch4Groups.setReturningAttributes(fGroupAttrNames2Retrieve);

		fSubtreeSearchWithObjects4Users = new SearchControls();
		fSubtreeSearchWithObjects4Users.setSearchScope(sscope);
		fSubtreeSearchWithObjects4Users.setReturningObjFlag(true);
		fSubtreeSearchWithObjects4Users.setCountLimit(cntLimit);
		fSubtreeSearchWithObjects4Users.setReturningAttributes(fUserAttrNames2Retrieve);

		fSubtreeSearchWithObjects4Groups = new SearchControls();
		fSubtreeSearchWithObjects4Groups.setSearchScope(gsscope);
		fSubtreeSearchWithObjects4Groups.setReturningObjFlag(true);
		fSubtreeSearchWithObjects4Groups.setCountLimit(cntLimit);
		fSubtreeSearchWithObjects4Groups.setReturningAttributes(fGroupAttrNames2Retrieve);

		checkConfigKey(config, "LDAPDirNamingModule.UserSearchFilter");
		checkConfigKey(config, "LDAPDirNamingModule.GroupSearchFilter");

		fAllUsersFilter = (String) config.get("LDAPDirNamingModule.UserSearchFilter");
		fAllGroupsFilter = (String) config.get("LDAPDirNamingModule.GroupSearchFilter");
		// Each filter is a prefix: callers append an escaped value and "))" to complete it.
		fUserMembershipFilter = LDAPUtil.addLDAPQuerySpecialization(fAllUsersFilter, fMembershipAttrKey);
		fGroupMemberFilter = LDAPUtil.addLDAPQuerySpecialization(fAllGroupsFilter, fMembershipAttrKey);
		fUserAttrsFilter = LDAPUtil.addLDAPQuerySpecialization(fAllUsersFilter, fUserNameKey);
		fGroupAttrsFilter = LDAPUtil.addLDAPQuerySpecialization(fAllGroupsFilter, fGroupNameKey);

		LC.info("initialize", "User Search Filter: " + fAllUsersFilter);
		LC.info("initialize", "Group Search Filter: " + fAllGroupsFilter);
		LC.info("initialize", "Membership Stored At: " + mode);
		LC.info("initialize", "Membership Attribute: " + fMembershipAttrKey);
		if (fStoredAtUser) {
			LC.info("initialize", "User-membership Filter: " + fUserMembershipFilter);
		} else {
			LC.info("initialize", "Group-member Filter: " + fGroupMemberFilter);
		}
		LC.info("initialize", "User Attributes Filter: " + fUserAttrsFilter);
		LC.info("initialize", "Group Attributes Filter: " + fGroupAttrsFilter);
		Iterator<String> attrnames = fUserAttrNameMap.keySet().iterator();
		while (attrnames.hasNext()) {
			String ums = attrnames.next();
			LC.info("initialize", "user attr-mapping: " + ums + "=>" + fUserAttrNameMap.get(ums));
		}
		attrnames = fGroupAttrNameMap.keySet().iterator();
		while (attrnames.hasNext()) {
			String ums = attrnames.next();
			LC.info("initialize", "group attr-mapping: " + ums + "=>" + fGroupAttrNameMap.get(ums));
		}

		LC.debug("initialize", "LDAP environment keys: " + fEnv.keySet());

		/*
		 * now get the basecontext for the users and groups
		 */
		reConnect();
	}

	/**
	 * Create/Reconnect the different JNDI (LDAP) contexts used for searching.
	 * 
	 * @throws NamingException
	 *             indicates problems creating the different available search
	 *             contexts.
	 */
	protected void reConnect() throws NamingException {
		if (fRootCtx != null) {
			fRootCtx.close();
		}
		if (fUserCtx != null) {
			fUserCtx.close();
		}
		// Without a separate group base, fGroupCtx is the same object as fUserCtx, which was
		// already closed above.
		if (fUseSeparateGroupCtxt && fGroupCtx != null) {
			fGroupCtx.close();
		}
		fRootCtx = new InitialDirContext(fEnv);
		// A base DN that cannot be looked up makes the exception propagate out of initialize.
		Name name = fRootCtx.getNameParser(CTXTNAME).parse(fUserBaseDN);
		fUserCtx = (DirContext) fRootCtx.lookup(name);
		if (fUseSeparateGroupCtxt) {
			Name name2 = fRootCtx.getNameParser(CTXTNAME).parse(fGroupBaseDN);
			fGroupCtx = (DirContext) fRootCtx.lookup(name2);
		} else {
			// Group lookups then share the user context and its lock, and group DNs are resolved
			// against the user base.
			fGroupCtx = fUserCtx;
			fGroupBaseDN = fUserBaseDN;
		}
	}

	/**
	 * Method takes a key-/attribute-name from the key-values, which should
	 * refer to a nonempty string. If it is missing (or an empty string), a
	 * NamingException is thrown. Otherwise it gets copied to the environment
	 * by using the same key as in the keyvalue-pair.
	 * 
	 * @param keyvalue
	 * @param keyAndCopiedAttributekey
	 * @throws NamingException
	 */
	private void checkAndCopyConfigKey(Map keyvalue, String keyAndCopiedAttributekey) throws NamingException {
		checkConfigKey(keyvalue, keyAndCopiedAttributekey);
		fEnv.put(keyAndCopiedAttributekey, (String) keyvalue.get(keyAndCopiedAttributekey));
	}

	/**
	 * Method taking a key-/attribute-name from the key-values, which should
	 * refer to a nonempty string. If it is missing (or an empty string), a
	 * NamingException is thrown.
	 * 
	 * @param keyvalue
	 * @param keyAndCopiedAttributekey
	 * @throws NamingException
	 */
	private void checkConfigKey(Map keyvalue, String keyAndCopiedAttributekey) throws NamingException {
		Object obj = keyvalue.get(keyAndCopiedAttributekey);
		if (obj == null || ((String) obj).length() == 0) {
			throw new NamingException("CONFIG PARAMETER " + keyAndCopiedAttributekey + " IS NOT SET CORRECTLY!");
		}
	}

	/**
	 * Methods authenticates the user against the LDAP implementation and
	 * retrieves the user's attributes. If this implementation could not
	 * authenticate the user, it will throw a NamingException.
	 * 
	 * @param attrs
	 *            a list of Attributes which contain at least a username (_name)
	 *            and a password (_password) attribute.
	 * @return a List of Attributes, which represent the extracted user
	 *         information.
	 * @throws NamingException
	 *             if the user could not be authenticated.
	 */
	public Attributes authenticateUser(Attributes attrs) throws NamingException {
		String username = (String) attrs.get("_name").get();
		String password = (String) attrs.get("_password").get();
		// An LDAP simple bind with an empty password is an unauthenticated bind, which servers can
		// accept. Rejecting it here keeps an empty password from authenticating anyone.
		if (password.length() == 0) {
			throw new NamingException("Password with size 0 detected");
		}
		Attributes attributeSet = null;
		int count = 1;
		boolean doit = true;
		// count starts at 1 and the loop runs while count < 3, so there are at most two attempts.
		// The first CommunicationException reconnects and retries; the second is rethrown. A
		// NoInitialContextException retries once without reconnecting.
		do {
			// Use the environment of the shared ldap connection
			Hashtable ht = (Hashtable) fRootCtx.getEnvironment().clone();
			ht.put(Context.SECURITY_CREDENTIALS, password);

			try {
				if (fLoginAttrKey == null) { // Bind with the user's DN
					final String dn = getUserDN(username);
					ht.put(Context.SECURITY_PRINCIPAL, dn);
					if (LC.debugOn()) {
						LC.debug("authenticateUser", "ldap-authentication for " + username + " with dn=" + dn + "... ");
					}
				} else { // Bind with the login taken from the login attribute
					attributeSet = getUserAttributes(username);
					// "LDAPLogin" is the UMS id that configureAttrMapping maps to fLoginAttrKey.
					final Attribute loginAttribute = attributeSet.get("LDAPLogin");
					if (loginAttribute == null) {
						throw new NamingException("Could not find attribute " + fLoginAttrKey + " for user " + username
								+ " containing the login");
					}
					final String login = (String) loginAttribute.get();
					if (login.length() == 0) {
						throw new NamingException("Attribute " + fLoginAttrKey + " for user " + username + " is empty");
					}
					ht.put(Context.SECURITY_PRINCIPAL, login);
					if (LC.debugOn()) {
						LC.debug("authenticateUser", "ldap-authentication for " + username + " with login=" + login
								+ "... ");
					}
				}

				// Creating the context performs the bind. Its success is what proves the password;
				// the context itself is not used.
				final DirContext dirContext = new InitialDirContext(ht);
				LC.debug("authenticateUser", "succeeded");
				dirContext.close();
				// In the DN branch, attributes are fetched only after the bind succeeded. In the
				// login branch they were already fetched to find the login.
				if (attributeSet == null) { // Not via the login name
					attributeSet = getUserAttributes(username);
				}
				// With this, we are done...
				doit = false;
			} catch (CommunicationException ex) {
				LC.info("authenticateUser", "CommunicationException occurred: " + ex.getMessage());
				if (count > 1) {
					throw ex;
				} else {
					LC.info("authenticateUser", "Reinitializing ldap connection");
					reConnect();
				}
				count++;
			} catch (NoInitialContextException ex) {
				LC.info("authenticateUser", "NoInitialContextException occurred: " + ex.getMessage());
				if (count > 1) {
					throw ex;
				}
				count++;
			}
		} while (doit && count < 3);

		// This is reached only after a successful bind. Every failed attempt leaves by an
		// exception, so the result is never null here.
		return attributeSet;
	}

	/**
	 * Returns all groups for this domain
	 * 
	 * @return Collection with the attributes of all groups in this domain
	 * @throws NamingException
	 *             problems retrieving the attributes
	 */
	public Collection getAllGroups() throws NamingException {
		return doSearch(CTXTNAME, fAllGroupsFilter, fSubtreeSearch4Groups, SEARCH4GROUP);
	}

	/**
	 * Returns all users for this domain
	 * 
	 * @return Collection with the attributes of all users in this domain
	 * @throws NamingException
	 *             problems retrieving the attributes
	 */
	public Collection getAllUsers() throws NamingException {
		return doSearch(CTXTNAME, fAllUsersFilter, fSubtreeSearch4Users, SEARCH4USER);
	}

	public Collection getGroupsForUser(String user, String domain) throws NamingException {
		// Only users of this module's domain are looked up. For any other domain an empty list is
		// returned without a query.
		if (!fDomain.equals(domain)) {
			return new ArrayList<Attributes>(0);
		}

		return getXForY(user, true, "getGroupsForUser");
	}

	public Collection getUsersForGroup(String group) throws NamingException {
		return getXForY(group, false, "getUsersForGroup");
	}

	@Override
	public Collection getDirectMembers(String group) throws NamingException {
		// The TreeSet sorts the members and removes duplicates using that comparator.
		Collection<Attributes> result = new TreeSet<Attributes>(getUserGroupAttrsComparator());
		if (fStoredAtUser) {
			result.addAll(getWithSearch(group, false, false));
		} else {
			result.addAll(getFromMembershipAttr(group, false));
		}
		return result;
	}

	@Override
	public Collection getDirectMemberships(String name, String type) throws NamingException {
		Collection<Attributes> result = null;
		// The type must exactly match the objectClass values "ixUser" or "ixGroup" that this
		// module puts on its entries.
		if (type.equals("ixUser")) {
			if (fStoredAtUser) {
				// memberships are stored at the user
				result = getFromMembershipAttr(name, true);
			} else {
				// memberships are stored at the groups: search the groups
				result = getWithSearch(name, true, true);
			}
		} else if (type.equals("ixGroup")) {
			if (fStoredAtUser) {
				// memberships are only stored at users, so groups have none
				result = new ArrayList<Attributes>(0);
			} else {
				// search the groups containing this group
				result = getWithSearch(name, true, false);
			}
		} else {
			throw new NamingException("invalid principalType: " + type);
		}
		return result;
	}

	/**
	 * Returns the domain
	 * 
	 * @return String the domain
	 */
	public String getDomain() {
		return fDomain;
	}

	/**
	 * Retrieves a set of attributes for a specific user. The returned
	 * attributes can be used for building a User in UMS.
	 * 
	 * @param user
	 *            Name of the user, which must exist in the domain.
	 * @return a Set of attributes, which declare the user in UMS.
	 * @throws NamingException
	 *             Thrown, if the user is not in the domain or some other
	 *             problems with the retrieval.
	 */
	public Attributes getUserAttributes(String user) throws NamingException {
		StringBuffer attrsFilter = new StringBuffer(128);
		attrsFilter.append(fUserAttrsFilter);
		attrsFilter.append(LDAPUtil.escapeLDAPValue(user));
		attrsFilter.append("))");
		String filter = attrsFilter.toString();
		NamingEnumeration answer = null;

		synchronized (fUserCtx) {
			if (LC.debugOn()) {
				LC.debug("getUserAttributes", "search() " + filter);
			}
			answer = fUserCtx.search(CTXTNAME, filter, fSubtreeSearch4Users);
		}
		SearchResult result = getSearchResultForExactName(answer, user, SEARCH4USER);
		Attributes retValue = null;
		if (result != null) {
			retValue = searchResult2Attributes(result, SEARCH4USER);
		}
		if (retValue == null) {
			throw new NamingException("(user: " + user + ", domain: " + getDomain() + ") Not found!");
		}
		return retValue;
	}

	/**
	 * Retrieves a set of attributes for a specific group. The returned
	 * attributes can be used for building a Group in UMS.
	 * 
	 * @param group
	 *            Name of the group, which must exist in the domain.
	 * @return a Set of attributes, which declare the group in UMS.
	 * @throws NamingException
	 *             Thrown, if the group is not in the domain or some other
	 *             problems with the retrieval.
	 */
	public Attributes getGroupAttributes(String group) throws NamingException {
		StringBuffer attrsFilter = new StringBuffer(128);
		attrsFilter.append(fGroupAttrsFilter);
		attrsFilter.append(LDAPUtil.escapeLDAPValue(group));
		attrsFilter.append("))");
		String filter = attrsFilter.toString();
		NamingEnumeration answer = null;
		synchronized (fGroupCtx) { // might be the same as for User, so
			// thread safety is handled per ctx
			if (LC.debugOn()) {
				LC.debug("getGroupAttributes", "search() " + filter);
			}
			answer = fGroupCtx.search(CTXTNAME, filter, fSubtreeSearch4Groups);
		}
		SearchResult result = getSearchResultForExactName(answer, group, SEARCH4GROUP);
		Attributes retValue = null;
		if (result != null) {
			retValue = searchResult2Attributes(result, SEARCH4GROUP);
		}
		if (retValue == null) {
			throw new NamingException("(group: " + group + ", domain: " + getDomain() + ") Not found!");
		}
		return retValue;
	}

	/**
	 * A marker object for use in the maps processed by
	 * getXForY(String, boolean, String) to indicate that the entries are
	 * groups
	 */
	static final Boolean ITSAGROUP = Boolean.FALSE;

	/**
	 * Collects the groups of a user (forUser == true) or the users of a group
	 * (forUser == false), following nested groups.
	 * 
	 * @param name
	 *            name of the user or group to start with
	 * @param forUser
	 *            true if the groups of a user are collected
	 * @param method
	 *            name of the calling method, used for logging
	 * @return the attributes of the found groups or users
	 * @throws NamingException
	 */
	private Collection<Attributes> getXForY(final String name, final boolean forUser, final String method)
			throws NamingException {
		// Results are keyed by the entry's name, so an entry reached along several membership
		// paths is returned once.
		HashMap<Object, Attributes> ldapSet = new HashMap<Object, Attributes>(100);
		// Every processed name goes in here. This keeps cyclic group nesting from looping forever.
		HashMap<String, String> doneSet = new HashMap<String, String>(100);
		// groups found in the current round, to be processed in the next one
		HashMap<String, Boolean> addSet = new HashMap<String, Boolean>(100);
		// Names for the current round, mapped to TRUE for a user and ITSAGROUP for a group. New
		// names go to addSet, because adding to tbuSet while its iterator runs would break the
		// iteration.
		HashMap<String, Boolean> tbuSet = new HashMap<String, Boolean>(100);
		tbuSet.put(name, forUser ? Boolean.TRUE : ITSAGROUP);

		while (tbuSet.size() > 0) {
			final Iterator<String> it = tbuSet.keySet().iterator();
			while (it.hasNext()) {
				String toBeDone = it.next();
				boolean isUser = tbuSet.get(toBeDone).booleanValue();
				it.remove();
				doneSet.put(toBeDone, "1");

				try {
					// use the membership attribute if it is stored at the
					// entry in question, otherwise search for the entries
					// holding the membership
					if ((fStoredAtUser && isUser && forUser) || (!fStoredAtUser && !isUser && !forUser)) {
						Iterator<Attributes> atSrIt = getFromMembershipAttr(toBeDone, isUser).iterator();
						while (atSrIt.hasNext()) {
							Attributes attrs = atSrIt.next();
							boolean isGroup = attrs.get("objectClass").get().equals("ixGroup");
							// Nested groups are followed only when memberships are stored at
							// groups. With storage at users, a user's groups are returned without
							// their parent groups.
							if (isGroup && !fStoredAtUser) {
								// nested group: process it as well
								String memberName = (String) attrs.get("_name").get();
								if (!doneSet.containsKey(memberName)) {
									addSet.put(memberName, ITSAGROUP);
								}
								if (!forUser) {
									// if we look for users and we get a group,
									// we do not return the group itself
									continue;
								}
							}
							if ((isGroup && forUser) || (!isGroup && !forUser)) {
								ldapSet.put(attrs.get("_name"), attrs);
							}
						}
					} else {
						Iterator<Attributes> atSrIt = getWithSearch(toBeDone, forUser, isUser).iterator();
						Attributes attrs = null;
						String memberName = null;
						while (atSrIt.hasNext()) {
							attrs = atSrIt.next();
							memberName = (String) attrs.get("_name").get();
							// Only groups found while collecting a user's groups are queued. Users
							// found for a group have nothing further to expand.
							if (forUser && !doneSet.containsKey(memberName)) {
								// process the found group in the next round,
								// but not a group twice
								addSet.put(memberName, ITSAGROUP);
							}
							ldapSet.put(memberName, attrs);
						}
					}
				} catch (CommunicationException ce) {
					// all further requests will fail as well
					throw ce;
				} catch (NamingException ne) {
					// A failure for a single name is logged and the traversal continues with the
					// other names, so the result can be incomplete.
					String entity = forUser ? "user " : "group ";
					String resultType = forUser ? "group " : "user ";

					LC.error(method, "Failed to retrieve " + resultType + "for (" + entity + " = " + name
							+ ", domain = " + fDomain + ") in domain " + getDomain(), ne);
				}
			}
			if (addSet.size() > 0) {
				tbuSet.putAll(addSet);
				addSet.clear();
			}

		}

		return new ArrayList<Attributes>(ldapSet.values());
	}

	/**
	 * Retrieve the entries referenced by the membership attribute of a user
	 * or group.
	 * 
	 * @param name
	 *            name of the user or group, whose membership attribute should
	 *            be read.
	 * @param forUser
	 *            true if name is a user, false if it is a group.
	 * @return a Collection of Attributes-objects of the referenced entries.
	 * @throws NamingException
	 */
	private Collection<Attributes> getFromMembershipAttr(String name, boolean forUser) throws NamingException {
		Attribute mAttr = null;
		/*
		 * search for entity
		 */
		if (forUser) {
			mAttr = getUserAttributes(name).get(fMembershipAttrKey);
		} else {
			mAttr = getGroupAttributes(name).get(fMembershipAttrKey);
		}
		/*
		 * if entity had membership attr, retrieve it into result-Collection
		 */
		Collection<Attributes> al;
		if (mAttr != null) {
			al = new ArrayList<Attributes>(mAttr.size());
			for (Enumeration enUs = mAttr.getAll(); enUs.hasMoreElements();) {
				String username = (String) enUs.nextElement();
				// Values are normalized before matching against the base DNs, which initialize
				// normalized the same way.
				username = LDAPUtil.normalize(username);
				Attributes attrSet = null;
				// A group's member can be a user or a group, so the user tree is tried first. A
				// user's membership values are looked up as groups only.
				if (!forUser) {
					// members of a group: try the user tree first
					attrSet = retrieveObjectByDN(username, true);
					if (attrSet != null && !fUseSeparateGroupCtxt && isGroupDN(username)) {
						attrSet = null;
					}
				}
				if (attrSet == null) {
					// otherwise look it up as a group
					attrSet = retrieveObjectByDN(username, false);
				}
				/*
				 * we found one object as member
				 */
				if (attrSet != null) {
					if (LC.devOn()) {
						LC.devdbg("getFromMembershipAttr", "found " + username);
					}
					al.add(attrSet);
				} else {
					// Values that resolve to no entry under either base DN are dropped; only the
					// dev log shows them.
					if (LC.devOn()) {
						LC.devdbg("getFromMembershipAttr", "did NOT find " + username);
					}
				}
			}
		} else {
			// entity has no membership attribute
			al = new ArrayList<Attributes>(0);
		}

		return al;
	}

	/**
	 * Returns true if the entry with the given normalized DN below the group base
	 * matches the group search filter; false also when that cannot be checked.
	 */
	private boolean isGroupDN(String dn) {
		int cisIdx = LDAPUtil.cisIndexOf(dn, fGroupBaseDN);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		sc.setReturningAttributes(new String[0]);
		try {
			NamingEnumeration en = null;
			synchronized (fGroupCtx) {
				en = fGroupCtx.search(dn.substring(0, cisIdx - 1), fAllGroupsFilter, sc);
			}
			try {
				return en.hasMore();
			} finally {
				en.close();
			}
		} catch (NamingException e) {
			return false;
		}
	}

	/**
	 * Retrieves the attributes from the LDAP tree at the location indicated by
	 * it's DistinguishedName. The attributes returned attributes are the UMS
	 * equivalent interpretations of the LDAP properties!
	 * 
	 * @param dn
	 *            distinguished name of user/group.
	 * @param isUser
	 *            true if the object must be looked up in the fUserCtx, false
	 *            if it is a group.
	 * @throws NamingException
	 *             if anything went wrong
	 */
	protected Attributes retrieveObjectByDN(String dn, boolean isUser) throws NamingException {
		dn = LDAPUtil.normalize(dn);
		Attributes attrSet = null;
		/*
		 * split the attributes-DN up:
		 */
		int cisIdx = LDAPUtil.cisIndexOf(dn, isUser ? fUserBaseDN : fGroupBaseDN);
		// A DN outside the base, or a DN equal to the base (index 0), yields null rather than an
		// exception. getFromMembershipAttr relies on this to fall back to the group tree.
		if (cisIdx > 0) {
			/*
			 * be sure not to include the comma
			 */
			String subContext = dn.substring(0, cisIdx - 1);
			/*
			 * get the name
			 */
			DirContext context = isUser ? fUserCtx : fGroupCtx;
			synchronized (context) {
				LC.devdbg("retrieveObjectByDN", "retrieving " + subContext);
				String[] attrsARR = isUser ? fUserAttrNames2Retrieve : fGroupAttrNames2Retrieve;
				try {
					attrSet = context.getAttributes(subContext, attrsARR);
				} catch (NamingException nex) {
					// Without the robust option, a failing get propagates. With it, the entry is
					// searched by its distinguishedName below the context and the first hit is
					// used. A partial result from that search leaves attrSet null.
					if (fUseRobustGet) {
						// get failed, search by the DN below the current context
						String attrsdn2retrieve = "(distinguishedName=" + LDAPUtil.escapeLDAPValue(dn) + ")";
						if (LC.devOn()) {
							LC.devdbg("retrieveObjectByDN", "getAttributes() on " + subContext + " failed: ", nex);
							LC.devdbg("retrieveObjectByDN", " doing search with filter " + attrsdn2retrieve);
						}
						NamingEnumeration answerdn = null;
						try {
							SearchControls searchctrls = new SearchControls();
							searchctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
							answerdn = context.search(CTXTNAME, attrsdn2retrieve, searchctrls);
							if (answerdn != null && answerdn.hasMore()) {
								if (attrSet == null) {
									SearchResult result = (SearchResult) answerdn.next();
									attrSet = result.getAttributes();
								}
							}
							answerdn.close();
						} catch (PartialResultException prexx) {
							LC.debug("retrieveObjectByDN",
									"Caught PartialResultException in search for distinguishedName: "
											+ prexx.getMessage());
						}
					} else {
						throw nex;
					}
				}
				// The relative name is passed as dn for mapping, so a "$DN$" mapping receives the
				// relative name on this path. Search results receive the full name from getDN
				// instead.
				if (attrSet != null) {
					/*
					 * map the LDAP attributes to UMS attributes
					 */
					attrSet = isUser ? checkAndCompleteUser(attrSet, subContext) : checkAndCompleteGroup(attrSet,
							subContext);

					/* remove xml-illegals */
					attrSet = cleanRetrievedAttrs(attrSet, subContext);
				}
			}
		}
		return attrSet;
	}

	/**
	 * Searches the groups or users related to the specified member.
	 * 
	 * @param memberName
	 *            the name of the user or group
	 * @param forUser
	 *            true if groups are searched, false if users are searched
	 * @param isUser
	 *            true if the member is a user, false if a group
	 * @return Collection with the attributes of all related entries in this
	 *         domain
	 * @throws NamingException
	 *             problems retrieving the attributes
	 */
	private Collection<Attributes> getWithSearch(String memberName, boolean forUser, boolean isUser) throws NamingException {

		Collection<Attributes> result;
		/*
		 * Perform search according to given parameter set
		 */
		if (forUser && isUser && !fStoredAtUser) {
			// The membership attribute holds DNs, so the member's DN is looked up first and
			// compared in the filter.
			String userDN = getUserDN(memberName);
			StringBuffer attrsFilter = new StringBuffer(256);
			attrsFilter.append(fGroupMemberFilter);
			attrsFilter.append(LDAPUtil.escapeLDAPValue(userDN));
			attrsFilter.append("))");
			String filter = attrsFilter.toString();
			result = doSearch(CTXTNAME, filter, fSubtreeSearch4Groups, SEARCH4GROUP);
		} else if (forUser && !isUser && !fStoredAtUser) {
			String groupDN = getGroupDN(memberName);
			StringBuffer attrsFilter = new StringBuffer(256);
			attrsFilter.append(fGroupMemberFilter);
			attrsFilter.append(LDAPUtil.escapeLDAPValue(groupDN));
			attrsFilter.append("))");
			String filter = attrsFilter.toString();
			result = doSearch(CTXTNAME, filter, fSubtreeSearch4Groups, SEARCH4GROUP);
		} else if (!forUser && !isUser && fStoredAtUser) {
			String groupDN = getGroupDN(memberName);
			StringBuffer attrsFilter = new StringBuffer(256);
			attrsFilter.append(fUserMembershipFilter);
			attrsFilter.append(LDAPUtil.escapeLDAPValue(groupDN));
			attrsFilter.append("))");
			String filter = attrsFilter.toString();
			result = doSearch(CTXTNAME, filter, fSubtreeSearch4Users, SEARCH4USER);
		} else {
			// Combinations where the entity holds the membership itself are handled by
			// getFromMembershipAttr, not here.
			throw new NamingException("impossible program state! findGroups:" + forUser + " isUser:" + isUser
					+ " storedAtUser:" + fStoredAtUser);
		}

		return result;
	}

	/**
	 * This method does the real search for users and groups which match the
	 * search-filter
	 * 
	 * @param name
	 *            of the object to be searched
	 * @param filter
	 *            to search against
	 * @param controls
	 *            search controls to use
	 * @param forGroups
	 *            true if search for groups, false if search for users
	 * @return collection of attributes found in the search
	 * @throws NamingException
	 */
	private Collection<Attributes> doSearch(String name, String filter, SearchControls controls, boolean forGroups)
			throws NamingException {
		Collection<Attributes> result;
		if (fDoPaging) {
			result = doPagedSearch(name, filter, controls, forGroups);
		} else {
			if (LC.debugOn()) {
				String type = forGroups ? "groups" : "users";
				LC.debug("doSearch", "starting non-paged search for " + type + " with filter " + filter);
			}
			result = new ArrayList<Attributes>(5000);
			NamingEnumeration answer = null;
			// Without a separate group base, fUserCtx is the same object as fGroupCtx.
			DirContext ctx = (fUseSeparateGroupCtxt && forGroups) ? fGroupCtx : fUserCtx;
			Name jndiname = ctx.getNameParser(CTXTNAME).parse(name);
			LC.debug("doSearch", "search jndi-name: " + jndiname);
			// The lock covers only issuing the search. The results are read after the lock is
			// released.
			synchronized (ctx) {
				answer = ctx.search(jndiname, filter, controls);
			}

			searchResults2AttrsCollection(answer, result, forGroups);

			if (LC.debugOn()) {
				LC.debug("doSearch", "total number found: " + result.size());
			}
		}

		return result;
	}

	/**
	 * Simple iteration of the naming search-result to get hold of the exact
	 * matching object entry.
	 * 
	 * @param answer
	 *            from the namingenumeration search usually
	 * @param name
	 *            the object's uid to be found, assumed to be single valued
	 * @param forGroups
	 *            false if the search was for users
	 * @return the searchResult with the exact uid entry from the answer
	 *         parameter or null
	 * @throws NamingException
	 */
	private SearchResult getSearchResultForExactName(NamingEnumeration answer, String name, boolean forGroups)
			throws NamingException {
		SearchResult searchResult = null;
		String nameAttr = null;
		if (forGroups) {
			nameAttr = fGroupNameKey;
		} else {
			nameAttr = fUserNameKey;
		}
		// go through all search results
		while ((answer.hasMoreElements()) && (searchResult == null)) {
			searchResult = (SearchResult) answer.nextElement();
			Attributes attrs = searchResult.getAttributes();
			// check if the search result contains the exact compare name (uid
			// or group)
			if ((attrs.get(nameAttr) == null) || (!(attrs.get(nameAttr).get().equals(name)))) {
				searchResult = null;
			}
		}
		answer.close();
		return searchResult;
	}

	/**
	 * Iterates over the SearchResults in the NamingEnumeration and transforms
	 * them to UMS attribute sets, which are added to the collection. A
	 * PartialResultException ends the iteration, unless it was caused by a
	 * CommunicationException, which is rethrown.
	 * 
	 * @param enumeration
	 *            the search results
	 * @param collection
	 *            a Collection of objects into which the resulting attribute-set
	 *            will be put as element
	 * @param forGrp
	 *            true if the results are groups
	 * @throws NamingException
	 */
	private void searchResults2AttrsCollection(NamingEnumeration enumeration, Collection<Attributes> collection, boolean forGrp)
			throws NamingException {
		while (true) {
			try {
				if (enumeration == null || !enumeration.hasMore()) {
					return;
				}
			} catch (PartialResultException prex) {
				LC.debug("searchResults2AttrsCollection",
						"PartialResultException occurred when parsing query result: " + prex.getMessage());
				LC.debug("searchResults2AttrsCollection", prex.toString(true));
				// A lost connection inside a partial result is rethrown, so callers such as
				// getXForY abort. Any other partial result only ends the iteration and keeps what
				// was collected so far.
				if (prex.getRootCause() instanceof CommunicationException) {
					throw (CommunicationException) prex.getRootCause();
				}
				return;
			}
			// get the next result
			SearchResult sRes = (SearchResult) enumeration.next();
			Attributes attrs = searchResult2Attributes(sRes, forGrp);
			// Entries without the name attribute come back as null and are skipped.
			if (attrs != null) {
				collection.add(attrs);
			}
		}
	}

	protected Attributes searchResult2Attributes(SearchResult sRes, boolean forGrp) throws NamingException {
		Attributes attrs = null;

		Attributes attributes = sRes.getAttributes();
		String dname = getDN(sRes, forGrp);
		if (attributes != null && attributes.size() > 0) {

			if (LC.devOn()) {
				LC.devdbg("searchResult2Attributes", "searchResult: " + sRes.getName() + ", isRelative: "
						+ sRes.isRelative());
			}
			/* map the LDAP attributes to UMS attributes */
			attrs = forGrp ? checkAndCompleteGroup(attributes, dname) : checkAndCompleteUser(attributes, dname);

			/* remove xml-illegals */
			attrs = cleanRetrievedAttrs(attrs, sRes.getName());

		}
		return attrs;
	}

	/**
	 * This method works on the given <i>LDAP</i>-attributes and assures that
	 * they are xml-clean. Attributes configured for encoding are Base64
	 * encoded. Values with illegal bytes are either corrected (if byte
	 * correction is activated) or encoded; byte[] values are encoded. If any
	 * attribute had to be encoded without being configured for it, a
	 * NamingException is thrown.
	 * 
	 * @param attrs
	 *            validated attributes from search enum
	 * @param dname
	 *            name of the ldap object, used for logging
	 * @return result
	 * @throws NamingException
	 */
	private Attributes cleanRetrievedAttrs(Attributes attrs, String dname) throws NamingException {
		// Null in gives null out, so entries rejected by the checkAndComplete methods pass through
		// unchanged.
		if (attrs == null) {
			return null;
		}

		Attributes result = new BasicAttributes();

		// will hold the ids of all the hazardous objects
		Map nohit = new HashMap();

		boolean doNotAdd = false;
		Object obj = null;
		for (NamingEnumeration enumeration = attrs.getIDs(); enumeration.hasMoreElements() && !doNotAdd;) {
			String originalId = (String) enumeration.nextElement();
			// for each field check all values for corruption bytes...
			Attribute attr = attrs.get(originalId);
			// These ids are UMS names, because callers clean an entry only after mapping its LDAP
			// attributes to UMS ones. attrs2EncodeBase64 must therefore list UMS ids, not LDAP
			// ones.
			if (fAttrs2Encode.contains(originalId)) {
				// general configured base64 encoding
				result.put(encodeThis(attr));
			} else {
				// normal checking
				for (Enumeration j = attr.getAll(); j.hasMoreElements() && !doNotAdd;) {
					obj = j.nextElement();
					if (obj.getClass() == String.class) {
						// This scans each String value for the control characters below 0x20 that
						// XML does not allow (all but tab, line feed and carriage return). indexOf
						// takes the byte as a char code, so a value containing any of these
						// characters is flagged.
						for (byte l = 0; l < 0x20; l++) {
							if (l != '\t' && l != '\n' && l != '\r' && ((String) obj).indexOf(l) != -1) {
								if (!fDoByteCorrection) {
									if (LC.debugOn()) {
										LC.debug("cleanRetrievedAttrs", "invalid values in attribute " + originalId
												+ " of ldap-object " + dname + ". ENCODE!");
									}
									// Recording the id here makes the method throw after the loop.
									// So without byte correction, an unlisted attribute holding
									// control characters fails the whole entry.
									nohit.put(originalId, Boolean.TRUE);
									// put the encoded attribute into the result
									// and stop testing this value
									result.put(encodeThis(attr));
									break;
								} else {
									if (LC.debugOn()) {
										LC.debug("cleanRetrievedAttrs", "corrected illegal byte in attribute "
												+ originalId + " of ldap-object " + dname);
									}
									Object cleaned = XMLCleaner.removeXMLillegalBytes((String) obj);
									Attribute corrected = result.get(originalId);
									if (corrected == null) {
										corrected = (Attribute) attr.clone();
										result.put(corrected);
									}
									corrected.remove(obj);
									corrected.add(cleaned);
									obj = cleaned;
								}
							}
						}
					} else if (obj.getClass() == byteArrayClass) {
						LC.debug("cleanRetrievedAttrs", "invalid values in attribute " + originalId + " of ldap-object "
								+ dname + ". ENCODE!");
						// byte[] values of an unlisted attribute always end in the exception
						// below. Only listing the id in attrs2EncodeBase64 lets such an attribute
						// through.
						nohit.put(originalId, Boolean.TRUE);
						result.put(encodeThis(attr));
					} else {
						// Values must be String or byte[]. Anything else aborts the whole entry.
						throw new NamingException("attribute " + originalId + " of ldap object " + dname
								+ " is neither byte[] nor String!?!?!");
					}
				}
			}
		}

		if (doNotAdd) {
			LC.info("cleanRetrievedAttrs", "invalid values in name attribute of ldap-object " + dname
					+ ". Object will be ignored/invisible.");
			return null;
		}
		Map nohit2 = new HashMap();
		nohit2.putAll(nohit);
		NamingEnumeration ids = result.getIDs();
		while (ids.hasMoreElements()) {
			// The encoded copies replace the attributes with the same id in attrs. The caller
			// therefore gets the original entry back with only the flagged attributes rewritten.
			attrs.put(result.get((String) ids.nextElement()));
		}
		// attributes encoded without being configured for encoding -> throw exception
		if (nohit2.size() > 0) {
			throw new NamingException("imcompatible attributes found: add the ids " + nohit2.keySet().toString()
					+ " to the list of attributes2encode for the ldap-domain " + fDomain);
		}
		return attrs;
	}

	/**
	 * Encodes the given input attribute into a new attribute object which
	 * transports encoded Strings for the LDAP-byte- or String-value.
	 * 
	 * @param srcAttr
	 * @return result
	 * @throws NamingException
	 */
	private Attribute encodeThis(Attribute srcAttr) throws NamingException {
		// An attribute without values is returned as the same object, not a copy.
		if (srcAttr.size() == 0) {
			// NO CHANGE REQUIRED
			return srcAttr;
		} else {
			Object obj = null;
			Attribute result = new BasicAttribute(srcAttr.getID());
			for (NamingEnumeration j = srcAttr.getAll(); j.hasMoreElements();) {
				obj = j.nextElement();
				if (obj.getClass() == byteArrayClass) {
					result.add(new String(ASN1Utils.encodeBase64((byte[]) obj)));
					if (LC.devOn()) {
						LC.devdbg("encodeThis", "encoding " + srcAttr.getID() + " as byte[]: " + result.get(0));
					}
				} else {
					// String values are converted to bytes with the platform default charset
					// before Base64 encoding.
					result.add(new String(ASN1Utils.encodeBase64(((String) obj).getBytes())));
					if (LC.devOn()) {
						LC.devdbg("encodeThis", "encoding " + srcAttr.getID() + " as String: " + result.get(0));
					}
				}
			}
			return result;
		}
	}

	/**
	 * Performs a paged search as long as there are some pages left. Falls back
	 * to a non-paged search if the server does not support paging.
	 * 
	 * @param name
	 * @param filter
	 * @param controls
	 *            search controls to use
	 * @param forGroups
	 * @return resulting user/group attribute collection
	 * @throws NamingException
	 */
	private Collection<Attributes> doPagedSearch(String name, String filter, SearchControls controls, boolean forGroups)
			throws NamingException {
		if (LC.debugOn()) {
			String type = forGroups ? "groups" : "users";
			LC.debug("doPagedSearch", "starting paged (" + fPageSize + ") search for " + type + " with filter " + filter);
		}

		byte[] cookie = null;
		LdapContext ctx = null;
		DirContext dircontext = (fUseSeparateGroupCtxt && forGroups) ? fGroupCtx : fUserCtx;
		// The cast relies on the LDAP provider returning LdapContext instances from lookup.
		// A separate instance keeps the paging controls of this search apart from other threads.
		ctx = ((LdapContext) dircontext).newInstance(null);
		try {
			/* create the request controls for the first page */
			try {
				// The control is marked critical, so a server without paging support rejects the
				// search instead of returning unpaged results. That rejection is handled in the catch
				// below.
				ctx.setRequestControls(new Control[] { new PagedResultsControl(fPageSize, true) });
			} catch (IOException ioe) {
				throw new NamingException(ioe.getMessage());
			}

			Name jndiname = ctx.getNameParser(CTXTNAME).parse(name);
			LC.debug("doPagedSearch", "search jndi-name: " + jndiname);
			NamingEnumeration answer = null;
			Collection<Attributes> result = new ArrayList<Attributes>(5000);
			do {
				// perform search and put the results on the stack
				try {
					synchronized (dircontext) {
						answer = ctx.search(jndiname, filter, controls);
					}
				} catch (NamingException nex) {
					if (nex instanceof OperationNotSupportedException) {
						// Paging is switched off for the whole module, not just for this call. The
						// recursive doSearch then takes the non-paged branch. The controls are cleared
						// first so the retry does not resend the critical control.
						fDoPaging = false;
						ctx.setRequestControls(new Control[0]);
						LC.error("doPagedSearch", "paged-Search not supported by the LDAP server for domain " + fDomain
								+ "! Using non-paged search from now on.", nex);
						return doSearch(name, filter, controls, forGroups);
					}
					throw nex;
				}
				searchResults2AttrsCollection(answer, result, forGroups);
				if (LC.debugOn()) {
					LC.debug("doPagedSearch", "total number found: " + result.size());
				}

				// Response controls are read only after the enumeration has been drained, because the
				// paging cookie arrives with the end of each page's results.
				Control[] ctrls = ctx.getResponseControls();
				if (ctrls != null) {
					// valid responsecontrols available
					for (int i = 0; i < ctrls.length; i++) {
						if (ctrls[i] instanceof PagedResultsResponseControl) {
							PagedResultsResponseControl prrc = (PagedResultsResponseControl) ctrls[i];
							// A null cookie marks the last page and ends the loop. A non-null cookie
							// is sent back to request the next page.
							cookie = prrc.getCookie();
						} else {
							LC.warn("doPagedSearch", "found other control in paged LDAP response: "
									+ ctrls[i].getClass().getName());
						}
					}
				}
				try {
					if (cookie != null) {
						ctx.setRequestControls(new Control[] { new PagedResultsControl(fPageSize, cookie, true) });
					} else {
						// Clearing the request controls keeps the paged control off later operations
						// on this context instance.
						ctx.setRequestControls(new Control[0]);
					}
				} catch (IOException e) {
					throw new NamingException(e.getMessage());
				}
			} while (cookie != null);

			return result;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Returns the DistinguishedName of a directory user, found by a search
	 * for the user name attribute.
	 * 
	 * @param userName
	 *            the user for which the DN is requested
	 * @return distinguished name of the user
	 * @throws NamingException
	 */
	protected String getUserDN(String userName) throws NamingException {
		StringBuffer attrsFilter = new StringBuffer(128);
		attrsFilter.append(fUserAttrsFilter);
		attrsFilter.append(LDAPUtil.escapeLDAPValue(userName));
		attrsFilter.append("))");
		String filter = attrsFilter.toString();
		NamingEnumeration answer = null;
		synchronized (fUserCtx) {
			// Returning objects is needed so that getObject() below yields a DirContext, whose
			// full name is the DN.
			answer = fUserCtx.search(CTXTNAME, filter, fSubtreeSearchWithObjects4Users);
			if (LC.debugOn()) {
				LC.debug("getUserDN", "search() " + filter);
			}
		}
		final SearchResult searchResult = getSearchResultForExactName(answer, userName, SEARCH4USER);
		if (searchResult == null) {
			throw new NamingException("search for user " + userName + " with filter " + filter + " returned no result");
		}

		// Only results named relative to the search context are accepted.
		if (!searchResult.isRelative()) {
			throw new NamingException("Absolute path name not supported");
		}

		return ((DirContext) searchResult.getObject()).getNameInNamespace();
	}

	/**
	 * Returns the DistinguishedName of a directory group.
	 * <p>
	 * simple sync-search on the group base-context after Group-Name attribute
	 * based-search
	 * 
	 * @param groupName
	 *            the group for which the DN is requested
	 * @return distinguished name of the group
	 * @throws NamingException
	 */
	private String getGroupDN(String groupName) throws NamingException {
		StringBuffer attrsFilter = new StringBuffer(128);
		attrsFilter.append(fGroupAttrsFilter);
		attrsFilter.append(LDAPUtil.escapeLDAPValue(groupName));
		attrsFilter.append("))");
		String filter = attrsFilter.toString();
		NamingEnumeration answer = null;
		synchronized (fGroupCtx) {
			answer = fGroupCtx.search(CTXTNAME, filter, fSubtreeSearchWithObjects4Groups);
			if (LC.debugOn()) {
				LC.debug("getGroupDN", "search() " + filter);
			}
		}
		final SearchResult searchResult = getSearchResultForExactName(answer, groupName, SEARCH4GROUP);
		if (searchResult == null) {
			throw new NamingException("search for group " + groupName + " with filter " + filter
					+ " returned no result");
		}
		if (!searchResult.isRelative()) {
			throw new NamingException("Absolute path name not supported");
		}

		return ((DirContext) searchResult.getObject()).getNameInNamespace();
	}

	/**
	 * @param attrs
	 * @param dn
	 * @return Valid Attributes for a ums-group
	 * @throws NamingException
	 */
	private Attributes checkAndCompleteGroup(Attributes attrs, String dn) throws NamingException {
		Attributes result = new BasicAttributes();

		/*
		 * check if mandatory field name is there
		 */
		if (attrs.get(fGroupNameKey) == null) {
			if (LC.debugOn()) {
				LC.debug("checkAndCompleteGroup", "Name field '" + fGroupNameKey
						+ "' not found in group's attributes: " + attrs.toString());
			}
			return null;
		}
		/*
		 * put domain and entity_type
		 */
		result.put(fDomainAttr);
		result.put(fGroupTypeAttr);

		/*
		 * mapping the attributes from the given ldap entry to UMS (group mapping)
		 */
		fillUMSAttrsFromMapping(false, dn, attrs, result);

		/*
		 * check if a membership is there: iff (Membership stored at Groups)
		 */
		if (!fStoredAtUser) {
			// The membership attribute keeps its LDAP id, which is how getFromMembershipAttr reads
			// it back with fMembershipAttrKey.
			addAttributeCopy2Attributes(attrs.get(fMembershipAttrKey), result, null);
		}

		return result;
	}

	/**
	 * Attributes-dependent transformation of ldap-Attributes to UMS-Attributes
	 * 
	 * @param forUser
	 *            true: user, false: group
	 * @param dn
	 * @param ldapattrs
	 *            ldap containing users attributes
	 * @param umsattrs
	 *            ums-completed set of attributes
	 * @throws NamingException
	 */
	private void fillUMSAttrsFromMapping(boolean forUser, String dn, Attributes ldapattrs, Attributes umsattrs)
			throws NamingException {
		if (LC.devOn()) {
			LC.devdbg("fillUMSAttrsFromMapping", "attrs from LDAP: " + ldapattrs.toString());
		}
		Map<String, String> mappingMap = forUser ? fUserAttrNameMap : fGroupAttrNameMap;
		for (Iterator<Map.Entry<String, String>> it = mappingMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> ent = it.next();
			String umsattrname = ent.getKey();
			String rtvattrname = ent.getValue();

			Attribute attr = null;
			// The value "$DN$" maps the entry's DN instead of an LDAP attribute. Mapped LDAP
			// attributes that are absent from the entry are left out.
			if (rtvattrname.equals("$DN$")) {
				// DN-special handling
				attr = new BasicAttribute(umsattrname, dn);
			} else {
				/*
				 * default
				 */
				attr = ldapattrs.get(rtvattrname);
			}
			addAttributeCopy2Attributes(attr, umsattrs, umsattrname);
		}
	}

	/**
	 * Moves the attribute to the given list of attributes with the given
	 * umsAttrId or with the attr.getId() if umsAttrId == null
	 * 
	 * @param attr
	 *            the attribute, which should be moved to the list
	 * @param list
	 *            the destination list
	 * @param umsAttrId
	 *            if != null, this idstring will be used instead of the
	 *            attr.getID
	 * @throws NamingException
	 */
	private void addAttributeCopy2Attributes(Attribute attr, Attributes list, String umsAttrId) throws NamingException {
		if (attr != null) {
			BasicAttribute battr = null;
			if (umsAttrId == null) {
				battr = new BasicAttribute(attr.getID());
			} else {
				battr = new BasicAttribute(umsAttrId);
			}
			for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
				Object val = values.next();
				// Every value is stored as its toString() result.
				battr.add(val.toString());
			}
			list.put(battr);
		}
	}

	/**
	 * @param attrs
	 * @param dn
	 * @return Valid Attributes for a ums-user
	 * @throws NamingException
	 */
	private Attributes checkAndCompleteUser(Attributes attrs, String dn) throws NamingException {
		Attributes result = new BasicAttributes();

		/*
		 * check if mandatory field name is there
		 */
		if (attrs.get(fUserNameKey) == null) {
			// Entries without the name attribute yield null, which callers treat as not found or
			// skip.
			if (LC.debugOn()) {
				LC.debug("checkAndCompleteUser", "Name field '" + fUserNameKey + "' not found in user's attributes: "
						+ attrs.toString());
			}
			return null;
		}
		/*
		 * put domain and entity_type
		 */
		result.put(fDomainAttr);
		result.put(fUserTypeAttr);

		/*
		 * mapping the attributes from the given ldap entry to UMS (user mapping)
		 */
		fillUMSAttrsFromMapping(true, dn, attrs, result);

		/*
		 * check if a membership is there: iff (Membership stored at Users)
		 */
		if (fStoredAtUser) {
			addAttributeCopy2Attributes(attrs.get(fMembershipAttrKey), result, null);
		}

		return result;
	}

	/**
	 * Builds the user and group attribute mappings from the configuration and
	 * the lists of LDAP attributes to retrieve.
	 * 
	 * @param properties
	 */
	private void configureAttrMapping(Map properties) {
		// The fixed mappings are put in first, so a configured "mapping.user._name" key overrides
		// the name attribute.
		fUserAttrNameMap.put("_name", fUserNameKey);
		if (fLoginAttrKey != null) {
			fUserAttrNameMap.put("LDAPLogin", fLoginAttrKey);
		}

		fGroupAttrNameMap.put("_name", fGroupNameKey);

		// retrieve additional mappings from properties
		Iterator<String> it = properties.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// This uses indexOf, not startsWith, so the prefix may appear anywhere in the key. The
			// text after the prefix is the UMS id.
			int idx = key.indexOf("LDAPDirNamingModule.mapping.user.");
			if (idx > -1) {
				// a user-mapping definition: the key suffix is the UMS
				// attribute, the value the LDAP attribute
				String umsAttrName = key.substring(idx + "LDAPDirNamingModule.mapping.user.".length());
				if (umsAttrName.length() > 0) {
					String ldapAttrName = (String) properties.get(key);
					fUserAttrNameMap.put(umsAttrName, ldapAttrName);
				} else {
					LC.warn("configureAttrMapping", "user mapping syntax error at " + key);
				}
			} else {
				idx = key.indexOf("LDAPDirNamingModule.mapping.group.");
				if (idx > -1) {
					String umsAttrName = key.substring(idx + "LDAPDirNamingModule.mapping.group.".length());
					if (umsAttrName.length() > 0) {
						String ldapAttrName = (String) properties.get(key);
						fGroupAttrNameMap.put(umsAttrName, ldapAttrName);
					} else {
						LC.warn("configureAttrMapping", "group mapping syntax error at " + key);
					}
				}
			}
		}

		/*
		 * Now setup those attributes to cached so we only get those we mapped,
		 * each in an own set for each user and group
		 */
		// user-hash-set
		Set<String> attrset = new HashSet<String>(30);
		attrset.addAll(fUserAttrNameMap.values());
		// group-hash-set
		Set<String> grpset = new HashSet<String>(30);
		grpset.addAll(fGroupAttrNameMap.values());

		// add the membership-attr to the set of the side storing it
		if (fStoredAtUser) {
			attrset.add(fMembershipAttrKey);
		} else {
			grpset.add(fMembershipAttrKey);
		}

		fUserAttrNames2Retrieve = attrset.toArray(new String[0]);
		fGroupAttrNames2Retrieve = grpset.toArray(new String[0]);
		if (LC.infoOn()) {
			LC.info("configureAttrMapping", "user attributes to retrieve from LDAP: " + attrset);
			LC.info("configureAttrMapping", "group attributes to retrieve from LDAP: " + grpset);
		}
	}

	protected String getDN(SearchResult sr, boolean isGroup) {
		// By default this is the result's full name, whatever isGroup says.
		return sr.getNameInNamespace();
	}

	/**
	 * Entries are ordered by objectClass, then by _name, so in a TreeSet two entries equal in both
	 * count as one. A missing attribute becomes a RuntimeException.
	 */
	private static Comparator<Attributes> getUserGroupAttrsComparator() {
		return new Comparator<Attributes>() {
			@Override
			public int compare(Attributes o1, Attributes o2) {
				try {
					String t1 = (String) o1.get("objectClass").get();
					String t2 = (String) o2.get("objectClass").get();
					int val = t1.compareTo(t2);
					if (val == 0) {
						// same type
						String n1 = (String) o1.get("_name").get();
						String n2 = (String) o2.get("_name").get();
						val = n1.compareTo(n2);
					}
					return val;
				} catch (NamingException ne) {
					LC.error("compare", "Attribute missing within Comparator.", ne);
					throw new RuntimeException(ne.getMessage());
				}
			}
		};
	}

	public boolean requiresExternalCaching() {
		// This module keeps no cache of its own, so refreshCachedData has nothing to refresh.
		return true;
	}

	/**
	 * By implementing {@link NamingModule#requiresExternalCaching()} this method
	 * should be implemented as well
	 */
	public void refreshCachedData() throws NamingException {
		LC.info("refreshCachedData()", "method called, which does nothing, as this module has no cache of its own");
	}
}
