package ixos.sec.xnaming;

import ixos.base.log4j.Log;
import ixos.sec.xnaming.spi.NamingModule;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ObjectExistsException;

/**
 * <code>ixos.sec.xnaming.Memoizer</code>
 * <p>
 * This class represents a proxy for configured implementation classes of the
 * <code>ixos.sec.xnaming.spi.NamingModule</code> interface, enabling
 * transparent caching of results of the <code>NamingModule</code>
 * implementation methods.
 *
 * @see ixos.sec.xnaming.spi.NamingModule
 */
class Memoizer
implements InvocationHandler
{
  private static final Log.Context LC = new Log.Context();
  private CacheManager cacheManager;
  private Object object;
  private String domain;
  private Map env;
  
  private int fRetrySleep;
  private long fLastSuccessfullCallTime = 0;
  private long fConnectionTestValidityPeriod;
  
  // number of calls, used for periodic debug output of the cache size
  private long usageCnt = 0;
  private String domainName;
  
  public static Object
    memoize(Object aObject, String domain, Map env)
  {
    // Only modules whose requiresExternalCaching returns true are wrapped; the others are returned
    // as they are. The proxy implements only the interfaces declared directly by the module's own
    // class, not those of its superclasses.
    if(((NamingModule)aObject).requiresExternalCaching())
      return Proxy.newProxyInstance(aObject.getClass().getClassLoader(),
                                    aObject.getClass().getInterfaces(),
                                    new Memoizer(aObject, domain, env));
    else
      return aObject;

  }

  private Memoizer(Object aObject, String aDomain, Map aEnv)
  {
    this.object = aObject;
    this.domain = aDomain;
    this.env = aEnv;
    String cacheSize;
    String cacheTimeStr;

    try {
      cacheManager = CacheManager.getInstance();

      // initialize caching engine for this domain
      cacheSize = (String)aEnv.get(NamingConfiguration.KEY_CACHE_SIZE);
      if(cacheSize == null) {
        cacheSize = NamingConfiguration.VALUE_DEFAULT_CACHE_SIZE;
      }
      
      cacheTimeStr = (String)aEnv.get(NamingConfiguration.KEY_CACHE_TIME_MINUTES);
      if(cacheTimeStr == null) {
        cacheTimeStr = NamingConfiguration.VALUE_DEFAULT_CACHE_TIME;
      }
      // Configured in minutes, used in seconds for both time-to-live and time-to-idle; the default
      // "60" gives 3600 seconds.
      long cacheTime = Long.parseLong(cacheTimeStr) * 60;

      Cache cache = new Cache(aDomain, Integer.parseInt(cacheSize), false, false, cacheTime, cacheTime);
      LC.info("Memoizer", "Initializing domain cache for domain " + aDomain);
      LC.info("Memoizer", "cachesize: " + cacheSize);
      LC.info("Memoizer", "cacheTime: " + cacheTimeStr);

      // addCache rejects a second cache with the same name, so an older cache for this domain is
      // removed first, dropping its entries.
      if(cacheManager.getCache(aDomain) != null) {
        // replace existing cache for changed names configuration
        cacheManager.removeCache(aDomain);
      }
      cacheManager.addCache(cache);
      
    } catch(IllegalStateException e) {
      // Cache setup failures are only logged; construction goes on with the retry settings below.
      LC.error("Memoizer", "Init domain cache failed for domain " + aDomain, e);
    } catch(ObjectExistsException e) {
      LC.error("Memoizer", "Init domain cache failed for domain " + aDomain, e);
    } catch(CacheException e) {
      LC.error("Memoizer", "Init domain cache failed for domain " + aDomain, e);
    }
    
    cacheSize = (String)aEnv.get(NamingConfiguration.KEY_RETRY_SLEEP);
    if(cacheSize == null) {
      cacheSize = NamingConfiguration.VALUE_DEFAULT_RETRY_SLEEP;
    }
    fRetrySleep = Integer.parseInt(cacheSize);
    LC.info("Memoizer", "retrySleep: " + fRetrySleep);
    
    
    cacheSize = (String)aEnv.get(NamingConfiguration.KEY_CONNECTION_TEST_VALIDITY);
    if(cacheSize == null) {
      cacheSize = NamingConfiguration.VALUE_DEFAULT_CONNECTION_VALIDITY;
    }
    // A value that is not a number throws NumberFormatException out of the constructor.
    fConnectionTestValidityPeriod = Integer.parseInt(cacheSize);
    LC.info("Memoizer", "connectionTest validity period: "
                        + fConnectionTestValidityPeriod);
    // configured in minutes, call timestamps are in milliseconds
    fConnectionTestValidityPeriod = fConnectionTestValidityPeriod * 60 * 1000;

    domainName = (String)aEnv.get("_name");
  }

  /**
   * <code>invoke</code> intercepts method calls to the <code>NamingModule</code>
   * implementation and routes them to a caching engine. The domain name is used
   * for separating the caches.
   * 
   * @param o the object on which the method was invoked
   * @param m the method called
   * @param a the arguments passed to the method
   * @return the result of the original method
   * @throws Throwable whatever the original method may throw
   */
  public Object
    invoke(Object o, Method m, Object[] a)
    throws Throwable
  {
    ArrayList key = null;
    net.sf.ehcache.Cache cache = cacheManager.getCache(domain);
    Element result = null;

    boolean retried = false;
    // Authentication and void methods always go to the backend and are never cached.
    boolean useCache = !m.getName().equals("authenticateUser") &&
                       !m.getReturnType().equals(void.class);
    Exception ex = null;

    // show size of caching domain every 2000th call
    if((LC.debugOn()
        && ( (usageCnt+=1 /*increment*/) % 2000) == 0)) {
      int size = cache.getSize();
      LC.debug("invoke", "invoke #" + usageCnt);
      LC.debug("invoke", "Memoizer cache entries: " + size);
    }
    
    // Runs at most twice: the first attempt, then one retry after reInitialize. A second failure
    // breaks out.
    do {
      try {
        if(useCache) {
          // The key and lookup happen once; on a retry result is still null, so the real call is
          // repeated.
          if(key == null) {
            key = getCacheKey(m, a);
            result = cache.get(key);
          }
  
          if(result == null) {
            LC.debug("invoke", "no cached result, doing external call " + key);
            
            long startTime = System.currentTimeMillis();
            Object invokeResult = invokeRealCall(m, a);
            // The time is taken before the call, so the validity window counts from when the call
            // started.
            fLastSuccessfullCallTime = startTime;
            
            // A result that is not Serializable fails this cast, and the failure is handled like
            // any other exception below.
            result = new Element(key, (Serializable)invokeResult);
            cache.put(result);
          } else {
            LC.debug("invoke", "result from cache for call " + key);
          }
          Object serial = result.getValue();

          // A cached NamingException is thrown again on every hit until the entry expires.
          if(serial instanceof NamingException) {
            throw (NamingException)serial;
          } else {
            return serial;
          }
          
        } else {
          LC.debug("invoke", "doing external call " + m.getName());
          
          long startTime = System.currentTimeMillis();
          Object invokeResult = invokeRealCall(m, a);
          fLastSuccessfullCallTime = startTime;
          
          return invokeResult;
        }
        
      } catch(CommunicationException ce) {
        LC.info("invoke", "CommunicationException occurred: " + ce.getMessage());
        if(retried == true) {
          ex = ce;
          // A communication failure that persists after the retry is not cached.
          useCache = false;
          break;
        }
        
        Thread.sleep(fRetrySleep);
        reInitialize(m, "invoke");
        retried = true;
        
      } catch(NamingException ne) {
        // initialize is not retried, since reInitialize would only call it again.
        if(retried == true || m.getName().equals("initialize")) {
          ex = ne;
          break;
        }
        
        
        // check if naming backend is really not available. this is done by
        // doing an external call to getAllGroups only if the configured
        // time frame since the last successful call has passed. This check
        // takes significant time, therefore it is run only once in a time frame
        try {
          long testTime = System.currentTimeMillis();
          // The backend is only probed if the last success is older than the validity period.
          // Within that window the exception counts as the real answer and gets cached.
          if(testTime - fLastSuccessfullCallTime > fConnectionTestValidityPeriod) {
            LC.info("invoke", "doing connection-test on domain " + domainName);
            Method m1 = m.getDeclaringClass().getMethod("getAllGroups");
            invokeRealCall(m1, new Object[0]);

            LC.info("invoke", "connection-test on domain " + domainName +
                    " succeeded!");
            fLastSuccessfullCallTime = testTime;
          }
          
          // Reached both when the probe was skipped and when it succeeded.
          LC.debug("invoke", "still valid connection test, throwing first exception");
          ex = ne;
          break;
        } catch(NamingException nex) {
          LC.warn("invoke", "domain " + domainName + " "
                  + "lost contact to external system, trying to reinitalize!");
          LC.debug("invoke", "first error: " + ne);
          LC.debug("invoke", "connection test error: " + nex);

          Thread.sleep(fRetrySleep);
          reInitialize(m, "invoke");
          result = null;
          retried = true;
        }
        
      } catch(Exception e) {
        LC.info("invoke", e.getClass().getName() + " occurred: " + e.getMessage());
        if(retried == true) {
          ex = e;
          useCache = false;
          break;
        }
        
        Thread.sleep(fRetrySleep);
        reInitialize(m, "invoke");
        retried = true;
      }
    } while (retried);

    // Only a NamingException that ended the loop leaves useCache true. A failure thrown by
    // reInitialize or Thread.sleep leaves invoke directly and is not cached.
    if(useCache && result == null) {
      LC.debug("invoke", "caching exception as call-result");
      cache.put(new Element(key, ex));
    }
    throw ex;
  }

  private void
    reInitialize(Method m, String caller)
    throws Throwable
  {
    // reset the last successful call time so that the next failure
    // triggers a connection test
    fLastSuccessfullCallTime = 0;

    try {
      LC.info(caller, "initializing domain " + domainName);
      // m is the interface method called through the proxy, so initialize(String, Map) must be
      // declared on that interface.
      Method initMethod = m.getDeclaringClass()
                           .getMethod("initialize", new Class[]{String.class, Map.class});
      invokeRealCall(initMethod, new Object[]{domainName, env});
      LC.info(caller, "domain " + domainName + " successfully reinitialized!");
    } catch(NamingException ne2) {
      LC.error(caller, "domain " + domainName + " reinitalize failed!", ne2);
      // Thrown again so invoke ends at once without the retry.
      throw ne2;
    }
  }

  private ArrayList
    getCacheKey(Method m, Object[] a)
  {
    // Key is the arguments in order, followed by the method name. For example,
    // getUsersForGroup("g") gives ["g", "getUsersForGroup"]. A null argument array gives just the
    // name. ArrayList compares element by element, so equal arguments hit the same entry.
    ArrayList key;
    if(a != null) {
      key = new ArrayList(a.length+1);

      for(int i=0; i < a.length; i++) {
        key.add(a[i]);
      }

    } else {
      key = new ArrayList(1);
    }

    /**
     * Problem: m (java.lang.reflect.Method) is not Serializable. Therefore,
     * the name of the method is used to identify it.
     */
    key.add(m.getName());
    return key;
  }

  /**
   * Invokes a naming module method.
   * @param method
   * @param args
   * @return the result of the method call
   * @throws Throwable
   */
  private Object
    invokeRealCall(Method method, Object[] args)
    throws Throwable
  {
    long startTime = System.currentTimeMillis();
    try {
      // The target's own exception is unwrapped so that invoke's catch blocks see
      // CommunicationException and NamingException directly.
      Object obj = method.invoke(object, args);

      // time profiling
      long endTime = System.currentTimeMillis();
      if(LC.debugOn()) {
        LC.debug("invokeRealCall", "external call \"" + method.getName() +
                "\" duration: " + (endTime-startTime) + "ms");
      }

      return obj;
    } catch(InvocationTargetException ite) {
      // time profiling
      long endTime = System.currentTimeMillis();
      if(LC.debugOn()) {
        LC.debug("invokeRealCall", "external call \"" + method.getName() +
                "\" duration: " + (endTime-startTime) + "ms");
      }

      throw ite.getTargetException();
    }
  }
}
