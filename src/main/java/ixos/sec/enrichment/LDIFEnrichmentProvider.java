package ixos.sec.enrichment;

import ixos.base.log4j.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;

/**
 * This Provider enrichens the UMS with attributes from an LDIF-file.<br>
 * The LDIF-file must be given in the configuration when this provider is initialized.<br>
 * 
 * <h1>Configuration</h1>
 * 
 * <h2>Location of LDIF-file</h2>
 * This information is provided with the configuration attribute<br><pre>LDIFEnrichment.(ixUser|ixGroup|ixDepartment|ixPosition|ixPosInDept|ixRole).fileName</pre>
 * <br>
 * 
 * <h2>Attribute of the LDIF-file which contains the ID of the principal in the LDIF file</h2>
 * This information is provided with the configuration attribute<br><pre>LDIFEnrichment.(ixUser|ixGroup|ixDepartment|ixPosition|ixPosInDept|ixRole).enrichmentIdAttr</pre>
 * The value of the enrichmentIdAttr which is found in the system depends on the identification method in the UMS for the principal type.<br>
 * The value of the attribute in the UMS is configured in the next attribute (umsIdAttr)
 * 
 * <h2>Attribute of the UMS which contains the ID of the principal in the UMS</h2>
 * This information is provided with the configuration attribute<br><pre>LDIFEnrichment.(ixUser|ixGroup|ixDepartment|ixPosition|ixPosInDept|ixRole).umsIdAttr</pre>
 * The value of the umsIdAttr which is found in the system depends on the identification method in the UMS for the principal type.<br>
 * In the provider the values of the umsIdAttr is compared with the identifiers
 * which are given from the LDIF file. Therefore the ID-attribute configured here must have
 * unique values per principal.
 * 
 * <h2>Mapping of LDIF-attributes to UMS-attributes</h2>
 * This information is provided with the configuration attribute<br><pre>LDIFEnrichment.(ixUser|ixGroup|ixDepartment|ixPosition|ixPosInDept|ixRole).attributeName</pre>
 * The attributeName is the name of the UMS-Attribute where the value which was found in the LDIF-file shall be inserted;
 * the configured value is the name of the LDIF-attribute.
 * 
 *
 */
public class LDIFEnrichmentProvider implements EnrichmentProvider {
    
    private final Log.Context LC = new Log.Context(LDIFEnrichmentProvider.class.getName());
    
    public static final String CFG_PREFIX = "LDIFEnrichment.";
    // per Type-Configuration
    public static final String CONFIG_FILENAME = ".fileName";
    public static final String CONFIG_ENRICHMENT_ID_ATTR = ".enrichmentIdAttr";
    public static final String CONFIG_UMS_ID_ATTR = ".umsIdAttr";
    
    /** holds the config for all types (Map: type (eg ixUser) => configuration (Map: key => value)) */
    protected Map<String, Map<String, String>> perTypeConfig;
    /** Cache for Enrichment: type (eg ixUser) => principalId => MultiMap of enrichment-attributes */
    protected Map<String, Map<String, MultiMap>> cache;
    /** used for background refresh */
    protected Map<String, Map<String, MultiMap>> backgroundCache; 
    /** valid principal types for which enrichment is possible */
    protected static Set<String> validTypes = new HashSet<String>();
    static {
        validTypes.add("ixDepartment");
        validTypes.add("ixGroup");
        validTypes.add("ixPosition");
        validTypes.add("ixPosInDept");
        validTypes.add("ixRole");
        validTypes.add("ixUser");
    }
    
    public LDIFEnrichmentProvider() {
        cache = new HashMap<String, Map<String,MultiMap>>();
        backgroundCache = new HashMap<String, Map<String,MultiMap>>();
    }
    
