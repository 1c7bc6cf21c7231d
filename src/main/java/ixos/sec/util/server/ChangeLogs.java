package ixos.sec.util.server;

import ixos.base.log4j.Log;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.modules.UMSSessionStore;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.PrincipalRepository;
import ixos.sec.um.types.UMSDBAccess;
import ixos.sec.util.DetailedAttribute;
import ixos.sec.util.PrincipalString;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Provides an interface for handling info stored in the changeLog
 */
public class ChangeLogs {
	/** how many most-recent changeNumbers should be kept */
	private static final int RBSIZE = 7;

	private static final Log.Context LC = new Log.Context();

	private static ChangeLogs _instance = null;
	
	private static UMSSessionStore umsSessionStore;
	
	// how often should we check for new changeLog-entries
	static final long defaultRefreshPeriodMS = 15 * 2000;
	/**
	 * Default is 15 * 2000 = 30000 ms. The constructor replaces this static value with
	 * ChangeLogRefreshSeconds * 1000 when that option is configured.
	 */
	private static long refreshPeriodMS = defaultRefreshPeriodMS;
	
	/** use a fixed dummy for the changeNumber, whenever none was retrieved from the db, yet. */
	private final String DUMMYCHANGENUMBER = "0";
	
	/** the <br>UMSDBAccess</br> to use */
	private UMSDBAccess dbAccess = null;
	
	/** contains <br>RBSIZE</br> instances of <br>String</br>s */
	private RingBuffer changeNumberBuffer = null; // RBSIZE instances of String
	
	private Thread logChecker = null;

	/**
	 * constructs a <code>ChangeLog</code>
	 * @param config The Configuration to use for determining the users actually configured properties
	 */
	private ChangeLogs(Collection config) throws UserMgmtException {
		// The buffer is seeded with the dummy so get(0) already holds a change number for the
		// first database query.
		changeNumberBuffer = new RingBuffer(RBSIZE);
		dbAccess = UMSDBAccess.getInstance();
		changeNumberBuffer.put(DUMMYCHANGENUMBER);
		
		DetailedAttribute changeLogAtt = null;
		Iterator it = config.iterator();
		DetailedAttribute cand = null;
		while (it.hasNext()) {
			cand = (DetailedAttribute)it.next();
			if (cand.getID().equals("ChangeLogRefreshSeconds")) {
				changeLogAtt = cand;
				break;
			}
		}
		if (changeLogAtt != null) {
			try {
				String refreshPeriodStr = (String)changeLogAtt.get();
				// Seconds become milliseconds, e.g. "45" gives 45000. An unparsable value only
				// logs a warning and keeps the current period.
				refreshPeriodMS = Long.parseLong(refreshPeriodStr) * 1000;
			} catch (NumberFormatException nfEx) {
				LC.warn("ChangeLogs", "configured value of ChangeLogRefreshSeconds has invalid format");
			} catch (NamingException ignore) {}
		}
		LC.info("ChangeLogs", "changeLog refresh period: " + refreshPeriodMS);
		// The checker starts as soon as the instance exists. As a daemon it does not keep the JVM
		// alive.
		logChecker = new Thread(new ChangeLogChecker(this, refreshPeriodMS), "UMS - ChangeLogChecker");
		logChecker.setDaemon(true);
		logChecker.start();
	}

	/**
	 * Only the first call builds the instance and starts the checker; config passed to later calls
	 * is ignored.
	 */
	public static synchronized void  initialize( Collection config ) throws UserMgmtException
	{
		if (_instance == null)
			_instance = new ChangeLogs( config );
	}

  /**
   * shuts the ChangeLog functionality down by interrupting anc changeLog checker Thread
   * that might be running
   */
	public static void shutDown() {
		if (_instance != null) {
			if (_instance.logChecker != null) {
				// The interrupt ends the checker loop. _instance stays set, so initialize will not
				// build or start a second one.
				_instance.logChecker.interrupt();
			}
		}
	}
	
	public static long getRefreshPeriodMS() {
		return refreshPeriodMS;
	}
	
	/**
   * deals with changeLog entries saved in the backend database. Invokes processNewChangeLogs
   * which processes the stored changes' results into cache and the SessionStore
	 * @throws UserMgmtException for any error reading the changeNumbers or single changeLog entries
	 */	
	private synchronized void dealWithChangeLogsFromDB() throws UserMgmtException {
		long start = System.currentTimeMillis();
		// The query uses get(0), the newest change number put into the buffer.
		List changeLogLines = dbAccess.getRecentChangeLogs((String)changeNumberBuffer.get(0));
		LC.debug("dealWithChangeLogsFromDB",	"retrieved recent changeLogs in "
																						+ (System.currentTimeMillis()-start) + "ms");

		processNewChangeLogs(changeLogLines);
		
		// This runs after processNewChangeLogs has put the new number, so index RBSIZE-1 names the
		// oldest of the RBSIZE numbers kept.
		removeObsoleteChangeLogsFromDB();
	}
	
	// removes all change-log-entries older than the changeNumber at the last position
	// (index RBSIZE-1) of changeNumberBuffer
	private void removeObsoleteChangeLogsFromDB() throws UserMgmtException {
		// This stays null until RBSIZE numbers have been put: the dummy plus six cycles. The
		// seventh put makes it the dummy "0", which is deleted without a log line.
		String obsoleteBeforeChangeNumber = (String)changeNumberBuffer.get(RBSIZE-1);
		if (obsoleteBeforeChangeNumber == null) {
			LC.devdbg("removeObsoleteChangeLogsFromDB", "nothing to delete: not enough changeLog-cycles, yet");
	  	return;
		}
		if (! DUMMYCHANGENUMBER.equals(obsoleteBeforeChangeNumber))
		  LC.debug("removeObsoleteChangeLogsFromDB", "deleting obsolete changeLogs from number " + obsoleteBeforeChangeNumber);
		dbAccess.deleteChangeLogs(obsoleteBeforeChangeNumber);		
	}

