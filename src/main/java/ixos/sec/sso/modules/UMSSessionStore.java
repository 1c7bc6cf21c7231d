package ixos.sec.sso.modules;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.TimeList;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/** This is a local cache for valid sessions, backed by the database-persistence.
 *  Sessions are looked up in the cache first; on a miss they are read from the DB
 *  and put into the cache. */
public class UMSSessionStore {
	private static final transient Log.Context LC = new Log.Context();

	/** The cache to power this class */
	private static Cache sessionCache;
	
    /** The access to the DB-persistence for sessions */
	private static DBSessionPersistence sessionPersistence = null;
	
    /** The singleton-instance*/
	private static UMSSessionStore _instance;
	
    /** The thread that performs automatic DB-cleanup */
	private Thread cleanerThread = null;

	
	/** Singleton-accessor */
	public static synchronized UMSSessionStore getInstance() throws CheckerException {
		// Synchronized so only one store, and with it one cleaner thread, is ever built. If the
		// constructor throws, _instance stays null and the next call tries again.
		if(_instance == null) {
			_instance = new UMSSessionStore();
		}
		
		return _instance;
	}

	private UMSSessionStore() throws CheckerException {
		Principal principal; PrincipalAttribute pAttr;
		// Default of 10000 entries, kept when the size attribute is missing or cannot be parsed.
		int cacheSize = 10000;
		// the cleanup times are only used to initialize the db-cleaner thread
		// they are read from the config-principal
		// we use explicit times if they are present
		String strTime = null;

		PrincipalAttribute attrSTimes = null;
		try {
			sessionPersistence = DBSessionPersistence.getInstance();
			// Both the cleanup times and the cache size come from the configuration principal of
			// the "ROOT" clientele.
			principal = InternalPrincipalService.getInstance().getClienteleConfiguration("ROOT");
			
			// read the configured cleanup times and the session-cache size
			attrSTimes = principal.get(Constants.GLOBAL_SESSIONSTORE_CLEANTIMES);
			pAttr = principal.get(Constants.GLOBAL_SESSIONCACHE_SIZE);
			if(pAttr != null) {
				try {
					// A non-numeric value is only logged; the default of 10000 stays in effect.
					cacheSize = Integer.parseInt((String)pAttr.get());
				} catch(NumberFormatException e) {
					LC.warn("UMSSessionStore()","error while parsing session-cacheSize",e);
				}
			}
		} catch (UserMgmtException e) {
			throw new CheckerException("error while initializing session-persistence: " + e.getMessage());
		}
		
		try {
			LC.info("UMSSessionStore()","initializing cache for sessions with size " + cacheSize);
			// Arguments follow the ehcache Cache constructor: name, maximum in-memory entries, no
			// disk overflow, eternal, and time-to-live and time-to-idle of 0. Entries therefore
			// never expire by time and leave the cache only by size eviction or explicit removal.
			sessionCache = new Cache("UMSSessionCache", cacheSize, false, true, 0, 0);
			// ehcache refuses a second cache with the same name in one CacheManager, and that
			// failure becomes a CheckerException here.
			CacheManager.getInstance().addCache(sessionCache);
		} catch (CacheException e) {
			throw new CheckerException("error while initializing session-cache: " + e.getMessage());
		}

		if(attrSTimes != null) {
			strTime = (String)attrSTimes.get();
			
			// An invalid time list is only logged and falls through to the fixed interval below.
			if(TimeList.validateTimeList(strTime)) {
				LC.info("UMSSessionStore()","persisted-sessions explicit cleanupTimes: " + strTime);
				cleanerThread = new Thread(new DBSessionCleaner(strTime),"UMS - DBSessionCleaner");
			} else {
				LC.warn("UMSSessionStore()","invalid cleanupTimes configured");
			}
		}

		// without valid explicit cleanup times, clean at a fixed interval of 180 minutes
		if(cleanerThread == null) {
			LC.info("UMSSessionStore()","persisted-sessions cleanup interval (minutes): " + 180);
			// 180 * 60 * 1000 = 10,800,000 ms between cleanups.
			cleanerThread = new Thread(new DBSessionCleaner(180 * 60 * 1000),"UMS - DBSessionCleaner");
		}
		
		// make cleaner a daemon-thread so it will not prevent JVM-shutdown
		cleanerThread.setDaemon(true);
		cleanerThread.start();
	}
	
	/**
	 * Only interrupts the cleaner. The cache and _instance stay in place, so a later getInstance
	 * returns this same instance with its cleaner stopped.
	 */
	public static void shutDown() {
		if(_instance != null) {
			if(_instance.cleanerThread != null) {
				_instance.cleanerThread.interrupt();
			}
		}
	}
	
