/*
 * Singleton that refreshes the naming-context and enrichment caches and then resynchronizes the
 * principal repository for clientele domains. On first creation it reads the root clientele's
 * "SynchTimes" or "CacheTimeMinutes" and starts a daemon thread that sleeps and then synchronizes
 * every domain, in a loop. synchronizeDomainNow runs one domain in the caller's thread after a
 * rights check, while requestDomainSynch hands it to a new thread. Every run goes through the
 * synchronized doDomainSynch, so runs on the singleton never overlap, and the refresh and
 * repository steps happen under the UMS change lock.
 */
package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.enrichment.Enricher;
import ixos.sec.enrichment.EnrichmentProvider;
import ixos.sec.enrichment.ProviderException;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.ExceptionArrayGenerator;
import ixos.sec.util.server.TimeList;
import ixos.sec.util.server.UMSLock;
import ixos.sec.xnaming.NamingContext;

import java.util.Date;
import java.util.Iterator;

import javax.naming.NamingException;

public class DomainSynchronizer {

    private static DomainSynchronizer _instance;

    private static final Log.Context LC = new Log.Context();

    /**
     * Static so that shutDown can reach the background thread without an instance method.
     */
    private static Thread allSynchThread = null;

    /**
     * A valid explicit time list wins. Otherwise the fixed interval from "CacheTimeMinutes" is
     * used, defaulting to 60.
     */
    protected DomainSynchronizer() throws UserMgmtException {
        PrincipalRepository repository = PrincipalRepository.getInstance();
        Principal clientele = repository.getPrincipal(Constants.ID_CLIENTELE_ROOT.toString());
        String explicitSynchTimes = null;
        PrincipalAttribute explicitSynchTimesAttr = clientele.get("SynchTimes");
        if (explicitSynchTimesAttr != null) {
            explicitSynchTimes = (String) explicitSynchTimesAttr.get();
            boolean valid = TimeList.validateTimeList(explicitSynchTimes);
            if (valid) {
                LC.info("DomainSynchronizer()", "domainSynch explicit synchTimes: " + explicitSynchTimes);
                allSynchThread = new Thread(new AllDomainSyncher(explicitSynchTimes), "UMS - AllDomainSyncher");
            } else {
                // Resetting to null sends an invalid time list to the interval branch below.
                explicitSynchTimes = null;
                LC.info("DomainSynchronizer()", "no valid synchTimes configured");
            }
        }
        if (explicitSynchTimes == null) {
            long cacheTimeMinutes = Long.parseLong("60");
            PrincipalAttribute cacheTimeAttr = clientele.get("CacheTimeMinutes");
            if (cacheTimeAttr != null) {
                String cacheTimeStr = (String) cacheTimeAttr.get();
                if (cacheTimeStr != null) {
                    cacheTimeMinutes = Long.parseLong(cacheTimeStr);
                }
            }
            LC.info("DomainSynchronizer()", "domainSynch CacheTimeMinutes: " + cacheTimeMinutes);
            // Minutes are converted to milliseconds, so 60 gives 60 * 60 * 1000 = 3,600,000 ms
            // between runs.
            allSynchThread = new Thread(new AllDomainSyncher(cacheTimeMinutes * 60 * 1000), "UMS - AllDomainSyncher");
        }
        // Daemon, so the loop does not keep the JVM alive on exit.
        allSynchThread.setDaemon(true);
        allSynchThread.start();
    }

    /**
     * The first call builds the instance and starts the background thread.
     */
    public static DomainSynchronizer getInstance() throws UserMgmtException {
        if (_instance == null) {
            _instance = new DomainSynchronizer();
        }
        return _instance;
    }

    /**
     * Does nothing if no instance was ever built; the interrupt makes the loop in AllDomainSyncher
     * return.
     */
    public static void shutDown() {
        if (_instance != null) {
            if (allSynchThread != null) {
                allSynchThread.interrupt();
            }
        }
    }

    /**
     * Checks admin rights first, then that the clientele and domain exist, then synchronizes in
     * the calling thread, so failures reach the caller as exceptions.
     */
    public void synchronizeDomainNow(AccessInfo accessInfo, String clientele, String domainName) throws UserMgmtException {
        RightChecker.getInstance().checkAdminRights(accessInfo, clientele, "synchronizeDomainNow", null);
        PrincipalRepository.getInstance().checkClienteleDomainExistence(clientele, domainName);

        doDomainSynch(clientele, domainName);
    }

    /**
     * Returns at once; any failure in the new thread is only logged.
     */
    public void requestDomainSynch(String clientele, String domainName) {
        LC.debug("requestDomainSynch", "starting domainSyncher thread for domain " + NamingContext.getContextName(clientele, domainName));
        Thread requestedSynchThread = new Thread(new SingleDomainSyncher(clientele, domainName), "UMS - DomainSyncher " + domainName);
        requestedSynchThread.start();
    }