    /**
     * Rebuilds the per-type settings from scratch and ignores keys without CFG_PREFIX. For
     * example, "LDIFEnrichment.ixUser.fileName" gives type "ixUser" and configKey ".fileName".
     */
    public void init(Map<String, String> config) throws ProviderException {
        perTypeConfig = new HashMap<String, Map<String,String>>();
        for( String key : config.keySet() ) {
            if( !key.startsWith(CFG_PREFIX) ) {
                continue;
            }
            String cfgKey = key.substring(CFG_PREFIX.length());
            // The type ends at the first dot after the prefix. configKey keeps its leading dot so
            // it matches the CONFIG_ constants.
            int typeEndIdx = cfgKey.indexOf(".");
            if( typeEndIdx < 0 ) {
                throw new ProviderException("invalid configuration key: " + key);
            }
            String configKey = cfgKey.substring(typeEndIdx);
            String type = cfgKey.substring(0,typeEndIdx);
            // One unknown type rejects the whole configuration.
            assertValidPrincipalType(type);
            Map<String, String> typeMap = getConfigForType(type);
            if( CONFIG_FILENAME.equals(configKey) ) {
                String filename = config.get(key);
                File ldifFile = new File(filename);
                // Checked here and again on every load, because the file may disappear later.
                if( !ldifFile.exists() || ldifFile.isDirectory() ) {
                    throw new ProviderException("specified filename is not a valid file: " + filename);
                }
                typeMap.put(CONFIG_FILENAME, filename);
                LC.info("init", "type: " + type + ", fileName: " + filename );
            } else if( CONFIG_ENRICHMENT_ID_ATTR.equals(configKey) ) {
                String providerIdAttr = config.get(key);
                typeMap.put(CONFIG_ENRICHMENT_ID_ATTR, providerIdAttr);
                LC.info("init", "type: " + type + ", providerIdAttr: " + providerIdAttr );
            } else if(CONFIG_UMS_ID_ATTR.equals(configKey) ) {
                String umsIdAttr = config.get(key);
                // Stored under the shared UMS_ID_ATTR key, not CONFIG_UMS_ID_ATTR, so callers of
                // getPerTypeSettings can find it through the interface constant.
                typeMap.put(UMS_ID_ATTR, umsIdAttr);
                LC.info("init", "type: " + type + ", umsIdAttr: " + umsIdAttr );
            } else {
                // assume mapping
                String mappingSource = config.get(key);
                // Any other key is a mapping. For example, "LDIFEnrichment.ixUser.mail" = "email"
                // is stored as "mapping.mail" => "email": the LDIF attribute email fills the UMS
                // attribute mail.
                String mappingTarget = configKey.substring(1);
                typeMap.put(MAPPING_PREFIX + mappingTarget, mappingSource);
                LC.info("init", "type: " + type + ", mapping " + mappingSource + " => " + mappingTarget );
            }
        }
        
        // check config:
        for( String type : perTypeConfig.keySet() ) {
            Map<String, String> typeMap = perTypeConfig.get(type);
            if( typeMap.get(CONFIG_FILENAME) == null || typeMap.get(CONFIG_ENRICHMENT_ID_ATTR) == null || typeMap.get(UMS_ID_ATTR) == null ) {
                throw new ProviderException("incomplete configuration for type: " + type);
            }
            // at least one mapping-attribute
            if (typeMap.size() <= 3) {
                LC.warn("init", "no enrichment-attribute-mappings for type: " + type);
            }
        }
    }
    
    public Map<String, Map<String, String>> getPerTypeSettings() {
        return this.perTypeConfig;
    }
    
    public Map<String, MultiMap> getAllPrincipals( String type ) throws ProviderException {
        // Throws for a type that is not configured, or when no refresh has published data yet.
        Map<String, MultiMap> result;
        synchronized (cache) {
            result = cache.get(type);
        }
        if( result == null ) {
            throw new ProviderException("no data available for type: " + type);
        }
        return result;
    }
    
    /**
     * Publishes the data built by prepareRefreshOfProviderCache. The background data is cleared
     * afterwards, so a second refresh without a new prepare empties the cache.
     */
    public void refreshProviderCache() {
        synchronized (cache) {
            cache.clear();
            cache.putAll( backgroundCache );
            backgroundCache.clear();          
        }
        LC.debug("refreshProviderCache", "cache is refreshed");
    }
    
