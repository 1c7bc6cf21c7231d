/*
 * Maps user-management operations (principals, their attributes and relations, sessions and change
 * logs) onto calls to the shared USRDBService, translating database failures into
 * UserMgmtException. Each write first builds a parameter array of "name=value" strings and a
 * matching set of change-log parameters, then hands both to the database layer. Whether change-log
 * parameters are filled is decided by areLogsRequired, which periodically re-reads the stored
 * connect strings and treats more than one entry as a cluster. One instance is shared through
 * getInstance, and per-clientele query selectors are cached in a map guarded by a synchronized
 * accessor.
 */
package ixos.sec.um.types;

import ixos.base.config.ConfigException;
import ixos.base.config.ConfigStoreManager;
import ixos.base.log4j.Log;
import ixos.db.BaseDBException;
import ixos.sec.db.USRDBException;
import ixos.sec.db.USRDBService;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.DetailedAttribute;
import ixos.sec.util.PrincipalString;
import ixos.sec.util.server.ChangeLogs;
import ixos.sec.util.server.UMDBSelector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Lazily created singleton; all callers share its database handle, selector cache and cached
 * log-requirement state.
 */
public class UMSDBAccess {
    /**
     * Selector name passed to the database for reads that should return the full row of a
     * principal or position.
     */
    private static final String FULL="full";

    private static final Log.Context LC = new Log.Context();
    /**
     * Set only inside the synchronized getInstance, so at most one instance is built even under
     * concurrent first calls.
     */
    private static UMSDBAccess sInstance = null;

    private USRDBService db = null;

    /**
     * Starts true so log parameters are produced until the first successful connect-string check
     * decides otherwise.
     */
    private boolean logsAreRequired = true;
    /**
     * Starts at 0, so the first call to areLogsRequired measures elapsed time from the epoch and
     * therefore runs the connect-string check.
     */
    private long lastLogsRequiredCheck = 0;

    // mapping a clientele-string to a UMDBSelector, warning: asynchronous access!
    private Map<String, UMDBSelector> dbSelectors = new HashMap<String, UMDBSelector>(5);

    /**
     * Written once by the static initializer and copied into the "changeNode" entry of every
     * change-log parameter array.
     */
    public final static String nodeName;
    public final static String NODENAME_KEY="NODE_NAME";
    public final static String NO_OBH = "0";
    /**
     * Appended directly to a parameter name, so for example "repId"+NOTSET yields "repId=0" for
     * fields that have no value.
     */
    private static final String NOTSET = "=0";

    /**
     * Shared zero-length array used both as the "no filter" parameter list for reads and as the
     * log parameter list when logs are not required.
     */
    private static final String[] EMPTYPARAMS = new String[0];

    static {
        // get NODE_NAME for writing into the changelog:
        String theNodeName = null;
        // If the config store cannot be read, a name is synthesised from the current time (for
        // example "node" followed by the millisecond clock value) so that change logs still carry
        // a node identifier.
        try{
            // get an instance of the dmsconfig - we call it passively:
            ConfigStoreManager.initDMSConfigStore();
            theNodeName= ConfigStoreManager.getSectionForClass(UMSDBAccess.class)
                    .getProperty(NODENAME_KEY,null);

        } catch (ConfigException e) {
            LC.error("static","error reading nodeName! ",e);
            theNodeName="node"+System.currentTimeMillis();
        }
        nodeName= theNodeName;
    }

    /**
     * Private so that construction only happens through getInstance; the database connection is
     * started here if the service is not yet initialised.
     */
    private UMSDBAccess() throws UserMgmtException{
        //get a reference to the db-access:
        db = USRDBService.getInstance();
        try {
            // Only starts the service when it is not yet initialised, so a connection already
            // opened by other code is reused.
            if (!db.isInitialised()){
                db.start();
            }
        } catch (BaseDBException e) {
            LC.fatal("UMSDBAccess()","start of db-connection failed: {0}"+e.toString(),e);
            // Failure to start the connection aborts construction, leaving sInstance null so the
            // next getInstance call tries again.
            throw new UserMgmtException("JSEC:01005", "start of db-connection failed: {0}" , new Object[] {e.getMessage()}, e);
        }
        // now prepare the selector for ROOT:
        dbSelectors.put("ROOT",new UMDBSelector("ROOT"));
    }

