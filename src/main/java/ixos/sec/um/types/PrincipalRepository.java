package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.enrichment.ProviderException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.PrincipalServiceImpl;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.DetailedAttribute;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.PrincipalString;
import ixos.sec.util.UMSUserString;
import ixos.sec.util.server.ChangeLogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Central access point to all User-Management principals and their relations. All principal retrievals should be
 * requested from the PrincipalRepository to allow implementing of any caching mechanisms for different types of data
 */
public class PrincipalRepository {
  /**
   * Context for logging
   */
  private final static Log.Context LOG = new Log.Context();
  private final String PRINCE_CA = "PrincipalCache";
  private final String NAME_CA = "NameCache";
  private final String ALL_CA = "GetAllCache";
  private final int CACHE_SIZE_PRINCE = 10000;
  private final int CACHE_SIZE_ALL = 50;
  private final int CACHE_SIZE_NAME = 25000;


  /**
   * Singleton instance of the PrincipalRepository
   */
  private static PrincipalRepository sInstance = null;
  /**
   * Cache for user details
   */
  private CacheManager cacheManager = null;
  /**
   * Database access of the user management
   */
  private UMSDBAccess dbAccess = null;
  /**
   * Map that stores key/value pairs of lowercase user names and the corresponding true-case ones
   */
  private Map<String, String> cisUserNameMap = Collections.synchronizedMap(new HashMap<String, String>(CACHE_SIZE_PRINCE)); // key: user-identifier -> value: true-case-username
  /**
   * This Set remembers all CIS-Domains for which the trueCase names were read from DB into the map
   */
  private Set<String> loadedCISDomains = Collections.synchronizedSet(new HashSet<String>(100));
  /**
   * Map that stores which domain is case-sensitive or not  to speed up access for login. Key is always
   * <clientele>\<domain>
   */
  private Map<String, Boolean> userNameCaseSensitivityMap = Collections.synchronizedMap(new HashMap<String, Boolean>(100));

  /**
   * Map that stores the CIS-domain-name-keys (clientele\lowercase-domain). Value returned will be the true-case-name
   * of the domain;
   */
  private Map<String, String> cisDomainNames = Collections.synchronizedMap(new HashMap<String, String>(100));
  /**
   * Set to true if this UMS domain-names are case-sensitive
   */
  private boolean useCSDomainNames = false;
  /**
   * Counter of cache accesses. Cache status is logged every 5000 calls
   */
  private long accessCounter = 0;
  /**
   * Timestamp of last cache status logging to avoid too many entries in log
   */
  private long lastCacheLogTime = 0;
  /**
   * Internal cache for relations to restrict db-access where possible. The relations are stored unidirectional.
   */
  private Map<String, Map<String, Collection<String>>> internalRelationsCache = Collections.synchronizedMap(new HashMap<String, Map<String, Collection<String>>>(1000));
  /**
   * Internal cache for clienteles and domains
   */
  private Map<String, Set<String>> clienteleDomainMap = null;

  /**
   * map used for generating membership keys to avoid redundant generation of Strings
   */
  private Map<String,String> upMap = Collections.synchronizedMap(new HashMap<String, String>(20));
  /**
   * map used for generating member keys to avoid redundant generation of Strings
   */
  private Map<String,String> downMap = Collections.synchronizedMap(new HashMap<String, String>(20));
  /**
   * Used to enrich the principals of a domain after synchronization
   */
  private EnrichmentHelper enrichmentHelper;
  /**
   * Shows use of no directory
   */
  public final static String NOTSET = "";
  /**
   * "%" is used within PrincipalString as wildcard
   */
  public final static String ANYSTRING = "%";


  /**
   * Initialize Repository. constructor is private for singleton pattern. <br/>
   *
   * @throws UserMgmtException Thrown on initialization errors
   */
  private PrincipalRepository() throws UserMgmtException {
    // Read parameters for cache
    int iCacheSizeP = CACHE_SIZE_PRINCE;
    int iCacheSizeA = CACHE_SIZE_ALL;
    int iCacheSizeN = CACHE_SIZE_NAME;
    try {
      dbAccess = UMSDBAccess.getInstance();

      // read properties that may be overridden
      // as detailed attributes of the clientele root entry
      Collection propertiesConfig = dbAccess.getAttributes(
          Constants.ID_CLIENTELE_ROOT.toString());
      // First set some properties and modify them later if they appear in the configuration
      cacheManager = CacheManager.getInstance();

      // get properties
      Iterator iterProps = propertiesConfig.iterator();
      while (iterProps.hasNext()) {
        DetailedAttribute attr = (DetailedAttribute) iterProps.next();
        if (attr.getID().equals("PrincipalCacheSize")) {
          // Each override takes the first value of the attribute as an int. A non-numeric value
          // aborts construction with a NumberFormatException.
          iCacheSizeP = Integer.parseInt(attr.getValues()[0]);
        } else if (attr.getID().equals("GetAllCacheSize")) {
          iCacheSizeA = Integer.parseInt(attr.getValues()[0]);
        } else if (attr.getID().equals("NameIdCacheSize")) {
          iCacheSizeN = Integer.parseInt(attr.getValues()[0]);
        } else if (attr.getID().equals("DomainNamesAreCaseSensitive")) {
          try {
            String value = (String) attr.get();
            // Only the exact string "true" turns case-sensitive domain names on. Otherwise the
            // default false stays.
            if (value.equals(Boolean.TRUE.toString())) {
              useCSDomainNames = true;
              LOG.info("PrincipalRepository", "domain names for login are case-sensitive");
            }
          } catch (NamingException e) {
            // ignore the exception. Last value used is fine
          }
        }
      }

      // create cache
      Cache cache = new Cache(PRINCE_CA, iCacheSizeP, false, true, 0, 0);
      cacheManager.addCache(cache);

      Cache cacheName = new Cache(NAME_CA, iCacheSizeN, false, true, 0, 0);
      cacheManager.addCache(cacheName);

      Cache cacheAll = new Cache(ALL_CA, iCacheSizeA, false, true, 0, 0);
      cacheManager.addCache(cacheAll);

      LOG.info("PrincipalRepository", "created global principal-cache for " + iCacheSizeP + " entries");
      LOG.info("PrincipalRepository", "created global name-id-cache for " + iCacheSizeN + " entries");
      LOG.info("PrincipalRepository", "created global getAll-cache for " + iCacheSizeA + " entries");
      // The change-log handling is configured from the same clientele-root attributes.
      ChangeLogs.initialize(propertiesConfig);
    } catch (CacheException e) {
      LOG.fatal("PrincipalRepository", "Cannot initialize cache.", e);
      throw new OperationFailedException(new Object[]{"PrincipalRepository", null, e});
    }
    enrichmentHelper = new EnrichmentHelper();
  }

