/*
 * Keeps one user-management object per organization ("clientele") name and answers user, group,
 * login and password requests for that organization. The first getInstance call creates the shared
 * principal factory, and most instance methods depend on it. Building an instance loads the
 * organization's naming-domain and SSO checker configuration, creates its UserAdministration,
 * caches the instance and then requests synchronization of each domain it found. The query methods
 * fetch attribute sets through the factory, wrap them in PrincipalImpl objects, and filter them by
 * name prefix or attribute values or walk group memberships. Login and password changes are handed
 * to other components.
 */
package ixos.sec.um;

import ixos.base.config.ConfigException;
import ixos.base.config.ConfigStoreManager;
import ixos.base.log4j.Log;
import ixos.sec.enrichment.Enricher;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerConfiguration;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.types.DomainSynchronizer;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.um.types.UMPrincipalFactory;
import ixos.sec.um.types.UMSDBAccess;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.LogLevelOptimizer;
import ixos.sec.util.server.LoginAttributes;
import ixos.sec.xnaming.NamingConfiguration;
import ixos.sec.xnaming.NamingContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class UserManagement
{

	private static final transient Log.Context LC = new Log.Context();

	public static final String NAMING_MODULE_KEY = "NamingModule";

	/**
	 * Cache keyed by clientele name. It is created on the first getInstance call, together with
	 * the one-time config-store initialization. getInstance and reset change it only under the
	 * class lock.
	 */
	private static HashMap<String, UserManagement> instances = null;
	/**
	 * Shared by every instance and by getClienteleNames and getDomainsForClientele. It is null
	 * until the first getInstance call reaches the assignment.
	 */
	private static UMPrincipalFactory principalFactory = null;


	/**
	 * Cleared by the first getInstance call that gets past instance building, so the log-level
	 * optimizer thread is started at most once per class load.
	 */
	private static boolean isInitialStartup = true;

	/**
	 * Filled by setDomainConfigurations with each domain name of this clientele. getInstance uses
	 * it to request synchronization, and getAllGroups(AccessInfo) uses it to visit every domain.
	 */
	private Collection<String> namingDomainNames = new ArrayList<String>(10);

	private UserAdministration admin = null;


	private String _clientele;


	protected UserManagement(String clientele)
	{

		_clientele = clientele;

	}



	/**
	 * Serialized on the class, so two threads asking for the same new clientele cannot both build
	 * it. Any exception leaves the cache without an entry for that clientele, so the next call
	 * tries the build again.
	 */
	public static synchronized UserManagement getInstance(String clientele) throws UserMgmtException
	{

		if (instances == null)
		{
			instances = new HashMap<String, UserManagement>(5);
			try
			{
				// Runs only in the call that creates the map, so it is skipped on every later
				// call.
				ConfigStoreManager.initDMSConfigStore();
			}
			catch (ConfigException ce)
			{
				LC.fatal("getInstance()", ce.getMessage(), ce);
				throw new UserMgmtException("JSEC:01007", "initialization of config-store failed", new Object[]{}, ce);
			}
		}

		if (principalFactory == null)
		{
			principalFactory = UMPrincipalFactory.getInstance();
		}

		// Domain configuration is loaded before SSO configuration, and both before caching. A
		// clientele whose configuration is rejected is never stored.
		if (!instances.containsKey(clientele))
		{
			LC.info("getInstance()", "Building UserManagement for clientele: " + clientele);

			UserManagement us = new UserManagement(clientele);
			us.setDomainConfigurations();
			us.setSSOConfiguration();

			us.admin = new UserAdministration(clientele);

			// The instance is stored before the synchronization requests go out, so a request for
			// it made while synchronizing finds it cached.
			instances.put(clientele, us);

			for (String domainName : us.namingDomainNames)
			{
				LC.debug("getInstance()", "requesting domainSynch for " + NamingContext.getContextName(clientele, domainName));
				DomainSynchronizer.getInstance().requestDomainSynch(clientele, domainName);
			}
		}

		if (isInitialStartup)
		{
			isInitialStartup = false;
			// Reads the flag from the "ROOT" organization, not from the requested one. The thread
			// starts when the attribute is missing or holds anything other than exactly "false";
			// "False" still starts it.
			PrincipalAttribute pa = InternalPrincipalService.getInstance().getClienteleConfiguration("ROOT").get("autoLogLevelAdjust");
			if (pa == null || !((String)pa.get()).equals("false"))
			{
				new Thread(new LogLevelOptimizer()).start();
			}
		}

		return instances.get(clientele);

	}




	/**
	 * Checks that the clientele exists and has an organization configuration. It then turns each
	 * domain's configuration principal into a key/value map stored under its naming-context name
	 * and passes the whole map to NamingConfiguration. It fails when any domain lacks a naming
	 * module or when no domain is found.
	 */
	private void setDomainConfigurations()  throws UserMgmtException
	{

		if (! getClienteleNames().contains(_clientele))
		{
			throw new UserMgmtException(
					"JSEC:02049",
					"No organization with name {0} exists",
					new Object[] { _clientele });
		}
		LC.info("setDomainConfigurations",
				"setting domain configurations for organisation " + _clientele);

		Map<String, Map<String, Object>> configs = new HashMap<String, Map<String, Object>>(10);

		InternalPrincipalService svc = InternalPrincipalService.getInstance();

		if (svc.getClienteleConfiguration(_clientele) == null)
		{
			throw new UserMgmtException(
					"JSEC:01017",
					"FATAL: the configuration of organization {0} is inconsistent: {1}",
					new Object[] {
							_clientele,
							"no organization configuration" }
					);
		}

		try
		{
			String domName;
			Map<String, Object> configMap;
			String contextName;
			for ( Iterator dnIt=principalFactory.getDomainNames(_clientele).iterator(); dnIt.hasNext();)
			{
				domName = (String)dnIt.next();
				namingDomainNames.add(domName);
				// The enrichment provider is reset for every domain whenever an instance is built,
				// including one rebuilt after reset.
				Enricher.getInstance().resetProvider(_clientele, domName);
				configMap = convertPrincipalToMap(
						svc.getDomainConfiguration(_clientele, domName));
				contextName = NamingContext.getContextName(_clientele, domName);
				// Only the "_internal" domain may lack a naming module; any other domain without
				// one stops the whole build.
				if (configMap.get(NAMING_MODULE_KEY)==null  && ! "_internal".equals(domName))
				{
					throw new UserMgmtException(
							"JSEC:01017",
							"FATAL: the configuration of organization {0} is inconsistent: {1}",
							new Object[] {
									contextName,
									"key " + NAMING_MODULE_KEY + " not set" }
							);
				}
				configs.put(contextName, configMap);
				// The per-key listing is nested, so it appears only when both info and debug
				// logging are on.
				if (LC.infoOn())
				{
					LC.info("setDomainConfigurations",
							"Config of NamingContext stored for domain: " + contextName);
					if (LC.debugOn())
					{
						String key;
						for (Iterator it=configMap.entrySet().iterator(); it.hasNext();)
						{
							key = (String)((Map.Entry)it.next()).getKey();
							LC.debug("setDomainConfigurations",
									"   " + key + " = " + (String)configMap.get(key));
						}
					}
				}
			}
		}
		catch(UserMgmtException se)
		{
			LC.fatal("setDomainConfigurations", se.getDetails(), se);
			throw se;
		}

		// Reached with an empty map only when the factory reported no domain at all for the
		// clientele.
		if (configs.size()==0)
		{
			throw new UserMgmtException(
					"JSEC:01017",
					"FATAL: the configuration of organization {0} is inconsistent: {1}",
					new Object[] {
							_clientele,
							"no domain configuration" }
					);
		}

		NamingConfiguration.setConfiguration(configs);

	}



	/**
	 * Loads every "ixConfiguration" principal of the clientele as a checker context. Entries
	 * without a "token" or a "module" value are logged and skipped rather than failing the build.
	 * It fails only when no usable entry remains; otherwise the kept maps go to
	 * CheckerConfiguration.
	 */
	private  void setSSOConfiguration() throws UserMgmtException
	{

		if (! getClienteleNames().contains(_clientele))
		{
			throw new UserMgmtException(
					"JSEC:02049",
					"No organization with name {0} exists",
					new Object[] { _clientele });
		}


		Collection<Map<String, Object>> configs = new ArrayList<Map<String, Object>>(20);

		InternalPrincipalService svc = InternalPrincipalService.getInstance();

		if (svc.getClienteleConfiguration(_clientele) == null)
		{
			throw new UserMgmtException(
					"JSEC:01017",
					"FATAL: the configuration of organization {0} is inconsistent: {1}",
					new Object[] {
							_clientele,
							"no organization configuration" }
					);
		}

		try
		{
			Collection configList = svc.getAllInternal(_clientele, "", "ixConfiguration");
			Iterator configIter = configList.iterator();
			Principal config;
			Map<String, Object> cMap;
			String token;
			String contextName;

			while(configIter.hasNext())
			{
				config = (Principal)configIter.next();
				cMap = convertPrincipalToMap(config);
				token = (String)cMap.get("token");
				if (token == null)
				{
					LC.warn("setSSOConfiguration",
							"SSO context configured without \"token\" key: Context ignored!"
							+ "\nContext: " + cMap);
				}
				else if (((String)cMap.get("module")) == null)
				{
					LC.warn("setSSOConfiguration",
							"SSO context configured without \"module\" key: Context ignored!"
							+ "\nContext: " + cMap);
				}
				else
				{
					configs.add(cMap);
					if (LC.infoOn())
					{
						// "_name" is read only for the log line; a context without it is still
						// kept.
						contextName = (String)cMap.get("_name");
						LC.info("setSSOConfiguration",
								"sso context " + contextName + " found in clientele " + _clientele + " for token " + token);
						if (LC.debugOn())
						{
							String key;
							for (Iterator it=cMap.entrySet().iterator(); it.hasNext();)
							{
								key = (String)((Map.Entry)it.next()).getKey();
								LC.debug("setSSOConfiguration", "   " + key + " = " + cMap.get(key));
							}
						}
					}
				}
			}
		}
		catch (UserMgmtException uex)
		{
			LC.fatal("setSSOConfiguration", uex.getDetails(), uex);
			throw uex;
		}

		if (configs.size()==0)
		{
			throw new UserMgmtException(
					"JSEC:01017",
					"FATAL: the configuration of organization {0} is inconsistent: {1}",
					new Object[] {
							_clientele,
							"no sso configuration" }
					);
		}

		CheckerConfiguration.setConfiguration(configs);

	}




	/**
	 * Only drops the cached instance; the configurations it pushed and the shared factory stay in
	 * place until getInstance rebuilds the clientele.
	 */
	public static synchronized void reset(String clientele)
	{
		LC.info("reset", "resetting clientele " + clientele);
		instances.remove(clientele);
	}


	public Collection getClienteleNames()  throws UserMgmtException
	{
		return principalFactory.getClienteleNames();
	}



	public String[] getConnectStrings() throws UserMgmtException
	{
		String[] connectStrings = AttributeSets.dbList2StringArray(
			UMSDBAccess.getInstance().getAllConnectStrings());
		int validCount = 0;
		for (int i=0; i < connectStrings.length; i++)
		{
			try
			{
				// The URL object is discarded; only the parse check matters.
				URL url = new URL(connectStrings[i]);
				validCount++;
			}
			catch (MalformedURLException urlEx)
			{
				LC.warn("getConnectStrings", "found invalid url in db: " + urlEx.getMessage());
				connectStrings[i] = null;
			}
		}
		String[] validCS = new String[validCount];
		int next = 0;
		for (int i=0; i < connectStrings.length; i++)
		{
			if (connectStrings[i] != null)
			{
				validCS[next++] = connectStrings[i];
			}
		}
		return validCS;
	}




	/**
	 * Each clientele's instance is built (or fetched) before its domains are listed, so listing
	 * also loads its configuration and requests its synchronization. The entries read
	 * "clientele:domain", e.g. "orgA:dom1". A clientele whose build fails aborts the whole
	 * listing.
	 */
	public Collection<String> getClienteleDomainNames() throws UserMgmtException
	{
		Collection<String> list = new ArrayList<String>();
		String clientele;
		for  (Iterator<String> clIt=getClienteleNames().iterator(); clIt.hasNext();)
		{
			clientele = clIt.next();
			UserManagement.getInstance(clientele);
			for (Iterator<String> domIt=getDomainsForClientele(clientele).iterator(); domIt.hasNext();)
			{
				list.add(clientele + ':' + domIt.next());
			}
		}

		return list;

	}





	public Collection getDomainsForClientele(String clientele)
	throws UserMgmtException
	{
		return principalFactory.getDomainNames(clientele);
	}




	/**
	 * Holt alle Gruppen aller Domänen
	 */
	public Collection<Principal> getAllGroups(AccessInfo aInfo)
	{
		// A failing domain is logged and skipped, so the result may cover only some domains and is
		// never null.
		Collection<Principal> ret = new ArrayList<Principal>();

		for (Iterator it = namingDomainNames.iterator(); it.hasNext();)
		{
			try
			{
				ret.addAll(getAllGroups(aInfo, (String)it.next()));
			}
			catch (UserMgmtException e)
			{
				LC.error("getAllGroups()", "Error while searching all groups.", e);
			}
		}

		LC.debug("getAllGroups()", ""+ ret.size() +" groups found.");
		return ret;
	}



	public Collection getAllGroupsWithPrefix(AccessInfo aInfo, String prefix)
	{
		// Matching is case-insensitive and removes groups from the freshly built list in place.
		// Unlike selectWithPrefix, a leading "*" has no special meaning here.
		prefix = prefix.toLowerCase();

		Collection ret = getAllGroups(aInfo);

		for (Iterator it = ret.iterator(); it.hasNext();)
			if (!((Principal)it.next()).getName().toLowerCase().startsWith(prefix))
				it.remove();

		LC.debug("getAllGroupsWithPrefix()", "" + ret.size() + " groups found.");
		return ret;
	}



	/**
	 * Holt alle Gruppen einer Domäne
	 */
	public Collection<Principal> getAllGroups(AccessInfo aInfo, String domainName) throws UserMgmtException
	{
		Collection domainPrincList = null;
		// The "_internal" domain is read from the internal store through UMPrincipal objects; any
		// other domain through the combined external and internal attribute lookup. Both
		// converters produce PrincipalImpl objects, which the loop below relies on.
		if (!"_internal".equals(domainName))
		{
			domainPrincList = convertAttributesToPrincipals(principalFactory.
					getAllExtIntAttrs(aInfo, _clientele, domainName, "ixGroup"));
		}
		else
		{
			domainPrincList = convertUMPrincipalsToPrincipals(aInfo, principalFactory.
					getAllInternal(aInfo, _clientele, domainName, "ixGroup"));
		}

		PrincipalImpl principal;
		for (Iterator<PrincipalImpl> it = domainPrincList.iterator(); it.hasNext();)
		{
			principal = it.next();
			// Groups without a stored identifier get Constants.NO_ID as a string, so callers can
			// read the attribute on every returned group.
			if (principal.get("ixUniqueIdentifier")==null)
			{
				principal.put(new BasicAttribute("ixUniqueIdentifier", ""+Constants.NO_ID));
			}
		}

		LC.debug("getAllGroups", "" + domainPrincList.size() + " groups found in domain " + domainName);
		return domainPrincList;
	}


	/**
	 * Get Users for the given domain
	 */
	public Collection getAllUsers(AccessInfo aInfo, String domainName) throws UserMgmtException
	{
		Collection domainPrincList;
		// Same source choice and identifier defaulting as getAllGroups(AccessInfo, String),
		// applied to "ixUser" principals.
		if (!"_internal".equals(domainName))
		{
			domainPrincList = convertAttributesToPrincipals(
					principalFactory.
					getAllExtIntAttrs(aInfo, _clientele, domainName, "ixUser"));
		}
		else
		{
			domainPrincList = convertUMPrincipalsToPrincipals(aInfo, principalFactory.
					getAllInternal(aInfo, _clientele, domainName, "ixUser"));
		}

		PrincipalImpl principal;
		for (Iterator<PrincipalImpl> it = domainPrincList.iterator(); it.hasNext();)
		{
			principal = it.next();
			if (principal.get("ixUniqueIdentifier")==null)
			{
				principal.put(new BasicAttribute("ixUniqueIdentifier", ""+Constants.NO_ID));
			}
		}

		LC.debug("getAllUsers", domainPrincList.size() + " users found in domain " + domainName);
		return domainPrincList;
	}



	public Collection getAllUsers(AccessInfo aInfo, String domainName, String prefix) throws UserMgmtException
	{
		Collection allList = getAllUsers(aInfo, domainName);
		int all = allList.size();
		// Compares against the account name, not the display name; prefix syntax is that of
		// selectWithPrefix.
		Collection selectList = selectWithPrefix(allList, prefix, false);

		LC.debug("getAllUsers",
				selectList.size() + " users selected from " + all + " found in domain " + domainName);
		return selectList;
	}


	/**
	 * A leading "*" switches from prefix match to substring match; only one star is stripped.
	 * Matching is case-insensitive. Example: "*mit" keeps "Smith" because "smith" contains "mit",
	 * while "mi" does not keep it. An empty prefix, or "*" alone, keeps every element.
	 */
	public Collection selectWithPrefix(Collection allList, String prefix, boolean useDisplayName)
	{
		boolean matchAnywhere = prefix.startsWith("*");
		if (matchAnywhere)
		{
			prefix = prefix.substring(1);
		}
		prefix = prefix.toLowerCase();

		Collection selectList = new ArrayList(allList.size());
		Principal principal;
		String candidate;
		for (Iterator it = allList.iterator(); it.hasNext();)
		{
			principal = (Principal)it.next();
			candidate = useDisplayName? principal.getDisplayName(): principal.getName();
			candidate = candidate.toLowerCase();
			// && binds tighter than ||, so each branch applies only to its own mode.
			if (!matchAnywhere && candidate.startsWith(prefix)
					|| matchAnywhere && candidate.indexOf(prefix) > -1)
			{
				selectList.add(principal);
			}
		}

		return selectList;
	}



	/**
	 * Keeps a user only if, for every attribute in attrs, the user's attribute with that ID
	 * contains every requested value. Example: {dept: [sales]} keeps a user with dept [sales, hr]
	 * and drops users with dept [hr] or no dept. An empty attrs keeps all users. A requested
	 * attribute with no values never causes a mismatch.
	 */
	public Collection getAllUsers(AccessInfo aInfo, String domainName, Attributes attrs) throws UserMgmtException
	{
		try
		{
			Collection users = getAllUsers(aInfo, domainName);
			Iterator it = users.iterator();
			PrincipalImpl user;
			boolean valueMismatch;
			NamingEnumeration attrIter;
			NamingEnumeration valueIter;
			Attribute attr;
			PrincipalAttribute pAttr;
			int removeCount = 0;
			while(it.hasNext())
			{
				user = (PrincipalImpl)it.next();
				valueMismatch = false;
				attrIter = attrs.getAll();
				while (!valueMismatch && attrIter.hasMore())
				{
					attr = (Attribute)attrIter.next();
					pAttr = user.get(attr.getID());
					valueIter = attr.getAll();
					while (!valueMismatch && valueIter.hasMore())
					{
						// a user without the requested attribute does not fit
						if (pAttr == null || !pAttr.contains( valueIter.next()))
						{
							valueMismatch = true;
						}
					}
				}
				// Removal goes through the iterator so the collection can shrink while it is being
				// traversed.
				if (valueMismatch)
				{
					it.remove();
					removeCount++;
				}
			}
			LC.debug("getAllUsers","" + users.size() + " users found in domain " + domainName + ", "
					 + removeCount + " users do not fit attributes "
					 + attrs);
			return users;
		}
		catch (NamingException nex)
		{
			throw new UserMgmtException(
					"JSEC:03025",
					"Error while retrieving users from domain {0}",
					new Object[] { domainName}, nex);
		}
	}


	/**
	 * Prefix rules as in selectWithPrefix, applied to display names.
	 */
	public Collection getAllUsersWithDisplayNamePrefix(
			AccessInfo aInfo,
			String domainName,
			String prefix)
	throws UserMgmtException
	{
		Collection selectList = selectWithPrefix(getAllUsers(aInfo, domainName), prefix, true);

		LC.debug("getAllUsersWithDisplayNamePrefix",
				"" + selectList.size() + " users found in domain " + domainName);
		return selectList;
	}


	public Collection getImportedGroups(AccessInfo aInfo, String domainName)  throws UserMgmtException
	{
		// Always reads from the internal store, whatever the domain, so only users and groups
		// already stored there are returned.
		return convertUMPrincipalsToPrincipals(aInfo, principalFactory.
				getAllInternal(aInfo, _clientele, domainName, "ixGroup"));
	}


	public Collection getImportedUsers(AccessInfo aInfo, String domainName)  throws UserMgmtException
	{
		return convertUMPrincipalsToPrincipals(aInfo, principalFactory.
				getAllInternal(aInfo, _clientele, domainName, "ixUser"));
	}



	public Collection getDisabledUsers(AccessInfo aInfo, String domainName)  throws UserMgmtException
	{
		return convertUMPrincipalsToPrincipals(aInfo, principalFactory.
				getAllDisabled(aInfo, _clientele, domainName, "ixUser"));
	}


	public Collection getDisabledGroups(AccessInfo aInfo, String domainName)  throws UserMgmtException
	{
		return convertUMPrincipalsToPrincipals(aInfo, principalFactory.
				getAllDisabled(aInfo, _clientele, domainName, "ixGroup"));
	}



	/**
	 * Holt alle Gruppen für einen Benutzer
	 */
	public Collection getGroupsForUser(AccessInfo aInfo, String domainName, String id)
	throws UserMgmtException
	{

		// Takes the user's "MemberRT" memberships and converts them to principals; the log counts
		// them as internal groups.
		Collection gruppenInformation = convertUMPrincipalsToPrincipals(aInfo, principalFactory.
				getPrincipal(aInfo, _clientele, domainName, id, "ixUser").
				getMemberships("MemberRT"));
		LC.debug("getGroupsForUser(domain, name)",
				""+gruppenInformation.size()+" internal groups found for user.");

		return gruppenInformation;
	}






	/**
	 * Fetches all users for a group's identification. The group's identification
	 * must be the group's id.
	 * This is done by emulating a recursive fetching of members by means of
	 * iteration.
	 *
	 * @param aInfo			the access info
	 * @param domainName 	name of domain in which search is performed
	 * @param id 			group's id
	 * @return 				all users that are a member of the group or that are
							a member of a group that is a member of this group
	 * @throws UserMgmtException
	 */
	public Collection getUsersForGroup(AccessInfo aInfo, String domainName, String id)
	throws UserMgmtException
	{

		// processedGroups stops cycles: a group is expanded at most once. userList is keyed by id,
		// so a user reached through several groups appears once. Example: G holds U1 and G2, and
		// G2 holds U2 and G. Processing G adds U1 and queues G2; processing G2 adds U2 and skips
		// G. The result is {U1, U2}.
		Map<String, UMPrincipal> addresseeGroupList = new HashMap<String, UMPrincipal>(100);
		Map<String, UMPrincipal> nextGroupList = new HashMap<String, UMPrincipal>(100);
		Map<String, Principal> userList = new HashMap<String, Principal>(100);
		Set<String> processedGroups = new HashSet<String>(100);

		Iterator<String> it;


		UMPrincipal startGroup = principalFactory.getPrincipal(aInfo, _clientele, domainName, id, "ixGroup");
		UMPrincipal currentGroup;
		UMPrincipal member;
		Collection allMembers;

		// Iterative walk over the group tree. Each pass takes a group from the pending map,
		// collects its non-group members as users and queues its not yet processed member groups,
		// until no group is pending.
		addresseeGroupList.put(startGroup.getIdAsString(), startGroup);
		while (addresseeGroupList.size() > 0)
		{
			it = addresseeGroupList.keySet().iterator();
			while (it.hasNext())
			{
				nextGroupList.clear();
				currentGroup = addresseeGroupList.get(it.next());
				processedGroups.add(currentGroup.getIdAsString());
				allMembers = currentGroup.getMembers("MemberRT");
				for (Iterator mIt= allMembers.iterator(); mIt.hasNext();)
				{
					member = (UMPrincipal)mIt.next();
					if ("ixGroup".equals(member.getType()))
					{
						if (!processedGroups.contains(member.getIdAsString()))
						{
							nextGroupList.put(member.getIdAsString(), member);
						}
						mIt.remove();
					}
					else
					{
						userList.put(member.getIdAsString(),
								convertUMPrincipalToPrincipal(member.getVisibleAttributes()));
					}
				}

				// The finished group is removed through the iterator before new groups are added.
				// The break then restarts iteration on a fresh iterator, because adding to the map
				// would invalidate this one.
				it.remove();
				if (nextGroupList.size() > 0)
				{
					addresseeGroupList.putAll(nextGroupList);
					break;
				}
			}
		}

		// A view of the user map with no defined order.
		return userList.values();

	}


	public Collection getExternalUsersForGroup(AccessInfo aInfo, String domainName, String id) throws UserMgmtException
	{
		return convertAttributesToPrincipals(
				principalFactory.getAllExtIntUsersForGroup(aInfo, _clientele, domainName, id));
	}




	/**
	 * Looks the id up through its decimal string as a one-element id list. Returns null when
	 * nothing matches, otherwise the first converted principal.
	 */
	public Principal getAttributes(AccessInfo aInfo, Long id) throws UserMgmtException
	{
		Collection idList = new ArrayList(1);
		idList.add(id.toString());
		Collection attrList = convertUMPrincipalsToPrincipals(aInfo, principalFactory.getPrincipals(aInfo, idList));
		if (attrList.isEmpty())
		{
			return null;
		}
		else
		{
			return (Principal)attrList.iterator().next();
		}

	}


	public Principal getUserAttributes(AccessInfo aInfo, String domainName, String id) throws UserMgmtException
	{
		return convertUMPrincipalToPrincipal(principalFactory.
				getPrincipal(aInfo, _clientele, domainName, id, "ixUser").
				getVisibleAttributes());
	}



	/**
	 * Tries the id as a user first; if that lookup throws, it tries it as a group. An error from
	 * the group lookup reaches the caller.
	 */
	public String getAccountState(AccessInfo info, String domain, String id) throws UserMgmtException
	{
		try
		{
			return principalFactory.
				getPrincipal(info, _clientele, domain, id, "ixUser").
				getState();
		}
		catch (UserMgmtException uex)
		{
			return principalFactory.
				getPrincipal(info, _clientele, domain, id, "ixGroup").
				getState();
		}

	}




	public Principal getGroupAttributes(AccessInfo aInfo, String domainName, String id) throws UserMgmtException
	{
		return convertUMPrincipalToPrincipal(principalFactory.
				getPrincipal(aInfo, _clientele, domainName, id, "ixGroup").
				getVisibleAttributes());
	}




	/**
	 * Verifies if there are imported users available for the
	 * given domain and external user name
	 */
	public boolean isImportedUser(AccessInfo aInfo, String domainName, String name) throws UserMgmtException
	{
		try
		{
			// Both a null result and a lookup error count as "not imported", so real lookup
			// failures also yield false.
			if (principalFactory.getPrincipal(aInfo, _clientele, domainName, name, "ixUser") == null)
				return false;
			else
				return true;
		}
		catch(UserMgmtException e)
		{
			return false; 
		}
	}



	/**
	 * Verifies if there are imported groups available for the
	 * given domain and external group name
	 */
	public boolean isImportedGroup(AccessInfo aInfo, String domainName, String name) throws UserMgmtException
	{
		try
		{
			// Same rule as isImportedUser, for "ixGroup" principals.
			if (principalFactory.getPrincipal(aInfo, _clientele, domainName, name, "ixGroup") == null)
				return false;
			else
				return true;
		}
		catch(UserMgmtException e)
		{
			return false; 
		}
	}




	public UserAdministration getAdmin(AccessInfo aInfo)
	{
		// The AccessInfo argument is not consulted; this returns the administration object created
		// in getInstance.
		return admin;
	}


	public AccessToken loginUM(LoginAttributes attrs)
	throws AccountLockedException, UserMgmtException
	{
		try
		{
			// A checker failure is logged and rethrown as UserMgmtException, with the attributes'
			// text in the message.
			return CheckerContext.buildAccessToken(attrs);
		}
		catch (CheckerException cex)
		{
			LC.error("loginUM", cex.getMessage(), cex);
			throw new UserMgmtException(
					"JSEC:03079",
					"Cannot build access token from attributes: {0}",
					new Object[]{ attrs.toString() }, cex
				);
		}
	}

	public AccessToken loginUM(
			String clienteleName,
			String domainName,
			String userId,
			String password)
	throws AccountLockedException, UserMgmtException
	{
		// Authenticates against the clientele passed in, not against this instance's clientele.
		return LoginUserHandler.authenticate(clienteleName, domainName, userId, password);
	}


	public void changePassword(String domainName, String userId, String oldPW, String newPW)
	throws UserMgmtException
	{
		// Uses this instance's clientele.
		principalFactory.changePassword(_clientele, domainName, userId, oldPW, newPW);
	}





	/* Verstecke high-level/low-level Schnittstelle */

	private Collection<Principal> convertAttributesToPrincipals(Collection attrList)
	{
		// Every element must be an Attributes object; any other element raises ClassCastException.
		Collection principalList = new ArrayList<Principal>(attrList.size());
		for (Iterator it=attrList.iterator(); it.hasNext();)
		{
			principalList.add(new PrincipalImpl((Attributes)it.next()));
		}

		return principalList;
	}




	/**
	 * Maps each attribute key to the value its get() returns. If a key occurs twice, the later
	 * attribute replaces the earlier one.
	 */
	private Map<String, Object> convertPrincipalToMap(Principal p)
	{
		Iterator valIt = p.getAll().iterator();
		Map<String, Object> m = new HashMap<String, Object>(p.size() * 2);
		PrincipalAttribute attr;
		while (valIt.hasNext())
		{
			attr = (PrincipalAttribute)valIt.next();
			m.put(attr.getKey(), attr.get() );
		}
		return m;
	}




	/**
	 * Static so it can be used without an instance. Only each principal's visible attributes are
	 * carried over.
	 */
	public static Collection<Principal> convertUMPrincipalsToPrincipals(AccessInfo aInfo, Collection umPrincipals)
	{
		Iterator it = umPrincipals.iterator();
		Collection c = new ArrayList(umPrincipals.size());
		while(it.hasNext())
		{
			c.add(convertUMPrincipalToPrincipal(((UMPrincipal)it.next()).getVisibleAttributes()));
		}

		return c;
	}




	static Principal convertUMPrincipalToPrincipal(Attributes attributes)
	{
		return new PrincipalImpl(attributes);
	}

}