    public static synchronized UMSDBAccess getInstance() throws UserMgmtException {
        if(sInstance == null) {
            sInstance = new UMSDBAccess();
        }
        return sInstance;
    }

    /**
     * Inserts a principal under its type name, using its internal attributes merged behind an
     * empty selector as the row values.
     */
    void addPrincipal(UMPrincipal principal) throws UserMgmtException {
        String[] logParams;
        String[] params;
        try {
            params = AttributeSets.mergeSelectorAndAttributes(new String[0],principal.getInternalAttributes());
            logParams = getLogParamsForPrincipal(principal, "add");
            add(principal.getType(), params, logParams);
        } catch (BaseDBException e) {
            // Routed through dbException2UserMgmtException so a JSEC:03067 error is reported with
            // the principal's identifying fields.
            dbException2UserMgmtException("addPrincipal", principal, e);
        }
    }

    /**
     * Flattens an AccessInfo into "name=value" strings and inserts them as one ixSession row,
     * including one entry per group id.
     */
    public void addSession(String sessionId, AccessInfo info) throws UserMgmtException {
        // fetch all the params from the session-info:
        String[] sessParams = new String [13+info.getGroupIds().size()+(info.isRepresentingUser()?info.getRepresentedGroupIds().size():0)];
        sessParams [0] = "sessionId"+"="+sessionId;
        sessParams [1] = "clientele"+"="+info.getClientele();
        sessParams [2] = "domain"+"="+info.getDomain();
        sessParams [3] = "name"+"="+info.getName();
        sessParams [4] = "id"+"="+info.getUserId();
        sessParams [5] = "locale"+"="+info.getLocale();
        sessParams [6] = "expirationTime"+"="+info.getExpirationTime();
        sessParams [7] = "invalidationTime"+"="+info.getInvalidationTime();
        sessParams [8] = "isRestricted"+"="+info.isRestricted();
        // Slots 9 to 12 are always filled: either with the represented user's data or with "=0"
        // placeholders, so the fixed part of the array has no null gaps.
        if (info.isRepresentingUser()){
            sessParams [9] = "repClientele"+"="+info.getRepresentedClientele();
            sessParams [10] = "repDomain"+"="+info.getRepresentedDomain();
            sessParams [11] = "repName"+"="+info.getRepresentedName();
            sessParams [12] = "repId"+"="+info.getRepresentedUserId();
        } else {
            // no representation: set all values to ZERO:
            sessParams [9] = "repClientele"+NOTSET;
            sessParams [10] = "repDomain"+NOTSET;
            sessParams [11] = "repName"+NOTSET;
            sessParams [12] = "repId"+NOTSET;
        }

        // Group entries start right after the 13 fixed slots; in the 16-slot example user groups
        // land at 13 and 14 and the represented group at 15, filling the array exactly.
        int offset=13;
        // now add all groups into the params-array: first for the user-object
        Iterator it = info.getGroupIds().iterator();
        while (it.hasNext()){
            sessParams [offset++] = "sessionGroupId"+"="+(String)it.next();
        }
        // Same condition as in the size calculation, so represented groups are only written when
        // slots were reserved for them.
        if (info.isRepresentingUser()){
            // also add the groups of the user which is represented:
            it = info.getRepresentedGroupIds().iterator();
            while (it.hasNext()){
                sessParams [offset++] = "sessionRepGroupId"+"="+(String)it.next();
            }
        }
        String[] logParams = getLogParamsForSession(sessionId, "add");
        // add this session to the db:
        try {
            add("ixSession", sessParams, logParams);
        } catch (BaseDBException e) {
            throwDBErrorException("addSession",sessionId,e);
        }
    }

    /**
     * Single funnel for inserts so that every add is debug-logged with its target name before
     * reaching the database.
     */
    private void add(String insertName, String[] params, String[] logParams) throws BaseDBException {
        if(LC.debugOn())
            LC.debug("add", insertName);
        db.add(insertName, params, logParams);
    }

