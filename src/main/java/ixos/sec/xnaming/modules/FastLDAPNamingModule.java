package ixos.sec.xnaming.modules;

import ixos.base.log4j.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * <b>FastLDAPNamingModule</b><br>
 * LDAP naming module that keeps users, groups and their memberships in memory.<br>
 * The caches are filled in the background and swapped in by refreshCachedData().<br>
 **/

public class FastLDAPNamingModule extends ixos.sec.xnaming.modules.LDAPDirNamingModule2
{
    private static final Log.Context LC = new Log.Context(FastLDAPNamingModule.class.getName());
    
    /** All known Users [user cache key] --> [AttributeSet] */
    protected Map<String,Attributes> fUserCache = new java.util.HashMap<String,Attributes>(5);
    /** All known Groups [group cache key] --> [AttributeSet] */
    protected Map<String,Attributes> fGroupCache = new java.util.HashMap<String,Attributes>(5);
    /** All known direct memberships [principal cache key] --> Set(group cache key) */
    protected Map<String,Set<String>> fMembershipCache = new java.util.HashMap<String,Set<String>>(5);
    /** All known direct members [group cache key] --> Set(member cache key) */
    protected Map<String,Set<String>> fMemberCache = new java.util.HashMap<String,Set<String>>(5);

    /** All known Users [user cache key] --> [AttributeSet], in the background */
    protected Map<String,Attributes> fBGUserCache;
    /** All known Groups [group cache key] --> [AttributeSet], in the background */
    protected Map<String,Attributes> fBGGroupCache;
    /** All known direct memberships [principal cache key] --> Set(group cache key), in the background */
    protected Map<String,Set<String>> fBGMembershipCache;
    /** All known direct members [group cache key] --> Set(member cache key), in the background */
    protected Map<String,Set<String>> fBGMemberCache;
    
    /** number of direct user-/groupmemberships that were found in this retrieval */
    protected long directMembershipCnt;
    
    /** if on, then users are only visible if they are member of at least one known group (bool , optional)
     **/
    private boolean defineUsersFromGroups = false;
    /** inbuilt switch to trigger in getAllUsers that only those entries shall be cached which have memberships to known groups
    **/
    private boolean filterUsersByTheirMemberships = false;
    
    /** temporary map that maps retrieved DNs to user/group-cache-keys */
    private Map<String,String> dn2CacheKeyMap;
    /** temporary map that maps retrieved cache-keys to DNs */
    protected Map<String,String> name2DNMap;

    /** module is initialized as CaseInSensitive (bool) **/
    protected boolean isCaseInSensitive = false;
    /** timestamp of last refresh, updated by refreshCachedData() */
    protected long lastRefresh = 0;
    /** empty collection */
    private final Collection sEmptyCollection = new java.util.ArrayList(0);

    // text identifiers
    protected final String CONFIGERRORTEXT = "Configuration Error: duplicate name ";
    protected final String INTERNALERRORTEXT = "Internal Error in caching: ";
    /**
     * Computed during field initialization, before initialize() can switch on case-insensitivity.
     * This does no harm because getCacheKey never lowercases the prefix, so the result is
     * "ixGroup\" in both modes.
     */
    protected final String GROUPPREFIX = getCacheKey("","ixGroup");
    protected final String USERPREFIX = getCacheKey("","ixUser");

    /** helper key to flag that member references of a group still need to be resolved
     **/
    protected final String MOREWORKFLAG = "mOrEwOrKfLaG";
    
    /** number of retries if background-retrieval fails */
    private final int MAXRETRIES = 5;
    /** initial capacity for retrieved users */
    protected final int NUMUSERS = 10000;
    /** initial capacity for retrieved groups */
    private final int NUMGROUPS = 5000;

    //============================================================
    // initialize
    //============================================================

    /**
     * Initializes the LDAP module.<br>
     * Optional non-standard inherited configuration settings:<br>
     * &nbsp;&nbsp;&nbsp;- "OSNamingModule.CaseInSensitive" (default: false)		- if true, then names are handled case Insensitive in caching<br>
     * &nbsp;&nbsp;&nbsp;- "LDAPDirNamingModule.UsersDefinedByGroups" (default: false)		- if true, then users are only visible if they are member of at least one group<br>
     * @throws NamingException -
     *              if error occures
     */
    public synchronized void initialize(String name,Map config) throws NamingException
    {
        super.initialize(name,config);

        // now, check config for case-sensitivity
        if (config.containsKey("OSNamingModule.CaseInSensitive"))
        {
            // Any value not equal to the string "false" turns case-insensitivity on, whereas
            // UsersDefinedByGroups below needs exactly "true".
            if (!config.get("OSNamingModule.CaseInSensitive").equals("false"))
            {
                isCaseInSensitive = true;
                LC.info("initialize", "names are handled caseINsensitive");
            }
        }

        if (config.containsKey("LDAPDirNamingModule.UsersDefinedByGroups"))
        {
            if (config.get("LDAPDirNamingModule.UsersDefinedByGroups").equals("true"))
            {
                defineUsersFromGroups = true;
                LC.info("initialize", "only group members are visible as users");
                if (fStoredAtUser) LC.info("initialize", "visible users are defined through the users membership attribute");
            }
        }

        LC.info("initialize","initialize ended");
    }
    