    /**
     * This method will parse the LDIF files and prepares the data for enrichment.
     * Before the data is presented for enrichment method {@link #refreshProviderCache()} must
     * be called to refresh the cache which is used for enrichment.
     */
    public void prepareRefreshOfProviderCache() throws ProviderException {
        LC.debug("prepareRefreshOfProviderCache", "background refresh of enrichment data...");
        // An exception for one type stops the loop. Types processed before it stay in
        // backgroundCache.
        for( String type : perTypeConfig.keySet() ) {
            LC.debug("prepareRefreshOfProviderCache", "loading data for type " + type);
            Map<String, String> typeMap = perTypeConfig.get(type);
            String fileName = typeMap.get(CONFIG_FILENAME);
            File ldifFile = new File(fileName);
            if( !ldifFile.exists() || ldifFile.isDirectory() ) {
                throw new ProviderException("specified filename is not valid: " + fileName);
            }
            String providerIdAttr = typeMap.get(CONFIG_ENRICHMENT_ID_ATTR);
            Map<String, MultiMap> principals = new HashMap<String, MultiMap>();
            // parse the LDIF
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(ldifFile));
                String line;
                String lastAttr = null;
                String lastValue = null;
                boolean lastIsBase64 = false;
                MultiMap attrs = new MultiHashMap();
                String providerIdValue = null;
                while( (line = reader.readLine()) != null ) {
                    // ignore comments
                    if( line.startsWith("#")) {
                        continue;
                    }
                    // read empty line (data-record end => store data)
                    if( line.trim().length() == 0 ) {
                        if( lastIsBase64 ) { lastValue = decodeBase64(lastValue); }
                        if( providerIdAttr.equals(lastAttr) ) {
                            providerIdValue = lastValue;
                        } else {
                            addValue2Attr(attrs, lastAttr, lastValue);
                        }
                        storeCompletedSet(typeMap, principals, attrs, providerIdValue);
                        // start new:
                        attrs = new MultiHashMap();
                        lastAttr = null;
                        lastValue = null;
                        lastIsBase64 = false;
                        providerIdValue = null;
                        continue;
                    }
                    // read  multi-line value
                    if( line.startsWith(" ") ) {
                        lastValue += line.substring(1);
                        continue;
                    }
                    // read new attr
                    int idx = line.indexOf(":");
                    if(idx > -1) {
                        // add last attr
                        if( lastIsBase64 ) { lastValue = decodeBase64(lastValue); }
                        if( lastAttr != null && providerIdAttr.equals(lastAttr) ) {
                            providerIdValue = lastValue;
                        } else {
                            addValue2Attr(attrs, lastAttr, lastValue);
                        }
                        // parse new
                        lastAttr = line.substring(0, idx).trim();
                        lastValue = line.substring(idx+1).trim();
                        // base64 values (::) are decoded once complete; URL references (:<) are not resolved:
                        lastIsBase64 = lastValue.startsWith(":");
                        if( lastValue.startsWith(":") || lastValue.startsWith("<") ) {
                            lastValue = lastValue.substring(1).trim();
                        }
                    }
                }
                // add last value:
                if( lastIsBase64 ) { lastValue = decodeBase64(lastValue); }
                if( providerIdAttr.equals(lastAttr) ) {
                    providerIdValue = lastValue;
                } else {
                    addValue2Attr(attrs, lastAttr, lastValue);
                }
                // store last principal data:
                storeCompletedSet(typeMap, principals, attrs, providerIdValue);
            } catch (IOException e) {
                throw new ProviderException(e);
            } finally {
                if( reader != null ) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Replaces any earlier background data for this type.
            backgroundCache.put(type, principals);
            LC.debug("prepareRefreshOfProviderCache", "loaded data for " + principals.size() + " principals of type " + type);
        }
        LC.debug("prepareRefreshOfProviderCache", "ended background refresh");
    }
    
    private static String decodeBase64(String encoded) {
        return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * A null name means no attribute is pending, for example at the start of a record.
     */
    private void addValue2Attr(MultiMap attributes, String attrName, String attrValue) {
        if( attrName != null ) {
            attributes.put(attrName, attrValue);
        }
    }
    
    /**
     * Records without an ID or without any mapped attribute are dropped. A repeated ID replaces
     * the earlier record.
     */
    private void storeCompletedSet(Map<String, String> typeMap, Map<String, MultiMap> principals, MultiMap attrs, String providerIdValue) {
        if( attrs.size() > 0 && providerIdValue != null ) {
            MultiMap mappedAttrs = new MultiHashMap();
            for( String key : typeMap.keySet() ) {
                if( !key.startsWith(MAPPING_PREFIX) ) {
                    continue;
                }
                // copy mappings:
                String umsAttr = key.substring(MAPPING_PREFIX.length());
                String ldifAttr = typeMap.get(key);
                // LDIF attribute names must match the configured name exactly, including case.
                Collection<String> values = (Collection<String>)attrs.get(ldifAttr);
                if( values != null && values.size() > 0 ) {
                    for( String value : values ) {
                        mappedAttrs.put(umsAttr, value);
                    }
                }
            }
            if( mappedAttrs.size() > 0 ) {
                // store data of principal:
                principals.put(providerIdValue, mappedAttrs);
            }
        }
    }
    
    private Map<String, String> getConfigForType(String type) {
        Map<String, String> result = perTypeConfig.get(type);
        if( result == null ) {
            result = new HashMap<String, String>();
            perTypeConfig.put(type, result);
        }
        return result;
    }
    
    private void assertValidPrincipalType(String type) throws ProviderException {
        if( !validTypes.contains(type) ) {
            throw new ProviderException("invalid principal type given: " + type);
        }
    }
    

    private static final String MAPPING_PREFIX = "mapping.";

    // test for this provider:
    public static void main(String[] args) throws Exception {
        LDIFEnrichmentProvider provider = new LDIFEnrichmentProvider();
        Map<String, String> config = new HashMap<String, String>();
        config.put(CFG_PREFIX + "ixUser" + CONFIG_FILENAME, "d:\\temp2\\users.ldif");
        config.put(CFG_PREFIX + "ixUser" + CONFIG_ENRICHMENT_ID_ATTR, "dn");
        config.put(CFG_PREFIX + "ixUser" + CONFIG_UMS_ID_ATTR, "_name");
        config.put(CFG_PREFIX + "ixUser" + ".ums_hund", "hund");
        config.put(CFG_PREFIX + "ixUser" + ".ums_katz", "katz");
        config.put(CFG_PREFIX + "ixUser" + ".ums_vogel", "vogel");
  
        provider.init(config);
        provider.prepareRefreshOfProviderCache();
        provider.refreshProviderCache();
        for( Map.Entry<String, Map<String, String>> type : provider.getPerTypeSettings().entrySet() ) {
            System.out.println();
            String t = type.getKey();
            Map<String, String> typeCfg = type.getValue();
            System.out.println(t + ": " + typeCfg);
            Map<String, MultiMap> principals = provider.getAllPrincipals(t);
            for( Map.Entry<String, MultiMap> principal : principals.entrySet() ) {
                System.out.println(principal);
            }
        }
    }

}