    /**
     * Deletes by unique id only; the clientele's selector builds the id condition, and the
     * principal's type selects the table.
     */
    void deletePrincipal(UMPrincipal principal) throws UserMgmtException {
        try {
            //form is <attribute>=<value>
            // build up param for db-call:
            String[] param = getDBSelector(principal.getClientele()).principalById(principal.getIdAsString());
            String[] logParams = getLogParamsForPrincipal(principal, "delete");
            db.delete(principal.getType(), param, logParams);
        } catch (BaseDBException e) {
            throwDBErrorException("deletePrincipal",principal.getPrincipalString(),e);
        }
    }

    /**
     * The three public delete methods each fill exactly one of the three filters passed to
     * doDeleteSessions and leave the others null.
     */
    public void deleteSession(String sessionId) throws UserMgmtException {
        doDeleteSessions(sessionId, null, null);
    }
    public void deleteUserSessions(String userUniqueId) throws UserMgmtException {
        doDeleteSessions(null, userUniqueId, null);
    }
    public void deleteExpiredSessions(long now) throws UserMgmtException {
        doDeleteSessions(null, null, Long.toString(now));
    }

    private void doDeleteSessions(String sessionId, String userUniqueId, String nowTime) throws UserMgmtException {
        // Always a three-element array in fixed order (sessionId, id, nowTime), with null in the
        // positions not used as a filter.
        String[] param = new String[]{(sessionId==null?null:"sessionId"+"="+sessionId)
                ,(userUniqueId==null?null:"id"+"="+userUniqueId)
                ,(nowTime==null?null:"nowTime"+"="+nowTime)
        };
        if(LC.debugOn())
            LC.debug("doDeleteSessions",param[0]+", "+param[1]+", "+param[2]);
        String[] logParams = getLogParamsForSession(sessionId, "delete");
        try {
            db.delete("ixSession",param, logParams);
        } catch (BaseDBException e) {
            throwDBErrorException("doDeleteSessions",sessionId,e);
        }
    }

    /**
     * Deletes change-log rows using the given change number as the only parameter; log parameters
     * mark the change as a delete of objectClass changeLog.
     */
    public void deleteChangeLogs(String maxChangeNumber) throws UserMgmtException {
        String[] param=new String[]{"changeNumber"+"="+maxChangeNumber};
        String[] logParams = getLogParamsForLogs();
        try {
            db.delete("changeLog",param, logParams);
        } catch (BaseDBException e) {
            throwDBErrorException("deleteChangeLogs",maxChangeNumber,e);
        }
    }
    /**
     * Reads change-log rows via the "allChangeLogs" selector, keyed by the given change number.
     */
    public List getRecentChangeLogs(String lastNumber) throws UserMgmtException {
        String[] params = new String[]{"changeNumber"+"="+lastNumber};
        List retList = null;
        try {
            retList = get("changeLog", params, "allChangeLogs");
        } catch (BaseDBException e) {
            throwDBErrorException("getChangeLogs",lastNumber,e);
        }
        // Only reached when the read succeeded, because throwDBErrorException always throws.
        return retList;
    }

    /**
     * Stores a parent-member relation; an already existing relation is accepted silently instead
     * of being reported as an error.
     */
    void addRelation(String memberId, String parentId, String relationName) throws UserMgmtException {
        if(LC.debugOn())
            LC.debug("addRelation", memberId+"=>"+relationName+"=>"+parentId);
        String[] logParams = getLogParamsForMember(memberId);
        try {
            db.addRelation(parentId, memberId, relationName, logParams);
        } catch(BaseDBException ex) {
            // A unique-constraint violation means the same membership is already stored, so the
            // call counts as done and is only logged at devdbg level.
            if(ex.isUniqueConstraint()) {
                // now this is handled here and the error is logged on devdbg-level:
                if (LC.devOn()){
                    LC.devdbg("addRelation", "membership already existed in db: "+memberId+"=>"+relationName+"=>"+parentId+", "+(ex==null?"":ex.getMessage()));
                }
            } else {
                throwDBErrorException("addRelation",getRelaString(memberId, parentId, relationName),ex);
            }
        }
    }

    /**
     * Unlike addRelation, every database error here, including a missing relation, becomes a
     * UserMgmtException.
     */
    void deleteRelation(String memberId, String parentId, String relationName) throws UserMgmtException {
        String[] logParams = getLogParamsForMember(memberId);
        try {
            db.deleteRelation(parentId, memberId, relationName, logParams);
        } catch (BaseDBException ex) {
            throwDBErrorException("deleteRelation",getRelaString(memberId, parentId, relationName),ex);
        }
    }