    /** filling the background-caches, retrying the retrieval up to MAXRETRIES times
     * @throws  NamingException  if the background-caches cannot be filled
     */
    protected void fillBackgroundCaches() throws NamingException
    {
        LC.info("fillBackgroundCaches","starting to fill caches with refreshed data");
        int myRetryCnt = 0;
        // Each attempt starts with new background maps and new DN maps, so nothing from a failed
        // attempt carries into the next. myRetryCnt runs from 1 to MAXRETRIES.
        while (++myRetryCnt <= MAXRETRIES)
        {
            fBGUserCache = new java.util.HashMap<String,Attributes>(NUMUSERS);
            fBGGroupCache = new java.util.HashMap<String,Attributes>(NUMGROUPS);
            fBGMembershipCache = new java.util.HashMap<String,Set<String>>(NUMUSERS);
            fBGMemberCache = new java.util.HashMap<String,Set<String>>(NUMGROUPS);

            dn2CacheKeyMap = new java.util.HashMap<String,String>(NUMUSERS+NUMGROUPS);
            name2DNMap = new java.util.HashMap<String,String>(NUMUSERS+NUMGROUPS);

            // Reconnects before every attempt, including the first.
            reConnect();

            directMembershipCnt = 0;

            try
            {    
                // Order matters. A membership value becomes a cache key only if the referenced DN
                // is already in dn2CacheKeyMap. With memberships stored at the user, groups are
                // read first so user membership values can be resolved. With memberships stored at
                // the group, users are read first, and group members not yet known are kept as DNs
                // flagged with MOREWORKFLAG for the later passes.
                if (defineUsersFromGroups) 
                {
                    super.getAllGroups();
                    if (!fStoredAtUser)
                    {
                        retrieveAllUsersFromGroupMembers();
                    }
                    else
                    {
                        // The flag makes searchResult2Attributes drop users that have no
                        // membership to a group cached by the preceding getAllGroups call. It is
                        // reset as soon as the user search returns or fails.
                        filterUsersByTheirMemberships = true;
                        try
                        {
                            super.getAllUsers();
                        }
                        finally
                        {
                            filterUsersByTheirMemberships = false;
                        }
                    }
                }
                else if (fStoredAtUser)
                {
                    super.getAllGroups();
                    super.getAllUsers();
                }
                else
                {
                    super.getAllUsers();
                    super.getAllGroups();
                }

                LC.info("fillBackgroundCaches","retrieved and cached data of "+fBGGroupCache.size()+" groups from domain "+getDomain());
                LC.info("fillBackgroundCaches","retrieved and cached data of "+fBGUserCache.size()+" users from domain "+getDomain());
            }
            catch (Exception e)
            {
                LC.warn("fillBackgroundCaches", e.getClass().getName() + " while filling caches: "+ e.getMessage());
                if (LC.debugOn())
                {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    LC.debug("fillBackgroundCaches", sw.toString());
                }
                // configuration errors will remain ever, therefore retries make no sense,       
                if (e instanceof NamingException && e.getMessage() != null &&
                      (e.getMessage().indexOf(CONFIGERRORTEXT) > -1 || e.getMessage().indexOf(INTERNALERRORTEXT) > -1 ) )
                {
                    // Duplicate names and cache inconsistencies are rethrown at once, since
                    // another attempt would read the same data.
                    throw (NamingException) e;
                }
                // After the last attempt only a generic exception is thrown; the cause appears
                // only in the warning logged above.
                if (myRetryCnt == MAXRETRIES)
                {
                    throw new NamingException(MAXRETRIES+" failures to retrieve data from external system");
                }
                continue;
            }
            break;
        }

        LC.info("fillBackgroundCaches","found "+directMembershipCnt+" direct memberships between the users/groups from domain "+getDomain());

        // remove reference to outside entities, as these cannot be used inside scope
        
        if (!fStoredAtUser) removeOutsideReferences(fBGMemberCache);
        
        // create reverse cache
        if (fStoredAtUser)
        {
            // membership cache is complete here, as each membership needs to refer to the group first
            for (String mKey : fBGMembershipCache.keySet())
            {
                // Builds group -> users from user -> groups. Group membership values are not read
                // in this mode, so the member sets hold users only and nested groups are not
                // represented.
                for (String tmpKey : fBGMembershipCache.get(mKey))
                {
                    Set mySet = fBGMemberCache.get(tmpKey);
                    if (mySet == null)
                    {
                        mySet = new java.util.HashSet(10);
                        fBGMemberCache.put(tmpKey,mySet);
                    }
                    mySet.add(mKey);
                }
            }
        }
        else
        {
            // member cache is complete here, as each member needs to refer to the group first
            for (String mKey : fBGMemberCache.keySet())
            {
                // Builds member -> groups from group -> members. Nested groups get their first
                // membership set here, since cacheRetrievedAttributes creates membership sets for
                // users only. This is what lets getGroupsForUser walk upwards through nested
                // groups.
                for (String tmpKey : fBGMemberCache.get(mKey))
                {
                    Set mySet = fBGMembershipCache.get(tmpKey);
                    if (mySet == null)
                    {
                        mySet = new java.util.HashSet(10);
                        fBGMembershipCache.put(tmpKey,mySet);
                    }
                    mySet.add(mKey);
                }
            }
        }
            
        // The membership values on the side that stored them are removed from the cached attribute
        // sets, because the memberships are now held as cache keys in the membership and member
        // caches.
        Iterator myIter = null;
        if (fStoredAtUser) myIter = fBGUserCache.entrySet().iterator();
        else  myIter = fBGGroupCache.entrySet().iterator();

        while(myIter.hasNext())
        {
            Map.Entry myEntry = (Map.Entry) myIter.next();
            Attributes myTmpAtts = (Attributes) myEntry.getValue();
            myTmpAtts.remove(fMembershipAttrKey);
        }

        LC.info("fillBackgroundCaches"," user/group membership caches");
    }


