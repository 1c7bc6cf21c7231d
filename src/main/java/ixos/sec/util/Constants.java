/*
 * Holds, as public static fields, the fixed strings and Long values that the user-management code
 * shares. These include the keys of root, global and domain settings, the attribute names stored
 * on principals and their relations, and the object type names with their account and e-signing
 * state values. It also holds the built-in IDs and names, relation type names, a fourteen-digit
 * time pattern, data-type labels, change-tracking names and cache-size keys. The class has no
 * methods and no instance state. Any code that reads or writes a setting or attribute has to use
 * exactly the literal given here, so changing a value changes the key everywhere it is referenced.
 */
package ixos.sec.util;

/**
 * Constants
 */
public final class Constants 
{
	//////////////////////////////
	//	      Root/Global Settings
	//////////////////////////////
	public final static String ROOT_ALLOW_NONADMIN_LOGIN 		= "AllowNonAdminLogin";
	/**
	 * The unit appears only in the key text; the constant itself carries just the name under which
	 * the refresh period is looked up.
	 */
	public final static String ROOT_CHANGELOG_REFRESH_PERIOD	= "ChangeLogRefreshSeconds";

	//////////////////////////////
	//	      Global Settings
	//////////////////////////////
	public final static String GLOBAL_MAXFAILEDLOGINS 				= "MaxFailedLoginAttempts";
	/**
	 * Unlike the final keys around it, this field and the next two are not declared final. Any
	 * code can assign a different key string at run time, and every later reader then sees that
	 * new value.
	 */
	public static String GLOBAL_AUTOUNLOCK_PERIOD           = "AutoUnlockPeriod";
	public static String GLOBAL_SESSIONCACHE_SIZE           = "SessionCacheSize";
	public static String GLOBAL_SESSIONSTORE_CLEANTIMES     = "SessionStoreCleanupTimes";
	public final static String GLOBAL_PWDHISTORYLENGTH 				= "PasswordHistoryLength";
	public final static String GLOBAL_PWDEXPIRATIONTIME 			= "PasswordExpirationTime";
	public final static String GLOBAL_ACCOUNTLOCKINGFORIMPORTED	= "AccountLockingForImported";
	/**
	 * The password-rule keys are plain names. Whatever limits they select are read from the stored
	 * settings under these exact texts, so a change of spelling here makes the old stored value
	 * unreachable.
	 */
	public final static String GLOBAL_PWDMINLENGTH							= "PasswordMinLength";
	public final static String GLOBAL_PWDMINNUMSPECIAL					= "PasswordMinNumSpecial";
	public final static String GLOBAL_PWDMINNUMUPPER 						= "PasswordMinNumUpper";
	public final static String GLOBAL_PWDMINNUMLOWER 						= "PasswordMinNumLower";
	public final static String GLOBAL_PWDMINNUMDIGIT 						= "PasswordMinNumDigit";
	public final static String GLOBAL_DEFAULTLOCALE							= "DefaultLocale";
	public final static String GLOBAL_DOMAIN_NAMES_ARE_CASE_SENSITIVE	= "DomainNamesAreCaseSensitive";
   /**
    * The key texts mix casing conventions. Most start upper-case, but this one starts lower-case,
    * and lookups must match each text exactly.
    */
   public final static String GLOBAL_AUTOLOGLEVELADJUST     = "autoLogLevelAdjust";


	//////////////////////////////
	//	      Domain Settings
	//////////////////////////////
	public final static String DOMAIN_NOAUTOIMPORT				= "NoAutoImport";
	/**
	 * This domain key contains a dot, so it names a qualified entry rather than a single word like
	 * the other domain key.
	 */
	public final static String DOMAIN_CASE_INSENSITIVE_USERS    = "OSNamingModule.CaseInSensitive";


	//////////////////////////////
	//			Attributes
	//////////////////////////////

	// user type generic
	public final static String ATTR_CLIENTELE								= "_clientele";
	/**
	 * The generic attribute names begin with an underscore, while INTERNAL_DOMAIN has no ATTR_
	 * prefix even though it sits among them.
	 */
	public final static String ATTR_DOMAIN									= "_domain";
	public final static String INTERNAL_DOMAIN							= "_internal";
	public final static String ATTR_NAME									= "_name";
	/**
	 * objectClass is the standard directory attribute name for an entry's classes. The ix-prefixed
	 * TYPE_ names that follow are plain strings to be compared exactly.
	 */
	public final static String ATTR_TYPE          				            = "objectClass";