  /**
   * Retrieves singleton instance of the PrincipalRepository object
   *
   * @return instance
   * @throws UserMgmtException Thrown on initialization errors
   */
  public static synchronized PrincipalRepository getInstance() throws UserMgmtException {
    // If the constructor throws, no instance is stored and the next call tries again.
    if (sInstance == null) {
      sInstance = new PrincipalRepository();
    }
    return sInstance;
  }

  /**
   * Log cache access only every 5000 accesses but at most once per 5 minutes
   */
  private void countAndLogCacheAccess() {
    accessCounter++;
    // The counter advances on every call, even when logging is skipped. If every 5000th call falls
    // within 300000 ms (5 minutes) of the last log, nothing is written until a later multiple of
    // 5000.
    if (accessCounter % 5000 != 0)
      return; // log only every 5000 times
    // ensure we log it not too often (at most every 5 minutes)
    long now = System.currentTimeMillis();
    if (now - lastCacheLogTime < 300000)
      return;
    lastCacheLogTime = now;
    try {
      LOG.debug("countAndLogCacheAccess", "cache access #" + accessCounter);
      Cache cache = cacheManager.getCache(ALL_CA);
      LOG.debug("countAndLogCacheAccess", "AllCache entries: " + cache.getSize());
      List cacheKeys = cache.getKeys();
      Iterator iterKeys = cacheKeys.iterator();
      long numAllCacheEntries = 0;
      while (iterKeys.hasNext()) {
        String key = (String) iterKeys.next();
        // Each listing-cache value is a collection of ids, so its size is the number of principals
        // in that listing.
        long allCacheSubSize = ((Collection) cache.get(key).getValue()).size();
        numAllCacheEntries += allCacheSubSize;
        LOG.debug("countAndLogCacheAccess", "AllCache: " + key + " => " + allCacheSubSize);
      }
      LOG.debug("countAndLogCacheAccess", "AllCache: " + numAllCacheEntries + " Elements in getAllCache-entries");
      cache = cacheManager.getCache(NAME_CA);
      LOG.debug("countAndLogCacheAccess", "NameCache entries: " + cache.getSize());
      cache = cacheManager.getCache(PRINCE_CA);
      LOG.debug("countAndLogCacheAccess", "PrincipalCache entries: " + cache.getSize());
      LOG.debug("countAndLogCacheAccess", "case-insensitive-name-map size: " + cisUserNameMap.size());
    } catch (CacheException e) {
      LOG.error("countAndLogCacheAccess", "error when logging cache status ", e);
    }
  }

  /**
   * Retrieves principals with the given IDs, cached ones first, the remaining ones from the database
   *
   * @param principalIds  Collection of principal IDs
   * @param cacheResults  If true, principals read from the database will be stored into cache
   * @return set of spec object (will not be null)
   * @throws UserMgmtException Thrown on repository access errors
   */
  public Collection<Principal> getPrincipals(Collection principalIds, boolean cacheResults) throws UserMgmtException {
    countAndLogCacheAccess();
    // Cached principals come first and database principals after them, so input order is not kept.
    // Ids missing from both are simply absent from the result.
    Collection<Principal> coll = new ArrayList(principalIds.size());
    List requestIDs = new ArrayList(principalIds.size());
    Iterator idsIter = principalIds.iterator();
    while (idsIter.hasNext()) {
      String id = (String) idsIter.next();
      Element element = null;
      try {
        element = cacheManager.getCache(PRINCE_CA).get(id);
      } catch (CacheException e) {
        LOG.error("getPrincipals", "Unexpected problems with cache when accessing principal " + id, e);
      }
      if (element != null) {
        Principal user = (Principal) element.getValue();
        coll.add(user);
      } else {
        requestIDs.add(id);
      }
    }
    // Retrieve principal details
    Collection u = dbAccess.getAttributeSets(requestIDs, "full");
    for (Object tmpValue : u) {
      UMPrincipal principal = instantiatePrincipal((Attributes) tmpValue);
      coll.add(principal);
      if (cacheResults) {
        Element element = new Element(principal.getIdAsString(), principal);
        cacheManager.getCache(PRINCE_CA).put(element);
      }
    }
    return coll;
  }

  /**
   * Retrieves principal based on clientele, domain, name and type.
   *
   * @param clientele - clientele of principal
   * @param domain    - domain of principal
   * @param name      - name of principal
   * @param type      - principal type
   * @return Principal object
   * @throws UserMgmtException - thrown on repository access errors or if no such principal exists
   */
  public UMPrincipal getPrincipal(String clientele, String domain,
                                  String name, String type) throws UserMgmtException {
    countAndLogCacheAccess();
    // builds principal string for caching reasons
    String key = getCacheKey(clientele, domain, name, type);

    // check if principal is in cache... all principal objects are stored by their ID
    // to support person customizing. here we have to lookup the person ID in nameId-Cache
    // and then find the principal object.
    String realPrincipalName = name; // Name within UMS (always true case)
    // For case-insensitive user domains the cache key holds the lowercased name, while the
    // database holds the true-case name. The first lookup in such a domain loads every user of the
    // domain so the typed name can be mapped back to the stored spelling.
    if ("ixUser".equals(type) && !isDomainCS4UserNames(clientele, domain)) {
      if (!loadedCISDomains.contains(getClienteleDomainKey(clientele, domain))) {
        // trueCase-name map is not initialized for this domain
        fillCISUserNameMap(clientele, domain);
      }
      // With no mapping, the name is used as given, so a user created outside this repository
      // after the domain was loaded is looked up with the caller's spelling.
      if (cisUserNameMap.containsKey(key))
        realPrincipalName = cisUserNameMap.get(key);
    }

    UMPrincipal principal = null;
    Element element = null;
    try {
      // The name cache maps a name key to an id only. The principal object itself is resolved
      // through the principal cache, so lookups by name and by id share one object per id.
      element = cacheManager.getCache(NAME_CA).get(key);
    } catch (CacheException e) {
      LOG.error("getPrincipal", "Unexpected problems with cache!", e);
    }
    if (element != null) {
      String id = (String) element.getValue();
      principal = getPrincipal(id);
    }
    // principal not in cache retrieve from persistence (if type not ixUser, realPrincipalName is equal to name)
    if (principal == null) {
      // Only the first returned attribute set is used. An empty result is reported as an unknown
      // object using the true-case name.
      Collection attrSets = dbAccess.getAttributesSets(clientele, domain, realPrincipalName, type);
      if (attrSets.isEmpty()) {
        throw new UserMgmtException("JSEC:03066", "Unknown object {0} of type {1}",
                                    new Object[]{UMSUserString.getUserString(clientele, domain, realPrincipalName),
                                                 type});
      }
      // get first element of allEntries
      Attributes jndiAttrs = (Attributes) attrSets.iterator().next();
      String id = null;
      try {
        id = (String) jndiAttrs.get("ixUniqueIdentifier").get();
      } catch (NamingException e) {
        LOG.error("getPrincipal", "Cannot read principal id.", e);
        throw new OperationFailedException(new Object[]{"getPrincipal", null, e});
      }
      Element existingPrincipal = null;
      try {
        existingPrincipal = cacheManager.getCache(PRINCE_CA).get(id);
      } catch (CacheException e) {
        LOG.error("getPrincipal", "Unexpected problems with cache!", e);
      }
      // An object already cached under this id is reused rather than replaced, so every holder
      // keeps seeing the same instance.
      if (existingPrincipal == null) {
        principal = instantiatePrincipal(jndiAttrs);
        element = new Element(principal.getIdAsString(), principal);
        cacheManager.getCache(PRINCE_CA).put(element);
      } else {
        principal = (UMPrincipal) existingPrincipal.getValue();
      }
      // save name->id pair in name-id-cache
      element = new Element(key, principal.getIdAsString());
      cacheManager.getCache(NAME_CA).put(element);
    }
    return principal;
  }