    /**
     *  retrieves those users (and adds them to the fBGUserCache) that are member of any known group
     *  and replaces the member DNs of the groups by their cache keys
     */
     private void retrieveAllUsersFromGroupMembers() throws NamingException
     {
        // now get those users that are member in one of the groups
        for (String groupCK : fBGMemberCache.keySet())
        {
            //........................................................
            // find all members of the group (may be anything including wrong domain etc.)
            //........................................................
            Set mySubList = fBGMemberCache.get(groupCK);
            // Groups without the flag already hold only cache keys and are skipped. The keySet is
            // iterated while users are cached below. This works because caching with group=false
            // writes only to fBGUserCache, fBGMembershipCache and the DN maps, never to
            // fBGMemberCache.
            if (!mySubList.contains(MOREWORKFLAG)) continue;
            mySubList.remove(MOREWORKFLAG);

            Set myCacheList = new java.util.HashSet(10);
            for (Iterator myIter2 = mySubList.iterator(); myIter2.hasNext();)
            {
                // Entries with the group prefix are already resolved keys and stay. Every other
                // entry is treated as a DN and is replaced by its cache key or dropped.
                String memberName = (String) myIter2.next();
                // resolve the members
                if (memberName.startsWith(GROUPPREFIX))
                    continue;

                // now we handle all non-group members (at the moment)
                // either they're already known (as in other Domains)
                // or they reside inside our domain, but have not been retrieved, because user
                // has no membership to known group (and case that restriction is applied),
                // else (if the user is unknown), it may be also outside our domain
                // and we have to retrieve it to find out

                // check if it is already known
                String userCK = getCacheKeyFromDN(memberName);
                Attributes resAtt = null;

                if (userCK == null)
                {
                    if (LC.devOn()) LC.devdbg("retrieveAllUsersFromGroupMembers", "member "+memberName+" of group "+groupCK+" is not yet known");
                    try
                    {
                        // A failed lookup is only logged; the member is then treated as outside
                        // the search scope and dropped.
                        resAtt = retrieveObjectByDN(memberName, true);
                    } catch (NamingException e)
                    {
                        // user probably outside our search-scope
                        LC.debug("retrieveAllUsersFromGroupMembers","error while retrieving userMember "+memberName+": "+e.getMessage());
                    }
                    if (resAtt != null)
                    {
                        // If this DN yields a name already cached under another DN, the
                        // duplicate-name error raised here is not caught and ends the fill without
                        // a retry.
                        this.cacheRetrievedAttributes(resAtt, memberName, false);
                        userCK = getCacheKeyFromDN(memberName);
                    }
                    else
                    {
                        if (LC.devOn()) LC.devdbg("retrieveAllUsersFromGroupMembers", "member "+memberName+" of group "+groupCK+" is incomplete, outside of user-branch or some other objectclass");
                    }
                 }

                if (userCK != null) // if it doesn't exist, then it will be removed from list , otherwise remember cachekey
                    myCacheList.add(userCK);
                // Removing through the iterator and adding the resolved keys only after the loop
                // keeps the set from changing under the iteration.
                myIter2.remove();
            }
            // and use the newly knowsn cachekeys instead of anything else
            mySubList.addAll(myCacheList);
            if (LC.devOn()) LC.devdbg("retrieveAllUsersFromGroupMembers", "memberCache complete for group "+ groupCK);
        }

     }

