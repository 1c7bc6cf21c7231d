/*
 * Keeps one shared connection to the CAP web service and uses it to log users in, to impersonate
 * them with a stored privileged token, and to map CAP virtual ids to UMS domain\login names.
 * Construction reads the ROOT clientele configuration: the service URL, the impersonator
 * credentials and the domain-name maps. Static state fields record whether connecting and the
 * impersonator login worked, so later calls can retry. Two paired caches map UMS names to virtual
 * ids and back; they are filled from logins, searches and NTStyleName lookups.
 * findUserFromCapToken turns a token's session info into a UMS principal through those caches.
 */
package ixos.sec.sso.modules;

import ixos.base.log4j.Log;
import ixos.sec.crypto.util.EncrypterDecrypter;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExternalSessionInfo;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.UMSUserString;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CapAuthModule {
  private static final Log.Context LC = new Log.Context (CapAuthModule.class.getName());
  
  /**
   * Attribute keys of the ROOT clientele configuration; the password attribute holds an encrypted
   * value that refreshImpersonatorToken decrypts before use.
   */
  public static final String CAPWSURL = "capWSUrl";
  public static final String CAPIMPERSONATOR = "capImpersonator";
  public static final String CAPIMPERSONATORPWD = "capImpersonatorPwd";
  public static final String CAPIMPERSONATORDOMAIN = "capImpersonatorDomain";
  
  /**
   * The rest of such a key is the source domain and the attribute value is the target domain.
   * capDomainMap entries map a domain reported by CAP to a UMS domain, and umsDomainMap entries
   * map a UMS domain to the domain sent to CAP. For example, key capDomainMap.corp with value CORP
   * maps CAP domain corp to UMS domain CORP.
   */
  public static final String CAPDOMAINMAPPREFIX = "capDomainMap.";
  public static final String UMSDOMAINMAPPREFIX = "umsDomainMap.";
  
  private static CapAuthModule _instance = null;
  private CAPWSConnect _capWSConnect = null;

  private String _urlString = null;
  /**
   * State values: NOTCONFIGURED is not retried by useCapTokens, while UNTESTED and INITFAILED lead
   * to a new attempt. READY means the connection or token is usable.
   */
  static final int NOTCONFIGURED=-2;
  static final int INITFAILED=-1;
  static final int UNTESTED=0;
  static final int READY=1;
  /**
   * Static, so the outcome of a constructor that threw is still recorded even though no instance
   * was kept.
   */
  private static int _capConnectState = UNTESTED;
  private static int _impersonateState = UNTESTED;
  /**
   * Login of the impersonator, replaced by each successful refreshImpersonatorToken; its
   * expiration decides when impersonateUser refreshes it.
   */
  private ExternalSessionInfo _impersonatorESI = null;
  private String clientele2Search = null;
  private InternalPrincipalService _ips = InternalPrincipalService.getInstance();
  private Map<String,String> capDomainNameMap = new HashMap<String,String>(5);
  private Map<String,String> umsDomainNameMap = new HashMap<String,String>(5);
  /**
   * Inverse caches kept in step by storeVirtualIdMapping, keyed by domain\login and by virtual id;
   * nothing in this class removes entries.
   */
  private Map<String,String> umsName2CapIdMap = new HashMap<String,String>();
  private Map<String,String> capId2UmsNameMap = new HashMap<String,String>();
  
  /**
   * If the constructor throws, _instance stays null, so the next call starts over with a full
   * construction.
   */
  public static CapAuthModule getInstance() throws UserMgmtException {
    if (_instance == null) {
      _instance = new CapAuthModule();
    }
    return _instance;
  }
  
  /**
   * Attempts construction only while the connect state is UNTESTED or INITFAILED; after
   * NOTCONFIGURED or READY it just reports the stored state. Failure is logged, not thrown, and
   * the result is true only for READY.
   */
  public static boolean useCapTokens() {
    if (_capConnectState == UNTESTED || _capConnectState == INITFAILED) {
      try {
        getInstance();
        LC.info("useCapTokens", "using cap-Tokens");
      }
      catch (UserMgmtException e) {
        String errMsg = null;
        if (_capConnectState == NOTCONFIGURED)
          errMsg = "not configured => never using cap-Tokens";
        else
          errMsg = "connectTest failed => currently not using cap-Tokens, will retry later: "+e.getMessage();
        LC.info("useCapTokens", errMsg); 
      }
    }
    return _capConnectState == READY;
  }
  
  /**
   * Order matters: the URL check and connection test come first and set the connect state. The
   * impersonator login needs that connection. The domain maps are read last. A failed impersonator
   * login does not abort construction; it is only recorded in _impersonateState.
   */
  private CapAuthModule() throws UserMgmtException {
    Principal clienteleConfiguration = _ips.getClienteleConfiguration ("ROOT");
    PrincipalAttribute capWSUrlAttr = clienteleConfiguration.get(CAPWSURL);
    if (capWSUrlAttr == null) {
      _capConnectState = NOTCONFIGURED;
      throw new UserMgmtException ("JSEC:01020","the cap connection is not configured correctly: {0}",
          new String[] {"capws url not set through attribute \""+CAPWSURL+"\""});
    }
    // An attribute that is present but empty counts as INITFAILED, not NOTCONFIGURED, so
    // useCapTokens keeps trying it.
    _urlString = (String)capWSUrlAttr.get();
    if (_urlString == null || _urlString.length() == 0) {
      _capConnectState = INITFAILED;
      throw new UserMgmtException ("JSEC:01020","the cap connection is not configured correctly: {0}",
          new String[] {"invalid url-string of capws"});
    }
    LC.info("CapAuthModule()", "configured CAP WS url: "+_urlString);
    
    try {
      _capWSConnect = new CAPWSConnect (_urlString);
      _capConnectState = READY;
      LC.info("CapAuthModule()", "connected to CAP server through "+_urlString);
    }
    catch (Exception e) {
      _capConnectState = INITFAILED;
      throw new UserMgmtException ("JSEC:01020","the cap connection is not configured correctly: {0}",
          new String[] {"could not connect to CAP WS through "+_urlString},e);
    }
    
    refreshImpersonatorToken();
    
    // find the ums clientele to search the virtual-ids in
    clientele2Search = _ips.getPrincipal("-1001").getName();
    LC.info("CapAuthModule()", "ums clientele to search in for cap-users: "+clientele2Search);

    // read user configured domain-mappings
    for (PrincipalAttribute pa : (Collection<PrincipalAttribute>)clienteleConfiguration.getAll()) {
      String key = pa.getKey();
      if (key.startsWith(CAPDOMAINMAPPREFIX)) {
        key = key.substring(CAPDOMAINMAPPREFIX.length());
        key = key.toLowerCase();
        String value = ((String)pa.get()).trim();
        capDomainNameMap.put(key,value);
        LC.info("CapAuthModule()", "configured CAP-domain-mapping: "+key+" => \""+value+"\"");
      }
      
      if (key.startsWith(UMSDOMAINMAPPREFIX)) {
        key = key.substring(UMSDOMAINMAPPREFIX.length());
        String value = ((String)pa.get()).trim();
        umsDomainNameMap.put(key,value);
        LC.info("CapAuthModule()", "configured UMS-domain-mapping: "+key+" => \""+value+"\"");
      }
    }
  }
  
  /**
   * Never throws; each outcome goes into _impersonateState. Unreadable config or a failed login
   * gives INITFAILED, a missing user or password attribute gives NOTCONFIGURED, and success gives
   * READY. The domain attribute is optional, and without it the login is sent with an empty domain
   * element. On failure the previous _impersonatorESI stays in place.
   */
  protected void refreshImpersonatorToken() {
    Principal clienteleConfiguration = null;
    try {
      clienteleConfiguration = _ips.getClienteleConfiguration ("ROOT");
    }
    catch (UserMgmtException e) {
      _impersonateState = INITFAILED;
      LC.error("refreshImpersonatorToken", "could not read config of ROOT clientele!",e);
      return;
    }
    PrincipalAttribute impersonatorAttr = clienteleConfiguration.get(CAPIMPERSONATOR);
    PrincipalAttribute capImpersonatorPwdAttr = clienteleConfiguration.get(CAPIMPERSONATORPWD);
    PrincipalAttribute capImpersonatorDomainAttr = clienteleConfiguration.get(CAPIMPERSONATORDOMAIN);
    if (impersonatorAttr == null || capImpersonatorPwdAttr == null) {
      _impersonateState = NOTCONFIGURED;
      LC.info("refreshImpersonatorToken", "impersonation not configured");
      return;
    }
    
    try {
      String impersonator = (String)impersonatorAttr.get();
      LC.info("refreshImpersonatorToken", "CAP-impersonator: "+impersonator);
      String capImpersonatorDomain = capImpersonatorDomainAttr == null ? null : (String)capImpersonatorDomainAttr.get();
      LC.info("refreshImpersonatorToken", "CAP-impersonator-domain: "+capImpersonatorDomain);
      String capImpersonatorPwd = (String)capImpersonatorPwdAttr.get();
      String pwd = EncrypterDecrypter.decrypt(capImpersonatorPwd);
      
      // create the token
      _impersonatorESI = _capWSConnect.authenticate(capImpersonatorDomain,impersonator,pwd);
      _impersonateState = READY;
      LC.info("refreshImpersonatorToken", "created CAP-token for impersonation");
    }
    catch (Exception e) {
      _impersonateState = INITFAILED;
      LC.warn("refreshImpersonatorToken", "failed to create CAP-token for impersonation", e);
    }
  }

  /**
   * The UMS domain is translated only for the CAP login, while the cache entry uses the
   * untranslated UMS domain, so getCapVirtualId later finds it under the UMS name. Any failure,
   * including a wrong password, becomes a CheckerException carrying only the original message.
   */
  public ExternalSessionInfo authenticateUser (String umsDomainName, final String username, final String password) throws CheckerException {
    try {
      // map domain-name
      String capDomainName = mapUMSDomainName(umsDomainName);
      ExternalSessionInfo capToken = _capWSConnect.authenticate(capDomainName,username,password);
      storeVirtualIdMapping(umsDomainName,username,capToken.identifier);
      return capToken;
    }
    catch (Exception e) {
      throw new CheckerException (e.getMessage());
    }
  }
  
  /**
   * impersonate this user.  
   * 
   * @param usersLoginName (without domain prefix)
   */
  public ExternalSessionInfo impersonateUser (String umsDomainName, final String usersLoginName) throws CheckerException {
    // Refreshes first when the last attempt failed or never ran. It also refreshes when the stored
    // expiration, read as epoch milliseconds, lies more than 5 * 60 * 1000 = 300000 ms before now.
    if (_impersonateState == UNTESTED || _impersonateState == INITFAILED ||
        (_impersonatorESI != null && Long.parseLong(_impersonatorESI.expiration) < System.currentTimeMillis() - 5 * 60 * 1000)) {
      refreshImpersonatorToken();
    }
    
    if (_impersonateState == NOTCONFIGURED)
      throw new CheckerException ("not configured for impersonation");

    // Reached when the refresh above ran and still did not leave the state READY.
    if (_impersonateState == UNTESTED || _impersonateState == INITFAILED) {
      throw new CheckerException ("failed to refresh impersonator token");
    }

    String virtualId = null;
    // One retry: if the virtual id lookup or the impersonate call fails, a fresh impersonator
    // token is fetched and the call is tried again, reusing a virtual id already found. The inner
    // CheckerException for a failed refresh is itself caught and folded into the "could not
    // impersonate" message.
    try {
      virtualId = getCapVirtualId(umsDomainName,usersLoginName);
      ExternalSessionInfo capToken = _capWSConnect.impersonate(virtualId,_impersonatorESI.externalToken);
      return capToken;
    }
    catch (Exception e) {
      try {
        refreshImpersonatorToken();
        if (_impersonateState != READY)
          throw new CheckerException ("failed to refresh impersonator token");
        
        if (virtualId == null)
          virtualId = getCapVirtualId(umsDomainName,usersLoginName);
        ExternalSessionInfo capToken = _capWSConnect.impersonate(virtualId,_impersonatorESI.externalToken);
        return capToken;
      }
      catch (Exception showSentToClient) {
        throw new CheckerException("could not impersonate \""+umsDomainName+"\\"+usersLoginName+"\": "+showSentToClient.getMessage());
      }
    }
  }
  
  /**
   * Validates a token by asking the service for its session info; the error reports the token but
   * drops the cause.
   */
  ExternalSessionInfo checkCapToken (final String capToken) throws CheckerException {
    try {
      return _capWSConnect.getSessionInfo(capToken);
    }
    catch (Exception e) {
      throw new CheckerException ("validate failed for capToken \""+capToken+"\"");
    }
  }
  
  /**
   * Returns null when no domain\login name is known or found for the token's identifier, when
   * lookup throws UserMgmtException (only logged), or when the principal comes back with
   * Constants.NO_ID, which is logged as not imported.
   */
  Principal findUserFromCapToken (final ExternalSessionInfo capToken) { 
    String umsNameFromVirtualId = getUmsNameFromVirtualId(capToken);
    Principal user2Return = null;
    if (umsNameFromVirtualId != null) {
      // The regex is one literal backslash, the separator that concatenateWSep puts into every
      // cached name.
      String[] mappedDomNameAndLoginName = umsNameFromVirtualId.split("\\\\");
      String mappedDomName = mappedDomNameAndLoginName[0];
      String mappedLoginName = mappedDomNameAndLoginName[1];
      
      try {
        // find case-sensitive domain-name
        String caseSensitiveDomName = _ips.getCaseSensitiveDomainName(clientele2Search,mappedDomName);

        // find user
        user2Return = _ips.getPrincipal (clientele2Search,caseSensitiveDomName,mappedLoginName,"ixUser");
        if (Constants.NO_ID.equals(user2Return.getId())) {
          LC.debug("findUserFromCapToken", "equivalent of cap-user: "+UMSUserString.getUserString(user2Return)+" is not imported");
          user2Return = null;
        }
        else 
          LC.debug("findUserFromCapToken", "found equivalent of cap-user: " + UMSUserString.getUserString(user2Return));
      }
      catch (UserMgmtException e) {
        LC.debug("findUserFromCapToken", "no user \""+mappedLoginName+"\" in domain \""+mappedDomName+"\"", e);
      }
    }
    return user2Return;
  }

  /**
   * With no CAP mappings configured the name passes through unchanged. Once any mapping exists,
   * lookup uses the lowercased name, and an unmapped domain yields null plus a warning instead of
   * the original name. For example, with only corp mapped to CORP, CORP gives CORP and Other gives
   * null.
   */
  private String mapNTStyleDomainName (String ntStyleDomainName) {
    if (capDomainNameMap.size() == 0)
      return ntStyleDomainName;
    
    String useAsKey = ntStyleDomainName.toLowerCase();
    String mappedName = capDomainNameMap.get(useAsKey);
    if (mappedName == null) {
      LC.warn("mapNTStyleDomainName", "no domain-name mapping configured for NTStyle domain \""+useAsKey+"\"!");
    }
    else {
      LC.debug("mapNTStyleDomainName", "mapped NTStyle domain \""+useAsKey+"\" to  \""+mappedName+"\"");
    }
    return mappedName;
  }
  
  /**
   * Exact-case lookup; a domain without a configured mapping is returned unchanged.
   */
  private String mapUMSDomainName (String umsDomainName) {
    String mappedName = umsDomainName;
    if (umsDomainNameMap.containsKey(umsDomainName)) {
      mappedName = umsDomainNameMap.get(umsDomainName);
      LC.debug("mapUMSDomainName", "mapped umsDomain \""+umsDomainName+"\" to  \""+mappedName+"\"");
    }
    return mappedName;
  }
  
  /**
   * fill the caches.
   */
  private void storeVirtualIdMapping (final String mappedDomName, final String mappedLoginName, final String virtualId) {
    // -- user in cache?
    if (capId2UmsNameMap.containsKey(virtualId))
      return;
    
    // Reached only for a virtual id not cached yet, so the first mapping stored for an id wins.
    // Both maps are written together so each stays the inverse of the other.
    String umsName = concatenateWSep(mappedDomName, mappedLoginName);
    umsName2CapIdMap.put(umsName,virtualId);
    capId2UmsNameMap.put(virtualId,umsName);
    LC.debug("storeVirtualIdMapping", "caching: virtual-id "+virtualId+" for user-login "+umsName);
  }
  
  /**
   * return the virtualId for this user.
   */
  private String getCapVirtualId (String mappedDomName, final String mappedLoginName) throws Exception {
    // Builds the cache key in the same format as storeVirtualIdMapping; domain DOM and login abc
    // give DOM\abc.
    String umsName = concatenateWSep(mappedDomName, mappedLoginName);
    
    // -- already in cache?
    String virtualId = umsName2CapIdMap.get(umsName);
    if (virtualId == null) {
      // On a cache miss the search sends only the login, without the domain, and uses the
      // impersonator token, so it depends on an earlier successful refreshImpersonatorToken.
      virtualId = _capWSConnect.search4UserByLogin(mappedLoginName,_impersonatorESI.externalToken);
      storeVirtualIdMapping(mappedDomName, mappedLoginName, virtualId);
    }
    else
      LC.debug("getCapVirtualId", "from cache: virtual-id "+virtualId+" for user-login "+umsName);
    
    return virtualId;
  }
  
  /**
   * Joins with a single backslash; a null part appears as the text null, following
   * StringBuilder.append.
   */
  private String concatenateWSep (final String mappedDomName, final String mappedLoginName) {
    StringBuilder umsName = new StringBuilder(64);
    umsName.append(mappedDomName).append("\\").append(mappedLoginName);
    return umsName.toString();
  }
  
  /**
   * ask cap to find the ums-name for this user.
   */
  private String getUmsNameFromVirtualId (final ExternalSessionInfo capToken) {
    LC.debug("getUmsNameFromVirtualId", "searching for cap-user: "+capToken.identifier);
    // Checks the cache first. On a miss, the token user's NTStyleName, such as CORP\abc, is split
    // into domain and login, and the domain is mapped through the CAP map. The pair is then cached
    // and read back. It returns null on a service error, when the property is missing, or when the
    // value does not have exactly two non-empty parts.
    String umsDomNameAndLoginName = capId2UmsNameMap.get(capToken.identifier);
    if (umsDomNameAndLoginName == null) {
      // -- try to find name
      String capsStyleDomName = null;
      try {
        capsStyleDomName = _capWSConnect.getNTStyleName(capToken);
      }
      catch (Exception e) {
        LC.warn("getUmsNameFromVirtualId", "error while getting NTStyleName from CAP for "+capToken.identifier,e);
        return null;
      }
      if (capsStyleDomName == null) {
        LC.warn("getUmsNameFromVirtualId", "property NTStyleName not found for cap-user "+capToken.identifier);
      }
      else {
        String[] capDomNameAndLoginName = capsStyleDomName.split("\\\\");
        // split drops trailing empty strings, so CORP\ yields one part and fails the length check,
        // while \abc yields an empty first part and fails the emptiness check.
        if (capDomNameAndLoginName == null || capDomNameAndLoginName.length != 2 || 
            capDomNameAndLoginName[0] == null || capDomNameAndLoginName[0].length() == 0 ||
            capDomNameAndLoginName[1] == null || capDomNameAndLoginName[1].length() == 0
            ) {
          LC.warn("getUmsNameFromVirtualId", "unexpected format of cap-identifier! should be domain\\name");
        }
        else {
          String capDomName = capDomNameAndLoginName[0];
          String capLoginName = capDomNameAndLoginName[1];
          capDomName = mapNTStyleDomainName(capDomName);
          storeVirtualIdMapping(capDomName,capLoginName,capToken.identifier);
          umsDomNameAndLoginName = capId2UmsNameMap.get(capToken.identifier);
        }
      }
    }
    return umsDomNameAndLoginName;
  }
}