  /**
   * Retrieve all principals of the specified clientele, domain and type.
   *
   * @param clientele - clientele prefix of principal
   * @param domain    - domain prefix of principal
   * @param type      - type of principal
   * @return Collection with all UMPrincipal - objects of the given clientele, domain and type
   * @throws UserMgmtException Thrown on repository access errors
   */
  public Collection<Principal> getAllInternal(String clientele, String domain, String type) throws UserMgmtException {
    // Check, if it's a valid type
    if (!(RelationChecker.getInstance().existsPrincipalType(type))) {
      throw new UserMgmtException("JSEC:03065", "Unknown principal type received: {0}", new Object[]{type});
    }
    countAndLogCacheAccess();
    Collection<Principal> coll = null;
    Cache cache = cacheManager.getCache(ALL_CA);
    // The cache name takes the place of the principal name in the key, for example
    // "ixGroup\c1\d1\GetAllCache". For ixUser in a case-insensitive domain it is lowercased like
    // any user name. cleanupAllInternalCache builds the same key, so the two stay consistent.
    String key = getCacheKey(clientele, domain, ALL_CA, type);
    Element element = null;
    try {
      element = cache.get(key);
    } catch (IllegalStateException e) {
      LOG.error("getAllInternal", "Unexpected problems with cache!", e);
    } catch (CacheException e) {
      LOG.error("getAllInternal", "Unexpected problems with cache!", e);
    }

    if (element == null) {
      // load values out of persistence
      Collection allEntries;
      // Both position types are read for the whole clientele with "%" patterns. The domain
      // argument only takes part in the cache key.
      if (type.equals("ixPosInDept")) {
        allEntries = dbAccess.getAttributesSetsPositionInDepartment(clientele, "%", "%", "%");
      } else if (type.equals("ixPosDeptInProj")) {
        allEntries = dbAccess.getAttributesSetsPosDeptInProject(clientele, "%", "%");
      } else {
        allEntries = dbAccess.getAttributesSets(clientele, domain, "%", type);
      }

      coll = new ArrayList<Principal>(allEntries.size());
      // instantiate all principals
      for (Object tmpUser : allEntries) {
        UMPrincipal principal;
        Attributes jndiAttrs = (Attributes) tmpUser;
        String idString = null;
        try {
          idString = (String) jndiAttrs.get("ixUniqueIdentifier").get();
        } catch (NamingException e) {
          LOG.error("getAllInternal", "Cannot read principal id.", e);
          throw new OperationFailedException(new Object[]{"getAllInternal", null, e});
        }
        Element existingPrincipal = null;
        try {
          existingPrincipal = cacheManager.getCache(PRINCE_CA).get(idString);
        } catch (CacheException e) {
          LOG.error("getAllInternal", "Unexpected problems with cache!", e);
        }
        if (existingPrincipal == null) {
          principal = instantiatePrincipal(jndiAttrs);
        } else {
          principal = (UMPrincipal) existingPrincipal.getValue();
        }
        coll.add(principal);
      }

      // The listing cache stores ids, not principals. On a hit, the principals are rebuilt through
      // getPrincipals. A capacity of 0 turns storing off. Principals instantiated here are not
      // added to the principal cache.
      if (cache.getMaxElementsInMemory() != 0) {
        // only handle and cache if caching is enabled
        ArrayList<String> list = new ArrayList<String>(coll.size());
        for (UMPrincipal principal : (Collection<UMPrincipal>) (Collection) coll) {
          list.add(principal.getIdAsString());
        }
        element = new Element(key, list);
        cache.put(element);
      }
    } else {
      // if we do not have so many results, we will cache the resulting principals
      boolean doCache = ((Collection) element.getValue()).size() < (cacheManager.getCache(PRINCE_CA).getMaxElementsInMemory() / 10);
      coll = getPrincipals((Collection) element.getValue(), doCache);
    }
    return coll;
  }

  /**
   * Filters all disabled principals from the given collection
   *
   * @param collection the collection to clean up
   * @return a new collection (not linked to the cached ones) that has the disabled principals filtered out
   */
  public Collection<Principal> removeAllDisabled(Collection collection) {
    // Only the exact state "disabled" is filtered. The result is a new list, but the principals in
    // it are still the cached objects.
    Collection result = new ArrayList(collection.size());
    for (Object o : collection) {
      UMPrincipal principal = (UMPrincipal) o;
      if (!"disabled".equals(principal.getState())) {
        result.add(principal);
      }
    }
    return result;
  }