    /**
     *  replaces the unresolved member DNs by their cache keys and drops those that are not known inside current scope
     */
     private void removeOutsideReferences(final Map<String,Set<String>> memberContainerMap)
     {
        // Runs after all users and groups are cached, so any DN still unknown lies outside the
        // scope and is dropped. Groups already handled by retrieveAllUsersFromGroupMembers have
        // lost their flag and are skipped.
        for (String groupCK : memberContainerMap.keySet())
        {
            Set mySubList = memberContainerMap.get(groupCK);
            if (!mySubList.contains(MOREWORKFLAG))
            {
                if (LC.devOn()) LC.devdbg("removeOutsideReferences", "memberCache is already complete for group "+ groupCK);
                continue;
            }
            mySubList.remove(MOREWORKFLAG);

            Set myCacheList = new java.util.HashSet(10);
            for (Iterator myIter2 = mySubList.iterator(); myIter2.hasNext();)
            {
                String memberName = (String) myIter2.next();
                // resolve the members
                if (memberName.startsWith(GROUPPREFIX) || memberName.startsWith(USERPREFIX))
                    continue;

                    // Entries that already carry a user or group prefix are kept as they are.
                    String cacheKey = getCacheKeyFromDN(memberName);
                    if (cacheKey == null)
                    {
                        if (LC.devOn()) LC.devdbg("removeOutsideReferences", "member "+memberName+" of group "+groupCK+" is unknown and thus ignored");
                    }
                    else myCacheList.add(cacheKey);
                    myIter2.remove();
            }
            mySubList.addAll(myCacheList);
            if (LC.devOn()) LC.devdbg("removeOutsideReferences", "memberCache complete for group "+ groupCK);
        }
    }


    /**
     * Returns all known users from the cache
     *
     * @return collection of found users (internal objects, not to be seen by external users)
     * @throws NamingException -
     *                  if error occures
     */
    public Collection getAllUsers()  throws NamingException
    {
        LC.devdbg("getAllUsers","retrieved from cache");
        synchronized (fUserCache)
        {
            // A copy, so a later refresh does not change what the caller iterates.
            return new ArrayList(fUserCache.values());
        }
    }
    /**
     * Returns all known groups from the cache
     *
     * @return collection of found groups (in internal representation, not to be seen by external users)
     * @throws NamingException -
     *                   if error occures
     */
    public Collection  getAllGroups() throws NamingException
    {
        LC.devdbg("getAllGroups","retrieved from cache");
        synchronized (fGroupCache)
        {
            return new ArrayList(fGroupCache.values());
        }
    }
        