    /**
     * Changes the attributes for the given principal based
     * on the attributes of the principal
     */
    void changePrincipal(UMPrincipal principal) throws UserMgmtException {
        if(LC.debugOn())
            LC.debug("changePrincipal", principal.getUserString());

        // Multi-valued attributes become one "id=value" entry per value before the modify call.
        String[] attrArray = colOfAttrs2StringArray(principal.getAttributes());
        String[] logParams = getLogParamsForPrincipal(principal, "change");
        try {
            db.modify(principal.getType(), attrArray, logParams);
        } catch (BaseDBException e) {
            dbException2UserMgmtException("changePrincipal",principal,e);
        }
    }

    /**
     * Updates only the two time fields of a session; the first entry carries the session id that
     * identifies the row.
     */
    public void modifySession(String sessionId, AccessInfo info) throws UserMgmtException {
        String[] toModify = new String[]{"sessionId"+"="+sessionId
                ,"expirationTime"+"="+info.getExpirationTime()
                ,"invalidationTime"+"="+info.getInvalidationTime()
        };
        String[] logParams = getLogParamsForSession(sessionId, "change");
        try {
            db.modify("ixSession",toModify, logParams);
        } catch (BaseDBException e) {
            throwDBErrorException("modifySession",sessionId,e);
        }
    }

    Collection getAttributesSetsPositionInDepartment(String clientele
            ,String position
            ,String department
            ,String name) throws UserMgmtException {
        // The clientele's cached selector turns position, department and name into query
        // parameters for the ixPosInDept read.
        String[] params = getDBSelector(clientele).positionInDepartment(position,department,name);
        List posInDept = null;
        try {
            posInDept = get("ixPosInDept", params, FULL);
        } catch (BaseDBException e) {
            String key = "(" + position + "," + department + "," + ","  + name + ")";
            throwDBErrorException("getAttributesSetsPositionInDepartment",key,e);
        }
        // On error the throw above leaves this line unreached, so it only converts a successful
        // result.
        return dbList2AttributesCollection(posInDept);

    }

    Collection getAttributesSetsPosDeptInProject(String clientele
            ,String project
            ,String name) throws UserMgmtException {
        // Same pattern as the position-in-department read, but with project and name against
        // ixPosDeptInProj.
        String[] params = getDBSelector(clientele).posDeptInProject(project,name);
        List posDeptInProj = null;
        try {
            posDeptInProj = get("ixPosDeptInProj", params, FULL);
        } catch (BaseDBException e) {
            String key = "(" + project + "," + name + ")";
            throwDBErrorException("getAttributesSetsPosDeptInProject",key,e);
        }

        return dbList2AttributesCollection(posDeptInProj);

    }

    /**
     * Looks up attribute sets of principals by clientele, domain and name, using the type as the
     * table name for the read.
     */
    Collection getAttributesSets(String clientele
            ,String domain
            ,String name
            ,String type) throws UserMgmtException {
        //hack: hardcode this %-construct:
        String checkDomain;
        // Only the pair ixConfiguration/"_internal" is turned into a "%" search. Every other type
        // and domain is passed through unchanged.
        if ("ixConfiguration".equals(type)
            &&"_internal".equals(domain)){
            // special handling: for ixConfiguration "_internal" (only there):
            // use % in any case:
            checkDomain="%";
            if(LC.debugOn())
                LC.debug("getAttributesSets","using % search instead of "+domain+" for "+type);
        } else {
            // no special handling wanted here, keep the domain
            checkDomain=domain;
        }

        // The selector receives checkDomain, so for the special pair the query matches every
        // domain rather than "_internal".
        String[] params = getDBSelector(clientele).principal(checkDomain,name);

        List attrSets = null;
        try {
            attrSets = get(type, params, FULL);
        } catch (BaseDBException e) {
            // The error key is built with checkDomain, so a failed special lookup reports "%" as
            // its domain.
            throwDBErrorException("getAttributesSets",PrincipalString.getPrincipalString(clientele, checkDomain, name, type),e);
        }

        return dbList2AttributesCollection(attrSets);

    }