  /**
   * Adds given principal to repository and returns object representing it
   *
   * @param attrsUMAt UM Attributes of the principal. At least organization, type and name have to be set
   * @return Object representing principal
   * @throws UserMgmtException Thrown on repository access errors
   */
  UMPrincipal addPrincipal(Attributes attrsUMAt) throws UserMgmtException {
    // clientele, type and name have to be set
    String type = null;
    String domain = null;
    String clientele = null;
    try {
      Attribute tmpAttr = null;
      tmpAttr = attrsUMAt.get("_clientele");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
      clientele = (String) tmpAttr.get();
      tmpAttr = attrsUMAt.get("objectClass");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
      type = (String) tmpAttr.get();
      tmpAttr = attrsUMAt.get("_domain");
      if (tmpAttr == null) {
        // Without a domain, clientele, configuration and domain entries get "" and all other types
        // get "_internal". The value is written back into the attributes before instantiation.
        if ("ixClientele".equals(type) || "ixConfiguration".equals(type) || "ixDomain".equals(type)) {
          domain = NOTSET; // ""
        } else {
          domain = "_internal";
        }
        attrsUMAt.put("_domain", domain);
      } else {
        domain = (String) tmpAttr.get();
      }
      tmpAttr = attrsUMAt.get("_name");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
    } catch (NamingException e) {
      e.printStackTrace();
    }

    // Users and groups need an "Extern" flag: "0" for "_internal", "1" otherwise.
    // instantiatePrincipal reads it to choose the external or internal class.
    if ("ixGroup".equals(type)
        || "ixUser".equals(type)) {
      if ("_internal".equals(domain)) {
        attrsUMAt.put("Extern", "0");
      } else {
        attrsUMAt.put("Extern", "1");
      }
    }
    UMPrincipal principal;
    principal = instantiatePrincipal(attrsUMAt);
    // The principal is created in the repository before any cache is touched, so a failing create
    // leaves the caches unchanged.
    principal.create();

    // New clienteles and domains must show up in later existence checks.
    if (principal.getType().equals("ixDomain") || principal.getType().equals("ixClientele")) {
      this.clearClienteleDomainMap();
    }

    countAndLogCacheAccess();

    // add entry to cache
    if ("ixUser".equals(principal.getType()) && !this.isDomainCS4UserNames(principal.getClientele(),
                                                                             principal.getDomain()))
    {
      // Registers the true-case name under the lowercase key, so a user added to an already loaded
      // domain is found without reloading the domain.
      String key = getCacheKey(principal.getClientele(),principal.getDomain(), principal.getName(), principal.getType());
      cisUserNameMap.put(key, principal.getName());
      LOG.debug("addPrincipal", "storing " + key + " => " + principal.getName());
    }
    Element element = new Element(principal.getIdAsString(), principal);
    cacheManager.getCache(PRINCE_CA).put(element);

    // remove /all/-entry from cache to ensure members are synchronized with database
    cleanupAllInternalCache(clientele, domain, type);

    return principal;
  }

  /**
   * Imports principal to repository and returns object representing it. Auto-Import must be enabled for ixUser types.
   * Only users and groups of external domains can be imported.
   *
   * @param attrsUMAt UM Attributes of the principal. At least clientele, domain, type and name have to be set
   * @return Object representing principal
   * @throws UserMgmtException Thrown on repository access errors
   */
  public UMPrincipal importPrincipal(Attributes attrsUMAt) throws UserMgmtException {
    // clientele, domain, type and name have to be set
    String type = null;
    String domain = null;
    String clientele = null;
    try {
      Attribute tmpAttr = null;
      tmpAttr = attrsUMAt.get("objectClass");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
      type = (String) tmpAttr.get();
      tmpAttr = attrsUMAt.get("_domain");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
      domain = (String) tmpAttr.get();
      tmpAttr = attrsUMAt.get("_clientele");
      if (tmpAttr == null) {
        throw new UserMgmtException("JSEC:02007",
                                    "incomplete user-information: organization, domain, name required", new Object[0]);
      }
      clientele = (String) tmpAttr.get();

    } catch (NamingException e) {
      e.printStackTrace();
    }
      if ("ixUser".equals(type)) {
          PrincipalAttribute a = InternalPrincipalService.getInstance().getDomainConfiguration(clientele,domain).get("NoAutoImport");
          // Any value of NoAutoImport other than "false" blocks importing users into the domain.
          if (a != null && !"false".equals(a.get()))
              throw new UserMgmtException("JSEC:03085", "Auto-Import of users for domain {0} is disabled", new Object[] {domain});
      }
      if ("ixGroup".equals(type) || "ixUser".equals(type)) {
      // Only users and groups of non-internal domains are imported. Every other case ends in
      // NoPermissionException.
      if (!"_internal".equals(domain)) {
        return addPrincipal(attrsUMAt);
      }
    }
    String id = PrincipalString.getPrincipalString(clientele, domain, "<unknown>", type);
    throw new NoPermissionException(new Object[] {"internal", "import", id});
  }

  /**
   * Instantiates principal based on object class. Expects objectClass, name, clientele and domain attribute to be set
   * in attrs
   *
   * @param attrsUMAt UM Attributes of the principal
   * @return Object of suitable spec class
   * @throws UserMgmtException Thrown on unknown object class / repository access errors
   */
  private UMPrincipal instantiatePrincipal(Attributes attrsUMAt) throws UserMgmtException {
    UMPrincipal principal = null;
    try {
      // Clienteles are created without reading "_name". All other types need "_name" and
      // "objectClass" set.
      String type = (String) attrsUMAt.get("objectClass").get();
      if ("ixClientele".equals(type)) {
        principal = new ClienteleType(attrsUMAt);
        return principal;
      }

      String name = (String) attrsUMAt.get("_name").get();

      if ("ixUser".equals(type)) {
        // A missing display name defaults to the principal name.
        if (attrsUMAt.get("ixDisplayName") == null) {
          attrsUMAt.put("ixDisplayName", name);
        }
        // For users and groups the "Extern" attribute must be present; "1" selects the external
        // class.
        if ("1".equals(attrsUMAt.get("Extern").get())) {
          principal = new ExternalUserType(attrsUMAt);
        } else {
          principal = new UserType(attrsUMAt);
        }
      } else if ("ixGroup".equals(type)) {
        if (attrsUMAt.get("ixDisplayName") == null) {
          attrsUMAt.put("ixDisplayName", name);
        }
        if ("1".equals(attrsUMAt.get("Extern").get())) {
          principal = new ExternalGroupType(attrsUMAt);
        } else {
          principal = new GroupType(attrsUMAt);
        }
      } else if ("ixDepartment".equals(type)) {
        principal = new DepartmentType(attrsUMAt);
      } else if ("ixDomain".equals(type)) {
        principal = new DomainType(attrsUMAt);
      } else if ("ixPosition".equals(type)) {
        principal = new PositionType(attrsUMAt);
      } else if ("ixPosInDept".equals(type)) {
        principal = new PositionInDepartmentType(attrsUMAt);
      } else if ("ixProject".equals(type)) {
        principal = new ProjectType(attrsUMAt);
      } else if ("ixRole".equals(type)) {
        principal = new RoleType(attrsUMAt);
      } else if ("ixPosDeptInProj".equals(type)) {
        principal = new PosDeptInProjectType(attrsUMAt);
      } else if ("ixSecurity".equals(type)) {
        principal = new EPSecurity(attrsUMAt);
      } else if ("ixConfiguration".equals(type)) {
        principal = new ConfigurationType(attrsUMAt);
      } else {
        throw new UserMgmtException("JSEC:03065", "Unknown principal type received: {0}", new Object[]{type});
      }
    } catch (NamingException e) {
      LOG.error("instantiatePrincipal", "Cannot read principal attributes.", e);
      throw new OperationFailedException(new Object[]{"instantiatePrincipal", null, e});
    }
    return principal;
  }