    /**
     * getGroupsForUser
     *
     * @param userName -
     *               name of user
     * @param userDomain -
     *               domain of user
     * @return collection of (internal) groups whom the user is member of
     * @throws NamingException -
     *                   if error occures
     **/
    public Collection getGroupsForUser(String userName, String userDomain) throws NamingException
    {
        // own domain only
        if (!fDomain.equals(userDomain)) return sEmptyCollection;

        String cacheKey = getCacheKey(userName,"ixUser");
        Collection mySubList = null;
        synchronized (fMembershipCache)
        {
            mySubList = fMembershipCache.get(cacheKey);
        }
        if (mySubList == null || mySubList.size() == 0) {return sEmptyCollection;}

        Collection myList = new HashSet(30);
        Collection myReferredList = new HashSet(mySubList);
        Collection myProcessedList = new HashSet(30);
        // now traverse through the direct users memberships
        // and remember those, that are already downwards
        // check all group memberships, recursive

        while (myReferredList.size() > 0)
        {
            // Breadth-first walk up the nested groups, with myProcessedList stopping cycles. For
            // example, with A in B and B in A, a user in A gets {A, B}, and the loop ends once a
            // round finds only processed groups.
            Collection myReferredList2 = new HashSet(30);
            for (Iterator myIter2 = myReferredList.iterator(); myIter2.hasNext();)
            {
                String groupName = (String) myIter2.next();
                // Every membership entry must be a group key; anything else means the caches are
                // inconsistent, and the call fails.
                if (!groupName.startsWith(GROUPPREFIX)) throw new NamingException("membershipCK: "+groupName+" is not a group??");
                if (!myProcessedList.contains(groupName))
                {
                    // access cached group-memberships 
                    Collection subList = null;
                    synchronized (fMembershipCache)
                    {
                        subList = fMembershipCache.get(groupName);
                    }
                    if (subList != null)
                    {
                         myReferredList2.addAll(subList);
                    }
                    myList.add(groupName);
                    myProcessedList.add(groupName);
                }
                myIter2.remove();
            }
            // now add down the newly retrieved memberships
            myReferredList.addAll(myReferredList2);
        }
                   
        LC.devdbg("getGroupsForUser","retrieved " + myList.size() + " groups from cache for user "+userName);
        return populateCacheKeyCollection(myList);
    }
    
    
    /**
     * getUsersForGroup
     *
     * @param groupName -
     *                name of group
     * @return collection of (internal) users that are member of group
     * @throws NamingException -
     *                   if error occurs
     */
    public Collection getUsersForGroup(String groupName) throws NamingException
    { 
        String cacheKey = getCacheKey(groupName,"ixGroup");
        Collection mySubList = null;
        synchronized (fMemberCache)
        {
            mySubList = fMemberCache.get(cacheKey);
        }
        if (mySubList == null || mySubList.size() == 0) {return sEmptyCollection;}

        Collection myList = new HashSet(30);
        Collection myReferredList = new HashSet(mySubList);
        Collection myProcessedList = new HashSet(30);
        // now traverse through the direct groups memberships
        // and remember those, that are already downwards
        // check the group subtree, recursive
        
        myProcessedList.add(cacheKey);
        
        // The group itself was marked processed first, so a cycle leading back to it is not
        // expanded again. Users are collected; groups are only expanded and are not returned.
        while (myReferredList.size() > 0)
        {
            Collection myReferredList2 = new HashSet(30);
            for (Iterator myIter2 = myReferredList.iterator(); myIter2.hasNext();)
            {
                String memberName = (String) myIter2.next();
                if (memberName.startsWith(USERPREFIX))
                {
                    myList.add(memberName);
                }
                else
                {
                    // Entries that are neither user nor group keys make the call fail.
                    if (!memberName.startsWith(GROUPPREFIX)) throw new NamingException("memberCK: "+memberName+" is neither user nor group??");
                    
                    if (!myProcessedList.contains(memberName))
                    {
                        // access cached group-memberships !!! 
                        Collection subList = null;
                        synchronized (fMemberCache)
                        {
                            subList = fMemberCache.get(memberName);
                        }

                        if (subList != null)
                        {
                             myReferredList2.addAll(subList);
                        }
                        myProcessedList.add(memberName);
                    }
                }
                myIter2.remove();
            }
            // now add down the newly retrieved memberships
            myReferredList.addAll(myReferredList2);
        }
                    
        LC.devdbg("getUsersForGroup","retrieved " + myList.size() + " users from cache for group "+groupName);
        return populateCacheKeyCollection(myList);
    }

    /**
     * getDirectMembers
     *
     * @param groupName -
     *                name of group
     * @return collection of (internal) users that are direct member of group
     * @throws NamingException -
     *                   if error occurs
     */
    public Collection getDirectMembers(String groupName) throws NamingException
    {  
        String cacheKey = getCacheKey(groupName,"ixGroup");
        Collection mySubList = null;
        synchronized (fMemberCache)
        {
            mySubList = fMemberCache.get(cacheKey);
        }

        if (mySubList == null || mySubList.size() == 0) {return sEmptyCollection;}

        LC.devdbg("getDirectMembers","retrieved direct members from cache for group "+groupName);
        // Direct members may be groups as well as users; populateCacheKeyCollection looks up each
        // one by its prefix.
        return populateCacheKeyCollection(mySubList);
    }


    /**
     * principalPrefix is the key prefix, such as "ixUser" or "ixGroup". Unlike getGroupsForUser,
     * there is no domain check here.
     */
    public Collection getDirectMemberships(final String principalName, final String principalPrefix) throws NamingException
    {
        final String cacheKey = getCacheKey(principalName,principalPrefix);
        Collection mySubList = null;
        synchronized (fMembershipCache)
        {
            mySubList = fMembershipCache.get(cacheKey);
        }
        
        if (mySubList == null || mySubList.size() == 0) {return sEmptyCollection;}

        LC.devdbg("getDirectMemberships","retrieved memberships from cache for principal "+cacheKey);
        return populateCacheKeyCollection(mySubList);
    }

    /**
     * Get user attributes
     *
     * @param userName
     *            The username of user
     * @return Attributes of user
     * @throws NamingException
     *                   if user don't exists or attribute retrieval fails
     */
    public Attributes getUserAttributes(String userName)  throws NamingException
    {
        String cacheKey = getCacheKey(userName,"ixUser");

        Object obj = null;
        
        synchronized (fUserCache)
        {
            obj = fUserCache.get(cacheKey);
        }
        
        if (obj == null)
        {
            LC.warn("getUserAttributes","user '"+userName+"' not found in cache!");
            throw new NamingException("(user: " + userName + ", domain: " + getDomain()	+ ") Not found!");
        }
        
        LC.devdbg("getUserAttributes","retrieved user attributes from cache for user "+userName);
        // The cached Attributes instance itself is returned.
        return (Attributes) obj;
     }

