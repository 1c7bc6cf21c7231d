package ixos.sec.xnaming;

import ixos.base.log4j.Log;
import ixos.sec.xnaming.spi.NamingModule;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * This class represents a singleton holding the naming environments
 * of the configured domains and the naming modules created for them.
 * <p>
 * As an example, an Active Directory can be accessed by providing entries like
 * the following in the naming environment:
 * <pre>
 * ircid="ADSID" NamingModule="com.ixos.arcs.xnaming.nameadapter.ad.ADNamingModule" DomainName="http://ad.example"
 * </pre>
 * 
 *
 */
public class
  NamingConfiguration
{
  private static final Log.Context LC = new Log.Context();

  public static final String KEY_NAMING_MODULE = "NamingModule";
  public static final String KEY_CACHE_SIZE = "CacheSize";
  public static final String KEY_CACHE_TIME_MINUTES = "CacheTimeMinutes";
  public static final String KEY_SYNCH_TIMES = "SynchTimes";
  public static final String KEY_CONNECTION_TEST_VALIDITY= "ConnectionTestValidityMinutes";
  public static final String KEY_RETRY_SLEEP = "RetrySleep";
  

  public static final String VALUE_DEFAULT_CACHE_SIZE = "10000";
  public static final String VALUE_DEFAULT_CACHE_TIME = "60";
  public static final String VALUE_DEFAULT_CONNECTION_VALIDITY = "15";
  public static final String VALUE_DEFAULT_RETRY_SLEEP = "1000";
  
  private NamingConfiguration()
  {}

  /********************************************************
   * class methods
   ********************************************************/

  private static NamingConfiguration sInstance = null;

  /**
   * Null until setConfiguration has been called once.
   */
  public static NamingConfiguration
    getInstance()
  {
    return sInstance;
  }

  /**
   * Modules by domain key, shared by all callers; an entry is added only after its module has
   * initialized.
   */
  private static Map<String, NamingModule> moduleMap = new HashMap<String, NamingModule>(10);
  private static Map<String, Map<String,Object>> namingEnvs = null;

  /**
   * Sets the configuration for the singleton instance of <code>NamingConfiguration</code>.
   * If a configuration is set already, the new entries are added to it, replacing
   * the entries of the same domains.
   * @param env the environment properties to be set for this configuration
   */
  public static synchronized void
    setConfiguration(Map<String, Map<String,Object>> env)
  {
    // the first configuration is stored, later ones extend it
    if(sInstance == null) {
      LC.info("setConfiguration", "storing initial " + NamingConfiguration.class.getSimpleName());
      sInstance = new NamingConfiguration();
      // The first map is kept by reference, and later configurations are merged into it with
      // putAll.
      namingEnvs = env;
      
    } else {
      LC.info("setConfiguration", "storing new " + NamingConfiguration.class.getSimpleName());
      // extension of namingconfiguration
      // env => map = domain name / submapenv (namingEnv)
      for(String s : env.keySet() ) {
        // remove module for invalidated caches
        moduleMap.remove(s);
        LC.debug("setConfiguration", "removing module for domain " + s);
      }
      
      namingEnvs.putAll(env);
    }
  }

  /**
   * <code>getNamingModule</code> returns an implementation instance of <code>NamingModule</code> that corresponds to
   * the given domain name. If such an implementation does not yet exist, it is created using the configuration
   * transferred by <code>setConfiguration</code>.
   * @param domain the domain name to be looked up
   * @return an implementation instance of <code>NamingModule</code>, or null if the naming configuration was not
   * set up or no environment was found for the specified domain name
   * @throws NamingException is thrown if no module class is configured for the domain or the module could not
   * be instantiated or initialized.
   */
  NamingModule
    getNamingModule(String domain)
    throws NamingException
  {
    synchronized(NamingConfiguration.class) {
    NamingModule nm = null;
    
    if(namingEnvs != null) {
      Map env = namingEnvs.get(domain);
      
      if(env != null) {
        // Checked before the module lookup, so a domain without a module class always fails.
        if(env.get(NamingConfiguration.KEY_NAMING_MODULE) == null) {
          throw new NamingException("No " + NamingConfiguration.KEY_NAMING_MODULE + " specified for "
                                    + "domain " + domain);
        }

        nm = moduleMap.get(domain);
        if(nm == null) {
          // instantiate the needed naming module implementation
          String className = (String)env.get(NamingConfiguration.KEY_NAMING_MODULE);
          try {
            LC.info("getNamingModule", "instantiating " + className + " as " + domain);
            // Class.forName throws ClassNotFoundException
            // getConstructor, newInstance throws IllegalAccessException, InstantiationException
            // InvocationTargetException if constructor throws exception
            nm = (NamingModule)Memoizer.memoize(Class.forName(className)
                                                      .getConstructor()
                                                      .newInstance(),
                                                domain,
                                                env);
            
            // A module is stored only after initialize succeeds, so a failed initialization is
            // tried again on the next request.
            nm.initialize((String)env.get("_name"), env);

            moduleMap.put(domain, nm);
          } catch(Exception e) {
            LC.error("getNamingModule", "Error while instantiating " + className, e);
            // Only the message is kept; the original exception is not attached as the cause.
            throw new NamingException("Error while instantiating " + className
                                      + " for domain " + domain + ": " + e.getMessage());
          }
        }
      } else {
        LC.warn("getNamingModule", "no namingEnvironment found for " + domain);
      }
    } else {
      LC.warn("getNamingModule", "namingEnvironments not configured");
    }
    
    // Null when no configuration is set or the domain has no environment.
    return nm;
    }
  }
}