  /**
   * Retrieves Principal object with given ID
   *
   * @param id id of the requested principal
   * @return principal object or null
   * @throws UserMgmtException Thrown on repository access errors
   */
  public UMPrincipal getPrincipal(String id) throws UserMgmtException {
    // Use collection to call getPrincipals... disadvantage object is not
    // directly retrieved from cache
    Collection idCol = new ArrayList(1);
    idCol.add(id);
    // Lookups by id always cache what they read. null is returned when the id is not found.
    Collection princCol = getPrincipals(idCol, true);
    if (princCol.isEmpty()) {
      return null;
    } else {
      return (UMPrincipal) princCol.iterator().next();
    }
  }

  /**
   * Removes principal from cache
   *
   * @param clientele   clientele of principal
   * @param domain      domain of principal
   * @param name        name of principal
   * @param type        principal type
   * @param principalId id of principal
   */
  void removePrincipalFromCache(String clientele, String domain, String name, String type, String principalId) {
    // Name-based entries are cleared only when a name is given. flushPrincipals passes either a
    // name or an id, never both.
    if (name != null) {
      LOG.debug("removePrincipalFromCache", "clearing principal from cache: " + name);
      // remove mapping of name/domain to id plus /all/ cache
      String key = getCacheKey(clientele, domain, name, type);
      cacheManager.getCache(NAME_CA).remove(key);
      cleanupAllInternalCache(clientele, domain, type);
      if ("ixClientele".equals(type) || "ixDomain".equals(type))
        this.clearClienteleDomainMap();
      if ("ixDomain".equals(type))
        this.clearCaseSensitivityMap(clientele, domain);
    }
    if (principalId != null) {
      LOG.debug("removePrincipalFromCache", "clearing principal from cache: " + principalId);
      // remove principal plus cached relations if cached
      cacheManager.getCache(PRINCE_CA).remove(principalId);
      // Cached relations are keyed by id and are dropped together with the principal.
      internalRelationsCache.remove(principalId);
    }
  }

  /**
   * Removes all toplevel internal "ALL" results from cache of the given user/group
   *
   * @param clientele clientele of the principal
   * @param domain    domain of the principal
   * @param type      type of the principal
   */
  private void cleanupAllInternalCache(String clientele, String domain, String type) {
    Cache allCache = cacheManager.getCache(ALL_CA);
    // Clientele listings are keyed with empty clientele and domain, matching getClienteleNames.
    if ("ixClientele".equals(type)) {
      allCache.remove(getCacheKey("", "", ALL_CA, type));
    } else {
      allCache.remove(getCacheKey(clientele, domain, ALL_CA, type));
    }
    // User and group changes also drop the cross-domain listing keyed with "%" as domain.
    if ("ixUser".equals(type) || "ixGroup".equals(type)) {
      allCache.remove(getCacheKey(clientele, ANYSTRING, ALL_CA, type));
    }
    // Domain changes also drop the listing keyed with the empty domain, which getDomainNames and
    // getCaseSensitiveDomainName use.
    if ("ixDomain".equals(type)) {
      allCache.remove(getCacheKey(clientele, NOTSET, ALL_CA, type));
    }
  }

  /**
   * Creates name to be used in cache for given parameters does not create a valid PrincipalString!!
   *
   * @param clientele              clientele of principal
   * @param domain                 domain of principal /
   * @param name                   name of principal
   * @param type                   principal type
   * @return string that can be used to lookup in cache
   */
  private String getCacheKey(String clientele, String domain, String name, String type) {
    // Key layout is type\clientele\domain\name. For example, ("c1", "Dom", "Bob", "ixUser") in a
    // case-insensitive domain gives "ixUser\c1\Dom\bob". Every key for the same principal must
    // come from this method, or name-cache entries and removals will not match.
    StringBuffer sb = new StringBuffer(128);
    sb.append(type);
    sb.append("\\");
    String clienteleKey = clientele;
    // ClienteleType entries are always keyed under the empty root clientele, whatever clientele is
    // passed.
    if ("ixClientele".equals(type) && !clientele.equals(NOTSET)) {
      // use "root" clientele for ClienteleType entries
      clienteleKey = NOTSET;
    }
    sb.append(clienteleKey);
    sb.append("\\");
    sb.append(domain);
    sb.append("\\");
    // Case sensitivity is checked with the adjusted clientele key, which may trigger a
    // configuration read on the first use of a domain.
    if ("ixUser".equals(type) && !isDomainCS4UserNames(clienteleKey, domain)) {
      sb.append(name.toLowerCase());
    } else {
      sb.append(name);
    }
    return sb.toString();
  }

  /**
   * Generate key-Name for clientele and domain
   *
   * @param clientele key for clientele
   * @param domain    domain used
   * @return clientele + '\' + domain
   */
  private static String getClienteleDomainKey(String clientele, String domain) {
    StringBuffer sb = new StringBuffer(32);
    sb.append(clientele);
    sb.append("\\");
    sb.append(domain);
    return sb.toString();
  }

  /**
   * Check if domain usernames are case-sensitive or not. Check a configuration-flag from clientele-configuration to
   * identify a given domain as CaseInSensitive. This info is cached to speed up login process. Returns false in case
   * that the domain-configuration is incorrect or not to be found.
   *
   * @param clientele     clientele of domain
   * @param domain        domain for which correctness is to be checked.
   * @return true if domain names are case-sensitive else false.
   */
  public boolean isDomainCS4UserNames(String clientele, String domain) {
    // look for entry in cis-domain list first
    String key = getClienteleDomainKey(clientele, domain);
    // The flag is cached per clientele\domain. If the configuration cannot be read, false is
    // returned without caching, so the next call reads it again.
    if (!userNameCaseSensitivityMap.containsKey(key)) {
      // read info again.
      InternalPrincipalService ips = InternalPrincipalService.getInstance();
      Principal configuration = null;
      try {
        configuration = ips.getDomainConfiguration(clientele, domain);
      } catch (UserMgmtException e) {
        // this is last chance handling... we do not care for the isCaseInSensitive flag anymore but let it be
        // handled by ips
        return false;
      }
      PrincipalAttribute attr = configuration.get("OSNamingModule.CaseInSensitive");
      // Any value of the attribute other than "false" marks the domain case-insensitive. An absent
      // attribute means case-sensitive.
      if (attr != null && !"false".equals(attr.get())) {
        userNameCaseSensitivityMap.put(key, Boolean.FALSE);
        LOG.info("isDomainCS4UserNames", "domain " + key + " is NOT case-sensitive for usernames");
      } else {
        userNameCaseSensitivityMap.put(key, Boolean.TRUE);
        LOG.info("isDomainCS4UserNames", "domain " + key + " IS case-sensitive for usernames");
      }
    }
    return userNameCaseSensitivityMap.get(key);
  }