    /**
     * Get group attributes
     *
     * @param groupName
     *            The name of group
     * @return Attributes of group
     * @throws NamingException
     *                   if group don't exists or attribute retrieval fails
     */
    public Attributes getGroupAttributes(String groupName) throws NamingException
    {
        String cacheKey = getCacheKey(groupName,"ixGroup");
        Object obj = null;

        synchronized (fGroupCache)
        {
            obj = fGroupCache.get(cacheKey);
        }
        
        if (obj == null)
        {
            LC.warn("getGroupAttributes","group '"+groupName+"' not found in cache!");
            throw new NamingException("(group: " + groupName + ", domain: " + getDomain()	+ ") Not found!");
        }

        LC.devdbg("getGroupAttributes","retrieved group attributes from cache for group "+groupName);
        return (Attributes) obj;
    }

    /**
     *  implementation of partial caching logic
     *  gets result attributes and decides if these entries need to be cached
     */
    protected Attributes searchResult2Attributes(SearchResult searchResult, boolean group) throws NamingException
    {
            Attributes tmpAttrs = super.searchResult2Attributes(searchResult,group);
            if (tmpAttrs == null)
            {
                LC.devdbg("searchResult2Attributes", "result "+searchResult.getName() + " is invalid");
                return null;
            }
            
            // Returning null drops the entry. The membership filter is active only while
            // fillBackgroundCaches runs the filtered user search.
            if (filterUsersByTheirMemberships &&!hasKnownGroupsAsMemberships(tmpAttrs)) return null;
            
            // Every accepted search result is cached into the background caches here.
            cacheRetrievedAttributes(tmpAttrs, getDN(searchResult, group), group);

            return tmpAttrs;
    }

    /**
     *  this function checks the membership attribute of tmpAttrs if there are existing references
     *  to already known groups
     */
    boolean hasKnownGroupsAsMemberships(final Attributes tmpAttrs) throws NamingException
    {
            Attribute tmpAttr = tmpAttrs.get(fMembershipAttrKey);
            if (tmpAttr != null)
            {
                NamingEnumeration allValues = tmpAttr.getAll();
                while (allValues.hasMore())
                {
                    String tmpDN = (String) allValues.next();
                    // Any known DN counts. The filtered search runs right after getAllGroups, so
                    // the known DNs are those of the retrieved groups and of users accepted so
                    // far.
                    if (getCacheKeyFromDN(tmpDN) != null)
                    {
                        if (LC.devOn()) {
                            String userName = (String) tmpAttrs.get("_name").get();
                            LC.devdbg("hasKnownGroupsAsMemberships", "found membership to "+ tmpDN + " at user "+ userName);
                        }
                        return true;
                    }
                }
            }
            if (LC.devOn()) {
                String userName = (String) tmpAttrs.get("_name").get();
                LC.devdbg("hasKnownGroupsAsMemberships", "found no memberships to known groups at user "+ userName);
            }
            return false;
    }


    protected void cacheRetrievedAttributes(Attributes tmpAttrs, String dn ,boolean group) throws NamingException
    {
        // Every entry must carry "_name", which becomes the name part of its cache key.
        String tmpString = (String) tmpAttrs.get("_name").get();
        // the membership attribute is only evaluated on the side where memberships are stored
        Attribute tmpAttr = ((group && !fStoredAtUser) || (!group && fStoredAtUser) ) ? 
                tmpAttrs.get(fMembershipAttrKey)  : null;

        // to refer later to that DN, we may need to cache all DNs
        String cacheKey = null;
        if (group)
        {
            cacheKey = getCacheKey(tmpString,"ixGroup");

            // Two entries with the same key are a configuration error that fillBackgroundCaches
            // does not retry. In case-insensitive mode, "Sales" and "sales" at different DNs
            // already collide.
            if (fBGGroupCache.get(cacheKey) != null)
            {
                String myMessage = CONFIGERRORTEXT+ cacheKey+" found with DN="+dn+", already known DN="+name2DNMap.get(cacheKey);
                throw new NamingException(myMessage);
            }

            fBGGroupCache.put(cacheKey, tmpAttrs);
            // cache dn string
            storeDN2CacheKeyMapping(dn, cacheKey);

            // Every cached group gets a member set and every user a membership set, so the loops
            // below can fetch them without a null check.
            HashSet mySubList = new HashSet(10);
            fBGMemberCache.put(cacheKey, mySubList);
        }
        else
        {
            cacheKey = getCacheKey(tmpString,"ixUser");
            if (fBGUserCache.get(cacheKey) != null)
            {
                String myMessage = CONFIGERRORTEXT+ cacheKey+" found with DN="+dn+
                                                         ", already known DN="+name2DNMap.get(cacheKey)+
                                                         ", "+fBGUserCache.get(cacheKey);
                throw new NamingException(myMessage);
            }

            fBGUserCache.put(cacheKey, tmpAttrs);
            // cache dn string
            storeDN2CacheKeyMapping(dn, cacheKey );

            HashSet mySubList = new HashSet(10);
            fBGMembershipCache.put(cacheKey, mySubList);
        }

        if (LC.devOn())
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append("cached attributes of ");
            sb.append(getCacheKeyFromDN(dn));
            sb.append(" = ");
            sb.append(dn);
            LC.devdbg("cacheRetrievedObjects", sb.toString());
        }

