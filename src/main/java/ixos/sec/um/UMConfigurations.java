package ixos.sec.um;

import ixos.base.log4j.Log;
import ixos.db.BaseDBException;
import ixos.sec.um.types.UMSDBAccess;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.server.UMDBSelector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Helper-Object for retrieving configurations from database.
 */

public class UMConfigurations
{

    /**
     * Keeps one cached instance per clientele name; instances are never removed from the map.
     */
    private static final Log.Context LC = new Log.Context( UMConfigurations.class.getName() );
    /**
     * BASIC is used for the name-only lists, FULL for the config value maps.
     */
    private static final String BASIC = "basic";
    private static final String FULL = "full";
    /**
     * the instances map
     */
    private static Map<String, UMConfigurations> instances = null;

    private UMSDBAccess dbAccess = null;
    private UMDBSelector dbSelector = null;

    /**
     * Dont call the constructor.
     */
    protected UMConfigurations()
    {
    }


    /**
     * retrieves a configuration-instance for a clientele.
     * @param clientele
     * @return a instance.
     * @throw UserMgmtException.
     */
    public static synchronized UMConfigurations getInstance(String clientele)
            throws UserMgmtException
    {
        if (instances == null)
        {
            instances = new HashMap<String, UMConfigurations>(5);
        }

        // A null or empty clientele is rejected before any lookup, so neither is ever used as a
        // map key.
        if ((clientele == null) || (clientele.length() == 0))
        {
            throw new UserMgmtException("JSEC:02049",
                     "No organization with name {0} exists",
                     new Object[]{""});
        }

        if (!instances.containsKey(clientele))
        {
            UMConfigurations instance = new UMConfigurations();
            // init runs before the put. If init throws, nothing is cached and the next call tries
            // again.
            instance.init(clientele);
            instances.put(clientele, instance);
        }

        return instances.get(clientele);
    }

    /**
     * init the members
     * @param clientele
     * @throw UserMgmtException.
     */
    private void init(String clientele) throws UserMgmtException
    {
        LC.info("initialize", "initialized for clientele: " + clientele);
        this.dbAccess = UMSDBAccess.getInstance();

        this.dbSelector = new UMDBSelector(clientele);
    }


    /**
     * returns a map of global configuration-configvalues.
     *
     * @return a Map containing the configuration-values
     * @throws UserMgmtException occurs on transaction errors.
     */
    public Map getGlobalConfigValues()
            throws UserMgmtException
    {
        return AttributeSets.dbList2Map(
            getFromDB("getGlobalConfigValues", 
                "ixClientele", 
                this.dbSelector.configClientele(), 
                FULL));
    }


    /**
     * returns a collection of domain-names for a clientele.
     *
     * @return a collection of domain-names for the clientele.
     * @throws UserMgmtException occurs on transaction errors.
     */
    public Collection getDomainNames()
            throws UserMgmtException
    {
        return AttributeSets.dbList2NameOnlyCollection(
            getFromDB("getDomainNames", 
                "ixDomain", 
                this.dbSelector.configDomain("%"),
                BASIC));
    }


    /**
     * returns a Map of domain config values for a domain.
     *
     * @param domain the domain of which configvalues should be returned.
     * @return Map
     * @throw UserMgmtException occurs on transaction errors.
     */
    public Map<String, String> getDomainConfig(String domain)
            throws UserMgmtException
    {
        return AttributeSets.dbList2Map(
            getFromDB("getDomainConfig", 
                "ixDomain", 
                this.dbSelector.configDomain(domain), 
                FULL));
    }



    /**
     * returns a collection of sso-names.
     *
     * @return the Collection.
     * @throw UserMgmtException occurs on transaction errors.
     */
    public Collection getSSONames()
            throws UserMgmtException
    {
        return AttributeSets.dbList2NameOnlyCollection(
            getFromDB("getSSONames", 
                "ixConfiguration", 
                this.dbSelector.configSSO("%"),
                BASIC));
    }



    /**
     * retrieves a sso-Config as Map from database.
     *
     * @param name the name of the sso-System.
     * @return the Map.
     * @throw UserMgmtException occurs on transaction errors.
     */
    public Map getSSOConfig(String name)
            throws UserMgmtException
    {
        return AttributeSets.dbList2Map(
            getFromDB("getSSOConfig", 
            "ixConfiguration", 
            this.dbSelector.configSSO(name), 
            FULL));
    }

    /**
     * helper-method.
     * @param operation the operation.
     * @param type
     * @param selector
     * @param dataset
     * @throws UserMgmtException occurs on general db-errors.
     * @return a List of AttrSets.
     */
    private List getFromDB(String operation,
            String type,
            String[] selector,
            String dataset)
            throws UserMgmtException
    {
        // The text is built only with debug on. For type "ixDomain", selector {"a","b"} and
        // dataset "basic" it reads "type: ixDomain selector: a,b, dataset: basic", with a trailing
        // comma after each selector entry.
        if (LC.debugOn())
        {
            StringBuffer txt = new StringBuffer(64);
            txt.append("type: ");
            txt.append(type);
            txt.append(" selector: ");
            for (int i = 0; i < selector.length; i++)
            {
                txt.append(selector[i]);
                txt.append(",");
            }
            txt.append(" dataset: ");
            txt.append(dataset);
            LC.debug(operation, txt.toString());
        }

        BaseDBException problem = null;
        try
        {
            // A successful read returns here. A BaseDBException falls through and is always
            // rethrown below as JSEC:01006, with the DB exception as cause.
            return this.dbAccess.get(type, selector, dataset);
        }
        catch (BaseDBException e1)
        {
            problem = e1;
        }

        LC.debug(operation, "DB-Error: {0}" + problem.toString());
        throw new UserMgmtException("JSEC:01006",
                "DB-Error: {0}",
                new Object[]
                {
                    problem.getMessage()}, problem);
    }
}