  /**
   * Removes the cached case-sensitivity flag of a domain
   *
   * @param clientele     clientele of domain to remove
   * @param domain        domain to remove
   */
  void clearCaseSensitivityMap(String clientele, String domain) {
    String key = getClienteleDomainKey(clientele, domain);
    userNameCaseSensitivityMap.remove(key);
  }


  /**
   * Retrieve the case-sensitive Name for a given domain. If the domain-names are case-sensitive, the name which will
   * always be true case will be returned, in CIS case a list of all existing domains is built up to check if a domain
   * with this name exists. the key for this is clientele+'\'+domain and value is case-sensitive domain-name
   *
   * @param clientele  domain for the given clientele
   * @param domainName domain-name to lookup
   * @return case-sensitive name found, there should always be one.
   * @throws UserMgmtException if no domain is found with the matching name!
   */
  public String getCaseSensitiveDomainName(String clientele, String domainName) throws UserMgmtException {
    // In case-sensitive mode, and for "_internal", the name is returned unchanged without checking
    // that the domain exists.
    if (useCSDomainNames || "_internal".equals(domainName)) {
      return domainName;
    }
    String tmpDomainName = domainName.toLowerCase();
    String key = getClienteleDomainKey(clientele, tmpDomainName);
    // Only successful matches are cached. An unknown domain name rescans the domain listing on
    // every call before the exception is thrown.
    if (!cisDomainNames.containsKey(key)) {
      for (UMPrincipal ePrincipal : (Collection<UMPrincipal>) (Collection) this.getAllInternal(clientele, NOTSET, "ixDomain")) {
        String cisDomainName = ePrincipal.getName();
        if (cisDomainName.toLowerCase().equals(tmpDomainName)) {
          cisDomainNames.put(key, cisDomainName);
          break;
        }
      }
    }
    if (cisDomainNames.containsKey(key)) {
      return cisDomainNames.get(key);
    }
    throw new UserMgmtException("JSEC:02028",
                                "organization {0}, domain {1} does not exist",
                                new Object[]{clientele, tmpDomainName});
  }


  /**
   * Fills the true-case-names map with all users of a CIS-domain
   *
   * @param clientele  clientele to key the data for.
   * @param domainName domain-name to fill results for
   * @throws UserMgmtException thrown on repository access errors
   */
  private void fillCISUserNameMap(String clientele, String domainName) throws UserMgmtException {
    LOG.debug("fillCISUserNameMap", "filling true-case-names map for " + getClienteleDomainKey(clientele,
                                                                                               domainName));
    // Keys are built from each principal's own fields, so they match the keys getPrincipal builds
    // for the same user.
    for (UMPrincipal ePrincipal : (Collection<UMPrincipal>) (Collection) this.getAllInternal(clientele, domainName, "ixUser")) {
      String key = getCacheKey(ePrincipal.getClientele(), ePrincipal.getDomain(), ePrincipal.getName(),
                               ePrincipal.getType());
      cisUserNameMap.put(key, ePrincipal.getName());
      LOG.debug("fillCISUserNameMap",
                "storing " + key + " => " + ePrincipal.getName() + " in true-case-names map");
    }
    // add clientele/domain to list of already scanned domains.
    loadedCISDomains.add(getClienteleDomainKey(clientele, domainName));
  }

  /**
   * Retrieve the ids of the memberships (up relations) of a principal.
   *
   * @param membershipKey  id of the principal
   * @param entryType      type of relation to filter for
   * @return a collection of ids of UpRelations of this user of type entryType
   */
  public Collection<String> getInternalMembershipIds(String membershipKey, String entryType) throws UserMgmtException {
    return getRelationsFromDB(membershipKey, entryType, true);
  }

  /**
   * retrieves collection of member ids of a principal for the given member type.
   *
   * @param ePrincipalIntegerOID id of the principal whose members should be retrieved
   * @param entryType  type of relation to filter for
   * @return collection of member ids
   */
  public Collection getInternalMemberIds(String ePrincipalIntegerOID, String entryType) throws UserMgmtException {
    return getRelationsFromDB(ePrincipalIntegerOID, entryType, false);
  }

  /**
   * Retrieves the mentioned relations and caches them, so further cached retrieves will use this cache instead of
   * another database access. The relations returned will be principal ids.
   * 
   * @param upId ID of the UPRelation-Parent of the requested elements
   * @param type type of the relations to retrieve; same as ePrincipalType. This can be %-pattern for all types
   * @param up true if the relations of the relation-parent are requested, false if the subs of the relation-parent
   * are requested
   * @return A Collection of the mentioned relations, which will be unmodifiable.
   * @throws UserMgmtException in case of database problems
   */
  private Collection<String> getRelationsFromDB(String upId, String type, boolean up) throws UserMgmtException {
    // Relations are cached per principal id, then per "<type>:UP" or "<type>:DOWN" key. A later
    // database change shows up only after clearCachedRelation or removePrincipalFromCache drops
    // the entry.
    Map<String, Collection<String>> typeCache = internalRelationsCache.get(upId);
    if (typeCache == null) {
      // we have never performed a query for this principal, create type map and add relations to this
      typeCache = Collections.synchronizedMap(new HashMap<String, Collection<String>>(5));
      internalRelationsCache.put(upId, typeCache);
    }
    String cacheKey = getRelationCacheKey(type, up);
    Collection<String> relations = typeCache.get(cacheKey);
    if (relations == null) {
      // query database for the relations and cache them
      Collection<String> relationCollection = null;
      if (up) {
        relationCollection = dbAccess.getMembershipIds(upId, type);
      } else {
        relationCollection = dbAccess.getMemberIds(upId, type);
      }
      // The cached value is an unmodifiable view, so callers reading it later from the cache
      // cannot alter the shared entry.
      typeCache.put(cacheKey, Collections.unmodifiableCollection(relationCollection));
      if (LOG.debugOn()) {
        String tmpUp = "members";
        if (up) {
          tmpUp = "memberships";
        }
        LOG.debug("getRelationsFromDB", "caching " + relationCollection.size() + " internal " + tmpUp + " of type " + type + " for id " + upId);
      }
      relations = Collections.unmodifiableCollection(relationCollection);
    }
    return relations;
  }

