package ixos.sec.sso;

import ixos.sec.sso.spi.CheckerModule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Category;

/**
 * Holds the checker environments of one clientele. All instances live in a static map keyed by
 * clientele, and modules are created on first use.
 */
public class CheckerConfiguration
{
    private static final Category LC =
        Category.getInstance(CheckerConfiguration.class.getName());
    private static final Class[] NOPARAMS = new Class[0];

    /**
     * Null until setConfiguration runs, so getConfiguration needs that call first.
     */
    private static Map<String, CheckerConfiguration> clienteleCheckerConfigs = null;

    private Map<String, Map<String, Object>> checkerEnvs = null;      // config-name -> envMap

    // Map from config-name to CheckerConfigurationEntry instance
    private Map modulesByName = null;

    // Map from token className to CheckerConfigurationEntry instance
    private Map modulesByClass = null;


    /**
     * A CheckerConfiguration instance is created per clientele and gets its checker-environments
     * using a passed Map; CheckerConfigurationEntries are created at first usage.
     * @see getAllChkConfigurationEntries
     */
    private CheckerConfiguration(Map<String, Map<String, Object>> checkerEnvs)
    {
        this.checkerEnvs = checkerEnvs;
        this.modulesByName = new HashMap<>(10);
        this.modulesByClass = new HashMap<>(10);
    }

    /**
     * Sets the checker environments, grouped by their clientele.
     *
     * @param configs A Collection of Maps. Each Map contains the details for one checker
     *                environment, including its clientele ("_clientele") and its
     *                checker-name ("_name").
     */
    public static void setConfiguration(Collection<Map<String, Object>> configs)
    {
        // clientele -> (checker-name -> checker-environment)
        Map configsByClientele = new HashMap<>(20);

        // A later environment with the same clientele and _name replaces the earlier one. A
        // missing _clientele groups its environments under a null key.
        for (Map config : configs)
        {
            String clientele = (String) config.get("_clientele");
            String name = (String) config.get("_name");
            if (!configsByClientele.containsKey(clientele))
            {
                configsByClientele.put(clientele, new HashMap<>(4));
            }
            ((Map) configsByClientele.get(clientele)).put(name, config);
        }

        // Clienteles in configs get fresh instances, which drops their cached modules. Clienteles
        // absent from configs keep their old configuration.
        if (clienteleCheckerConfigs == null)
        {
            clienteleCheckerConfigs = new HashMap<>(configsByClientele.size());
        }

        for (Map.Entry entry : (Set<Map.Entry>) configsByClientele.entrySet())
        {
            ((Map) clienteleCheckerConfigs).put(entry.getKey(),
                    new CheckerConfiguration((Map) entry.getValue()));
        }
    }

    /**
     * Returns null for a clientele that was never configured.
     */
    public static CheckerConfiguration getConfiguration(String clientele)
    {
        return clienteleCheckerConfigs.get(clientele);
    }

    /**
     * Get CheckerConfigurationEntry specified by uniqueName. If it was not already
     * read from checkerEnvs Map all entries are read first.
     */
    public CheckerConfigurationEntry getChkConfigurationEntry(String name)
                                                   throws CheckerException
    {
        // Loading is triggered only while the cache is empty. If no environment loads, every later
        // call tries again.
        if (modulesByName.size() == 0)
        {
            getAllChkConfigurationEntries();
        }

        return (CheckerConfigurationEntry) modulesByName.get(name);
    }

    /**
     * Get CheckerConfigurationEntry specified by AccessToken class. If it was not already
     * read from checkerEnvs Map all entries are read first.
     */
    public CheckerConfigurationEntry getChkConfigurationEntry(Class tokenClass)
    throws CheckerException
    {
        if (modulesByClass.size() == 0)
        {
            getAllChkConfigurationEntries();
        }

        return (CheckerConfigurationEntry) modulesByClass.get(tokenClass.getName());
    }

    /**
     * Get all CheckerConfigurationEntries this configuration knows about.
     * Read them from checkerEnvs Map and cache them.
     */
    public Collection getAllChkConfigurationEntries() throws CheckerException
    {
        if (modulesByName.size() == 0)
        {
            Iterator iter = checkerEnvs.entrySet().iterator();
            Map.Entry entry;
            Map env;
            String token;
            String name;
            String moduleClass;

            while (iter.hasNext())
            {
                entry = (Map.Entry) iter.next();

                env = (Map) entry.getValue();
                name = (String) env.get("_name");
                token = (String) env.get("token");
                moduleClass = (String) env.get("module");

                // An environment lacking module or token is logged and skipped; it does not stop
                // the others.
                if (moduleClass == null || token == null)
                {
                    // this is bad, something went wrong
                    LC.error("Fragmentary SSO configuration received: " + name);
                    continue;
                }

                CheckerModule chkModule = (CheckerModule) modulesByName.get(name);
                if (chkModule == null)
                {
                    try {
                        // The module class needs a public no-argument constructor. A failure there
                        // or in initialize skips only this environment.
                        chkModule = (CheckerModule) Class.forName(moduleClass)
                                                      .getConstructor(NOPARAMS)
                                                      .newInstance();

                        // We pass the option Map to the CheckerModule
                        chkModule.initialize(name, env);
                        modulesByName.put(name, chkModule);
                        // The token option holds a token class name, which
                        // getChkConfigurationEntry(Class) matches with Class.getName().
                        modulesByClass.put(token, chkModule);
                    }
                    catch(Exception ex)
                    {
                        LC.error("Error while instantiating " + moduleClass, ex);
                        continue;
                    }
                }

                CheckerConfigurationEntry chkCnfgEntry =
                    new CheckerConfigurationEntry(chkModule, env);

                // Replaces the bare module stored above, so both maps end up holding only entries.
                modulesByName.put(name, chkCnfgEntry);
                modulesByClass.put(token, chkCnfgEntry);
            }
        }

        // Read-only view over the cache, in HashMap order.
        return Collections.unmodifiableCollection(modulesByName.values());
    }
}
