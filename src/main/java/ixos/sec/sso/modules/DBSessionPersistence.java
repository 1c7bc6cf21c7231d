package ixos.sec.sso.modules;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.UMSDBAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes session records through UMSDBAccess and turns the flat string lists that
 * UMSDBAccess returns into AccessInfoImpl objects. Every database failure except in
 * removeExpiredSessions is rethrown as a CheckerException.
 */
public class DBSessionPersistence {
/************************************************************************************************************
 * some String constants 
 ***********************************************************************************************************/
public static final String SESSIONSINGLE="SessionSingle";
public static final String SESSIONSUSERS="SessionsOfUser";
public static final String SESSIONSEXPIRED="SessionsExpired";
/**
 * These keys are also the prefixes of the strings in a session list. Each value follows its key
 * after exactly one separator character.
 */
public static final String SESSIONID="sessionId";
public static final String NOW="nowTime";
public static final String CLIENTELE="clientele";
public static final String DOMAIN="domain";
public static final String NAME="name";
public static final String ID="id";
public static final String LOCALE="locale";
public static final String EXPTIME="expirationTime";
public static final String INVTIME="invalidationTime";
public static final String ISRESTRICTED="isRestricted";
public static final String REPRESENTEDCLIENTELE="repClientele";
public static final String REPRESENTEDDOMAIN="repDomain";
public static final String REPRESENTEDNAME="repName";
public static final String REPRESENTEDID="repId";
public static final String GROUPID="sessionGroupId";
public static final String REPRESENTEDGROUPID="sessionRepGroupId";

// logging context
private static final Log.Context LC = new Log.Context(DBSessionPersistence.class.getName());

public static final int BASICTOKENSIZE=13;
public static final String ALL="allSessions";
public static final String SINGLE="singleSession";
/**
 * The decimal text of Integer.MIN_VALUE, "-2147483648".
 */
public static final String NOSESSIONID=new Integer(Integer.MIN_VALUE).toString();
private static DBSessionPersistence sInstance = null;
private UMSDBAccess dbAccess=null;
/**
 * Constructor <br>
 * 
 */
private DBSessionPersistence() throws UserMgmtException {
    dbAccess = UMSDBAccess.getInstance();
}

/**
 * getInstance
 * get the singleton instance or create instance if not done
 * @return dbSessionPersistence
 * @throws UserMgmtException
 */
static DBSessionPersistence getInstance() throws UserMgmtException{
    // Created lazily on the first call. If the constructor throws, sInstance stays null and the
    // next call tries again.
    if (sInstance==null){
    	sInstance=new DBSessionPersistence();
    }
    return sInstance;
}

/**
 * storeSession
 * store a single session in db
 * @param sessionId
 * @param access
 * @throws CheckerException
 */
void storeSession(String sessionId, AccessInfo access) throws CheckerException {
    if (LC.debugOn()) LC.debug("storeSession", "storing session in db: " + sessionId);
    // put this session access info in persistence
    try {
        dbAccess.addSession(sessionId,access);
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
}

/**
 * updateSession
 * update a single session based on sessToken in db
 * @param access
 * @throws CheckerException
 */
void updateSession(AccessInfo access) throws CheckerException {
    // The token must be a SessionIdToken, or the cast throws ClassCastException before anything is
    // written.
    String sessionId = ((SessionIdToken) access.getToken()).getSessionId();
    if (LC.debugOn()) LC.debug("updateSession", "updating session in db: " + sessionId);
    try {
        dbAccess.modifySession(sessionId,access);
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
}

/**
 * removeSession
 * remove a single session with sessionId
 * @param sessionId
 * @throws CheckerException
 */
void removeSession(String sessionId) throws CheckerException {
    if (LC.debugOn()) LC.debug("removeSession", "removing session: " + sessionId);
    try {
        dbAccess.deleteSession(sessionId);
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
}

/**
 * removeExpiredSessions
 * remove all sessions who´s expiration-time is earlier as the current time minus 10 seconds grace time
 * @throws UserMgmtException
 */
void removeExpiredSessions() throws UserMgmtException {
    // The cutoff lies 10000 ms before now, so sessions that expired within the last 10 seconds are
    // kept.
    long now=System.currentTimeMillis()-10000; // give a 10 second grace time
    LC.info("removeExpiredSessions", "removing all sessions expired before: " + new Date(now));
    dbAccess.deleteExpiredSessions(now);
    LC.info("removeExpiredSessions", "completed removing expired sessions");
}

/**
 * removeUserSessions
 * remove all sessions of a user to invalidate them
 * @param userId
 * @throws CheckerException
 */
void removeUserSessions(String userId) throws CheckerException {
    if (LC.debugOn()) LC.debug("removeUserSessions", "removing user sessions: userId:" + userId);
    try {
        dbAccess.deleteUserSessions(userId);
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
}
/**
 * getAllSessions
 * get all sessions
 * @throws CheckerException
 */
public Collection getAllSessions() throws CheckerException {
    LC.debug("getAllSessions", "retrieving all persisted sessions from db");
    List stringValueList=null;
    try {
        stringValueList = dbAccess.getAllSessions();
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
    // The parser below must see the same entry order that UMSDBAccess writes. An empty list gives
    // an empty collection.
    return getAICollectionFromArray(stringValueList);

}

/**
 * getSession
 * find a session by it´s id
 * @param sessionId
 * @return AccessInfo
 * @throws CheckerException
 */
public AccessInfo getSession(String sessionId) throws CheckerException {
    if (LC.debugOn()) LC.debug("getSession", "searching db for session " + sessionId);
    List stringValueList=null;
    try {
        stringValueList = dbAccess.getSession(sessionId);
    } catch (UserMgmtException e) {
        throw new CheckerException(e.getMessage());
    }
    Collection aiColl=getAICollectionFromArray(stringValueList);
    // An empty result means no record exists for this id. If there are several records, only the
    // first parsed one is returned.
    if (aiColl.size()==0) {
        throw new CheckerException("session with id " + sessionId + " is unknown");
    }
    AccessInfo accessInfo=(AccessInfo)aiColl.iterator().next();
    if (LC.debugOn()) LC.debug("getSession", "found session in db: " + sessionId);
    return accessInfo;
}

/**
 * convert an array list of strings (which are created in the UMSDBAccess-Session-operations) to a collection of AccessInfoImpls
 * as the stringValueList of session elements has an optimised String Format for fast parsing only the right parts of strings
 * are used
 * @param stringList
 * @return AccessInfo-Collection
 * @throws CheckerException
 */
private Collection getAICollectionFromArray(List stringList) throws CheckerException{
    // Only a sizing hint that assumes about 16 strings per session. For example, 48 strings
    // reserve room for 3 entries.
    Collection dbInfoColl=new ArrayList(stringList.size()/16);
    Iterator it=stringList.iterator();
    // The fixed record order is sessionId, clientele, domain, name, id, locale, expirationTime,
    // invalidationTime, isRestricted, repClientele, repDomain, repName, repId, then any
    // sessionGroupId entries, then any sessionRepGroupId entries. Reading one entry too many or
    // too few shifts every later field.
    while (it.hasNext()){//one iteration of this loop is one complete session with all stringInformations
        AccessInfoImpl ai=new AccessInfoImpl();
        // SESSIONID has 9 characters, so the value starts at index 10, after the key and its
        // separator.
        String sessionId=((String) it.next()).substring(SESSIONID.length()+1); // offset takes the key + separator token in the string!
        ai.setClientele(((String) it.next()).substring(CLIENTELE.length()+1));
        // The token is rebuilt from the stored id and gets the same clientele as the AccessInfo.
        SessionIdToken token=new SessionIdToken(SessionIdToken.getSIDTokenString(sessionId));
        token.setClientele(ai.getClientele());
        ai.setToken(token);
        ai.setDomain(((String) it.next()).substring(DOMAIN.length()+1));
        ai.setName(((String) it.next()).substring(NAME.length()+1));
        ai.setUserId(((String) it.next()).substring(ID.length()+1));
        ai.setLocale(((String) it.next()).substring(LOCALE.length()+1));
        ai.setExpirationTime(Long.parseLong(((String) it.next()).substring(EXPTIME.length()+1)));
        ai.setInvalidationTime(Long.parseLong(((String) it.next()).substring(INVTIME.length()+1)));
        ai.setRestricted(Boolean.valueOf(((String) it.next()).substring(ISRESTRICTED.length()+1)));
        String repStr=((String) it.next()).substring(REPRESENTEDCLIENTELE.length()+1);
        // The value "0" means no represented user. The three represented-user entries are still in
        // the list and must be consumed to stay aligned.
        if (!repStr.equals("0")) {
            ai.setRepresentedClientele(repStr);
            ai.setRepresentedDomain(((String) it.next()).substring(REPRESENTEDDOMAIN.length()+1));
            ai.setRepresentedName(((String) it.next()).substring(REPRESENTEDNAME.length()+1));
            ai.setRepresentedUserId(((String) it.next()).substring(REPRESENTEDID.length()+1));
        } else {
            // discard the 3 represented user strings
            it.next();
            it.next();
            it.next();
        }// end if represented user is defined
        Collection groupIds=new ArrayList();
        // A record ends with one entry that is null or has neither group prefix. That entry is
        // consumed here and dropped. Without it, it.next() would throw NoSuchElementException at
        // the end of the list.
        String groupIdStr=(String) it.next();
        while ((!(groupIdStr==null))&& groupIdStr.startsWith(GROUPID)){
            groupIds.add(groupIdStr.substring(GROUPID.length()+1));
            groupIdStr=(String) it.next();
        }
        ai.setGroupIds(groupIds);
        // groupIds is set now with all groups of the session
        // the following strings may hold the groups of the represented user
        Collection repGroupIds=new ArrayList();
        // Represented group ids must come after all own group ids. One that appears earlier ends
        // the first loop and is then read here.
        while ((!(groupIdStr==null))&&groupIdStr.startsWith(REPRESENTEDGROUPID)){
            repGroupIds.add(groupIdStr.substring(REPRESENTEDGROUPID.length()+1));
            groupIdStr=(String)it.next();
        }
        if (repGroupIds.size()>0) ai.setRepresentedGroupIds(repGroupIds);
        //groupIds and if set representedGroupIds are set now.
        dbInfoColl.add(ai);
    }
    return dbInfoColl;
}

} // end DBSessionPersistence