  /**
   * Removes specified relations from cache: the memberships of the up principal and the members of the down
   * principal.
   *
   * @param upKey       Key/PrincipalString for membership principal
   * @param downKey     Key/PrincipalString for member principal
   * @param entryType   ixPosDept, ixUser, ixGroup, ixDepartment etc...
   */
  void clearCachedRelation(String upKey, String downKey, String entryType) {
    // One relation change touches two entries: the memberships of the parent and the members of
    // the child.
    clearCachedRelations(upKey, entryType, true);
    clearCachedRelations(downKey, entryType, false);
  }

  /**
   * Removes specified relations from cache.
   *
   * @param upKey       Id for principal of relationparent
   * @param entryType   type of relations to delete
   * @param up          type of relation
   */
  private void clearCachedRelations(String upKey, String entryType, boolean up) {
    Map<String, Collection<String>> typeMap = internalRelationsCache.get(upKey);
    if (typeMap != null) { // if the entry was not in the cache, then we have nothing to do
      String cacheKey = getRelationCacheKey(entryType, up);
      if (LOG.devOn()) {
        String tmpUp = "members";
        if (up) {
          tmpUp = "memberships";
        }
        LOG.devdbg("clearCachedRelations", "clearing cached internal " + tmpUp + " of type " + entryType + " for id " + upKey);
      }
      typeMap.remove(cacheKey);
      // delete the % relations if we removed the relations for a specific type
      if (!ANYSTRING.equals(entryType)) {
        cacheKey = getRelationCacheKey(ANYSTRING, up);
        typeMap.remove(cacheKey);
      }
    }
  }

  /**
   * Checks if the specified combination of clientele and domain exists and throws an exception if they don't. If the
   * internal cache which is checked to speed up execution has not been built yet, it will be built first from the
   * directory. Formal correctness of input parameters will *not* be checked by this method.
   *
   * @param clientelePrefix clientele of prefix to query for
   * @param domainPrefix    domain of prefix to query for
   * @throws UserMgmtException Thrown if the specified clientele or domain does not exists or input parameter was
   *                           incorrect / external services where not available
   */
  public void checkClienteleDomainExistence(String clientelePrefix, String domainPrefix) throws UserMgmtException {
    if (clienteleDomainMap == null) {
      // initialize the map as we have never used it before
      rebuildClienteleDomainMap();
    }
    // Names are compared exactly as stored, with no case folding.
    Set<String> domains = clienteleDomainMap.get(clientelePrefix);
    if (domains == null || !domains.contains(domainPrefix)) {
      throw new UserMgmtException("JSEC:02028",
                                  "organization {0}, domain {1} does not exist", new Object[]{clientelePrefix,
                                                                                              domainPrefix});
    }
  }

  /**
   * Clears the internal cache of clienteles and domains to speed up checking for existence of a clientele and domain
   * combination
   */
  private void clearClienteleDomainMap() {
    // The map is rebuilt lazily on the next existence check, so any clientele or domain change
    // only needs to drop it.
    clienteleDomainMap = null;
  }

  /**
   * Builds up an internal mapping of clientele <b>names</b> and domain <b>names</b>. This map must be refreshed always
   * after modifying a clientele or domain. After this call the contained information can be asked to exist from cache
   * without asking the underlying storage. The name "%" and "" will be added to the clientele and domains to indicate
   * that this "name" will exist always
   *
   * @throws UserMgmtException on access errors to the underlying directory
   */
  private void rebuildClienteleDomainMap() throws UserMgmtException {
    // retrieve all clientele names and domains
    Collection<String> clientelen = this.getClienteleNames();
    clienteleDomainMap = new HashMap<String, Set<String>>(clientelen.size() * 2);
    // "" and "%" are added after the map is sized, as pseudo clienteles with no real domains.
    // Every clientele, including these two, accepts "" and "%" as domain, so a check with ("%",
    // "%") always passes.
    clientelen.add("");
    clientelen.add("%");
    for (String clienteleName : clientelen) {
      Collection<String> domaine = null;
      if ("".equals(clienteleName) || "%".equals(clienteleName)) {
        domaine = new ArrayList<String>();
      } else {
        domaine = getDomainNames(clienteleName);
      }
      Set<String> extDomains = new HashSet<String>(domaine.size() * 2);
      extDomains.add("");
      extDomains.add("%");
      for (String domainName : domaine) {
        extDomains.add(domainName);
      }
      clienteleDomainMap.put(clienteleName, extDomains);
    }
  }

  /**
   * Builds up a collection of all clientele-names.
   *
   * @return a collection of clientele-names as string.
   * @throws UserMgmtException on access errors to the underlying directory
   */
  public Collection<String> getClienteleNames() throws UserMgmtException {
    // Clienteles are listed under the root key with empty clientele and domain.
    Collection<UMPrincipal> clientele = (Collection<UMPrincipal>) (Collection) getAllInternal("", "", "ixClientele");
    Collection<String> names = new ArrayList<String>(clientele.size());
    for (UMPrincipal n : clientele) {
      names.add(n.getName());
    }
    return names;
  }

  /**
   * Builds up a collection of domain-names for a clientele
   *
   * @param clientele clientele to filter domains for
   * @return a Collection of strings of the domain names.
   * @throws UserMgmtException on access errors to the underlying directory
   */
  public Collection<String> getDomainNames(String clientele) throws UserMgmtException {
    // Domains are listed with the empty domain, the same key that cleanupAllInternalCache drops on
    // domain changes.
    Collection<UMPrincipal> domainen = (Collection<UMPrincipal>) (Collection) getAllInternal(clientele, "", "ixDomain");
    Collection<String> names = new ArrayList<String>(domainen.size());
    for (UMPrincipal d : domainen) {
      names.add(d.getName());
    }
    return names;

  }

