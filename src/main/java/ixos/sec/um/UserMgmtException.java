package ixos.sec.um;

import ixos.base.exceptions.LocalizableException;

/**
 * The exception-class for user-management errors.
 * <p>
 * We use the static combination (errorCode, errorMessagePattern).
 * <p>
 * We do this, because errorCode and errorMessage should be explicitly linked
 * together.
 */
public class UserMgmtException extends LocalizableException 
    {
    // prefixes
    public static final String PREFIX = "JSEC:";
    /**
     * Each category prefix adds two digits to "JSEC:", and each error then adds a three-digit
     * number. For example PREFIX_OPERATION_ERROR + "005" gives "JSEC:01005". The numbers in the
     * comments beside the constants are these codes without the "JSEC:" part.
     */
    public static final String PREFIX_OPERATION_ERROR = PREFIX + "01";
    public static final String PREFIX_ERROR_PARAM = PREFIX + "02";
    public static final String PREFIX_ERROR_OPERATION = PREFIX + "03";
    public static final String PREFIX_ERROR_STATE = PREFIX + "04";
    /**
     * Only ERROR_SOMEOTHER uses this prefix, and it has no pattern constant, so callers must
     * provide their own pattern for it.
     */
    public static final String PREFIX_ERROR_CONV = PREFIX + "05";
    
    //////////////////////////////////
    // errors in opererations
    ///////////////////////////////
    
    // 01005 db-start
    public static final String ERROR_DBSTART = PREFIX_OPERATION_ERROR + "005";
    /**
     * {0} carries the reason the connection could not be started.
     */
    public static final String ERROR_DBSTART_STR = 
        "start of db-connection failed: {0}";
    
    // 01006 db error
    public static final String ERROR_DBERROR = PREFIX_OPERATION_ERROR + "006";
    public static final String ERROR_DBERROR_STR = "DB-Error: {0}";

    // 01007 config store 
    public static final String ERROR_CONFIGSTOREINIT = PREFIX_OPERATION_ERROR + "007";
    public static final String ERROR_CONFIGSTOREINIT_STR = 
        "initialization of config-store failed";

    // 01012 operation on object failed
    public static final String ERROR_OPERATION_FAILED = PREFIX_OPERATION_ERROR + "012";
    /**
     * Three substitutions in order: the operation, the object it was applied to, and the failure
     * detail.
     */
    public static final String ERROR_OPERATION_FAILED_STR =
        "Operation {0} on object {1} failed: {2}";

    // 01013 circular referencing of groups
    public static final String ERROR_GROUP_CYCLE = PREFIX_OPERATION_ERROR + "013";
    /**
     * {0} is the principal being added and {1} the group it would join.
     */
    public static final String ERROR_GROUP_CYCLE_STR =
        "Membership cycle: {0} is already member of {1}";

    // 01014 add member to imported group not allowed
    public static final String ERROR_ADD_MEMBER_IMPORTED_GROUP = PREFIX_OPERATION_ERROR + "014";
    public static final String ERROR_ADD_MEMBER_IMPORTED_GROUP_STR = 
        "Add member in imported group {0} not allowed";

    // 01016 transmitted AccessInfo data has an invalid format
    public static final String ERROR_AIIFORMAT = PREFIX_OPERATION_ERROR + "016";
    /**
     * Unlike most patterns here, this one has no placeholder and ends in a colon and a space. Any
     * detail does not go through a {n} slot.
     */
    public static final String ERROR_AIIFORMAT_STR =
        "transmitted AccessInfo data has invalid format: ";

    // 01017 configuration of organization not consistent
    public static final String ERROR_UMSCONFIG = PREFIX_OPERATION_ERROR + "017";
    /**
     * {0} is the organization and {1} the description of the inconsistency. Per its code comment,
     * this marks a fatal configuration state.
     */
    public static final String ERROR_UMSCONFIG_STR =
        "FATAL: the configuration of organization {0} is inconsistent: {1}";

    // 01018 error while reading the cluster-config
    public static final String ERROR_CLUSTERCONFIG = PREFIX_OPERATION_ERROR + "018";
    /**
     * {0} carries the reason the cluster configuration could not be read.
     */
    public static final String ERROR_CLUSTERCONFIG_STR =
        "error while reading the cluster-configuration: {0}";

    // 01019 communication failure with all nodes
    public static final String ERROR_COMMUNICATION = PREFIX_OPERATION_ERROR + "019";
    public static final String ERROR_COMMUNICATION_STR =
        "communication failure with all cluster-nodes";

    // 01020 cap connection not configured correctly
    public static final String ERROR_CAPCONFIG = PREFIX_OPERATION_ERROR + "020";
    /**
     * {0} describes what is wrong with the cap connection configuration.
     */
    public static final String ERROR_CAPCONFIG_STR =
        "the cap connection is not configured correctly: {0}";
    
    //////////////////////////////////
    // errors in parameters of operations
    ///////////////////////////////

    // 02007 user-information incomplete 
    public static final String ERROR_INCOMPLETEDATA = PREFIX_ERROR_PARAM + "007";
    public static final String ERROR_INCOMPLETEDATA_STR = 
        "incomplete user-information: organization, domain, name required";

    // 02009 login error for user and domain
    public static final String ERROR_LOGIN = PREFIX_ERROR_PARAM + "009";
    /**
     * User first, then domain. The same order holds for ERROR_NAMING_STR, ERROR_STATERETRIEVAL_STR
     * and the account-state patterns below.
     */
    public static final String ERROR_LOGIN_STR = "Login error for user {0} in domain {1}";

    // 02010 naming error for user and domain
    public static final String ERROR_NAMING = PREFIX_ERROR_PARAM + "010";
    public static final String ERROR_NAMING_STR = "Naming error for user {0} in domain {1}";

    // 02025 MalformedUrl error
    public static final String ERROR_MALFORMEDURL = PREFIX_ERROR_PARAM + "025";
    public static final String ERROR_MALFORMEDURL_STR = "given url is malformed";

    // 02028 domain of organization does not exist 
    public static final String ERROR_CLIENTELEDOMAIN = PREFIX_ERROR_PARAM + "028";
    /**
     * Organization first, then domain.
     */
    public static final String ERROR_CLIENTELEDOMAIN_STR =
        "organization {0}, domain {1} does not exist";

    // 02029 no password given for login
    public static final String ERROR_NOPWDGIVEN = PREFIX_ERROR_PARAM + "029";
    public static final String ERROR_NOPWDGIVEN_STR = "no password given for login";

    // 02030 external object with given domain & name is not there
    public static final String ERROR_THING2IMPORTNOTTHERE = PREFIX_ERROR_PARAM + "030";
    /**
     * Object name first, then the domain it was looked up in.
     */
    public static final String ERROR_THING2IMPORTNOTTHERE_STR =
        "The external user/group does not exist: {0} in domain {1}";

    // 02031 A user cannot delete itself
    public static final String ERROR_SELFDELETE = PREFIX_ERROR_PARAM + "031";
    public static final String ERROR_SELFDELETE_STR = "a user can not delete itself";

    // 02032 A user cannot take the admin attribute from himself
    public static final String ERROR_SELFUNADMIN = PREFIX_ERROR_PARAM + "032";
    public static final String ERROR_SELFUNADMIN_STR =
        "a user can not take the admin right from himself";

    // 02033 A user cannot change his state himself
    public static final String ERROR_SELFSTATECHANGE = PREFIX_ERROR_PARAM + "033";
    public static final String ERROR_SELFSTATECHANGE_STR = 
        "a user can not change his own state";

    // 02036 The string does not have the correct user-string format 
    public static final String ERROR_USERSTRINGFORMAT = PREFIX_ERROR_PARAM + "036";
    /**
     * {0} is the string that failed to parse.
     */
    public static final String ERROR_USERSTRINGFORMAT_STR = 
        "{0} does not have correct UserStringFormat";

    // 02038 Initialization of SignedUrlChecker failed 
    public static final String ERROR_SIGNEDURLINIT = PREFIX_ERROR_PARAM + "038";
    /**
     * {0} carries the reason the checker could not be initialised.
     */
    public static final String ERROR_SIGNEDURLINIT_STR = 
        "Initialization of the client-side-SignedUrlChecker failed: {0}";

    // 02039 Remote check of token failed
    public static final String ERROR_REMOTETOKENCHECKFAILED = PREFIX_ERROR_PARAM + "039";
    /**
     * {0} carries the reason the remote token check failed.
     */
    public static final String ERROR_REMOTETOKENCHECKFAILED_STR = "Remote check of token failed: {0}";

    // 02040 password cannot be changed for external domain
    public static final String ERROR_CHANGEPWDEXT = PREFIX_ERROR_PARAM + "040";
    /**
     * {0} is the external domain.
     */
    public static final String ERROR_CHANGEPWDEXT_STR =
        "password can not be changed for external domain {0}";

    // 02041 value-type is unknown
    public static final String ERROR_VALUETYPE = PREFIX_ERROR_PARAM + "041";
    /**
     * {0} is the unrecognised datatype.
     */
    public static final String ERROR_VALUETYPE_STR = "datatype is unknown: {0}";

    // 02042 no values given for free attribute
    public static final String ERROR_NOVALUES = PREFIX_ERROR_PARAM + "042";
    public static final String ERROR_NOVALUES_STR = "values required for free attribute";

    // 02043 attribute name is reserved
    public static final String ERROR_RESERVED_NAME = PREFIX_ERROR_PARAM + "043";
    /**
     * {0} is the reserved attribute name.
     */
    public static final String ERROR_RESERVED_NAME_STR = "Attribute name is reserved: {0}";

    // 02044 attribute key is wrong
    public static final String ERROR_WRONG_ATTR = PREFIX_ERROR_PARAM + "044";
    public static final String ERROR_WRONG_ATTR_STR = 
        "The given attribute-key is wrong: {0}";

    // 02045 group-operation on non-group 
    public static final String ERROR_NONGROUP = PREFIX_ERROR_PARAM + "045";
    public static final String ERROR_NONGROUP_STR = "The given id is no group: {0}";

    // 02046 name contains forbidden characters
    public static final String ERROR_FORBIDDENCHARS = PREFIX_ERROR_PARAM + "046";
    /**
     * {0} is the rejected name. The "EXTERN" variant below uses the same slot for names of
     * external objects.
     */
    public static final String ERROR_FORBIDDENCHARS_STR = 
        "The name of the object contains illegal characters: {0}";

    // 02047 name of external resource contains forbidden characters
    public static final String ERROR_FORBIDDENCHARSEXTERN = PREFIX_ERROR_PARAM + "047";
    public static final String ERROR_FORBIDDENCHARSEXTERN_STR = 
        "The name of the external object contains illegal characters: {0}";

    // 02048 wrong format of the given attribute
    public static final String ERROR_WRONGFORMAT = PREFIX_ERROR_PARAM + "048";
    /**
     * {0} is the attribute key whose value was rejected, not the value itself.
     */
    public static final String ERROR_WRONGFORMAT_STR = 
        "The format of the given value for attribute {0} is incorrect";

    // 02049 no such organization
    public static final String ERROR_NOSUCHCLIENTELE = PREFIX_ERROR_PARAM + "049";
    /**
     * {0} is the organization name that was looked up.
     */
    public static final String ERROR_NOSUCHCLIENTELE_STR = 
        "No organization with name {0} exists";
    
    // 02050 no direct actions on an Everyone group
    public static final String ERROR_NODIRECTACTIONONEVERYONEGROUP = PREFIX_ERROR_PARAM + "050";
    public static final String ERROR_NODIRECTACTIONONEVERYONEGROUP_STR = 
        "No direct action on a Everyone group is allowed.";

    // 02051 no such object found with the given id
    public static final String ERROR_NOSUCHID = PREFIX_ERROR_PARAM + "051";
    /**
     * {0} is the id that was looked up.
     */
    public static final String ERROR_NOSUCHID_STR = 
        "No object found with the id {0}";

    // 02052 delete a config object is not allowed directly
    public static final String ERROR_CANNOTDELETECONFIG = PREFIX_ERROR_PARAM + "052";
    /**
     * {0} names the kind of config object that was refused.
     */
    public static final String ERROR_CANNOTDELETECONFIG_STR = 
        "This {0} config can not be deleted directly.";

    // 02053 invalid node list
    public static final String ERROR_INVALIDNODELIST = PREFIX_ERROR_PARAM + "053";
    /**
     * {0} is the list of connect strings as given.
     */
    public static final String ERROR_INVALIDNODELIST_STR = 
        "The given list of connectStrings is invalid: {0}";

    // 01054 no rights for an action on an object
    public static final String ERROR_NO_PERMISSION = PREFIX_OPERATION_ERROR + "054";
    /**
     * Three substitutions: the acting user, the action, and the target object.
     */
    public static final String ERROR_NO_PERMISSION_STR =
        "User {0} has no rights for action {1} on object {2}";

    // 02055 the eSign-role cannot be given to the given user
    public static final String ERROR_ESIGNROLE = PREFIX_ERROR_PARAM + "055";
    /**
     * {0} is the user, {1} the eSign-role and {2} the reason the role cannot be held.
     */
    public static final String ERROR_ESIGNROLE_STR =
        "The user {0} can not hold the eSign-role {1}: {2}";

    // 02056 the eSign-role-possessor cannot be made ums-admin
    public static final String ERROR_ESIGNSYSADMIN = PREFIX_ERROR_PARAM + "056";
    /**
     * {0} is the user and {1} the eSign-role that blocks the ums-admin attribute.
     */
    public static final String ERROR_ESIGNSYSADMIN_STR =
        "The user {0} with the eSign-role {1} can not be made ums-admin";

    // 02057 parameter-key is unknown
    public static final String ERROR_ILLEGALKEY = PREFIX_ERROR_PARAM + "057";
    public static final String ERROR_ILLEGALKEY_STR =
        "the value {0} is not a legal parameter-key";

    // 02058 EnrichmentProvider cannot be instantiated
    public static final String ERROR_ENRICHMENTPROVIDERINST = PREFIX_ERROR_PARAM + "058";
    /**
     * {0} is the class name of the provider that could not be instantiated.
     */
    public static final String ERROR_ENRICHMENTPROVIDERINST_STR =
        "error while instantiating EnrichmentProvider of class {0}";

    // 02059 EnrichmentProvider error
    public static final String ERROR_ENRICHMENTPROVIDER = PREFIX_ERROR_PARAM + "059";
    public static final String ERROR_ENRICHMENTPROVIDER_STR = "EnrichmentProvider error";


    //////////////////////////////////
    // other errors
    ///////////////////////////////

    // 03002 account-state of user could not be gotten
    public static final String ERROR_STATERETRIEVAL = PREFIX_ERROR_OPERATION + "002";
    public static final String ERROR_STATERETRIEVAL_STR = 
        "Account-state of user {0}, domain {1} could not be retrieved";
    
    // 03004 error while checking an access token
    public static final String ERROR_CHECKER_CHECKAT = PREFIX_ERROR_OPERATION + "004";
    public static final String ERROR_CHECKER_CHECKAT_STR = 
        "Error while checking access token";

    // 03006 error while changing password for a given user
    public static final String ERROR_CHANGEPWDOP = PREFIX_ERROR_OPERATION + "006";
    /**
     * The placeholders are reversed against their order in the text: substitutions[0] is the
     * domain and substitutions[1] the user. Passing them as user, domain, the way the neighbouring
     * patterns expect, swaps the two names in the message.
     */
    public static final String ERROR_CHANGEPWDOP_STR =
        "Error while changing password for user {1} in domain {0}";

    // 03008 error while importing from the internal domain
    public static final String ERROR_IMPORT_INTERNAL = PREFIX_ERROR_OPERATION + "008";
    /**
     * No placeholder; the domain name is fixed in the text.
     */
    public static final String ERROR_IMPORT_INTERNAL_STR =
        "No object can be imported from the _internal domain";

    // 03025 error while retrieving all users for one domain
    public static final String ERROR_GETALLUSERSATTRS = PREFIX_ERROR_OPERATION + "025";
    public static final String ERROR_GETALLUSERSATTRS_STR =
        "Error while retrieving users from domain {0}";

    // 03037 user tries to reuse an old password
    public static final String ERROR_PWDREUSE2 = PREFIX_ERROR_OPERATION + "037";
    public static final String ERROR_PWDREUSE2_STR =
        "The new password for user {0} was already used recently!";

    // 03038 user tries to set a weak password
    public static final String ERROR_PWDWEAKNESS2 = PREFIX_ERROR_OPERATION + "038";
    /**
     * Needs five substitutions in a fixed order: minimum length, non-alphanumeric count,
     * upper-case count, lower-case count, digit count. For example {8, 1, 1, 1, 1} yields ">=8
     * characters, >=1 non-alphanumeric, ...".
     */
    public static final String ERROR_PWDWEAKNESS2_STR =
        "New password is too simple, must have: >={0} characters, >={1} " +
            "non-alphanumeric, >={2} upper-case, >={3} lower-case, >={4} digit";

    // 03043 an attribute-content could not be retrieved
    public static final String ERROR_ATTRSCONTENT = PREFIX_ERROR_OPERATION + "043";
    public static final String ERROR_ATTRSCONTENT_STR =
        "Attributes content: organization, domain, name could not be retrieved";
    
    // 03061 AI[] could not be deserialized
    public static final String ERROR_DESERIALIZE_AI = PREFIX_ERROR_OPERATION + "061";
    /**
     * {0} is the AccessInfo[] data and {1} the token string it came from.
     */
    public static final String ERROR_DESERIALIZE_AI_STR =
        "AccessInfo[] {0} could not be deserialized, resulted from tokenString {1}";
    
    // 03062 AccessToken is expired
    public static final String ERROR_EXPIREDTOKEN = PREFIX_ERROR_OPERATION + "062";

    // 03063 AccessToken contains correct data but has been explicitly invalidated
    public static final String ERROR_INVALIDTOKEN = PREFIX_ERROR_OPERATION + "063";

    // this accessTokenType can not be invalidated
    public static final String ERROR_INVALIDATETOKENTYPE_STR = 
        "this accessTokenType can not be invalidated: ";

    // 03065 Unknown principal type is handled
    public static final String ERROR_UNKNOWN_TYPE = PREFIX_ERROR_OPERATION + "065";
    /**
     * {0} is the principal type value that was received.
     */
    public static final String ERROR_UNKNOWN_TYPE_STR =
        "Unknown principal type received: {0}";
    
    // 03066 Unknown object of a given type
    public static final String ERROR_UNKNOWN_OBJECT = PREFIX_ERROR_OPERATION + "066";
    /**
     * Object first, then its type.
     */
    public static final String ERROR_UNKNOWN_OBJECT_STR =
        "Unknown object {0} of type {1}";
    
    // 03067 
    public static final String ERROR_NOT_UNIQUE_NAME = PREFIX_ERROR_OPERATION + "067";
    /**
     * The placeholder order differs from the reading order: pass organization, domain, name, type,
     * in that order. For example {"org1", "dom1", "bob", "user"} gives "Not unique name bob of
     * type user in domain dom1 of organization org1".
     */
    public static final String ERROR_NOT_UNIQUE_NAME_STR =
        "Not unique name {2} of type {3} in domain {1} of organization {0}";
    
    // 03068
    public static final String ERROR_OBJECT_NOT_EMPTY = PREFIX_ERROR_OPERATION + "068";
    /**
     * {0} is the object that still has content. ERROR_OBJECT_LINKED_STR takes the same single
     * value.
     */
    public static final String ERROR_OBJECT_NOT_EMPTY_STR =
        "Object {0} is not empty and cannot be deleted";
    
    // 03069
    public static final String ERROR_OBJECT_LINKED = PREFIX_ERROR_OPERATION + "069";
    public static final String ERROR_OBJECT_LINKED_STR =
        "Object {0} is linked and cannot be deleted";
    
    // 03070
    public static final String ERROR_IMMUTABLE_ATTR = PREFIX_ERROR_OPERATION + "070";
    /**
     * Attribute name first, then the object. ERROR_ATTR_EXISTS_STR and ERROR_UNKNOWN_ATTR_STR use
     * the same order.
     */
    public static final String ERROR_IMMUTABLE_ATTR_STR =
        "Attribute {0} of object {1} is immutable";
    
    // 03071
    public static final String ERROR_ATTR_EXISTS = PREFIX_ERROR_OPERATION + "071";
    public static final String ERROR_ATTR_EXISTS_STR =
        "Attribute {0} already exists in object {1}";
    
    // 03072
    public static final String ERROR_MEMBER_OTHER_CLIENTELE = PREFIX_ERROR_OPERATION + "072";
    /**
     * {0} is the other organization and {1} the object the member was meant for.
     */
    public static final String ERROR_MEMBER_OTHER_CLIENTELE_STR =
        "Member of other organization {0} not allowed in object {1}";
    
    // 03072
    public static final String ERROR_MEMBER_NOT_ALLOWED = PREFIX_ERROR_OPERATION + "072";
    /**
     * {0} is the member type, {1} the target object and {2} the relation type.
     */
    public static final String ERROR_MEMBER_NOT_ALLOWED_STR =
        "Member of type {0} not allowed in object {1} with relation type {2}";
    
    // 03072
    public static final String ERROR_HAS_PARENT = PREFIX_ERROR_OPERATION + "072";
    /**
     * {0} is the principal and {1} its type.
     */
    public static final String ERROR_HAS_PARENT_STR =
        "Principal {0} of type {1} has already parent";
    
    // 03073
    public static final String ERROR_UNKNOWN_ATTR = PREFIX_ERROR_OPERATION + "073";
    public static final String ERROR_UNKNOWN_ATTR_STR =
        "Attribute {0} of object {1} doesn't exist";
    
    // 03074
    public static final String ERROR_HAS_THIS_RELA = PREFIX_ERROR_OPERATION + "074";
    /**
     * {0} is the principal, {1} the relationship and {2} the other party.
     */
    public static final String ERROR_HAS_THIS_RELA_STR =
        "Principal {0} already has relationship {1} with {2}";
    
    // 03075
    public static final String ERROR_NUMBERFORMAT = PREFIX_ERROR_OPERATION + "075";
    public static final String ERROR_NUMBERFORMAT_STR =
        "the given number-string does not have the correct format";
    
    // 03076
    public static final String ERROR_DELETE_INTERNAL_DOMAIN = PREFIX_ERROR_OPERATION + "076";
    public static final String ERROR_DELETE_INTERNAL_DOMAIN_STR =
        "Delete internal domain is not allowed!";
    
    // 03077
    public static final String ERROR_DOMAIN_NOT_EMPTY = PREFIX_ERROR_OPERATION + "077";
    /**
     * {0} is the domain that still holds imported users or groups.
     */
    public static final String ERROR_DOMAIN_NOT_EMPTY_STR =
        "Delete domain {0} is not allowed, there are still imported users or groups!";
    
    // 03078 checker error
    public static final String ERROR_CHECKEREXCEPTION = PREFIX_ERROR_OPERATION + "078";
    
    // 03079 access token cannot be built from attributes
    public static final String ERROR_CHECKER_BUILDAT_ATTRS = PREFIX_ERROR_OPERATION + "079";
    /**
     * {0} describes the attributes the token could not be built from.
     */
    public static final String ERROR_CHECKER_BUILDAT_ATTRS_STR =
        "Cannot build access token from attributes: {0}";
    
    //080 unused
    
    // 03081 initialization of crypto library failed
    public static final String ERROR_CRYPTOINIT = PREFIX_ERROR_OPERATION + "081";
    public static final String ERROR_CRYPTOINIT_STR =
        "initialization of crypto-library failed";
    
    // 03082 duplicate occurrence of a position in a department is not allowed
    public static final String ERROR_DUPLICATE_POSITION = PREFIX_ERROR_OPERATION + "082";
    /**
     * User, then position, then department.
     */
    public static final String ERROR_DUPLICATE_POSITION_STR =
        "The user {0} already has position {1} in department {2}";
    
    // 03083 method can only be called for a certain type of domain
    public static final String ERROR_WRONG_DOMAIN = PREFIX_ERROR_OPERATION + "083";
    /**
     * Operation name first, then the domain.
     */
    public static final String ERROR_WRONG_DOMAIN_STR =
        "The operation {0} can not be called for domain {1}";
    
    // 03084 the external domain can not be queried with that type
    public static final String ERROR_NO_SUCH_EXTERNAL_TYPE = PREFIX_ERROR_OPERATION + "084";
    /**
     * {0} is the external domain and {1} the object type that was requested.
     */
    public static final String ERROR_NO_SUCH_EXTERNAL_TYPE_STR =
        "The external domain {0} can not be queried for objects of type {1}";
    
    // 03085 we cannot import in this domain
    public static final String ERROR_IMPORT_DISABLED = PREFIX_ERROR_OPERATION + "085";
    public static final String ERROR_IMPORT_DISABLED_STR =
        "Auto-Import of users for domain {0} is disabled";
    
    // 03086
    public static final String ERROR_NOROOTLOGIN = PREFIX_ERROR_OPERATION + "086";
    public static final String ERROR_NOROOTLOGIN_STR = "Only admin users can logon to ROOT";
    
    // 03087 unused
    
    // 03088
    public static final String ERROR_PROXY_NOT_ACTIVE = PREFIX_ERROR_OPERATION + "088";
    /**
     * {0} is the user whose proxy mechanism is off.
     */
    public static final String ERROR_PROXY_NOT_ACTIVE_STR = 
        "The proxy-mechanism is not activated for user {0}";
    
    // 03089
    public static final String ERROR_NOT_A_PROXY_USER = PREFIX_ERROR_OPERATION + "089";
    /**
     * {0} is the user that was checked and {1} the user whose proxy list was searched.
     */
    public static final String ERROR_NOT_A_PROXY_USER_STR = 
        "The user {0} is not in the list of proxy-users for user {1}";
    
    // 03090 SOAP error
    public static final String ERROR_SOAP_INPUT = PREFIX_ERROR_OPERATION + "090";
    /**
     * {0} is the detail of the faulty SOAP input. ERROR_SOAP_CALL_STR takes the call failure
     * detail the same way.
     */
    public static final String ERROR_SOAP_INPUT_STR = "Error in Soap Input: {0}";
    
    // 03091 SOAP error
    public static final String ERROR_SOAP_CALL = PREFIX_ERROR_OPERATION + "091";
    public static final String ERROR_SOAP_CALL_STR = "Error in Soap Call: {0}";
    
    
    //////////////////////////////////
    // account state 4xxx
    ///////////////////////////////
    
    // 04001 account locked
    public static final String ERROR_ACCOUNTLOCKED = PREFIX_ERROR_STATE + "001";
    /**
     * The account-state codes use the "JSEC:04" prefix. User first, then domain, as in
     * ERROR_ACCOUNTDISABLED_STR.
     */
    public static final String ERROR_ACCOUNTLOCKED_STR =
        "Account for user {0}, domain {1} is locked";
    
    // 04002 account disabled
    public static final String ERROR_ACCOUNTDISABLED = PREFIX_ERROR_STATE + "002";
    public static final String ERROR_ACCOUNTDISABLED_STR =
        "Account of user {0}, domain {1} is disabled";
    
    // 04003 password expired
    public static final String ERROR_PWDEXPIRED = PREFIX_ERROR_STATE + "003";
    /**
     * {0} is the user and {1} the expiry point, formatted as passed.
     */
    public static final String ERROR_PWDEXPIRED_STR =
        "Password of user {0} expired at {1}";
    
    
    //////////////////////////////////
    // conversion errors 5xxx
    ///////////////////////////////
    
    public static final String ERROR_SOMEOTHER = PREFIX_ERROR_CONV + "001";
    
    /**
     * Public constructor with string-patterns
     * @param errorCode the error code
     * @param messagePattern the message pattern
     * @param substitutions the values for the pattern's placeholders
     */
    public UserMgmtException(String errorCode, String messagePattern, 
        Object[] substitutions) 
        {
        // Pass a code together with its matching _STR pattern, so that the code and the text stay
        // linked. The substitutions array fills {0}, {1}, ... by index. Patterns without
        // placeholders, such as ERROR_CONFIGSTOREINIT_STR, need no values.
        super (errorCode, messagePattern, substitutions);
        }

    /**
     * Constructor with cause
     * @param errorCode the error code
     * @param messagePattern the message pattern
     * @param substitutions the values for the pattern's placeholders
     * @param exception the cause
     */
    public UserMgmtException(String errorCode, String messagePattern, 
            Object[] substitutions, Throwable exception) 
        {
        // Same pairing rule as the constructor above. The Throwable is handed to the superclass as
        // the cause, so the underlying error is kept along with the coded message.
        super (errorCode, messagePattern, substitutions, exception);
        }
    }