  /**
   * iterates through the given List that is supposed to contain logline-<br>List</br>s
   * and processes it
	 * @param changeLogLines the logline-Lists to process
   */
	private void processNewChangeLogs(List changeLogLines) throws UserMgmtException {
		LC.debug("processChangeLogs", "processing " + changeLogLines.size() + " change-log entries");
		// Each non-session line adds two entries, a Long id and a principal string, hence the
		// size/2 in the log below.
		Set usersToFlush = new HashSet(changeLogLines.size()/2);	// heuristic initial capacity
		Set sessionsToFlush = new HashSet(changeLogLines.size()/2);	// heuristic initial capacity
		Iterator logsIt = changeLogLines.iterator();
		List logLine;
		Map lineValues = null;
		while (logsIt.hasNext()) {
			logLine = (List)logsIt.next();
			lineValues = getValuesFromLogLine(logLine);
			String node = (String)lineValues.get("changeNode");
			// skip changes made on this node
			if (UMSDBAccess.nodeName.equals(node))
				continue;

			String objectClass = (String)lineValues.get("objectClass");
			if ("ixSession".equals(objectClass)) {
				sessionsToFlush.add(lineValues.get("ixUniqueIdentifier"));
			} else {
				// save id for `id->principal'-flushing
				usersToFlush.add(new Long((String)lineValues.get("ixUniqueIdentifier")));
				usersToFlush.add(PrincipalString.getPrincipalString(
											(String)lineValues.get("_clientele"),
											(String)lineValues.get("_domain"),
											(String)lineValues.get("_name"),
											objectClass));
			}
		}
		if (usersToFlush.size() > 0)
			LC.debug("processChangeLogs", "found " + (usersToFlush.size()/2) + " principals to flush");
		if (sessionsToFlush.size() > 0)
			LC.debug("processChangeLogs", "found " + sessionsToFlush.size() + " sessions to flush");

		// even if there hasn't been found a changeLog-entry, must stay in sync with changeLogs
		// that might have been written by other servers in the time we haven't looked into
		String dbsCurrentChangeNumber =	(lineValues == null ? DUMMYCHANGENUMBER : (String)lineValues.get("changeNumber"));

		changeNumberBuffer.put(dbsCurrentChangeNumber);
		LC.debug("processChangeLogs", "most recent changeCounter in db is now: " + dbsCurrentChangeNumber);

		// users are flushed after the buffer-put has executed
		PrincipalRepository.getInstance().flushPrincipals(usersToFlush);
		flushSessions(sessionsToFlush);
	}
	
	/**
	 * The session store is fetched on first use and kept in the static field. A failed lookup is
	 * retried on the next call.
	 */
	private void flushSessions(Set sessionsToFlush) {
		Exception eOccured = null;
		if (umsSessionStore == null) {		
			try {
				umsSessionStore = UMSSessionStore.getInstance();
			} catch (CheckerException chEx) {
				eOccured = chEx;
				LC.fatal("flushSessions", "error while getting sessionStore instance: " + eOccured.getMessage(), eOccured);
			}
		}
		if (umsSessionStore != null) {
			try {
				umsSessionStore.flushSessions(sessionsToFlush);
			} catch (CheckerException chEx) {
				LC.error("flushSessions", "error while flushing sessions: " + chEx.getMessage(), chEx);
			}
		} else {
			LC.fatal("flushSessions", "session-store not initialized!?", eOccured);
		}
	}
	
	/**
	 * Each entry is split at its first '=', so values may themselves contain '='. Every entry must
	 * contain one.
	 */
	private Map getValuesFromLogLine(List logLine) {
		// split each `name=value' entry into the map
		String currAtt;
		int eqIdx;
		Map result = new HashMap(2*logLine.size());
		Iterator lineIt = logLine.iterator();
		while (lineIt.hasNext()) {
			currAtt = (String)lineIt.next();
			eqIdx = currAtt.indexOf('=');
			result.put(currAtt.substring(0, eqIdx), currAtt.substring(eqIdx + 1));
		}
		return result;
	}

	/** periodically calls <code>dealWithChangeLogsFromDB</code> until interrupted
	 */
	private class ChangeLogChecker implements Runnable
	{
		long sleepTime;
		ChangeLogs changeLogs = null;

		public ChangeLogChecker( ChangeLogs logs, long sleepTime )
		 throws UserMgmtException
		{
			this.sleepTime = sleepTime;
			this.changeLogs = logs;
		}

		public void run() {
			while (true) {
				try {
					LC.debug("run - ChangeLogChecker", "sleeping for " + sleepTime + "ms");
					Thread.sleep(sleepTime);
				} catch (InterruptedException ignore) {
					break;
				}
				// This catches an interrupt that arrives after sleep has returned, before another
				// cycle starts.
				if (Thread.currentThread().isInterrupted())
					break;
				// The change lock is released in finally even when processing fails. After a
				// UserMgmtException the loop keeps running; other exceptions end the thread.
				try {
					// hold the change lock while processing the changeLogs
					UMSLock.acquireChangeLock();
					changeLogs.dealWithChangeLogsFromDB();
				}	catch (UserMgmtException umEx) {
					LC.error("run - ChangeLogChecker", "some error during change-log-handling" , umEx);
				} finally {
					UMSLock.releaseCurrentLock();
				}
			}
		}
	}

}