  /**
   * Flushes a set of PrincipalStrings and principal ids out of all repository caches
   *
   * @param changes a set containing PrincipalStrings and principal ids
   */
  public void flushPrincipals(Set changes) {
    // collect clienteles that have principals to flush in a set. Don't do
    // the clientele update now, because it will be expensive if we call it
    // once per value.
    Set<String> updateableClienteles = new HashSet<String>(5);
    Iterator iterValues = changes.iterator();
    while (iterValues.hasNext()) {
      Object o = iterValues.next();
      // Ids arrive as Long and PrincipalStrings as String. Ids only clear the principal and its
      // relations; strings only clear the name and listing entries.
      if (o instanceof Long) {
        String ePrincipalIntegerOID = ((Long) o).toString();
        LOG.debug("flushPrincipals", "flushing principal " + ePrincipalIntegerOID);
        removePrincipalFromCache(null, null, null, null, ePrincipalIntegerOID);
      } else if (o instanceof String) {
        String principalString = (String) o;
        LOG.debug("flushPrincipals", "flushing principal " + principalString);
        try {
          PrincipalString ps = new PrincipalString(principalString);
          removePrincipalFromCache(ps.getClientele(), ps.getDomain(), ps.getName(), ps.getType(), null);
          // A domain or configuration change refreshes the owning clientele, and a clientele
          // change refreshes the clientele it names. Collecting them in a set makes each refresh
          // run once.
          if ("ixDomain".equals(ps.getType()) || "ixConfiguration".equals(ps.getType())) {
            updateableClienteles.add(ps.getClientele());
          } else if ("ixClientele".equals(ps.getType())) {
            updateableClienteles.add(ps.getName());
          }
        } catch (UserMgmtException ume) {
          LOG.warn("flushPrincipals", "principalString from changeLog has incorrect format: " + principalString);
        }
      } else {
        // something unexpected happened!
        LOG.warn("flushPrincipals", "changeObject from changeLog is of unexpected type: " + o);
      }
    }
    // now update all clienteles if there were any changes
    Iterator iterC = updateableClienteles.iterator();
    while (iterC.hasNext()) {
      try {
        String clientele = (String) iterC.next();
        PrincipalServiceImpl.getInstance().updateClienteleAndConfig("ixClientele", clientele, "change");
      } catch (UserMgmtException e) {
        LOG.error("flushPrincipals", "updateClienteleAndConfig", e);
      }
    }
  }

  /**
   * Synchronizes the users and groups of an external domain and enriches the principals of the domain.
   *
   * @param clientele id of domain
   * @param domain    name of domain
   * @throws UserMgmtException Thrown on repository access errors
   * @throws ProviderException when provider returns errors. will stop synchronization of groups
   */
  synchronized void synchronizeDomain(String clientele, String domain) throws UserMgmtException, ProviderException {
    // The "_internal" domain skips external synchronization but is still enriched.
    if (!"_internal".equals(domain))
      this.synchExternalDomainUsersAndGroups(clientele, domain);
    this.enrichmentHelper.enrichPrincipals(clientele,domain);
  }

  /**
   * Synchronizes the users and groups attributes and memberships for the clientele and domain
   * Does not enrich
   *
   * @param clientele clientele to Synchronize
   * @param domain domain to synchronize
   * @throws UserMgmtException propagated from lower layers.
   */
  private void synchExternalDomainUsersAndGroups(String clientele, String domain) throws UserMgmtException {
    final String methodName = "synchExternalDomainUsersAndGroups";

    // count the number of errors and the time used for trying to synchronize. These
    // values control the behaviour of this method
    int errorCounter = 0;
    int errorTimer = 0;
    LOG.info(methodName, "synchronizing external users of " + clientele + "\\" + domain);
    Iterator uPrincipals = this.getAllInternal(clientele, domain, "ixUser").iterator();
    while(uPrincipals.hasNext()) {
      long startTime = 0;
      UMPrincipal eP = (UMPrincipal)uPrincipals.next();
      try {
        startTime = System.currentTimeMillis();
        ((ExternalUserType)eP).synchronizeExternalAttrs();
      } catch (UserMgmtException e) {
        // The error budget is shared across users and groups. More than 30 failures, or more than
        // 30000 ms spent in failing calls, aborts with the latest exception. For example, 31 quick
        // failures abort even though little time was spent.
        errorTimer += (int)(System.currentTimeMillis() - startTime);
        errorCounter++;
        LOG.warn(methodName, "error while synchronizing attributes of user " + eP.getName(), e);
        // break synchronizing because there seem to be to many errors
        if (errorCounter > 30 || errorTimer > 30000) {
          LOG.warn(methodName, "to many/long errors during domain-synch, throwing most recent exception");
          throw e;
        }
      }
    }

    // now the same for groups, scan them for attributes and memberships
    LOG.info(methodName, "synchronizing external groups of " + clientele + "\\" + domain);
    Iterator gPrincipals = this.getAllInternal(clientele, domain, "ixGroup").iterator();
    while(gPrincipals.hasNext()) {
      long startTime = 0;
      UMPrincipal eP = (UMPrincipal)gPrincipals.next();
      try {
        // startTime is reset before the membership step, so only the duration of the step that
        // failed is added to the error time.
        startTime = System.currentTimeMillis();
        ((ExternalGroupType)eP).synchronizeExternalAttrs();
        // synchronize memberships
        startTime = System.currentTimeMillis();
        ((ExternalGroupType)eP).synchronizeExternalMemberships();
      } catch (UserMgmtException e) {
        errorTimer += (int)(System.currentTimeMillis() - startTime);
        errorCounter++;
        LOG.warn(methodName, "error while synchronizing attributes/memberships of group " + eP.getName(), e);
        // break synchronizing because there seem to be to many errors
        if (errorCounter > 30 || errorTimer > 30000) {
          LOG.warn(methodName, "to many/long errors during domain-synch, throwing most recent exception");
          throw e;
        }
      }
    }
    LOG.info(methodName,"completed synchronizing external users/groups of " + 
        clientele + "\\" + domain);
    // An error summary is logged only when some failures stayed within the budget.
    if (errorCounter > 0) {
      LOG.info(methodName,"" + errorCounter + " errors during synch, errors took " + errorTimer + " ms");
    }
  }

  /**
   * retrieves the key Name for key.:UP/:DOWN
   *
   * @param key key to get the key for
   * @param up true to retrieve key for up-elements, false to retrieve key for down-elements
   * @return the constructed string
   */
  private String getRelationCacheKey(String key, boolean up) {
    // The suffixed keys are built once per type and reused. For example, "ixUser" with up=true
    // yields "ixUser:UP".
    String result = null;
    if (up) {
      result = upMap.get(key);
      if (result == null) {
        result = key +":UP";
        upMap.put(key, result);
      }
    } else {
      result = downMap.get(key);
      if (result == null) {
        result = key +":DOWN";
        downMap.put(key, result);
      }
    }
    return result;
  }
}