    /**
     * Runs in two phases: it prepares the caches without the lock, then refreshes them and
     * synchronizes the repository while holding the change lock.
     */
    private synchronized void doDomainSynch(String clientele, String domainName) throws UserMgmtException {

        String domainStr = NamingContext.getContextName(clientele, domainName);
        LC.info("doDomainSynch", "synching domain " + domainStr);
        NamingContext namingContext = null;
        EnrichmentProvider enricher;
        try {
            // The "_internal" domain has no naming context, so only its enrichment provider, if
            // one exists, is prepared.
            if (!"_internal".equals(domainName)) {
                namingContext = NamingContext.getInstance(clientele, domainName);
                namingContext.prepareRefreshOfModuleCache();
            }
            enricher = Enricher.getInstance().getProvider(clientele, domainName);
            if (enricher != null) {
                enricher.prepareRefreshOfProviderCache();
            }
        } catch (NamingException ne) {
            String operation = "prepareRefreshOfModuleCache";
            LC.error("doDomainSynch", "error while preparing NamingContext for domain " + domainStr, ne);
            // Each failure is wrapped in OperationFailedException with the failing operation and
            // domain name, and nothing after the failure runs.
            throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed(operation, domainStr, ne));

        } catch (ProviderException ne) {
            String operation = "prepareRefreshOfProviderCache";
            LC.error("doDomainSynch", "error while preparing EnrichmentProvider for domain " + domainStr, ne);
            throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed(operation, domainStr, ne));
        }

        // If the domain has neither a naming context nor an enricher, the repository is not
        // synchronized at all.
        if (namingContext != null || enricher != null) {
            try {
                UMSLock.acquireChangeLock();
                LC.debug("doDomainSynch", "acquired UMS change lock for synch");
                if (namingContext != null) {
                    namingContext.refreshModuleCache();
                }
                if (enricher != null) {
                    enricher.refreshProviderCache();
                }
                PrincipalRepository.getInstance().synchronizeDomain(clientele, domainName);
            } catch (NamingException ne) {
                String operation = "refreshModuleCache / synchronizeDomain";
                LC.error("doDomainSynch", "error while synching domain " + domainStr, ne);
                throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed(operation, domainStr, ne));

            } catch (ProviderException ne) {
                String operation = "refreshProviderCache / synchronizeDomain";
                LC.error("doDomainSynch", "error while enriching data for domain " + domainStr, ne);
                throw new OperationFailedException(ExceptionArrayGenerator.getOperationFailed(operation, domainStr, ne));

            } finally {
                // Released in finally, so a failed refresh does not leave the change lock held.
                UMSLock.releaseCurrentLock();
                LC.debug("doDomainSynch", "released UMS change lock  for synch");
            }
        }
    }

    /**
     * Walks every clientele and each of its domains in turn. The first failing domain aborts the
     * rest of the run, because the exception propagates to the caller, which only logs it.
     */
    private synchronized void synchronizeAllDomains() throws UserMgmtException {
        LC.info("synchronizeAllDomains", "starting allDomainSynch");
        UMPrincipalFactory factory = UMPrincipalFactory.getInstance();
        Iterator clienteles = factory.getClienteleNames().iterator();
        while (clienteles.hasNext()) {
            String nextClientele = (String) clienteles.next();
            Iterator domains = factory.getDomainNames(nextClientele).iterator();
            while (domains.hasNext()) {
                String nextDomain = (String) domains.next();
                doDomainSynch(nextClientele, nextDomain);
            }
        }
        LC.info("synchronizeAllDomains", "allDomainSynch ended");
    }

    private class AllDomainSyncher implements Runnable {

        /**
         * Zero selects explicit-times mode; the String constructor leaves it at zero.
         */
        long sleepTime = 0;

        String synchTimes;

        AllDomainSyncher(long time) throws UserMgmtException {
            this.sleepTime = time;
        }

        AllDomainSyncher(String explicitSynchTimes) throws UserMgmtException {
            synchTimes = explicitSynchTimes;
        }

        public void run() {

            while (true) {
                // In explicit mode the wait is recomputed each cycle: with the next time at 02:00
                // and now 01:30, it sleeps 1,800,000 ms.
                long nextSleepTime = sleepTime;
                if (0 == nextSleepTime) {
                    long nowMillis = System.currentTimeMillis();
                    Date next = TimeList.getNextDate(synchTimes);
                    LC.debug("run - AllDomainSyncher", "next explicit synch-date is " + next);
                    nextSleepTime = next.getTime() - nowMillis;
                }

                LC.debug("run - AllDomainSyncher", "sleeping for " + (nextSleepTime / 1000) + "s");

                try {
                    Thread.sleep(nextSleepTime);
                } catch (InterruptedException e) {
                    return;
                }

                // Catches an interrupt that arrives after the sleep has already ended.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                try {
                    // Errors are logged and the loop continues with the next cycle.
                    DomainSynchronizer.getInstance().synchronizeAllDomains();
                } catch (Exception e) {
                    LC.error("run - AllDomainSyncher", "some error during AllDomainSynchronization", e);
                }
            }
        }
    }

    private class SingleDomainSyncher implements Runnable {

        String clientele, domain;

        SingleDomainSyncher(String clientele, String domain) {
            this.clientele = clientele;
            this.domain = domain;
        }

        public void run() {
            try {
                // The short delay lets the calling thread continue before the synchronization
                // starts.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            try {
                // Goes through the synchronized doDomainSynch, so it waits for any synchronization
                // already running.
                DomainSynchronizer.getInstance().doDomainSynch(clientele, domain);
            } catch (Exception e) {
                LC.error("run - SingleDomainSyncher", "some error during synchronization of domain "
                        + NamingContext.getContextName(clientele, domain), e);
            }
        }
    }
}