	// available types
	public final static String TYPE_GROUP									= "ixGroup";
	public final static String TYPE_USER									= "ixUser";
	public final static String TYPE_DOMAIN									= "ixDomain";
	public final static String TYPE_CLIENTELE								= "ixClientele";
	public final static String TYPE_DEPARTMENT							= "ixDepartment";
	public final static String TYPE_PROJECT								= "ixProject";
	public final static String TYPE_ROLE									= "ixRole";
	public final static String TYPE_POSITION								= "ixPosition";
	public final static String TYPE_POSINDEPT								= "ixPosInDept";
	public final static String TYPE_POSDEPTINPROJ							= "ixPosDeptInProj";
	public final static String TYPE_CONFIGURATION						= "ixConfiguration";
	public final static String TYPE_SECURITY								= "ixSecurity";
	public final static String TYPE_ANY                 				= "ixAny";
	public final static String TYPE_RELATION							= "ixRelation";
	public final static String TYPE_SESSION								= "ixSession";

	// certificate / PKI stuff
	public final static String ATTR_CERTIFICATE							= "userCertificateBinary";
	public final static String ATTR_CERTIFICATE_UNLIMITED				= "unlimitedCertificate";
	public final static String ATTR_CERTIFICATE_LIMITED_USER_IDS		= "limitedCertificateUserIds";

	// account locking etc.
	public final static String ATTR_ACCOUNTSTATE							= "ixState";
	/**
	 * The three STATE_ texts are lower-case, and a comparison with a stored ixState value must
	 * match them exactly, including case.
	 */
	public final static String STATE_ACCOUNTLOCKED 						= "locked";
	public final static String STATE_ACCOUNTDISABLED		 				= "disabled";
	public final static String STATE_ACCOUNTENABLED		 					= "enabled";
	/**
	 * This name follows the underscore convention of the generic attributes, whereas most account
	 * attributes around it use the ix prefix.
	 */
	public final static String ATTR_AUTOUNLOCK_TIME      = "_auto_unlock_time";
	public final static String ATTR_PWD										= "_password";
	public final static String ATTR_FAILEDLOGINS							= "ixFailedLoginAttempts";
	public final static String ATTR_PWDEXPIRATIONTIME					= "ixPwdExpires";
	/**
	 * Several neighbouring names carry no ix prefix, so the prefix cannot be used to tell which
	 * constants in this block are attribute names.
	 */
	public final static String ATTR_PWDNEVEREXPIRES   					= "pwdNeverExpires";
	public final static String ATTR_ACCOUNTSTARTTIME 					= "ixAccountStarts";
	public final static String ATTR_ACCOUNTENDTIME 	 					= "ixAccountEnds";
	/**
	 * Minutes appear only in the key text; any conversion of the stored number is up to the code
	 * that reads it.
	 */
	public final static String ATTR_INVALIDATION_PERIOD                 = "invalidationPeriodMinutes";
	public final static String ATTR_PWDHISTORY							= "ixPwdHistory";
	public final static String ATTR_MEMBER_OF                           = "ixMemberOf";
	public final static String ATTR_ID                                  = "ixUniqueIdentifier";
	
	// user info
	public final static String ATTR_MAIL					            = "mail";
	public final static String ATTR_DISPLAY_NAME                        = "ixDisplayName";
	public final static String ATTR_DESCRIPTION				            = "description";
	/**
	 * ATTR_LOCALE has the same text as ATTR_LANGUAGE further down, so both constants address one
	 * and the same attribute.
	 */
	public final static String ATTR_LOCALE				                = "Language";
	public final static String ATTR_RESTRICTED_FLAG                     = "restricted";

    // on behalf of feature
    
    // on behalf of user info
    public final static String ATTR_ONBEHALFOF_FLAG                     = "obhFlag";
    /**
     * Each obh-prefixed name pairs with a plain user attribute: flag, clientele, domain, name, id
     * and memberOf. The extra owner token below has no plain counterpart.
     */
    public final static String ATTR_ONBEHALFOF_CLIENTELE                = "obhClientele";
    public final static String ATTR_ONBEHALFOF_DOMAIN                   = "obhDomain";
    public final static String ATTR_ONBEHALFOF_NAME                     = "obhName";
    public final static String ATTR_ONBEHALFOF_ID                       = "obhId";
    public final static String ATTR_ONBEHALFOF_MEMBEROF                 = "obhMemberOf";
    public final static String ATTR_ONBEHALFOF_TOKEN                    = "obhOwnerToken";
    
    // on behalf of session info
    public final static String ATTR_EXPIRATIONTIME                      = "expirationTime";
    /**
     * These session names are plain camel-case words without a prefix, so they can be told apart
     * from the user-info names only by their text.
     */
    public final static String ATTR_INVALIDATIONTIME                    = "invalidationTime";
    public final static String ATTR_TOKEN_ID                      = "tokenId";
    public final static String ATTR_TOKEN_STRING                  = "tokenString";
    public final static String ATTR_CAPTOKEN                            = "capToken";
    