    /**
     * Returns the raw database rows for one session id via the "singleSession" selector, without
     * converting them to Attributes.
     */
    public List getSession(String sessionId
            ) throws UserMgmtException {
        String[] params = new String[1];
        params[0] = "sessionId"+"="+sessionId;

        List sessionList = null;
        try {
            sessionList = get("ixSession", params, "singleSession");
        } catch (BaseDBException e) {
            throwDBErrorException("getSession",sessionId,e);
        }

        return sessionList;
    }

    /**
     * Reads every session row; the empty parameter array means no filter is applied.
     */
    public List getAllSessions(
        ) throws UserMgmtException {
        List sessionList = null;
        try {
            sessionList = get("ixSession", EMPTYPARAMS, "allSessions");
        } catch (BaseDBException e) {
            throwDBErrorException("getAllSessions","allSessions",e);
        }
        return sessionList;
    }

    /**
     * Shared read path used by the session, change-log, connect-string and principal queries; it
     * adds debug logging and returns the database rows as given.
     */
    public List get(String baseName, String[] params, String selectorName) throws BaseDBException{
        final String METH_NAME = "get";
        if(LC.debugOn())
            LC.debug(METH_NAME, "("+baseName+","+UMDBSelector.toString(params)+")");
        return db.get(baseName, params, selectorName);
    }

    /**
     * Also called by areLogsRequired, so a database failure here surfaces as a UserMgmtException
     * from any write that needs log parameters.
     */
    public List getAllConnectStrings() throws UserMgmtException {
        List connectStrings=null;
        try {
            connectStrings=get("connectStrings", EMPTYPARAMS, "connectStrings");
        } catch (BaseDBException e) {
            throwDBErrorException("getAllConnectStrings","connectStrings",e);
        }
        return connectStrings;

    }

    /**
     * Fetches attribute sets for a batch of unique ids of one type; an empty id collection returns
     * an empty list without touching the database.
     */
    Collection getAttributeSets(Collection ids, String type) throws UserMgmtException {
        if (ids.isEmpty()){
            // nothing to do, just return an empty list:
            return new ArrayList(0);
        }
        //build up params for query:
        Iterator it = ids.iterator();
        // One "ixUniqueIdentifier=<id>" entry per requested id, in the iteration order of the
        // collection.
        String[] params = new String[ids.size()];
        int i=0;
        while (it.hasNext()){
            String id = (String) it.next();
            params[i++]="ixUniqueIdentifier"+"="+id;
        }

        List attributeSets = null;
        try {
            attributeSets = db.getAttributesForIds(params, type);
        } catch (USRDBException e) {
            // UMSDBAIDB key UMSDB:010006 signals that no object was found; it is turned into
            // JSEC:02051 naming the id taken from the error's first parameter.
            if(e.getKey().equals("UMSDB:010006")) {
                // means no object found => change the exception that is thrown
                String id="";
                Object[] parameters = e.getParameters();
                if(parameters.length > 0 && parameters[0] instanceof String) {
                    String searchString = (String)parameters[0];
                    // The id is whatever follows "ixUniqueIdentifier=" in the search string: for
                    // "ixUniqueIdentifier=abc" idx is 0 and the substring starts at 0+18+1=19,
                    // giving "abc"; if the marker is absent the id stays empty.
                    int idx = searchString.indexOf("ixUniqueIdentifier"+"=");
                    if (idx > -1) {
                        id = searchString.substring(idx + "ixUniqueIdentifier".length() + 1);
                    }
                }
                throw new UserMgmtException("JSEC:02051", "No object found with the id {0}", new Object[]{id});
            } else {
                // Every other database error keeps the generic JSEC:01006 handling with type and
                // id list as key.
                throwDBErrorException("getAttributeSets",type+" "+ids,e);
            }
        }

        return dbList2AttributesCollection(attributeSets);
    }

    /** Converts each String[] row of the db-result into an Attributes object */
    private Collection<Attributes> dbList2AttributesCollection(List attributeSets) {
        // Each row is converted in full, from index 0 to its length; the result keeps the row
        // order of the database list.
        Collection attributesCol = new ArrayList(attributeSets.size());
        Iterator iter = attributeSets.iterator();
        while (iter.hasNext()){
            String[] rowSet = (String[]) iter.next();
            attributesCol.add(AttributeSets.stringArray2Attributes(rowSet, 0, rowSet.length));
        }
        return attributesCol;
    }

