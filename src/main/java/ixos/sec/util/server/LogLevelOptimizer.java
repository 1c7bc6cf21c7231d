package ixos.sec.util.server;

import ixos.base.config.ConfigException;
import ixos.base.config.ConfigStoreManager;
import ixos.base.config.Section;
import ixos.base.log4j.Log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Implementation of the 'runnable' interface that, after a short delay, sets the
 * log_level of all loggers not belonging to the user management components to INFO,
 * unless the configured LOG_LEVEL of the COMMON section is already ERROR, WARN or INFO.
 */
public class LogLevelOptimizer implements Runnable {
	/**
	 * Runs once: it waits, reads COMMON LOG_LEVEL, and lowers only non user-management loggers.
	 */
	public void run() {
		Log.Context LC = new Log.Context();
		
		Set acceptableLevels = new HashSet();
		acceptableLevels.add(Level.ERROR.toString());
		acceptableLevels.add(Level.WARN.toString());
		acceptableLevels.add(Level.INFO.toString());
		Level minLogLevelForLowLevels = Level.INFO;

		Set userMgmtLoggers = new HashSet();
		userMgmtLoggers.add("MONITOR");
		userMgmtLoggers.add("ixos.sec");
		userMgmtLoggers.add("ixos.ums");

		// give the Server some time to load its loggers
		try {
			// An interrupt just shortens the wait.
			Thread.sleep(3000);
		} catch (InterruptedException iEx) {}

		Section commonSec = null;
		try {
			commonSec = ConfigStoreManager.getSectionForPackage("COMMON");
		} catch (ConfigException e) {
			LC.error("run", "failed to get COMMON section: ", e);
		}
		if (commonSec == null) {
			return;
		}
		// The comparison is case-sensitive against "ERROR", "WARN" and "INFO". A missing property,
		// DEBUG or any other value leads to INFO being forced.
		String rootLogLevel = commonSec.getProperty("LOG_LEVEL", null);
		if (acceptableLevels.contains(rootLogLevel)) {
			LC.debug("run", "loglevel " + rootLogLevel + " is ok for the low-level components");
			return;
		}
		LC.debug("run", "loglevel " + rootLogLevel
										+ " for the low-level components will be set to " + minLogLevelForLowLevels);

		// log4j does not include the root logger here, so it keeps its level.
		Enumeration allLoggers = LogManager.getCurrentLoggers();
		Logger currLogger;
		String currPack;
		boolean isLowLevelLogger;
		while (allLoggers.hasMoreElements()) {
			currLogger = (Logger)allLoggers.nextElement();
			currPack = currLogger.getName();
			isLowLevelLogger = true;
			Iterator userMgmtLoggersIt = userMgmtLoggers.iterator();
			while (userMgmtLoggersIt.hasNext()) {
				// This is a prefix match, so "ixos.security.x" or "MONITOR2" also count as
				// user-management loggers.
				if (currPack.startsWith((String)userMgmtLoggersIt.next())) {
					isLowLevelLogger = false;
					break;
				}
			}
			if (isLowLevelLogger) {
				LC.debug("run", "setting loglevel to " + minLogLevelForLowLevels + " for " + currPack);
				currLogger.setLevel(minLogLevelForLowLevels);
			}
		}
	}
}