    // user attributes that have subvalues as local DB representation
    public final static String ATTR_EXTERNAL_ATTRIBUTE_KEYS             = "externalKeys";
    /**
     * The existing comment says these keys hold subvalues. The constants themselves are only the
     * two attribute names.
     */
    public final static String ATTR_ENRICHMENT_ATTRIBUTE_KEYS           = "enrichmentKeys";  
         
    // orphaned user flag
    public final static String ATTR_ORPHAN                              = "isOrphaned";
    
    // on behalf user
    public final static String ATTR_PROXY_IDS                           = "proxyIds";
    /**
     * Together with ATTR_PROXY_IDS, these are two separate attribute names, one for the
     * identifiers and one for the permission.
     */
    public final static String ATTR_ALLOWPROXY                          = "allowProxy";
    
    // esigning stuff
    public final static String ATTR_ESIGNROLE							= "eSignRole";
	/**
	 * ESIGNROLE_SIGNINGADMIN and ESIGNROLE_SIGNINGUSER are the two value texts grouped with the
	 * eSignRole attribute name above.
	 */
	public final static String ESIGNROLE_SIGNINGADMIN 					= "signingAdmin";
	public final static String ESIGNROLE_SIGNINGUSER 					= "signingUser";

	// other stuff
	public final static String ATTR_BOSSID									= "BossID";
	public final static String ATTR_LEVEL									= "Level";
	public final static String ATTR_ATTRIBUTE								= "Attribute";
	public final static String ATTR_RIGHT									= "Right";
	/**
	 * The numbered suffix makes this a separate attribute from Right, in the same way as the
	 * usesSecurity1/2 and usedBy1/2 pairs below.
	 */
	public final static String ATTR_RIGHT2									= "Right2";
    public final static String ATTR_HASPARENTS                          = "hasParents";
	public final static String ATTR_HASMEMBERS								= "hasMembers";
    public final static String ATTR_MEMBERSHIPATTRIBUTE				    = "membershipAttribute";
    public final static String ATTR_INITIALS                            = "initials";
	public final static String ATTR_NTUSER									= "NTuser";
	public final static String ATTR_SYSADMIN								= "SysAdmin";
	public final static String ATTR_FLAGS         							= "Flags";
	public final static String ATTR_STATUS         							= "Status";
	public final static String ATTR_EXTERN        							= "Extern";
	public final static String ATTR_OUTOFOFFICE     							= "OutOfOffice";
	public final static String ATTR_RULE        							= "Rule";
	public final static String ATTR_DEFAULTACL     							= "DefaultACL";
	public final static String ATTR_LANGUAGE								= "Language";
	public final static String ATTR_TIMEZONE								= "TimeZone";
	public final static String ATTR_HASPOSITION								= "hasPosition";
	/**
	 * usesSecurity and usedBy each come in two numbered variants. Each of the four is a distinct
	 * name, so code must pick the right number explicitly.
	 */
	public final static String ATTR_USESSECURITY2							= "usesSecurity2";
	public final static String ATTR_USESSECURITY1							= "usesSecurity1";
	public final static String ATTR_USEDBY2									= "usedBy2";
	public final static String ATTR_USEDBY1									= "usedBy1";
	/**
	 * Each has-prefixed plural name here is its own attribute, one per kind of member listed.
	 */
	public final static String ATTR_HASUSERS								= "hasUsers";
	public final static String ATTR_HASGROUPS								= "hasGroups";
	public final static String ATTR_HASPOSITIONS							= "hasPositions";
	public final static String ATTR_HASDEPARTMENTS							= "hasDepartments";
	public final static String ATTR_HASROLES								= "hasRoles";
	public final static String ATTR_HASPROJECTS								= "hasProjects";
	public final static String ATTR_HASSECURITIES							= "hasSecurities";
	public final static String ATTR_SERIALNUMBER							= "SerialNumber";
	/**
	 * IDs use underscore-prefixed names such as _positionId, while the matching plain names such
	 * as position are separate attributes. For example, _projectId and project are two different
	 * keys.
	 */
	public final static String ATTR_CLIENTELEID								= "_clienteleId";
	public final static String ATTR_USERID									= "_userId";
	public final static String ATTR_POSITIONID								= "_positionId";
	public final static String ATTR_POSITION								= "position";
	public final static String ATTR_PROJECTID								= "_projectId";
	public final static String ATTR_PROJECT									= "project";
	public final static String ATTR_DEPARTMENTID							= "_departmentId";
	public final static String ATTR_DEPARTMENT								= "department";