    /**
     * Which parents in the requested relation type does this id have?
     * @param id id of member
     */
    Collection<String> getMembershipIds(String id, String relationType) throws UserMgmtException {
        // Unlike getMemberIds, relationType is compared exactly here, so "%" only matches rows
        // whose stored type is literally "%".
        final String METH_NAME = "getMembershipIds";
        if(LC.debugOn())
            LC.debug(METH_NAME, id + "," + relationType);

        //get from db
        Collection parents = getAllParents(id);

        //filter and collect ids
        Iterator tupelIter = parents.iterator();
        List parentIds = new ArrayList(parents.size());
        while (tupelIter.hasNext()){
            String[] rowSet = (String[]) tupelIter.next();
            // In the rows returned by getAllParents, index 2 holds the relation type and index 0
            // the parent id that is collected.
            if (relationType.equals(rowSet[2])){
                parentIds.add(rowSet[0]);
            }
        }
            return parentIds;
    }

    /**
     *  Who are the members of this parent in the requested relation type ("%" for any)?
     * @param id id of parent
     */
    Collection<String> getMemberIds(String id, String relationType) throws UserMgmtException {
        final String METH_NAME = "getMemberIds";
        if(LC.debugOn())
            LC.debug(METH_NAME, id + "," + relationType);

        // The member query takes the parent id as an "ixUniqueIdentifier=" parameter, matching the
        // format used for other id lookups.
        String newId = "ixUniqueIdentifier"+"="+id;
        //get from db
        List members = null;
        try {
            members = db.getMembers(newId);
        } catch (BaseDBException ex) {
            throwDBErrorException("getMemberIds",id,ex);
        }

        //filter and collect ids
        List memberIds = new ArrayList(members.size());
        Iterator tupelIter = members.listIterator();
        while (tupelIter.hasNext()){
            String[] rowSet = (String[]) tupelIter.next();
            // "%" acts as a wildcard and accepts every row; otherwise only rows whose index 2
            // equals the type are kept, and index 0 is the member id.
            if (relationType.equals("%") ||
                    relationType.equals(rowSet[2])){
                memberIds.add(rowSet[0]);
            }
        }
        return memberIds;
    }
    
    /** Get all memberships of the given id from the db */
    Collection getAllParents(String id) throws UserMgmtException {
        LC.debug("getAllParents",id);
        List members = null;
        try {
            members = db.getMemberships("ixUniqueIdentifier"+"="+id);
        } catch (BaseDBException e) {
            throwDBErrorException("getAllParents",id,e);
        }

        return members;
    }

    /**
     * Adds a single attribute to a principal identified by its unique id; the change is logged as
     * type "change".
     */
    void addAttribute(UMPrincipal principal, DetailedAttribute attribute) throws UserMgmtException {
        final String METH_NAME = "addAttributes()";

        String id = principal.getIdAsString ();

        if(LC.debugOn())
            LC.debug(METH_NAME, id + "," + attribute.getID());
        String[] logParams = getLogParamsForPrincipal(principal, "change");
        try {
            db.addAttribute(id,attribute, logParams);
        } catch (BaseDBException e) {
            String key = "(" + id + "," + attribute + ")";
            throwDBErrorException(METH_NAME,key,e);
        }
    }

    /**
     * Removes an attribute by its id from the principal; logged as a "change" like additions.
     */
    void removeAttribute(UMPrincipal principal, String attributeId) throws UserMgmtException {
        final String METH_NAME = "removeAttribute";

        String id = principal.getIdAsString ();
        if(LC.debugOn())
            LC.debug(METH_NAME, id + "," + attributeId);
        String[] logParams = getLogParamsForPrincipal(principal, "change");
        try {
            db.deleteAttributes(id, attributeId, logParams); 
        } catch (BaseDBException e) {
            String key = "(" +
                    id + "," + attributeId + ")";
            throwDBErrorException(METH_NAME,key,e);
        }
    }

    /**
     * Passes straight through to the database's attribute metadata for an object class; no
     * exception translation is needed here.
     */
    Collection getAttributeKeysForType(String objectClass) {

        return db.getAttributesForType(objectClass);
    }

