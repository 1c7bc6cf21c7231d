package ixos.sec.xnaming.modules;

import com.opentext.api.LAPI_USERS;
import com.opentext.api.LLNameEnumeration;
import com.opentext.api.LLSession;
import com.opentext.api.LLValue;
import com.opentext.api.LLValueEnumeration;

import ixos.base.log4j.Log;
import ixos.sec.crypto.util.EncrypterDecrypter;
import ixos.sec.util.server.ImmutableAttribute;
import ixos.sec.xnaming.spi.NamingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class LLNamingModule implements NamingModule {
  private final static Log.Context LC = new Log.Context();

  public final static String KEY_LL_SERVERNAME =
      "LLNamingModule.LLServerName";

  public final static String KEY_LL_SERVERPORT =
      "LLNamingModule.LLServerPort";

  public final static String KEY_LL_SERVERUMDB =
      "LLNamingModule.LLServerUMDB";

  public final static String KEY_LL_USERNAME   =
      "LLNamingModule.LLServerUser";

  public final static String KEY_LL_USERPWD    =
      "LLNamingModule.LLServerUserPWD";

  public final static String KEY_LL_MAPPING_USER =  "LLNamingModule.mapping.user.";

  public final static String KEY_LL_MAPPING_GROUP = "LLNamingModule.mapping.group.";

  private final String TYPE_USER = "ixUser";

  private final String TYPE_ANY = "any";

  private final String TYPE_GROUP = "ixGroup";

  private Map<String, List<String>> umsUserAttrMapping = new HashMap<>(30);

  private Map<String, List<String>> umsGroupAttrMapping = new HashMap<>(30);

  private Set<String> userKeys2Find = new HashSet<>(30);

  private Set<String> groupKeys2Find = new HashSet<>(30);

  protected String _domain = null;

  private String llServerName = null;

  private int    llServerPort = -1;

  private String llUMDB = null;

  private String llUserName = null;

  private String llUserPW = null;

  public LLNamingModule() {
  }

  public static Attributes getInitialConfig() {
    Attributes ret = new BasicAttributes();

    // Content-specific config
    ret.put(KEY_LL_SERVERNAME, "!Configure me!");
    ret.put(KEY_LL_SERVERPORT, "2099");

    ret.put(KEY_LL_USERNAME, "!Configure me!");

    ret.put(KEY_LL_USERPWD, "!Configure me!");

    ret.put(KEY_LL_MAPPING_USER + "mail", "MailAddress");
    // Mapping values are space-separated LL field names whose values are joined into one attribute
    // value.
    ret.put(KEY_LL_MAPPING_USER + "ixDisplayName", "FirstName MiddleName LastName");

    ret.put(KEY_LL_MAPPING_USER + "description", "Title LastName");

    ret.put(KEY_LL_MAPPING_GROUP + "description", "Name");
    ret.put(KEY_LL_MAPPING_GROUP + "ixDisplayName", "Name");

    return ret;
  }

  public void initialize(final String domain, final Map opts)
      throws javax.naming.NamingException {
    // general look out for domain name
    this._domain = domain;

    // now we parse the content-specific config

    llServerName = (String)opts.get(KEY_LL_SERVERNAME);
    if (llServerName == null) {
      logErrorAndThrowException("initialize",
        "LiveLink server-name not configured!");
    }
    LC.info("initialize", "LL-ServerName: " + llServerName);

    String tmpPort = (String)opts.get(KEY_LL_SERVERPORT);
    if (tmpPort == null) {
      logErrorAndThrowException("initialize",
        "port for LiveLink server not configured!");
    }
    try {
      // A value such as "2099" becomes 2099; a non-numeric value aborts initialize with a
      // NamingException.
      llServerPort = Integer.parseInt(tmpPort);
    } catch (NumberFormatException e) {
      logErrorAndThrowException("initialize",
        "LiveLink server port is not numeric!");
    }
    LC.info("initialize", "LL-ServerPort: " + llServerPort);

    llUMDB = (String)opts.get(KEY_LL_SERVERUMDB);
    if (llUMDB == null) {
      // An unset UMDB is passed to the session as an empty string.
      llUMDB = "";
      LC.info("initialize", "LL-ServerUMDB-name not configured, using default");
    }
    LC.info("initialize", "LL-ServerUMDB: " + llUMDB);

    llUserName = (String)opts.get(KEY_LL_USERNAME);
    if (llUserName == null) {
      logErrorAndThrowException("initialize",
        "user-name to access LiveLink server is not configured!");
    }
    // The configured user name is stored encrypted and is logged only after decryption.
    llUserName = EncrypterDecrypter.decrypt(llUserName);
    LC.info("initialize", "LL-Server-UserName: " + llUserName);

    llUserPW = (String)opts.get(KEY_LL_USERPWD);
    if (llUserPW == null) {
      logErrorAndThrowException("initialize",
        "user-pwd to access LiveLink server is not configured");
    }
    LC.info("initialize", "decrypted LL-Server-UserPW");
    // The decrypted password is never logged; the log line above only records that decryption
    // takes place.
    llUserPW = EncrypterDecrypter.decrypt(llUserPW);


    // test user ID -> get current user's name
    // if this fails, a NamingException is thrown
    try {
      // The server fields must all be set before this, because every session reads them. A failing
      // test call aborts initialize before the attribute mappings are built.
      LLUMAPISession session = new LLUMAPISession("initialize");
      session.testCall();
      LC.info("initialize", "testCall against LL-server succeeded");
    } catch (NamingException e) {
      logErrorAndThrowException("initialize","testcall against LL-server " +
              "failed: " + e.getMessage());
    }

    if (LC.debugOn()) {
      LC.debug("initialize", "Options:");
      Iterator i = opts.keySet().iterator();
      while (i.hasNext()) {
        Object key = i.next();
        // never write the password to the log, not even encrypted
        Object val = KEY_LL_USERPWD.equals(key) ? "********" : opts.get(key);
        LC.debug("initialize", key + "=" + val);
      }
    }

    // configure the mapping for users and groups
    configureAttributeMapping(opts);
  }

  public Attributes authenticateUser(final Attributes ref)
      throws NamingException {
    Attribute attr = ref.get("_name");
    String username = null;
    if (attr != null) {
      username = (String)attr.get();
    } else {
      logErrorAndThrowException("authenticateUser", "No attribute _name found!");
    }

    attr = ref.get("_password");
    String pw = null;
    if (attr != null) {
      pw = (String)attr.get();
    } else {
      logErrorAndThrowException("authenticateUser",
        "No attribute _password found!");
    }

    LLUMAPISession llSession = new LLUMAPISession("authenticateUser",username,pw);
    // The user's attributes are read through a new session with the configured account, not with
    // the user's own session; that session only proves the credentials.
    return getUserAttributes(username);
  }

  public Collection getAllGroups()
      throws NamingException {

    LLUMAPISession session =  new LLUMAPISession("getAllGroups");
    // set up how to call the API call
    return session.ListGroups();
  }

  public Collection getAllUsers()
      throws NamingException
  {
    LLUMAPISession session = new LLUMAPISession("getAllUsers");

    // set up how to call the API call
    return session.ListUsers();
  }

  public Collection getGroupsForUser(String username, String domain)
      throws NamingException {
    // Principals of another domain have no groups here, so the result is an empty list and no
    // session is opened.
    if (!domain.equals(this._domain)) {
      return new ArrayList(0);
    }

    LLUMAPISession session = new LLUMAPISession("getGroupsForUser");
    // get direct group membership
    Map<String, Attributes> found = new HashMap<>(100);
    Set<String> toSearch = new HashSet<>(100);
    Set<String> curLevel = new HashSet<>(100);
    Collection llMemberOf = session.ListMembership(username);
    Iterator<Attributes> it = llMemberOf.iterator();
    while (it.hasNext()) {
      Attributes tmp = it.next();
      found.put((String) tmp.get("_name").get(), tmp);
      toSearch.add((String) tmp.get("_name").get());
    }

    // now, expand each group-membership until top
    while (!toSearch.isEmpty()) {
      Iterator<String> groupNames = toSearch.iterator();
      while (groupNames.hasNext()) {
        curLevel.clear();
        String curName = groupNames.next();
        Collection allMemOf = session.ListMembershipForGroup(curName);
        it = allMemOf.iterator();
        while (it.hasNext()) {
          Attributes newGroup = it.next();
          // The found map is the visited set: a group reached twice, or a membership cycle, is
          // expanded only once, so the walk ends.
          if (!found.containsKey(newGroup.get("_name").get())) {
            curLevel.add((String) newGroup.get("_name").get());
            found.put((String) newGroup.get("_name").get(), newGroup);
          }
        }
        // The current group is removed before new names are added, so the set only holds groups
        // still waiting to be expanded.
        groupNames.remove();
        if (curLevel.size() > 0) {
          toSearch.addAll(curLevel);
          // Adding to toSearch while groupNames is still iterating it would break that iterator,
          // so the loop breaks and the outer while starts again with a fresh iterator over the
          // grown set.
          break;
        }
    	}
  	}
    return new ArrayList(found.values());
}

  public Collection getUsersForGroup(String groupname)
      throws NamingException {
    LLUMAPISession session = new LLUMAPISession("getUsersForGroup");
    Map<String, Attributes> foundUsers = new HashMap<>(100);
    Set<String> foundGroups = new HashSet<>(100);
    Set<String> tmp = new HashSet<>(100);
    Set<String> newGroups = new HashSet<>(100);

    tmp.add(groupname);
    while (!tmp.isEmpty()) {
      Iterator<String> gIt = tmp.iterator();
      while (gIt.hasNext()) {
        newGroups.clear();
        String curGroup = gIt.next();

        Collection llMembers = session.ListMembers(curGroup);
        Iterator it = llMembers.iterator();
        while (it.hasNext()) {
          Attributes tmp2 = (Attributes) it.next();
          if (this.TYPE_GROUP.equals(tmp2.get("objectClass").get())) {
            // Nested groups are taken out of the member list and only their names are kept for
            // expansion; foundUsers holds users only, keyed by name so a user reached through
            // several groups appears once.
            it.remove();
            if (!foundGroups.contains(tmp2.get("_name").get())) {
              // group not found before
              newGroups.add((String) tmp2.get("_name").get());
            }
          } else {
            // this is a user, not a group
            foundUsers.put((String) tmp2.get("_name").get(), tmp2);
          }
        }
        // current group processed
        gIt.remove();
        // A group counts as processed only after its members are read, so in a cycle A -> B -> A,
        // B's member A is skipped because A is already in foundGroups.
        foundGroups.add(curGroup);
        if (newGroups.size() > 0) {
          // Same pattern as in getGroupsForUser: tmp may not change under gIt, so after adding new
          // groups the inner loop breaks and a fresh iterator is taken.
          tmp.addAll(newGroups);
          break;
        }
      }
    }
    return new ArrayList(foundUsers.values());
  }

  public Collection getDirectMembers(String groupname)
      throws NamingException {
    LLUMAPISession session =
        new LLUMAPISession("getDirectMembers(groupName)");

    return session.ListMembers(groupname);
  }

  public Collection getDirectMemberships(String name, String type)
      throws NamingException {
    LLUMAPISession session =
        new LLUMAPISession("getDirectMemberships(principalName, principalType)");

    // Only ixUser and ixGroup are accepted; any other type, including "any", throws.
    if (type.equals(this.TYPE_USER)) {
      return session.ListMembership(name);
    } else if (type.equals(this.TYPE_GROUP)) {
      return session.ListMembershipForGroup(name);
    } else {
      NamingException e = new NamingException("method is not applicable for type " + type);
      LC.error("getDirectMemberships(principalName, principalType)", e.getMessage(), e);
      throw e;
    }
  }

  public Attributes getUserAttributes(String username)
      throws NamingException {
    // set up how to call the API call
    LLUMAPISession session = new LLUMAPISession("getUserAttributes");
    return session.GetUserInfo(username);
  }

  public Attributes getGroupAttributes(String groupname)
      throws NamingException {
    LLUMAPISession session = new LLUMAPISession("getGroupAttributes");
    return session.GetGroupInfo(groupname);
  }

  public String getDomain() {
    return _domain;
  }

  /**
   * Always throws, so callers that use it for a check do not go on past it.
   */
  private void logErrorAndThrowException(String method, String msg)
      throws NamingException {
    LC.error(method, msg, null);
    throw new NamingException(msg);
  }

  /**
   * No cache is kept; every call opens a new LL session, so refreshCachedData has nothing to do.
   */
  public boolean requiresExternalCaching() {
    return false;
  }

  public void refreshCachedData() throws NamingException {
    // not needed
  }

  private void configureAttributeMapping(Map opts)
      throws NamingException {
    Iterator it = opts.keySet().iterator();

    while (it.hasNext()) {
      String key = ((String)it.next()).trim();
      // indexOf, not startsWith, so the prefix is matched anywhere in the key; everything after it
      // is the target attribute name.
      int pos = key.indexOf(this.KEY_LL_MAPPING_USER);
      if (pos > -1) {
        // got a mapping definition
        String targetAttrName = key.substring(pos + KEY_LL_MAPPING_USER.length()).trim();
        if (targetAttrName.length() > 0) {
          // The LL field names are lowercased and split on single spaces, e.g. "FirstName
          // MiddleName LastName" becomes [firstname, middlename, lastname], to match the
          // lowercased field names read in llValue2Attributes.
          List val = strArray2List(((String) opts.get(key)).trim().toLowerCase().split(" "));
          this.umsUserAttrMapping.put(targetAttrName, val);
          this.userKeys2Find.addAll(val);
        } else {
          LC.warn("configureAttrMapping", "user attr mapping syntax error at " + key);
        }
      } else {
        pos = key.indexOf(this.KEY_LL_MAPPING_GROUP);
        if (pos > -1) {
          // got a mapping definition
          String targetAttrName = key.substring(pos + KEY_LL_MAPPING_GROUP.length()).trim();
          if (targetAttrName.length() > 0) {
            List val = strArray2List(((String) opts.get(key)).trim().toLowerCase().split(" "));
            this.umsGroupAttrMapping.put(targetAttrName, val);
            this.groupKeys2Find.addAll(val);
          } else {
            LC.warn("configureAttrMapping", "group attr mapping syntax error at " + key);
          }
        }
      }
    }

    // "_name" is always mapped from the LL field "name" and set after the loop, so it replaces any
    // configured _name mapping. Both maps share this one list.
    List tmp = new ArrayList(1);
    tmp.add("name"); // all lower case
    this.umsUserAttrMapping.put("_name", tmp);
    this.userKeys2Find.addAll(tmp);
    this.umsGroupAttrMapping.put("_name", tmp);
    this.groupKeys2Find.addAll(tmp);

    if (LC.infoOn()) {
      Iterator itMappings = this.umsUserAttrMapping.entrySet().iterator();
      while (itMappings.hasNext()) {
        Map.Entry e = (Map.Entry)itMappings.next();
        LC.info("configureAttrMapping", "user attr mapping: " + e.getKey() +
          " ==> " + e.getValue());
      }
      itMappings = this.umsGroupAttrMapping.entrySet().iterator();
      while (itMappings.hasNext()) {
        Map.Entry e = (Map.Entry)itMappings.next();
        LC.info("configureAttrMapping", "group attr mapping: " + e.getKey() +
          " ==> " + e.getValue());
      }
    }
  }

  private List<String> strArray2List(String[] array) {
    List<String> ret = new ArrayList<>(array.length);
    for (int i = 0; i < array.length; i++) {
      ret.add(array[i]);
    }
    return ret;
  }

  /**
   * wraps a LiveLink session and the needed objects
   */
  class LLUMAPISession {
    public int status = 0;

    public LLSession session = null;

    public LAPI_USERS userApi = null;

    public LLValue result = null;

    /**
     * default ctr - creates a new session using the configured admin-user
     * and password
     *
     * @param callerID used for trace messages
     * @throws NamingException
     */
    public LLUMAPISession(String callerID)
        throws NamingException {
      doInit(callerID, llUserName, llUserPW);
    }

    /**
     * create a new session for specific user
     * also does the test call
     *
     * @param callerID (used for trace messages)
     * @param user (user to authenticate)
     * @param pw (password to authenticate with)
     * @throws NamingException
     */
    public LLUMAPISession(String callerID, String user, String pw)
        throws NamingException {
      doInit(callerID, user, pw);
      // The test call makes a wrong user or password fail here, before any data is read.
      testCall();
    }

    private void doInit(String calledFrom, String user, String password)
        throws NamingException
    {
      LC.devdbg(calledFrom, "starting init");

      LLValue config = new LLValue();
      // The session is opened with UTF8 encoding for all values exchanged with the server.
      config.setAssoc();
      config.add("encoding", "UTF8");
      LC.devdbg(calledFrom, "LLSession()");

      session = new LLSession(llServerName, llServerPort, llUMDB,
          user, password, config);
      if (session == null) {
        logErrorAndThrowException(calledFrom,
            "could not get LLSession!");
      }

      LC.devdbg(calledFrom, "LAPI_USERS(session)");
      userApi = new LAPI_USERS(session);
      if (userApi == null) {
        logErrorAndThrowException(calledFrom,
            "could not get LLUserAPI!");
      }
      result = new LLValue();
    }

    public void testCall() throws NamingException {
      // Every API call stores its status in the field, and result2Collection / result2Attributes
      // read it afterwards, so the call must come right before the conversion.
      status = userApi.GetCurrentUserID(result);
      if (status != 0) {
        throw new NamingException("testCall" + getSessionErrorText());
      }
    }

    public Collection ListGroups()
        throws NamingException {

      // value in result represents an array of groups
      status = userApi.ListGroups(1, result);
      return result2Collection("ListGroups", TYPE_GROUP);
    }

    public Collection ListUsers()
        throws NamingException {

      status = userApi.ListUsers(result);

      // value in result represents an array of users
      return result2Collection("ListUsers", TYPE_USER);
    }

    public Attributes GetUserInfo(String username)
        throws NamingException {

      status = userApi.GetUserInfo(username, result);

      // value in result is a UserInfo as AssocVal
      return result2Attributes("GetUserInfo", TYPE_USER);
    }

    public Attributes GetGroupInfo(String groupname)
        throws NamingException {

      status = userApi.GetGroupInfo(1, groupname, result);

      // value in result is a GroupInfo as AssocVal
      return result2Attributes("GetGroupInfo", TYPE_GROUP);
    }

    public Collection ListMembers(String groupname)
        throws NamingException
    {
      status = userApi.ListMembers(1, groupname, result);
      // members can be users or groups, the type is taken from each dataset
      return result2Collection("ListMembers", TYPE_ANY);
    }

    public Collection ListMembership(String username)
        throws NamingException {

      // value in result represents an array of groups
      status = userApi.ListMembership(0, username, 1, result);
      return result2Collection("ListMembership", TYPE_GROUP);
    }

    public Collection ListMembershipForGroup(String groupname)
        throws NamingException {

      // value in result represents an array of groups
      status = userApi.ListMembership(1, groupname, 1, result);
      return result2Collection("ListMembershipForGroup", TYPE_GROUP);
    }

    /**
     * returns a Collection of Attributes instances based upon an array of
     * LLValues
     *
     * @param call (name of the calling method)
     * @param type (ixUser | ixGroup | any -> target principal type)
     * @throws NamingException in case something went wrong
     * @return Collection of Attributes objects, can be empty
     */
    private Collection<Attributes> result2Collection(String call, String type)
        throws NamingException
    {
      ArrayList<Attributes> ret = new ArrayList(100);
      // A non-zero status throws instead of returning an empty collection, so an empty result
      // always means a successful call with no entries.
      if (status == 0) {
        // gather all received users/groups
        LLValueEnumeration llValues = result.enumerateValues();
        while (llValues.hasMoreElements()) {
          LLValue curValue = llValues.nextValue();
          Attributes curAttrs = llValue2Attributes(curValue, type);
          if (curAttrs != null) {
            ret.add(curAttrs);
          }
        }
          return ret;
        } else {
          throw new NamingException(call + this.getSessionErrorText());
      }
    }

    /**
     * returns a Attributes instances based upon a LLValue
     *
     * @param call (name of the calling method)
     * @param type (ixUser | ixGroup -> target principal type)
     * @throws NamingException in case something went wrong
     * @return Attributes object
     */
    private Attributes result2Attributes(String call, String type)
        throws NamingException {
      if (status == 0) {
        // result is in this object itself
        Attributes tmp = llValue2Attributes(result, type);
        if (tmp == null) {
          throw new NamingException(call + "received LL dataset is null");
        }
        return tmp;
      } else {
        throw new NamingException(call + this.getSessionErrorText());
      }
    }

    /**
     * creates an Attributes instance from a LLValue instance
     * the latter is retrieved from the LL VS API call
     *
     * @param value (LL LLValue instance, can be user or group)
     * @param type (TYPE_ANY | TYPE_USER | TYPE_GROUP)
     * @return the new Attributes instance, can be null (in case of error)
     */
    private Attributes llValue2Attributes(LLValue value, String type) {
      String princType = type; // mutable, for TYPE_ANY
      // For mixed member lists, the principal type comes from the "type" field, matched
      // case-insensitively: 0 is a user, 1 is a group, and any other value drops the dataset.
      if (princType.equals(TYPE_ANY)) {
        LLNameEnumeration names = value.enumerateNames();
        while (names.hasMoreElements()) {
          String key = names.nextName();
          String val = value.toString(key);
          if (key.equalsIgnoreCase("type")) {
            if (val.equals(Integer.toString(0))) {
              princType = TYPE_USER; // get user attributes
            } else if (val.equals(Integer.toString(1))) {
              princType = TYPE_GROUP; // get group attributes
            } else {
              // this type we don't want to handle
              LC.debug("llValue2Attributes",
                  "received dataset from LL for invalid type: " + val);
              return null; // we don't handle this principal type
            }
          }
        }
      }

      // passed so far, so we have a valid principal type at hand
      BasicAttributes ret = new BasicAttributes();

      // we process the LLValue instance in two steps
      // first we get all fields we need from the data structure
      // in the second step we create a matching UMS-interface
      // conforming Attributes instance

      LLNameEnumeration fieldNames = value.enumerateNames();
      Map<String, String> llLLValue = new HashMap<>(30);
      while (fieldNames.hasMoreElements()) {
        String curName = fieldNames.nextName().toLowerCase();
        String curValue = value.toString(curName);
        // "?" marks a field without a value; it is skipped, so mappings that use it contribute
        // nothing from it.
        if (curValue.equals("?")) {
          // ignore this field
          if (LC.devOn()) {
            if (userKeys2Find.contains(curName) || groupKeys2Find.contains(curName)) {
              LC.devdbg("llValue2Attributes",
                "no value for field " + curName);
            }
          }
          continue;
        }
        // Any type other than 0 is mapped to a group here. When the caller asked for a specific
        // type, a dataset of the other type is rejected instead of being converted.
        if (curName.equals("type")) {
          if (curValue.equals(Integer.toString(0))) {
            curValue = TYPE_USER;
          } else {
            curValue = TYPE_GROUP;
          }
          // we accept only those fields belonging to given type
          if (!curValue.equals(princType)) {
            LC.warn("llValue2Attributes",
              "conflicting principal type " + curValue + " found in dataset" );
            return null;
          }
          // construct immutable attribute here
          ret.put(new ImmutableAttribute("objectClass", curValue));
        }

        // Only fields named in some mapping are kept; the others are read but dropped.
        if ((princType.equals(TYPE_USER) && userKeys2Find.contains(curName)) ||
          (princType.equals(TYPE_GROUP) && groupKeys2Find.contains(curName))) {
          llLLValue.put(curName, curValue);
        }
      }

      // now we process the configured mappings for the relevant attributes
      Iterator it;
      if (princType.equals(TYPE_USER)) {
        it = umsUserAttrMapping.entrySet().iterator();
      } else {
        it = umsGroupAttrMapping.entrySet().iterator();
      }

      // The mapped LL fields are joined with single spaces in the configured order, and fields
      // with no value are left out. Example: FirstName "Ann", MiddleName "?", LastName "Lee" gives
      // ixDisplayName "Ann Lee". If none has a value, the attribute is not set.
      while (it.hasNext()) {
        Map.Entry en = (Map.Entry) it.next();
        String targetName = (String) en.getKey();
        StringBuffer val = new StringBuffer(64);
        Iterator names = ((List) en.getValue()).iterator();
        while (names.hasNext()) {
          Object curName = names.next();
          if (llLLValue.containsKey(curName)) {
            if (val.length() > 0) {
              val.append(' ');
            }
            val.append(llLLValue.get(curName));
          }
        }
        if (val.length() > 0) {
          // was set, so we create the attribute and add it to the
          // Attributes object
          String valStr = val.toString();
          ret.put(new ImmutableAttribute(targetName, valStr));
        }
      }
      // A dataset without type or name yields null. result2Collection drops such entries, and
      // result2Attributes turns a null into a NamingException.
      if ((ret.get("objectClass") == null) || (ret.get("_name") == null)) {
        LC.debug("llValue2Attributes", "incomplete dataset from LL: " + ret);
        return null;
      }
      // Every returned principal carries this module's domain.
      ret.put(new ImmutableAttribute("_domain", _domain));
      return ret;
    }

    /**
     * returns a formatted error message for the current status
     *
     * @return a formatted error message for the current status
     */
    private String getSessionErrorText() {
      StringBuffer ret = new StringBuffer();
      // This local status is the session's own status, not the field set by the last API call.
      // Example: 101 is shown as "101 (0x65)".
      int status = session.getStatus();
      String statusMsg = session.getStatusMessage();
      String errMsg = session.getErrMsg();
      String apiErr = session.getApiError();
      ret.append("Session failure: " + status + " (0x" + Integer.toHexString(status) + ")");
      ret.append(" Message=" + statusMsg);
      ret.append(" errMsg=" + errMsg);
      ret.append(" apiError=" + apiErr);
      return ret.toString();
    }
  }
}