        // append the retrieved memberships at the object
        if (tmpAttr == null)
        {
            if (LC.devOn()) {
                if (!group) LC.devdbg("cacheRetrievedObjects", "no membership attribute found with user " + dn);
                else LC.devdbg("cacheRetrievedObjects", "no membership attribute found with group " + dn);
            }
            return;
        }
        if (!group)
        {
            Set mySubList = fBGMembershipCache.get(cacheKey);
            NamingEnumeration allValues = tmpAttr.getAll();
            while (allValues.hasMore())
            {
                String memberName = (String) allValues.next();
                // From here on cacheKey is reused for the referenced entry, not the entry being
                // cached.
                cacheKey = getCacheKeyFromDN(memberName);
                // On the user side an unknown group DN is skipped for good, since groups are
                // cached before users in this mode.
                if (cacheKey == null)
                {
                    if (LC.devOn()) LC.devdbg("cacheRetrievedObjects", "membership "+memberName+" of user "+tmpString+" is not known/outside of scope");
                    continue;
                }

                if (cacheKey.indexOf(GROUPPREFIX) == -1) throw new NamingException(INTERNALERRORTEXT +"dn2CacheKeyMap is inconsistent for dn "+memberName+": value "+cacheKey);

                // group
                if (fBGGroupCache.get(cacheKey) == null) throw new NamingException(INTERNALERRORTEXT +"group cache inconsistent for cacheKey "+cacheKey);
                
                mySubList.add(cacheKey);
                directMembershipCnt++;
            }
        }
        else
        {
            Set mySubList = fBGMemberCache.get(cacheKey);
            NamingEnumeration allValues = tmpAttr.getAll();
            while (allValues.hasMore())
            {
                String memberName = (String) allValues.next();
                cacheKey = getCacheKeyFromDN(memberName);

                if (cacheKey != null)
                {
                    if (cacheKey.indexOf(USERPREFIX) > -1)
                    {
                        // user
                        if (fBGUserCache.get(cacheKey) == null) throw new NamingException(INTERNALERRORTEXT +"user cache inconsistent for cacheKey "+cacheKey);
                        
                        mySubList.add(cacheKey);
                        directMembershipCnt++;
                    }
                    else if (cacheKey.indexOf(GROUPPREFIX) > -1)
                    {
                        // group
                        if (fBGGroupCache.get(cacheKey) == null) throw new NamingException(INTERNALERRORTEXT +"group cache inconsistent for cacheKey "+cacheKey);
                        
                        if (LC.devOn()) LC.devdbg("cacheRetrievedObjects", "member "+memberName+" of group "+tmpString+" needs to be processed later");
                        
                        mySubList.add(cacheKey);
                        directMembershipCnt++;
                    }
                    else throw new NamingException(INTERNALERRORTEXT +"dn2CacheKeyMap is inconsistent for dn "+memberName+": value "+cacheKey);
                }
                else
                {
                    // try it later - see fillBackgoundCaches
                    if (LC.devOn()) LC.devdbg("cacheRetrievedObjects", "member "+memberName+" of group "+tmpString+" is not stored, yet");
                    // An unknown member DN is kept as a raw DN together with MOREWORKFLAG, so
                    // retrieveAllUsersFromGroupMembers or removeOutsideReferences can resolve or
                    // drop it later. It is counted in directMembershipCnt even if it is dropped
                    // later.
                    mySubList.add(memberName);
                    mySubList.add(MOREWORKFLAG);
                    directMembershipCnt++;
                }
            }
        }
    }


    /**
     * <b>FastLDAPNamingModule.requiresExternalCaching</b><br>
     * &nbsp;&nbsp;&nbsp;<i>the module caches its data itself
     * @return always false
     */
    public boolean requiresExternalCaching()
    {
        return false;
    }

    /**
     * <b>FastLDAPNamingModule.prepareCacheRefresh</b><br>
     * &nbsp;&nbsp;&nbsp;<i>will invoke the cache-filling
     * @throws  NamingException  if the caches cannot be filled
     */
    public void prepareCacheRefresh() throws NamingException
    {
        // skip calls that closely follow the last refresh
        long myNow = System.currentTimeMillis();
        if (myNow - lastRefresh < 3000)
        {
            LC.debug("prepareCacheRefresh","aborting duplicate call to prepareCacheRefresh");
            return;
        }

        LC.debug("prepareCacheRefresh","doing cache refresh");
        fillBackgroundCaches();
    }


    /** just update the module's caches by copying the background versions of the caches for users, groups, and memberships
     *  and clearing the background caches afterwards
     * <b>FastLDAPNamingModule.refreshCachedData</b><br>
     */
    public void refreshCachedData()
    {
        // skip calls that closely follow the last refresh
        long myNow = System.currentTimeMillis();
        if (myNow - lastRefresh < 4000)
        {
            LC.debug("refreshCachedData","aborting duplicate call to refreshCachedData");
            return;
        }

        LC.debug("refreshCachedData","beginning to acquire locks on module caches");
        // The front maps are refilled in place rather than replaced, because every reader
        // synchronizes on these same map objects. The locks are nested user, group, membership,
        // member, and any code holding more than one of them must take them in this order.
        synchronized (fUserCache)
        {
            synchronized (fGroupCache)
            {
                synchronized (fMembershipCache)
                {
                    synchronized (fMemberCache)
                    {
                        LC.info("refreshCachedData","all locks acquired, updating caches");
                        // The Set values move into the front maps unchanged, so clearing a
                        // background map leaves the sets now held by the front map intact.
                        fUserCache.clear();
                        fUserCache.putAll(fBGUserCache);
                        fBGUserCache.clear();
                        fGroupCache.clear();
                        fGroupCache.putAll(fBGGroupCache);
                        fBGGroupCache.clear();
                        fMembershipCache.clear();
                        fMembershipCache.putAll(fBGMembershipCache);
                        fBGMembershipCache.clear();
                        fMemberCache.clear();
                        fMemberCache.putAll(fBGMemberCache);
                        fBGMemberCache.clear();
                    }
                }
            }
        }
        LC.debug("refreshCachedData","module caches updated, locks released");

        // lastRefresh is set only here, so both duplicate-call windows count from the end of the
        // last swap. If a swap ends at t, prepareCacheRefresh is skipped until t+3000 ms and
        // refreshCachedData until t+4000 ms.
        lastRefresh = System.currentTimeMillis();
    }
    

    //============================================================
    // helpers
    //============================================================

    /**
     * Helper method returning the common cachkey String for users and groups
     */
    protected String getCacheKey(String name, String keyPrefix)
    {
        // For example, getCacheKey("Sales","ixGroup") gives "ixGroup\sales" in case-insensitive
        // mode and "ixGroup\Sales" otherwise.
        StringBuffer sb = new StringBuffer(64);
        sb.append(keyPrefix);
        sb.append('\\');
        if (isCaseInSensitive)
            sb.append(name.toLowerCase());
        else
            sb.append(name);

        return sb.toString();
    }

    /**
     * Helper method returning the cached attributes for the given collection of cache keys
     */
     private Collection<Attributes> populateCacheKeyCollection(final Collection<String> cacheKeyList) throws NamingException
     {
        Collection<Attributes> returnList = new java.util.ArrayList<Attributes>(cacheKeyList.size());

        Attributes tmpAtts;
        for (String tmpCK : cacheKeyList)
        {
            tmpAtts = null;
            if ( tmpCK.startsWith(USERPREFIX))
            {
                synchronized (fUserCache)
                {
                    tmpAtts = fUserCache.get(tmpCK);
                }
            }   
            else
            {
                synchronized (fGroupCache)
                {
                    tmpAtts = fGroupCache.get(tmpCK);
                }   
            }

            // Every key must resolve in the front caches; keys without the user prefix are looked
            // up as groups.
            if (tmpAtts == null) throw new NamingException("cacheKey "+tmpCK+" not found in users or groups store");
            
            returnList.add(tmpAtts); 
        }
        return returnList;
    }

    protected String getCacheKeyFromDN(final String dn)
    {
         // In case-insensitive mode DNs are lowercased on both store and lookup, so the setting
         // must be the same for the fill and the lookups.
         if (isCaseInSensitive)
            return dn2CacheKeyMap.get(dn.toLowerCase());
        else
            return dn2CacheKeyMap.get(dn);
    }
    
    protected void storeDN2CacheKeyMapping(final String dn, final String cacheKey)
    {
        // name2DNMap keeps the lowercased DN in this mode; it is used in the duplicate-name
        // messages.
        if (isCaseInSensitive)
        {
            dn2CacheKeyMap.put(dn.toLowerCase(),cacheKey);
            name2DNMap.put(cacheKey,dn.toLowerCase());
        }
        else
        {
            dn2CacheKeyMap.put(dn,cacheKey);
            name2DNMap.put(cacheKey,dn);
        }
    }

}