    /**
     * Reads the rows stored under keyName; failures are logged and rethrown as JSEC:01006 with
     * keyName as key.
     */
    Collection getAttributes(String keyName) throws UserMgmtException {
        final String METH_NAME = "getAttributes()";
        if(LC.debugOn())
            LC.debug(METH_NAME, keyName);
        List attributes = null;
        try {
            attributes = db.getAttributes(keyName);
        } catch (BaseDBException e) {
            throwDBErrorException(METH_NAME,keyName,e);
        }
        return attributes;
    }

    String getAttributeType(String objectClass, String attributeName) {
        return db.getDataTypeForAttribute(objectClass, attributeName);
    }

    /**
     * Returns the UMDBSelector for the clientele, creating and caching it on first use
     */
    private synchronized UMDBSelector getDBSelector(String clientele){
        if(!dbSelectors.containsKey(clientele)){
            dbSelectors.put(clientele,new UMDBSelector(clientele));
        }
        return dbSelectors.get(clientele);
    }

    /**
     * Change-log parameters always come as seven entries in fixed order: node, change type,
     * clientele, domain, name, object class, unique id; or as the empty array when logs are not
     * required.
     */
    private String[] getLogParamsForPrincipal(UMPrincipal principal, String changeType) throws UserMgmtException {
        String[] retParams=null;
        if (areLogsRequired()){
            retParams = new String[7];
            retParams[0] = "changeNode="+nodeName;
            retParams[1] = "changeType="+changeType;
            retParams[2] = "_clientele="+principal.getClientele();
            retParams[3] = "_domain="+principal.getDomain();
            retParams[4] = "_name="+principal.getName();
            retParams[5] = "objectClass="+principal.getType();
            retParams[6] = "ixUniqueIdentifier="+principal.getIdAsString();
        } else {
            retParams = EMPTYPARAMS;
        }
        return retParams;
    }

    /**
     * Relations have no clientele, domain or name of their own, so those slots are "=0"
     * placeholders and the member id identifies the change.
     */
    private String[] getLogParamsForMember(String memberId) throws UserMgmtException {
        String[] retParams=null;
        if (areLogsRequired()){
            retParams = new String[7];
            retParams[0] = "changeNode="+nodeName;
            retParams[1] = "changeType=change";
            retParams[2] = "_clientele"+NOTSET;
            retParams[3] = "_domain"+NOTSET;
            retParams[4] = "_name"+NOTSET;
            retParams[5] = "objectClass=ixRelation";
            retParams[6] = "ixUniqueIdentifier="+memberId;
        } else {
            retParams = EMPTYPARAMS;
        }
        return retParams;
    }

    /**
     * Sessions are logged like relations, with placeholders for the principal fields and the
     * session id as identifier.
     */
    private String[] getLogParamsForSession(String sessionId, String changeType) throws UserMgmtException {
        String[] retParams=null;
        if (areLogsRequired()){
            retParams = new String[7];
            retParams[0] = "changeNode="+nodeName;
            retParams[1] = "changeType="+changeType;
            retParams[2] = "_clientele"+NOTSET;
            retParams[3] = "_domain"+NOTSET;
            retParams[4] = "_name"+NOTSET;
            retParams[5] = "objectClass=ixSession";
            retParams[6] = "ixUniqueIdentifier="+sessionId;
        } else {
            retParams = EMPTYPARAMS;
        }
        return retParams;
    }

    /**
     * Change-log deletes have no single object, so the identifier slot is set to NO_OBH, giving
     * "ixUniqueIdentifier=0".
     */
    private String[] getLogParamsForLogs() throws UserMgmtException {
        String[] retParams=null;
        if (areLogsRequired()){
            retParams = new String[7];
            retParams[0] = "changeNode="+nodeName;
            retParams[1] = "changeType=delete";
            retParams[2] = "_clientele"+NOTSET;
            retParams[3] = "_domain"+NOTSET;
            retParams[4] = "_name"+NOTSET;
            retParams[5] = "objectClass=changeLog";
            retParams[6] = "ixUniqueIdentifier="+NO_OBH;
        } else {
            retParams = EMPTYPARAMS;
        }
        return retParams;
    }