	//////////////////////////////
	//			IDs
	//////////////////////////////
    public final static Long NO_ID						       			= new Long(Long.MIN_VALUE);
	/**
	 * The built-in IDs are fixed negative values: root clientele -1 (named ROOT), internal domain
	 * -3, Everyone group -11 and Admin user -101. Like NO_ID (Long.MIN_VALUE), each is created
	 * with new Long, so it is a distinct object and has to be compared with equals rather than ==.
	 */
	public final static Long ID_CLIENTELE_ROOT							= new Long(-1);
	public final static String NAME_CLIENTELE_ROOT							= "ROOT";
	public final static Long ID_DOMAIN_ROOT_INTERNAL					= new Long(-3);
	public final static Long ID_GROUP_ROOT_INTERNAL_EVERYONE			= new Long(-11);
	public final static String NAME_EVERYONE							= "Everyone";
	public final static Long ID_USER_ROOT_INTERNAL_ADMIN				= new Long(-101);
	public final static String NAME_ADMIN								= "Admin";

	//////////////////////////////
	//			Relationships
	//////////////////////////////
	public final static String RELATION_TYPE_MEMBER						= "MemberRT";
	/**
	 * Every relation type text ends in RT. The prefix before it is the only part that tells the
	 * relations apart.
	 */
	public final static String RELATION_TYPE_BOSS						= "BossRT";
	public final static String RELATION_TYPE_ROLE						= "RoleRT";
	public final static String RELATION_TYPE_POSITION_USER     			= "PositionUserRT";
	public final static String RELATION_TYPE_ADMIN						= "AdminRT";
	public final static String RELATION_TYPE_DEPT_ROOT					= "DeptRootRT";
	public final static String RELATION_TYPE_PROJ_ROOT					= "ProjRootRT";

	//////////////////////////////
	//			Misc
	//////////////////////////////
	public final static String TIMEFORMAT						        = "yyyyMMddHHmmss";

	//////////////////////////////
	//			Strings for StringData
	//////////////////////////////
	public final static String STRING_DATA_TYPE_NUMBER					= "Number";
	/**
	 * STRING_DATA_TYPE_STRING is the type every DetailedAttribute starts with until setType or the
	 * copying constructor replaces it. The six labels are Number, String, DateTime, Currency,
	 * Boolean and LongString.
	 */
	public final static String STRING_DATA_TYPE_STRING					= "String";
	public final static String STRING_DATA_TYPE_DATE_TIME				= "DateTime";
	public final static String STRING_DATA_TYPE_CURRENCY				= "Currency";
	public final static String STRING_DATA_TYPE_BOOLEAN					= "Boolean";
	public final static String STRING_DATA_TYPE_LONGSTRING				= "LongString";

	//////////////////////////////
	//		tracking related stuff
	//////////////////////////////
	// name of the changeCounter-attribute
	public final static String CHANGECOUNTER
									= "changeCounter";
	// DN-Name of the changeCounter-entry
	public final static String CHANGECOUNTERNAME
									= "counterName";
	public final static String GLOBALCHANGECOUNTER
									= "global";
									
	/**
	 * changeLog and allChangeLogs are distinct names, so a lookup under one does not find entries
	 * stored under the other.
	 */
	public final static String CHANGELOG
									= "changeLog";
	public final static String ALLCHANGELOGS
									= "allChangeLogs";
	/**
	 * changeNumber, changeNode and changeType are separate attribute names used alongside the
	 * change-log names above.
	 */
	public final static String CHANGENUMBER
									= "changeNumber";
	public final static String CHANGENODE
									= "changeNode";
	public final static String CHANGETYPE
									= "changeType";
	/**
	 * The constant names say CREATE, MODIFY and DELETE, but the stored texts are add, change and
	 * delete. Comparisons must use the texts.
	 */
	public final static String CHANGETYPECREATE
									= "add";
	public final static String CHANGETYPEMODIFY
									= "change";
	public final static String CHANGETYPEDELETE
									= "delete";

	// List of domains and connect-strings
	public final static String CONNECTSTRINGS
									= "connectStrings";

    // global caches sizes
    public final static String GLOBAL_CACHE_PRINCIPAL_SIZE         = "PrincipalCacheSize";
    /**
     * These cache-size keys end in Size, like GLOBAL_SESSIONCACHE_SIZE further up, but they are
     * grouped apart from it.
     */
    public final static String GLOBAL_CACHE_GET_ALL_SIZE           = "GetAllCacheSize";
    public final static String GLOBAL_CACHE_NAME_ID_SIZE           = "NameIdCacheSize";
}
