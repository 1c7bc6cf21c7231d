/*
 * Creates and caches one EnrichmentProvider per domain and principal type, keyed as "domain\type".
 * On a cache miss, getProvider reads the domain configuration through InternalPrincipalService and
 * takes a class name from its PROVIDER_MODULE attribute. It then instantiates that class
 * reflectively and passes all configuration attributes to the provider's init as a flat String
 * map. resetProvider drops a cached entry so that the next getProvider call builds the provider
 * again. The single instance and all cache access are synchronized.
 */
package ixos.sec.enrichment;

import ixos.base.log4j.Log;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Enricher {
   
    private final Log.Context LC = new Log.Context(Enricher.class.getName());
    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static Enricher _instance;
    
    // configuration
    public static final String PROVIDER_MODULE = "EnrichmentProviderModule";
    
    /**
     * Holds only providers whose init succeeded; a failed or unconfigured lookup leaves no entry
     * here.
     */
    private Map<String, EnrichmentProvider> providers;
    
    private Enricher() {
        this.providers = new HashMap<String, EnrichmentProvider>();
    }

    public static synchronized Enricher getInstance() {
        if( _instance == null ) {
            _instance = new Enricher();
        }
        return _instance;
    }
    
    /**
     * Gets the used EnrichmentProvider for a IxOS-Principal-Domain.
     * An EnrichmentProvider is only found if it is configured for the domain.
     * 
     * @param domain
     * @param type
     * @return the provider, or null if none is configured
     */
    public synchronized EnrichmentProvider getProvider( String domain, String type ) throws UserMgmtException {
        String cacheKey = getKey( domain, type );
        EnrichmentProvider result = providers.get( cacheKey );
        // A null domain or type skips loading and returns whatever the key maps to, normally null.
        if( result == null && domain != null && type != null ) {
            Principal principal = InternalPrincipalService.getInstance().getDomainConfiguration(domain, type);
            PrincipalAttribute providerAttr = principal.get(PROVIDER_MODULE);
            // Without a PROVIDER_MODULE attribute the method returns null and caches nothing, so
            // each later call reads the configuration again.
            if( providerAttr != null ) {
                String className = providerAttr.get().toString();
                try {
                    // The class needs a public no-argument constructor and must implement
                    // EnrichmentProvider; any failure, including a failed cast, becomes
                    // JSEC:02058.
                    result = (EnrichmentProvider) Class.forName( className ).getConstructor().newInstance();
                    LC.info("getProvider", "initialized enrichment provider: " + className + " for " + cacheKey );
                } catch ( Exception e ) {
                    LC.error( "getProvider", "error while instantiating provider", e );
                    throw new UserMgmtException("JSEC:02058", "error while instantiating EnrichmentProvider of class {0}", new String[] {className}, e );
                }
                try {
                    result.init( getConfigMap( principal ) );
                    // Cached only after init succeeds, so a provider whose init throws is rebuilt
                    // from scratch on the next call.
                    providers.put( cacheKey, result );
                } catch (ProviderException e) {
                    throw new UserMgmtException("JSEC:02059", "EnrichmentProvider error", new String[] {}, e);
                }
            }
        }
        return result;
    }
    
    public synchronized void resetProvider(String domain, String type) {
        String cacheKey = getKey( domain, type );
        LC.info("resetProvider", "resetting enrichment provider: " + cacheKey );
        providers.remove(cacheKey);        
    }
    
    private String getKey( String domain, String type ) {
        StringBuilder builder = new StringBuilder();
        // The Java literal yields one backslash, so domain "corp" and type "ixUser" give
        // "corp\ixUser"; null parts appear as "null".
        builder.append(domain).append("\\").append(type);
        return builder.toString();
    }

    // converts MultiValue-Map to Map<String, String> for provider:
    private Map<String, String> getConfigMap( Principal p ) {
        Map<String, String> result = new HashMap<String, String>();
        for( PrincipalAttribute attr : (Collection<PrincipalAttribute>) p.getAll() ) {
            // Each value is cast to String, so a non-String value throws ClassCastException; a
            // repeated key keeps the last value.
            result.put(attr.getKey(), (String) attr.get() );
        }
        return result;
    }
    

}