    /**
     * Takes a collection of attributes and transforms it into a string array
     *
     * e.g. [name=Duke,externalId=74,groupId=Dukes]
     */
    private static String[] colOfAttrs2StringArray(Attributes attrs) {
        // Capacity is a guess of two values per attribute; the list grows if attributes carry
        // more.
        ArrayList list = new ArrayList(2 * attrs.size());

        for(Enumeration idEnum = attrs.getAll(); idEnum.hasMoreElements(); ) {
            Attribute attr = (Attribute) idEnum.nextElement();
            Enumeration valuesEnum = null;

            try {
                valuesEnum = attr.getAll();
            }
            catch(NamingException exc) {
                exc.printStackTrace();
            }

            // Each value becomes its own "id=value" entry, so an attribute groupId with values A
            // and B yields "groupId=A" and "groupId=B".
            while( valuesEnum.hasMoreElements() ) {
                Object value = valuesEnum.nextElement();
                list.add(attr.getID() + "=" + (String) value);
            }
        }

        return AttributeSets.objectArray2StringArray(list.toArray());
    }

    /** Builds a debug-String for relations  - a simple wrapper around StringBuffer */
    private String getRelaString(String memberId, String parentId, String relationName) {
        StringBuffer buf = new StringBuffer(128);
        buf.append("(");
        buf.append(memberId);
        buf.append(",");
        buf.append(parentId);
        buf.append(",");
        buf.append(relationName);
        buf.append(")");
        return buf.toString();
    }

    /**
     * JSEC:03067 is rethrown under the same key with clientele, domain, name and type as message
     * parameters; every other key falls through to the generic DB-error path.
     */
    private void dbException2UserMgmtException(String cause, UMPrincipal principal, BaseDBException e) throws UserMgmtException {
        String key = null;
        if(e.getKey().equals("JSEC:03067")) {
            // rethrow this key with the identifying fields of the principal
            Object[] fields = new Object[] { principal.getClientele(), principal.getDomain(), principal.getName(), principal.getType()};
            throw new UserMgmtException(e.getKey(), e.getDefaultFormat(), fields);
        }
        key = principal.getPrincipalString();
        throwDBErrorException(cause,key,e);
    }


    /**
     * Logs the db-error and always throws a UserMgmtException
     */
    private void throwDBErrorException(String cause, String key, BaseDBException e) throws UserMgmtException {
        // Logs at error level before throwing, so every translated database failure appears in the
        // log exactly once at this point.
        LC.error(cause,"some error occurred with the UMS-db: ",e);
        throw new UserMgmtException("JSEC:01006", "DB-Error: {0}", new Object[]{key}, e);
    }

    /**
     * Decides whether writes must carry change-log parameters, re-checking at most once per
     * ChangeLogs refresh period and otherwise returning the cached value.
     */
    private boolean areLogsRequired() throws UserMgmtException {
        long now = System.currentTimeMillis();
        // The check runs only when more than the refresh period has passed since the last
        // successful check; within the period the cached flag is returned.
        if ((now - lastLogsRequiredCheck) > ChangeLogs.getRefreshPeriodMS()){

                // first load all connect strings available:
                String[] connectStrings = AttributeSets.dbList2StringArray(getAllConnectStrings());
                List instances = new ArrayList(4);

                try {
                    // which value should be set for the logsAreRequired:
                    boolean oldLogsAreRequired=logsAreRequired;

                    String hostInstance;
                    for (int i=0;i<connectStrings.length;i++){
                        // Each connect string must parse as a URL; only its lower-cased host is
                        // kept, one list entry per connect string.
                        hostInstance = new URL(connectStrings[i]).getHost().toLowerCase();
                        instances.add(hostInstance);
                    }
                    //if there is more than one connect string in this cluster
                    //it runs as a cluster => changeLogs have to be written
                    logsAreRequired=instances.size()>1;

                    // The timestamp is only updated after a successful check, so after a malformed
                    // URL the next call checks again.
                    lastLogsRequiredCheck=now;
                    if (logsAreRequired!=oldLogsAreRequired){
                        LC.info("areLogsRequired","writing changeLogs is required: "+logsAreRequired);
                    }
                } catch (MalformedURLException e) {
                    LC.warn("areLogsRequired","The configured list of connectStrings has syntactically invalid entries!",e);
                    // An unparsable connect-string list falls back to writing logs, the setting
                    // that keeps cluster nodes informed.
                    logsAreRequired=true;
                }
        }
        return logsAreRequired;
    }

}