	public AccessInfo getSession(String sessionId) throws CheckerException {
		Element element = null;
		AccessInfo access = null;

		// there is no need to synchronize getting the sesion from cache
		// assume it is guaranteed by ehcache that cache-entries are never corrupted
		// we always return the valid accessInfo of a user
		// it doesn't make a difference for the subsequent processing which accessInfo
		// instance it is
		try {
			// Errors from the cache are logged and handled as a miss, so the session is read from
			// the DB instead.
			element = sessionCache.get(sessionId);
		} catch (IllegalStateException e) {
			// illegal state means cache not alive...
			// should never happen while the server is running fine
			LC.error("getSession","error while getting from cache, key " + sessionId, e);
		} catch (CacheException e) {
			// should never happen while the server is running fine
			LC.error("getSession","error while getting from cache, key " + sessionId, e);
		}

		if(element != null) {
			access = (AccessInfo)element.getValue();
		} else {
			// On a miss the session is loaded from the DB and cached. Later lookups then skip the
			// DB until the entry is removed, flushed or evicted.
			access = sessionPersistence.getSession(sessionId);
			assert (sessionId.equals(((SessionIdToken)access.getToken()).getSessionId()));
			
			// Cache values must be AccessInfoImpl; any other AccessInfo implementation throws
			// ClassCastException here and in putSession.
			element = new Element(sessionId,(AccessInfoImpl)access);
			sessionCache.put(element);
		}

		return access;
	}
	
	public void putSession(String sessionId, AccessInfo info) throws CheckerException {
		// The cache is filled before the DB write, so if storeSession throws, the session is still
		// in the cache.
		Element element = new Element(sessionId,(AccessInfoImpl)info);
		
		sessionCache.put(element);
		sessionPersistence.storeSession(sessionId,info);
	}
	
	public void updateSession(AccessInfo info) throws CheckerException {
		// Writes only to the DB; any cached entry for this session is left as it is.
		sessionPersistence.updateSession(info);
	}
	
	public void removeSession(String sessionId) throws CheckerException {
		// The cache entry is dropped first, then the DB row.
		sessionCache.remove(sessionId);
		sessionPersistence.removeSession(sessionId);
	}
	
	/**
	 * Receives removed sessions as a set of session ids and removes them 
	 * from the cache so that their accessInfo is requested fresh from 
	 * db next time AccessChecker asks for them.
	 */
	public void flushSessions(Set sessionIds) throws CheckerException {
		// Only cache entries are dropped. The DB rows stay, so the next getSession reloads them.
		Iterator it = sessionIds.iterator(); String sessionId;
		while(it.hasNext()) {
			sessionId = (String)it.next();
			if(LC.debugOn()) {
				LC.debug("flushSessions","flushing session " + sessionId);
			}
			sessionCache.remove(sessionId);
		}
	}

	/** Invalidates all cached sessions belonging to the given user */
	public void invalidateAllSessionsOfUser(String userId) throws CheckerException {
		LC.info("invalidateAllSessionsOfUser","invalidating all sessions of user " +
								userId);

		// Only sessions whose keys are in the cache right now are checked here; the DB removal
		// below covers the rest.
		List sKeys = sessionCache.getKeysNoDuplicateCheck();
		Iterator it = sKeys.iterator();
		String sId;
		AccessInfo access;
		
		while(it.hasNext()) {
			sId = (String)it.next();

			access = null;
			try {
				// A key evicted since the snapshot is loaded again from the DB by getSession.
				access = getSession(sId);
			} catch (CheckerException e) {
				// if the session is invalid already do not attempt to invalidate them
				continue;
			}
			
			if(access.getUserId().equals(userId)) {
				sessionCache.remove(sId);
			} 
		}
		
		LC.debug("invalidateAllSessionsOfUser","deleting all sessions of the user from db");
		// Runs after the cache pass and also removes DB sessions of the user that were never
		// cached.
		sessionPersistence.removeUserSessions(userId);
	}
	
    /** Class to periodically clean expired sessions from the persistence-store */
    private class DBSessionCleaner implements Runnable {
        
        /**
         * Exactly one of sleepTime and cleanTimes is set by the constructors; sleepTime 0 selects
         * the explicit-times mode.
         */
        long sleepTime = 0;
        String cleanTimes = null;
            
        /** Sets the explicit cleanup times */
        public DBSessionCleaner(String cleanTimes) {
            this.cleanTimes = cleanTimes;
        }

        /** Sets the interval */
        public DBSessionCleaner(long millis) {
            sleepTime = millis;
        }
        
        public void run() {
            long curTime = 0, nextTime = 0;
    
            while(true) {
            	// Local copy so the configured interval is kept; in explicit-times mode the delay
            	// is recomputed on every pass.
            	long sleepTime = this.sleepTime;
            	if(sleepTime == 0) {
            		curTime = System.currentTimeMillis();
	            	Date nextDate = TimeList.getNextDate(cleanTimes);
	            	LC.debug("run","next explicit db-session-cleanup-date is " + nextDate);
	            	nextTime = nextDate.getTime();
	            	// For example, next date 02:00 and now 01:30 gives 1,800,000 ms.
	            	sleepTime = nextTime - curTime; 
            	}

				LC.debug("run","sleeping for " + sleepTime / 1000 + "s before next db-session-cleanup");

				try {
                    // The interrupt sent by shutDown lands here and ends the loop.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // this occurs if the module shuts down. Just exit the
                    // thread
                    break;
                }
                
                // after sleep-time is over check if termination
                // of the thread has been requested, if yes then
                // exit, otherwise perform cleanup
				if(Thread.currentThread().isInterrupted()) {
					// terminate if we've been interrupted
					break;
				}
				
				try {
					// A failed cleanup is logged and the loop goes on to the next scheduled run.
					sessionPersistence.removeExpiredSessions();
				} catch (UserMgmtException e) {
					LC.error("run","error while cleaning sessions in db",e);
				}
            }
        }
    }	
}
