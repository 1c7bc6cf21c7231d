/*
 * Contract for pluggable enrichment sources: init receives the flat configuration,
 * prepareRefreshOfProviderCache and refreshProviderCache reload data, and getAllPrincipals returns
 * multi-valued attributes per principal id for a type.
 */
package ixos.sec.enrichment;

import java.util.Map;

import org.apache.commons.collections.MultiMap;

public interface EnrichmentProvider {

    public static final String UMS_ID_ATTR = "EnrichmentProvider.umsIdAttr";
    
    public void init(Map<String, String> config) throws ProviderException;
    
    public void prepareRefreshOfProviderCache() throws ProviderException;
    
    public void refreshProviderCache() throws ProviderException;
    
    public Map<String, Map<String, String>> getPerTypeSettings();
    
    public Map<String, MultiMap> getAllPrincipals( String type ) throws ProviderException;
    
}
